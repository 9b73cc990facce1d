/*
 * Reads pixel sizes for an activity: the full screen width and height from its resources' display
 * metrics, and the width of the window's visible frame, which falls back to the screen width.
 */
package screen;

import android.app.Activity;
import android.graphics.Rect;

/**
 * Screen sizes in pixels.
 */
public class ScreenUtils {

    public static int getScreenWidth(Activity act) {
        return act.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity act) {
        return act.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Width of the window's visible frame; the screen width while the window has no frame yet.
     */
    public static int getAvailableWidth(Activity act) {
        Rect frame = new Rect();
        // Fills frame with the area the window was laid out in; a frame of zero width, such as one
        // left unfilled before layout, takes the fallback below.
        act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.width() > 0 ? frame.width() : getScreenWidth(act);
    }
}
