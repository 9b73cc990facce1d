/*
 * A background Runnable tied to an RtcTimer. On each pass it reads the timer's updater state, and
 * while the timer runs it reloads the reservation row by rtcTimer.reservationId and hands the
 * result to a task posted to the handler. It shares the RtcTimer's fields with the thread that
 * calls stop(), and reads them afresh on every pass.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Polls the reservation about once a second. All view changes are posted to the handler instead of
 * being made on this thread.
 */
class RtcTimerLoop implements Runnable {

    final Activity activity;
    final DbHelper dbHelper;
    final Handler handler;
    final TextView timeView;
    final ImageView iconView;
    final RtcTimer rtcTimer;

    RtcTimerLoop(RtcTimer rtcTimer, Activity activity, DbHelper dbHelper, Handler handler, TextView timeView, ImageView iconView) {
        this.rtcTimer = rtcTimer;
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.handler = handler;
        this.timeView = timeView;
        this.iconView = iconView;
    }

    @Override
    public void run() {
        ContentValues reservation;

        // Exits once stop() has cleared updater or set stopRequested.
        while (rtcTimer.updater != null && !rtcTimer.updater.stopRequested) {
            if (rtcTimer.updater.isRunning()) {
                // Reloaded on every pass, so changes made elsewhere to the row show within about a
                // second.
                reservation = ReservationDb.getById (rtcTimer.reservationId, activity, dbHelper);
                // A deleted row or an empty result hides the timer views instead of updating them.
                if (reservation == null || reservation.size() == 0) {
                    handler.post(new HideViewTask(this));
                } else {
                    handler.post(new UpdateTimeTask(this, reservation));
                }
            } else {
                // While paused, only the icon is refreshed and the database is not read.
                handler.post(new UpdateIconTask(this));
            }

            try {
                // An interrupt from stop() ends the sleep early, so the loop condition is checked
                // again at once.
                Thread.sleep(1000l);
            } catch (Exception ignored) {
            }
        }
    }
}
