/*
 * Chooses between loading an ad banner and hiding its container, based on the license check.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import app.data.AdBannerHelper;
import app.data.LicenseChecker;

/**
 * Sets up the ad banner of a screen whose layout holds adViewContainer: shown and loaded only
 * without an active license, hidden otherwise.
 */
public class AdRequestFactory {

    public static void setup(Activity activity) {
        // The screen's layout must contain adViewContainer, since both branches look it up.
        if (!LicenseChecker.hasActiveLicense(activity)) {
            activity.findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
            // The container is made visible before the banner is loaded into it.
            new AdBannerHelper().showAdBanner(activity, (LinearLayout) activity.findViewById(R.id.adViewContainer));
        } else {
            activity.findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        }
    }
}
