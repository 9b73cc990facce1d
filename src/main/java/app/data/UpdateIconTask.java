/*
 * Runnable that resets the loop's play icon and time color to the stopped state.
 */
package app.data;

class UpdateIconTask implements Runnable {
    final RtcTimerLoop loop;

    UpdateIconTask(RtcTimerLoop loop) {
        this.loop = loop;
    }

    @Override
    public void run() {
        loop.rtcTimer.updatePlayIcon(loop.activity, loop.iconView, loop.timeView, false);
    }
}
