/*
 * Passes every scroll offset change to the one ScrollSyncListener set on it, after the ScrollView
 * itself has handled the change.
 */
package gmin.app.reservations.ts.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A vertical scroll view that reports each scroll to its listener, so others can follow it.
 */
public class SyncedScrollView extends ScrollView implements ScrollSyncTarget {
    private ScrollSyncListener scrollListener;

    public SyncedScrollView(Context context) {
        super(context);
    }

    public SyncedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setScrollListener(ScrollSyncListener listener) {
        // Replaces any earlier listener; null stops the reports.
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Sends this view as the sender, so one listener can serve several views and tell which
        // one moved.
        if (scrollListener != null) scrollListener.onScrollChanged(this, l, t, oldl, oldt);
    }
}
