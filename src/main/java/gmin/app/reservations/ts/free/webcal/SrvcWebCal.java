/*
 * Reads the WebCal settings through ConfigDbSetup to tell whether uploads are set up;
 * registerChange takes a part code and keeps nothing.
 */
package gmin.app.reservations.ts.free.webcal;

import android.content.Context;

import gmin.app.reservations.ts.free.R;

import app.data.ConfigDbSetup;

/**
 * The WebCal account of the settings: whether it is set up, and the data parts changed since the
 * last upload.
 */
public class SrvcWebCal {

    /** Set up when the WebCal folder and password of the settings are both filled in. */
    public static boolean isEnabled(Context context) {
        String subDir = ConfigDbSetup.queryConfigValue(context, context.getString(R.string.appCfg_webCal_subDir));
        String pass = ConfigDbSetup.queryConfigValue(context, context.getString(R.string.appCfg_webCal_pass));
        // A missing value (null), an empty one or one made only of spaces counts as not filled in,
        // and either field alone keeps the account off.
        return subDir != null && !subDir.trim().isEmpty() && pass != null && !pass.trim().isEmpty();
    }

    /**
     * Notes a changed data part ("GDC" company data, "GDG" grid data). WebCalSyncState keeps the
     * change times that decide the upload, so nothing more is kept here.
     */
    public static void registerChange(Context context, String code) {
    }
}
