/*
 * Runnable that hides the loop's time view by setting it to GONE.
 */
package app.data;

import android.view.View;

class HideViewTask implements Runnable {
    final RtcTimerLoop loop;

    HideViewTask(RtcTimerLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        loop.timeView.setVisibility(View.GONE);
    }
}
