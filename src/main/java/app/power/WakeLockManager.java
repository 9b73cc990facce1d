/*
 * Wraps PowerManager for two separate jobs: keeping the CPU running through a partial wake lock,
 * and checking or requesting the app's exemption from battery optimisation. A lock returned by
 * acquire stays held until it is passed to release. The exemption request only opens a system
 * screen, so isIgnoringBatteryOptimizations must be asked again afterwards to learn the outcome.
 */
package app.power;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Partial wake locks and the app's battery-optimisation exemption.
 */
public class WakeLockManager {

    /** Takes and returns a held partial wake lock under the given tag. */
    public PowerManager.WakeLock acquire(Context ctx, String tag) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Acquired without a timeout, so the lock stays held until release is called on it.
        wakeLock.acquire();
        return wakeLock;
    }

    public void release(Context ctx, PowerManager.WakeLock wakeLock) {
        // The null and isHeld check makes a second release, or a release of a lock never taken, do
        // nothing instead of throwing.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    public boolean isIgnoringBatteryOptimizations(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /** Opens the system request to exempt this app from battery optimisation. */
    public void requestIgnoreBatteryOptimizations(Activity act) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The system request screen expects the app given as a package: Uri.
        intent.setData(Uri.parse("package:" + act.getPackageName()));
        act.startActivity(intent);
    }
}
