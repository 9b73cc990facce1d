package e2;

/**
 * Stand-in for the mobile-ads SDK's banner listener (AdListener). Each callback does nothing
 * unless overridden; the banner stand-in only ever calls e, the failed load.
 */
public abstract class c_2 {

    /** The ad was clicked. */
    public void Y() {
    }

    /** The ad failed to load. */
    public void e(l_2 loadAdError) {
    }

    /** The ad loaded. */
    public void h() {
    }

    /** The ad opened an overlay. */
    public void n() {
    }
}
