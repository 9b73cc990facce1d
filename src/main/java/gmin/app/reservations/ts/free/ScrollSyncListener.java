/*
 * Callback that receives the scrolled view with its new and old horizontal and vertical scroll
 * offsets.
 */
package gmin.app.reservations.ts.free;

import android.view.View;

/**
 * Hears the scrolls of a ScrollSyncTarget.
 */
public interface ScrollSyncListener {
    void onScrollChanged(View sender, int l, int t, int oldl, int oldt);
}
