/*
 * Runs a stopwatch popup for one reservation row, with elapsed time stored as a start timestamp (0
 * while paused) plus an accumulated duration in milliseconds. show() loads the row, builds the
 * popup and wires the start/pause and reset buttons: start writes the timestamp, and pause adds
 * the elapsed span to the duration and zeroes the timestamp. A TimerThread running a TimerLoop
 * rereads the row each second while running and posts redraws to updateHandler. The view, popup
 * and timer are fields shared with the loop, the reset listener and the tick runnable, and
 * dismissing the popup stops the loop and notifies the caller.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.ui.DialogBuilder;
import gmin.app.reservations.ts.free.R;

public class DurationTimerDialog {
    public DurationTimerDialog() {
    }

    PopupWindow popup;
    View dialogView;

    /**
     * Play icon while paused, pause icon while running, both resolved from the current theme's
     * attributes.
     */
    final void updateStartPauseButton(View dialogView, boolean isRunning){
        if( ! isRunning){
            ((ImageView)dialogView.findViewById(R.id.startpause_btn)).setImageResource(
                    UiUtils.getThemeResourceId(dialogView.getContext(), R.attr.ic_player_play));
        } else {
            ((ImageView)dialogView.findViewById(R.id.startpause_btn)).setImageResource(
                    UiUtils.getThemeResourceId(dialogView.getContext(), R.attr.ic_player_pause));
        }
    }

    /**
     * Elapsed time is accumrMs plus, when startTs is nonzero, the span since startTs. Example:
     * 90061000 ms gives 1 day, 1 h, 1 min, 1 s and shows "1 : 1 :  1 : 01".
     */
    final void updateTimeDisplay(View dialogView, long startTs, long accumrMs){
        long dispMs= accumrMs + (startTs>0? (System.currentTimeMillis() - startTs) : 0);

        String dispStr = "";
        int dispDays =  (int)((dispMs) / (24 *3600 *1000));
        int dispHrs =   (int)((dispMs) / (3600*1000)) % 24;
        int dispMin =   (int)((dispMs) / (60*1000)) % 60;
        int dispSec =   (int)((dispMs) / 1000)% 60;

        if(dispDays >0){
            dispStr = dispStr  + dispDays +" : ";
        }

        // Hours appear whenever days do, even at 0 hours; under one day with 0 hours the field is
        // left out.
        if( (! dispStr.isEmpty()) || (dispHrs >0) ){
            dispStr = dispStr+ String.format("%d", dispHrs) +" : ";
        }

        // Minutes are space-padded to two places, seconds zero-padded.
        dispStr = dispStr + String.format("%2d", dispMin);

        dispStr = dispStr +" : "+ String.format("%02d", dispSec);

        ((TextView)dialogView.findViewById(R.id.time_tv)).setText (dispStr);

        // A running clock replays the fade animation on each redraw; a paused one clears it.
        if(startTs >0) {
            Animation animation = AnimationUtils.loadAnimation(dialogView.getContext(), R.anim.rtc_timer_anim_fo);
            ((TextView)dialogView.findViewById(R.id.time_tv)).startAnimation(animation);
        } else {
            ((TextView)dialogView.findViewById(R.id.time_tv)).clearAnimation();
        }

        // without a license a running clock is limited to five minutes
        if( ! LicenseChecker.hasActiveLicense(dialogView.getContext())){
            // 1000*60*5 is 300000 ms; only a running clock is cut off, so a paused one past five
            // minutes still shows its time.
            if(startTs >0 && dispMs > 1000*60*5){
                dialogView.findViewById(R.id.time_tv).clearAnimation();
                ((TextView)dialogView.findViewById(R.id.time_tv)).setVisibility(View.GONE);
                dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.VISIBLE);
                ((ImageView)dialogView.findViewById(R.id.startpause_btn)).setAlpha(0.7f);
                ((ImageView)dialogView.findViewById(R.id.startpause_btn)).setEnabled(false);
                // The return leaves the button disabled until a later call gets past the check,
                // for example after a reset to zero.
                return;

            }
        }

        ((TextView)dialogView.findViewById(R.id.time_tv)).setVisibility(View.VISIBLE);
        // Each call that passes the check restores the time view and the enabled button, undoing
        // the cut-off state.
        dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);
        ((ImageView)dialogView.findViewById(R.id.startpause_btn)).setAlpha(1f);
        ((ImageView)dialogView.findViewById(R.id.startpause_btn)).setEnabled(true);

    }

    TimerThread timer;
    /**
     * Shows nothing when the row is missing or empty.
     */
    public void show(Activity act, View anchorView, DbHelper calDb, Handler updateHandler, Handler.Callback callback, long id) {

        ContentValues reservation = ReservationDb.getById(id, act, calDb);
        if(reservation==null || reservation.size()==0){
            return;
        }

        DialogBuilder dialogBuilder = new DialogBuilder();
        dialogBuilder.create(act, R.layout.rtc_duration_dlg);

        dialogView = dialogBuilder.getContentView();
        popup = dialogBuilder.getPopupWindow();
        dialogBuilder.setTitle( act.getString(R.string.text_DurationClock));

        dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);


        // The thread is created but not started; it starts on a start press or below when the
        // stored row is already running.
        timer = new TimerThread(new TimerLoop(this, id  ,act,calDb,updateHandler) );


        dialogView.findViewById(R.id.startpause_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rereads the row on each press so the stored timestamp drives the elapsed time.
                ContentValues reservation = ReservationDb.getById(id, act, calDb);
                long startTs = 0;
                long accumrMs = 0;
                if(reservation !=null) {
                    startTs = reservation.getAsLong(act.getString(R.string.tc_rsv_rtc_start_ts));
                    accumrMs = reservation.getAsLong(act.getString(R.string.tc_rsv_rtc_duration_ms));
                }

                long dispMs = accumrMs + (startTs > 0 ? (System.currentTimeMillis() - startTs) : 0);

                if (! LicenseChecker.hasActiveLicense(act)) {
                        // Same five-minute cut-off as the display: a press on an over-limit
                        // running clock does nothing.
                        if (startTs > 0 && dispMs > 1000 * 60 * 5) {
                            return;
                        }
                }

                // The thread's running flag, not the stored timestamp, chooses between pause and
                // start.
                if(timer.isRunning()) {
                    try{timer.setRunning(false);} catch(Exception e){}

                    // Clearing drops the columns read above so the update writes only the two
                    // timer fields. Example: started at T with 2000 ms stored, paused at T+5000,
                    // stores 7000 and timestamp 0.
                    reservation.clear();

                    reservation.put(act.getString(R.string.tc_rsv_rtc_start_ts), 0);

                    accumrMs += (System.currentTimeMillis() - startTs);
                    reservation.put(act.getString(R.string.tc_rsv_rtc_duration_ms), accumrMs);
                } else {
                    // Start: only the start timestamp is written. The duration stays in reservation from
                    // the row read above, so the display call below can still read it.
                    reservation.put(act.getString(R.string.tc_rsv_rtc_start_ts), System.currentTimeMillis());

                    try{timer.setRunning(true);} catch(Exception e){}

                    // Starts the loop only when its thread is not alive; exceptions from start()
                    // are discarded.
                    try{if( ! timer.isAlive() ) {
                        timer.start();
                    }} catch(Exception e){}

                }
                // Writing before redrawing means the loop's next read sees the new state.
                ReservationDb.update(id, reservation, act, calDb);

                updateStartPauseButton(dialogView, timer.isRunning());

                updateTimeDisplay(dialogView, reservation.getAsLong(act.getString(R.string.tc_rsv_rtc_start_ts)),
                        reservation.getAsLong(act.getString(R.string.tc_rsv_rtc_duration_ms)));


            }
        });

        dialogView.findViewById(R.id.reset_btn).setOnClickListener( new ResetClickListener(this, act, id, calDb));

        ((TextView)dialogView.findViewById(R.id.time_tv)).setText("0:00:00 s");


        // Setting stopped makes TimerLoop return on its next pass; the caller then gets an empty
        // message through a Handler on the current thread.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss(){
                try {if (timer != null) {
                    timer.stopped = true;
                }} catch(Exception e){}


                Handler h = new Handler(callback);
                Message msg = new Message();
                h.sendMessage(msg);

            }
        });




        {
            // Resumes a clock the row shows as running, so reopening the dialog continues from the
            // stored start time.
            long startTs = reservation.getAsLong(act.getString(R.string.tc_rsv_rtc_start_ts));
            if(startTs >0) {
                try{timer.setRunning(true);} catch(Exception e){}

                try{if( ! timer.isAlive() ) {
                    timer.start();
                }} catch(Exception e){}

            }
            updateStartPauseButton(dialogView, timer.isRunning());

            long accumrMs = reservation.getAsLong(act.getString(R.string.tc_rsv_rtc_duration_ms));
            updateTimeDisplay(dialogView, startTs, accumrMs);

        }


        // --- show
        dialogBuilder.show( act, anchorView, UiUtils.getSavedTheme(act));
    }

    /**
     * Thread carrying two flags that TimerLoop polls: stopped ends the loop, running decides
     * whether a pass reads the row and redraws.
     */
    class TimerThread extends Thread {

        boolean stopped = false;

        private boolean running = false;

        TimerThread(Runnable runnable ){
            super(runnable);
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

}
