/*
 * Asks PermissionHelper to request its permission group for the given screen, passing a new
 * Handler bound to the calling thread's Looper and 0 as the last argument.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.os.Handler;

import app.data.PermissionHelper;

/**
 * Set-up of the main screen: asks again for the start's permission group when one of them is
 * missing (the screen can also be opened without the start screen). A refusal closes the screen,
 * see CsAppMl21Activity.onRequestPermissionsResult.
 */
public class AppSetupHelper {

    public static void apply(Activity activity) {
        PermissionHelper.requestPermissionGroup(activity, new Handler(), 0);
    }
}
