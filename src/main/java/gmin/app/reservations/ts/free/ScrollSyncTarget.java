/*
 * The registration side of scroll syncing; the callbacks go to a ScrollSyncListener.
 */
package gmin.app.reservations.ts.free;

/**
 * A scrolling view that reports its scrolls to one listener.
 */
public interface ScrollSyncTarget {
    void setScrollListener(ScrollSyncListener listener);
}
