/*
 * Pins an activity to the orientation the screen shows now and later releases it. Display rotation
 * is relative to the device's natural orientation, so the lock first works out whether that
 * natural orientation is landscape and then maps the rotation to a fixed screen orientation. Both
 * methods drop any exception and leave the orientation as it was.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationHelper {

    /**
     * Call unlockOrientation afterwards to release the lock. Until then, the activity stays in
     * this orientation.
     */
    public static void lockToCurrentRotation(Activity activity){
        try {
            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Configuration config = activity.getResources().getConfiguration();
            int rotation = windowManager.getDefaultDisplay().getRotation();

            // device whose natural orientation is landscape
            if (((rotation == Surface.ROTATION_0|| rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)||
                    (((rotation == Surface.ROTATION_90)||(rotation == Surface.ROTATION_270)) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                // Natural landscape: rotation 0 maps to landscape and 180 to reverse landscape,
                // while 90 and 270 map to the two portraits.
                switch (rotation) {
                    case Surface.ROTATION_0: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    }
                    case Surface.ROTATION_90: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    }
                    case Surface.ROTATION_180: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    }
                    case Surface.ROTATION_270: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    }
                }
            } else {
                // Natural portrait, as on most phones: a phone turned to rotation 90 is showing
                // landscape, so it locks LANDSCAPE, and rotation 270 locks REVERSE_LANDSCAPE.
                switch (rotation) {
                    case Surface.ROTATION_0: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    }
                    case Surface.ROTATION_90: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    }
                    case Surface.ROTATION_180: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    }
                    case Surface.ROTATION_270: {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    }
                }
            }
        }catch(Exception e){}
    }

    /**
     * UNSPECIFIED hands the choice back to the system and undoes lockToCurrentRotation.
     */
    public static void unlockOrientation(Activity activity) {
        try {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }catch(Exception e){}
    }

}
