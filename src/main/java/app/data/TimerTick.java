package app.data;

import android.content.ContentValues;

import gmin.app.reservations.ts.free.R;

/**
 * Runs on updateHandler's thread and redraws from the row snapshot the loop read.
 */
class TimerTick implements Runnable  {
    final TimerLoop loop;
    final ContentValues rea;

    TimerTick(TimerLoop loop, ContentValues rea){
        this.loop = loop;
        this.rea = rea;
    }

    @Override
    public void run() {
        loop.dialog.updateTimeDisplay(loop.dialog.dialogView,
                rea.getAsLong(loop.act.getString(R.string.tc_rsv_rtc_start_ts)),
                rea.getAsLong(loop.act.getString(R.string.tc_rsv_rtc_duration_ms)));

    }
}
