/*
 * Background loop for the duration dialog: once a second it checks the dialog's timer and view,
 * and while running reads the reservation row and posts a TimerTick to updateHandler so the redraw
 * happens on that handler's thread.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;

class TimerLoop implements Runnable {

    final Activity act;
    final DbHelper calDb;
    final Handler updateHandler;

    final DurationTimerDialog dialog;

    final long id;

    TimerLoop(DurationTimerDialog dialog, long id, Activity act, DbHelper calDb, Handler updateHandler) {
        this.dialog = dialog;
        this.id = id;

        this.act = act;
        this.calDb = calDb;
        this.updateHandler = updateHandler;
    }


    @Override
    public void run() {

        // Ends when the timer is null or stopped, or when the popup is null or its view not
        // visible; a paused timer keeps the loop alive but idle.
        while (true) {

            DurationTimerDialog.TimerThread timer = dialog.timer;
            if(timer == null || timer.stopped){
                return;
            }

            if(dialog.popup  ==null || dialog.dialogView.getVisibility()!= View.VISIBLE){
                return;
            }


            if(dialog.timer.isRunning()) {
                ContentValues reservation = ReservationDb.getById(id, act, calDb);
                // A missing or empty row skips the redraw for that second.
                if (reservation != null && reservation.size() != 0) {
                    updateHandler.post(new TimerTick(this, reservation));
                }
            }

            try{ Thread.sleep(1000);} catch (Exception e){}

        }

    }



}
