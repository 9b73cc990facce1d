/*
 * Finishes a confirmed reset of the duration clock: pauses the timer, writes zero to both stored
 * timer fields of the row and redraws the dialog at zero.
 */
package app.data;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.ts.free.R;

class ResetConfirmCallback implements Handler.Callback {
    final ResetClickListener listener;

    ResetConfirmCallback(ResetClickListener listener){
        this.listener = listener;
    }
    @Override
    public boolean handleMessage(Message msg) {

        // Only a message whose arg1 is the OK button id counts as confirmation; anything else
        // leaves the row untouched.
        if(R.id.ok_btn != msg.arg1){
            return false;
        }

        try{listener.dialog.timer.setRunning(false);} catch(Exception e){}
        ContentValues reservation = new ContentValues();

        reservation.put(listener.activity.getString(R.string.tc_rsv_rtc_start_ts), 0);

        reservation.put(listener.activity.getString(R.string.tc_rsv_rtc_duration_ms), 0);

        ReservationDb.update(listener.id, reservation, listener.activity, listener.db);

        listener.dialog.updateStartPauseButton(listener.dialog.dialogView, listener.dialog.timer.isRunning());
        listener.dialog.updateTimeDisplay(listener.dialog.dialogView, 0, 0);
        // Returns false in both cases, so the Handler still passes the message on to its own
        // handleMessage.
        return false;
    }
}
