package e2;

import android.content.Context;

/**
 * Stand-in for the mobile-ads SDK's banner size (AdSize), here the adaptive banner for a width
 * in dp.
 */
public class g_2 {

    private final int widthDp;

    private g_2(int widthDp) {
        this.widthDp = widthDp;
    }

    /** An adaptive banner size for the given width in dp, in the current orientation. */
    public static g_2 a(Context context, int widthDp) {
        return new g_2(widthDp);
    }
}
