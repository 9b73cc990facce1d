/*
 * Keeps a group of scroll views moving together. Each registered view reports its scroll changes
 * to one shared manager, which copies the new offset to the other views of a matching kind. A flag
 * stops the scrollTo calls made here from being synced again as new events. Horizontal moves go
 * only to horizontal scroll views, and vertical moves only to vertical scroll views and lists.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ScrollSyncManager implements ScrollSyncListener {

    private ArrayList<ScrollSyncTarget> rows = new ArrayList<ScrollSyncTarget>(4);
    private volatile boolean syncing = false;
    private int scrollDirection = 1;

    public static void linkScrollViews(Activity act) {
        ScrollSyncManager scrollSyncmgr = new ScrollSyncManager();

        scrollSyncmgr.addScrollView((SyncedScrollView)act.findViewById(R.id.srvcs_vscroll));
        scrollSyncmgr.addScrollView((SyncedScrollView)act.findViewById(R.id.reservation_rows_vscroll));
    }

    @Override
    public void onScrollChanged(View sender, int l, int t, int oldl, int oldt) {
        // ignore events raised while the other views are being synced
        if (syncing)
            return;

        syncing = true;

        // A change in l is checked first, so a diagonal move is synced only as a horizontal one.
        if (l != oldl)
            scrollDirection = 1;
        else if (t != oldt)
            scrollDirection = 2;
        else {
            // Neither offset changed, so the flag must be cleared before leaving; otherwise every
            // later event would be ignored.
            syncing = false;
            return;
        }

        for (ScrollSyncTarget target : rows) {
            View view = (View)target;
            if (view == sender) continue;

            if (scrollDirection == 1 && view instanceof HorizontalScrollView)
                view.scrollTo(l, t);
            else if (scrollDirection == 2 && view instanceof ScrollView)
                view.scrollTo(l, t);
            else if (scrollDirection == 2 && view instanceof ListView)
                view.scrollTo(l, t);
        }
        syncing = false;
    }

    public void addScrollView(ScrollSyncTarget sv) {
        rows.add(sv);
        sv.setScrollListener(this);
    }
}
