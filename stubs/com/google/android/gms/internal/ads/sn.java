package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import app.ads.load.AdLoadContainer;
import e2.l_2;

/**
 * Stand-in for the mobile-ads SDK's internal app-open ad load. With no ad network to ask, the
 * load ends in "no fill", reported to its callback on the main thread.
 */
public final class sn {

    private final AdLoadContainer.LoadCallback callback;

    public sn(Context context, String adUnitId, Map<Class<?>, Bundle> networkExtras, int loadFlags,
              AdLoadContainer.LoadCallback callback) {
        // Unit id, extras and flags are dropped; the SDK sends them in its request.
        this.callback = callback;
    }

    /** Starts the load. */
    public void a() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(new l_2(l_2.ERROR_CODE_NO_FILL, "No fill"));
            }
        });
    }
}
