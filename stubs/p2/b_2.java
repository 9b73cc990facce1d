package p2;

import e2.l_2;

/**
 * Stand-in for the mobile-ads SDK's interstitial load callback. Each callback does nothing unless
 * overridden.
 */
public abstract class b_2 {

    /** The interstitial failed to load. */
    public void a(l_2 loadAdError) {
    }

    /** The interstitial loaded. */
    public void b(a_2 interstitialAd) {
    }
}
