package k2;

/**
 * Stand-in for the mobile-ads SDK's initialization status, handed to k2.c_2 once MobileAds has
 * started. With no mediation adapters to start, it carries nothing further.
 */
public final class b_2 {
}
