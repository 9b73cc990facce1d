package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import k2.b_2;
import k2.c_2;

/**
 * Stand-in for the mobile-ads SDK's entry point (MobileAds). Starting the SDK needs no network
 * here; the listener hears on the main thread that start-up is complete.
 */
public final class MobileAds {

    private MobileAds() {
    }

    /** Initializes the SDK and reports its status to the listener, if one is given. */
    public static void a(Context context, final c_2 listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(new b_2());
            }
        });
    }
}
