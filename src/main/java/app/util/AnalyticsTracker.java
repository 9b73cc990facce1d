/*
 * Answers one yes-or-no question for analytics by delegating to the ad consent check.
 */
package app.util;

import android.content.Context;

import app.data.AdRequests;

/**
 * Whether usage events may go to analytics.
 */
public class AnalyticsTracker {

    /**
     * Analytics is Google's, like the ads, so it runs only where the stored consent gives Google
     * the basic consent the ad requests rest on (AdRequests.hasBasicAdConsent). Without a stored
     * consent, nothing is sent.
     */
    public static boolean isAnalyticsAllowed(Context context) {
        // A fresh AdRequests is built on each call, so no consent result is cached here.
        return new AdRequests().hasBasicAdConsent(context);
    }
}
