package e2;

/**
 * Stand-in for the mobile-ads SDK's full-screen ad callback (FullScreenContentCallback). Each
 * callback does nothing unless overridden.
 */
public abstract class k_2 {

    /** The ad was dismissed. */
    public void b() {
    }

    /** The ad failed to show. */
    public void c(a_2 adError) {
    }

    /** The ad was shown. */
    public void e() {
    }
}
