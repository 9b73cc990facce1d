/*
 * Gives every screen one static call, run, made when the screen is created; its body is empty, so
 * the call has no effect.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;

/**
 * Checks run when a screen is created. Nothing in the app shows what the absence calendar
 * checks here, so there is nothing to run yet.
 */
public class StartupChecks {

    public static void run(Activity activity) {
    }
}
