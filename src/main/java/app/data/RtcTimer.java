/*
 * Drives an on-screen stopwatch for one reservation from its stored start timestamp and
 * accumulated duration. The timer loads the row, draws the time once and wraps an RtcTimerLoop in
 * a single UpdateThread. refresh starts that thread only while the start timestamp is positive.
 * showTime and updatePlayIcon are the drawing steps the loop's tasks reuse. stop flags the thread,
 * interrupts it and drops it.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

/**
 * Thread whose flags steer RtcTimerLoop: stopRequested ends the loop, and running chooses between
 * redrawing the time and resetting the icon.
 */
class UpdateThread extends Thread
{
	boolean stopRequested = false;
	private boolean running = false;
	
	UpdateThread (Runnable r)
	{
		super (r);
	}
	
    public boolean isRunning()
    {
		return running;
	}

	public void setStopRequested(boolean stopRequested)
    {
		this.stopRequested = stopRequested;
	}

	public void setRunning(boolean running)
    {
		this.running = running;
	}
    
    
}

public class RtcTimer
{
    UpdateThread updater;
    long reservationId;
    boolean showPlaceholder;
    
	public RtcTimer (final Activity activity, final DbHelper dbHelper, final Handler handler, 
			final ImageView playIcon, final TextView timeView, long reservationId, boolean showPlaceholder)
	{
		this.reservationId = reservationId;
		this.showPlaceholder = showPlaceholder;
        ContentValues reservation = ReservationDb.getById (reservationId, activity, dbHelper);
        // If no reservation is stored, no thread is created and stop does nothing. A later refresh
        // that finds the row still builds the thread.
        if (reservation != null && reservation.size() != 0) {
    		startUpdater (activity, dbHelper, handler, playIcon, timeView);
            refresh (activity, dbHelper, handler, playIcon, timeView, this.reservationId, showPlaceholder);
        }
    }

    private void startUpdater (final Activity activity, final DbHelper dbHelper, final Handler handler, 
            final ImageView playIcon, final TextView timeView)
    {
    	updater = new UpdateThread (new RtcTimerLoop (this, activity, dbHelper, handler, timeView, playIcon));
    }

	final void
	updatePlayIcon (Activity activity, final ImageView playIcon, final TextView timeView, boolean started)
	{
		// Without an icon, the text color is left unchanged as well.
		if (playIcon == null) {
			return;
		}
		int resId = 0;
		if (! started) {
			 timeView.setTextColor (UiUtils.getThemeColor (activity, R.attr.textGrayColor));
			 resId = R.drawable.ic_play_g;
		} else {
			 timeView.setTextColor (UiUtils.getThemeColor (activity, R.attr.textWhiteColor));
			 resId = R.drawable.ic_pause_y;
		}
        playIcon.setImageResource (resId);
	}
	
	final void showTime (final Activity activity, final TextView timeView, long startTs, long  duration) 
	{
		long ms, un = duration;;

        // A positive start timestamp means the clock is running, so the time since start is added
        // to the stored duration.
        if (startTs > 0) {
			final long now = System.currentTimeMillis();
        	 un += now - startTs;
		}
    	 
    	 String s = "";
    	 
    	 // The fields are days, hours mod 24, minutes mod 60 space-padded to two places, and
    	 // seconds zero-padded; days and hours appear only when non-zero or when a larger field
    	 // appeared. For un = 3,725,000: days 0; hours 1 gives "1 : "; minutes 62 % 60 = 2 gives "
    	 // 2"; seconds 3725 % 60 = 5 gives "05"; the result is "1 :  2 : 05".
    	 ms = un / (1000L*60L*60L*24L);
    	 if (ms > 0) {
    		 s += ms + " : ";
    	 }
    	 
    	 // hour
    	 ms = un / (1000L*60L*60L);
    	 if (! s.isEmpty()  || ms > 0) {
        	 ms = un / (1000L*60L*60L);
    		 s += String.format ("%d", ms % 24) + " : ";
    	 }
    	    
    	 // min
    	 ms = un / (1000L*60L);
    		 s += String.format ("%2d", ms % 60);
    	    
    	 // sec 
    	 ms = un / 1000L;
    	 s += " : " + String.format ("%02d", ms % 60);

    	 // Zero start and zero duration mean the timer was never used, so the view is hidden or
    	 // shows a dash placeholder instead of " 0 : 00".
    	 if (startTs == 0 && duration == 0) {
    	     if (! this.showPlaceholder)
    	         timeView.setVisibility (View.GONE);
    	     else {
         	     timeView.setText ("- : -");
    	         timeView.setVisibility (View.VISIBLE);
    	     }
    	 } else {
    	     timeView.setText (s);
    	     timeView.setVisibility (View.VISIBLE);
    	 }

		 if (startTs > 0) {
			 Animation animFadeOut = AnimationUtils.loadAnimation(activity, R.anim.rtc_timer_anim_fo);
			 timeView.startAnimation (animFadeOut);
		 } else {
			 timeView.clearAnimation ();
		 }

		// without a license a running timer is cut off after five minutes
		if (! LicenseChecker.hasActiveLicense(activity) && (startTs > 0 && un  > ((1000L*60L*5L)))) {
			// The limit compares the total elapsed un, stored duration included, against 300,000
			// ms.
			timeView.clearAnimation ();
			timeView.setText (activity.getString (R.string.text_PurchaseRenewalRquiredEx));
		}
     }

    public void stop ()
    { 
    	// A Thread can't be started twice, so it is dropped here and the next refresh creates a
    	// new one. The interrupt wakes the thread if it is blocked, so it sees the stop flag
    	// sooner.
    	if (updater != null && updater.isAlive()) {
    	   updater.setStopRequested(true);
    	   updater.interrupt();
    	   updater = null;
    	}
    }
    
    public void
    refresh (final Activity activity, final DbHelper dbHelper, final Handler handler, 
        final ImageView playIcon, final TextView timeView, long reservationId, boolean showPlaceholder) {
    	this.reservationId = reservationId;
    	this.showPlaceholder = showPlaceholder;
    	
        ContentValues reservation = ReservationDb.getById (reservationId, activity, dbHelper);
        if (reservation == null || reservation.size() == 0) {
            return;
        }
        
        showTime (activity, timeView, reservation.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), 
                reservation.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
            
        if (updater == null) {
        	startUpdater (activity, dbHelper, handler, playIcon, timeView);
        }
        
        if (reservation.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0) {
            updater.setRunning(true);
            // start throws IllegalThreadStateException when the thread was already started, which
            // happens on every later refresh while the timer runs. Ignoring it keeps the existing
            // thread going.
            try {
                updater.start();
            } catch (Exception ignored) {
            }
        } else {
        	updater.setRunning(false);
        }
        
        updatePlayIcon (activity, playIcon, timeView, updater.isRunning());
    }
}
