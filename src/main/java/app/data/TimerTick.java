/*
 * Runnable posted by TimerLoop that redraws the dialog's time from a row snapshot read on the loop
 * thread, so the view work runs on updateHandler's thread.
 */
package app.data;

import android.content.ContentValues;

import gmin.app.reservations.ts.free.R;

class TimerTick implements Runnable  {
    final TimerLoop loop;
    final ContentValues reservation;

    TimerTick(TimerLoop loop, ContentValues reservation){
        this.loop = loop;
        this.reservation = reservation;
    }

    @Override
    public void run() {
        loop.dialog.updateTimeDisplay(loop.dialog.dialogView,
                reservation.getAsLong(loop.act.getString(R.string.tc_rsv_rtc_start_ts)),
                reservation.getAsLong(loop.act.getString(R.string.tc_rsv_rtc_duration_ms)));

    }
}
