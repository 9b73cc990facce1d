package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the mobile-ads SDK's internal error reporter. With no server to report to, an
 * error goes to the log under its label.
 */
public final class ka0 {

    private static final String TAG = "MobileAds";
    private static ka0 instance;

    private ka0() {
    }

    public static synchronized ka0 c(Context context) {
        if (instance == null) {
            instance = new ka0();
        }
        return instance;
    }

    /** Reports an error caught at the place the label names. */
    public void a(Throwable error, String label) {
        Log.w(TAG, label, error);
    }
}
