package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import e2.c_2;
import e2.f_2;
import e2.g_2;
import e2.l_2;

/**
 * Stand-in for the mobile-ads SDK's banner view (AdView). It can be inflated from a layout or
 * built in code. With no ad network to ask, every load ends in "no fill", reported to the
 * listener the code gave, on the main thread; the view stays empty.
 */
public class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private g_2 adSize;
    private c_2 adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        // A second call just replaces the id here; the SDK throws IllegalStateException if it is
        // set twice.
        this.adUnitId = adUnitId;
    }

    public void setAdSize(g_2 adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(c_2 adListener) {
        this.adListener = adListener;
    }

    /**
     * Starts a load; its failure (no fill) reaches the listener set at the time it is reported.
     */
    public void loadAd(f_2 adRequest) {
        // No check that size and unit id were set, which the SDK requires before a load.
        if (destroyed) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.e(new l_2(l_2.ERROR_CODE_NO_FILL, "No fill"));
                }
            }
        });
    }

    /** The SDK's other name for loadAd. */
    public void b(f_2 adRequest) {
        loadAd(adRequest);
    }

    /** Nothing is shown or refreshed, so there is nothing to hold. */
    public void pause() {
    }

    /** Nothing is shown or refreshed, so there is nothing to restart. */
    public void resume() {
    }

    /** Drops the listener; loads already started report nothing any more. */
    public void destroy() {
        destroyed = true;
        adListener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
