package p2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import e2.f_2;
import e2.k_2;
import e2.l_2;

/**
 * Stand-in for the mobile-ads SDK's interstitial ad (InterstitialAd). With no ad network to ask,
 * every load ends in "no fill" on the main thread, so no instance is ever handed out.
 */
public abstract class a_2 {

    /** Loads an interstitial for the ad unit; the result goes to the callback. */
    public static void b(Context context, String adUnitId, f_2 adRequest, final b_2 loadCallback) {
        // Context, ad unit and request go unused; the real SDK sends them for an ad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadCallback.a(new l_2(l_2.ERROR_CODE_NO_FILL, "No fill"));
            }
        });
    }

    /** Sets the callback for showing and dismissing the ad. */
    public abstract void c(k_2 callback);

    /** Shows the ad over the activity. */
    public abstract void e(Activity activity);
}
