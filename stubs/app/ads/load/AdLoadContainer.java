package app.ads.load;

import e2.l_2;

/**
 * Stand-in for the mobile-ads SDK's app-open ad (AppOpenAd), under the name the app's load task
 * (AppOpenAdLoadTask) gives it, with its load callback. No app-open ad ever loads here (see
 * com.google.android.gms.internal.ads.sn), so nothing implements it.
 */
public abstract class AdLoadContainer {

    /** Hears how an app-open ad load ended. Does nothing unless overridden. */
    public abstract static class LoadCallback {

        /** The ad failed to load. */
        public void onAdFailedToLoad(l_2 loadAdError) {
        }
    }
}
