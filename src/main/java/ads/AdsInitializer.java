/*
 * Two static helpers with no shared state: one hands the application context to the ads SDK, and
 * the other maps the active network to a small integer code that callers can compare without
 * Android types.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.MobileAds;

/**
 * Starts the mobile-ads SDK and tells what kind of network connection the device has.
 */
public class AdsInitializer {

    /** Starts the mobile-ads SDK for the application. */
    public static void init(Activity activity) {
        MobileAds.a(activity.getApplicationContext(), null);
    }

    /**
     * The type of the active network connection: 0 offline, 1 Wi-Fi, 2 mobile data, 3 any other
     * (ethernet, VPN, ...).
     */
    public static int getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing connectivity service, no active network, or a network still connecting all
        // give 0 before the type switch runs.
        if (info == null || !info.isConnected()) return 0;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                return 3;
        }
    }
}
