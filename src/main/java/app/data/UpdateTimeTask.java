/*
 * Runnable that redraws the loop's time view from a reservation row. It reads the start timestamp
 * and stored duration under their resource-defined column names and passes both to showTime.
 */
package app.data;

import android.content.ContentValues;

import gmin.app.reservations.ts.free.R;

class UpdateTimeTask implements Runnable {
    final RtcTimerLoop loop;
    final ContentValues values;

    UpdateTimeTask(RtcTimerLoop loop, ContentValues values) {
        this.loop = loop;
        this.values = values;
    }

    @Override
    public void run() {
        loop.rtcTimer.showTime(loop.activity, loop.timeView,
                values.getAsLong(loop.activity.getString(R.string.tc_rsv_rtc_start_ts)),
                values.getAsLong(loop.activity.getString(R.string.tc_rsv_rtc_duration_ms)));
    }
}
