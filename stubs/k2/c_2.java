package k2;

/**
 * Stand-in for the mobile-ads SDK's listener for the end of MobileAds start-up.
 */
public interface c_2 {

    void a(b_2 initializationStatus);
}
