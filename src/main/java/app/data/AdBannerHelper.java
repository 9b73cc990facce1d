/*
 * Puts a single banner AdView into a given LinearLayout and starts a load sized to the screen
 * width. Each of the three public entry points clears the area, adds a new AdView with the same
 * unit id and calls loadAd. They differ only in the flag passed: null asks AdRequests for the
 * plain request, while false or true asks for the collapsible request built with that value.
 */
package app.data;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import e2.g_2;

public class AdBannerHelper {

    private g_2 buildAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Pixels divided by density gives dp, truncated by the cast; for example 1080 px at
        // density 2.75 is 392.7, so 392 is passed on.
        int adWidth = (int) (widthPixels / density);

        // Ad size for the screen width in dp.
        return g_2.a(activity, adWidth);
    }

    private void loadAd(Activity activity, final AdView adView, Boolean isCollapsible) {
        // Create an ad request.

        AdRequests adRequests = new AdRequests();

        // Start loading the ad.
        adView.setAdSize(buildAdSize(activity));
        // A null flag picks createAdRequest; any non-null value picks createCollapsibleAdRequest
        // and passes its unboxed value.
        adView.b(isCollapsible == null
                ? adRequests.createAdRequest(activity)
                : adRequests.createCollapsibleAdRequest(activity, isCollapsible.booleanValue()));

    }


    public void showAdBanner(final Activity activity, LinearLayout bannerArea) {

        // The callback body is empty, so the status it receives is ignored and the loading below
        // is not tied to it.
        MobileAds.a(activity, new k2.c_2() {
            @Override
            public void a(k2.b_2 status) {
            }
        });

        // Clearing first keeps exactly one AdView in the area, so repeated calls replace the
        // banner rather than stacking new ones.
        bannerArea.removeAllViews();
        final AdView adView = new AdView(activity);
        bannerArea.addView(adView);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadAd(activity, adView, null);
    }

    public void showNonPersonalizedAdBanner(final Activity activity, LinearLayout bannerArea) {

        MobileAds.a(activity, new k2.c_2() {
            @Override
            public void a(k2.b_2 status) {
            }
        });

        bannerArea.removeAllViews();
        final AdView adView = new AdView(activity);
        bannerArea.addView(adView);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadAd(activity, adView, false);
    }

    public void showPersonalizedAdBanner(final Activity activity, LinearLayout bannerArea) {

        MobileAds.a(activity, new k2.c_2() {
            @Override
            public void a(k2.b_2 status) {
            }
        });

        bannerArea.removeAllViews();
        final AdView adView = new AdView(activity);
        bannerArea.addView(adView);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        loadAd(activity, adView, true);
    }

}
