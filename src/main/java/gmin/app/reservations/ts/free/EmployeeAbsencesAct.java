/*
 * Shows employee absences for a run of days starting at a selected date, and lets the user move
 * the date a week at a time, pick a date in a separate picker screen, or open a report selection
 * dialog. Each date change follows the same path: it updates the date button's text, cancels any
 * running AbsenceLoadTask, and starts a new one. That task disables the navigation controls, has
 * AbsenceCalendarBuilder fill the date buttons and then the calendar, and enables the controls
 * again. The static selectedDate is shared by every method and by the task, and it is created in
 * onCreate, so onCreate must run before any load starts.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;

import gmin.app.reservations.ts.free.rpt.SelEmpl4absrptDlg;

import java.util.Calendar;
import java.util.Locale;

import backup.BackupShare;
import app.data.AbsenceCalendarBuilder;
import app.data.DbHelper;
import app.data.FooterAnimator;
import app.data.UiUtils;
import app.data.ConfigDbSetup;

public class EmployeeAbsencesAct extends Activity {

    /**
     * Gives the anonymous listeners and the inner task a short reference to this Activity, for
     * findViewById, getString and the builder calls.
     */
    Activity activity = this;

    DbHelper dbHelper;
    ConfigDbSetup dataSource;

    /**
     * Built while the activity is constructed, so it is bound to the main thread's looper, and
     * runnables posted to it can touch views.
     */
    Handler uiHandler = new Handler();
    /**
     * handleMessage ignores its message and returns true, so the call in onActivityResult does
     * nothing beyond building the message.
     */
    final Handler.Callback noOpCallback = new Handler.Callback()                {  @Override public boolean handleMessage(Message msg) {                                                                                                    return true;  }  };
    FooterAnimator startupTracker;

    /**
     * Keeps the latest load so that the next date change can cancel it before starting another;
     * only one load is meant to be current.
     */
    AbsenceLoadTask loadTask = null;

    Calendar workCalendar = Calendar.getInstance();
    Calendar spareCalendar = Calendar.getInstance();
    /**
     * Days moved by one arrow press; with 7, a date on the 10th becomes the 17th or the 3rd.
     */
    private static int dayStep = 7;
    /**
     * Number of days handed to both builder calls, counted from selectedDate.
     */
    private static int dayCount = 31;
    /**
     * Static, so every instance shares it; onCreate replaces it with the current time, which
     * discards any date chosen earlier.
     */
    private static Calendar selectedDate;

    class AbsenceLoadTask extends AsyncTask<Void, Void, Integer> {

        private Handler handler;

        public AbsenceLoadTask(Handler h) {
            handler = h;
        }

        /**
         * Disables OK, both arrows and the date button, so the date cannot change while a load
         * runs; the work is posted to the handler rather than done directly, and a null handler
         * skips it.
         */
        @Override protected void onPreExecute() { // this runs at same thread as UI
            if (handler == null)
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageButton)activity.findViewById(R.id.ok_btn)).setEnabled(false);
                    ((ImageButton)activity.findViewById(R.id.date_arr_left)).setEnabled(false);
                    ((ImageButton)activity.findViewById(R.id.date_arr_right)).setEnabled(false);
                    ((Button)activity.findViewById(R.id.date_buttonH)).setEnabled(false);
                }
            });
        }

        @Override protected Integer doInBackground(Void... params) { // no UI, so it should avoid references to UI

            if (handler == null)
                return 0;

            // Date buttons are filled before the calendar, both from the same selectedDate and
            // dayCount; the handler is passed so the builder has the UI-thread handler.
            AbsenceCalendarBuilder.populateDateButtons (activity, dataSource, handler, selectedDate, dayCount);
            AbsenceCalendarBuilder.populateCalendar (activity, dbHelper, dataSource, handler, selectedDate, dayCount);
            return 0; // ignored...
        }

        /**
         * AsyncTask calls this only for a task that was not cancelled, so a cancelled load leaves
         * the controls disabled until a later load finishes and enables them here.
         */
        @Override protected void onPostExecute(Integer result) { // this runs at same thread as UI
            if (handler == null)
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageButton)activity.findViewById(R.id.ok_btn)).setEnabled(true);
                    ((ImageButton)activity.findViewById(R.id.date_arr_left)).setEnabled(true);
                    ((ImageButton)activity.findViewById(R.id.date_arr_right)).setEnabled(true);
                    ((Button)activity.findViewById(R.id.date_buttonH)).setEnabled(true);
                }
            });
        }
    }  // AbsenceLoadTask

    /**
     * Runs from onStart: it sets the button text for the current date, then replaces any running
     * load with a new one.
     */
    private void refresh() {
        updateDateButton();
        // Kick off a background task to refresh the content.

        if (loadTask != null)
            if (!loadTask.isCancelled())
                loadTask.cancel(true);

        loadTask = new AbsenceLoadTask(uiHandler);
        loadTask.execute(); // will invoke doInBackground, asynchronously
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {  @SuppressWarnings("unchecked")
        public void onDateSet(DatePicker view, int syear, int smonth, int sday) {
            if ( syear<1971 || syear>2100 )
                return;

            selectedDate.set(java.util.Calendar.YEAR, syear);
            selectedDate.set(java.util.Calendar.MONTH, smonth);
            selectedDate.set(java.util.Calendar.DAY_OF_MONTH, sday);

            if (loadTask != null)
                if (!loadTask.isCancelled())
                    loadTask.cancel(true);

            loadTask = new AbsenceLoadTask(uiHandler);
            loadTask.execute(); // will invoke doInBackground, asynchronously
        }
    };

    /**
     * Works out the candidate date in a copy, so selectedDate is not touched when the move is
     * refused; it returns false for a year outside 1971 to 2100 and true once a reload is started.
     */
    public boolean shiftDay(View v) {
        // any view other than the left arrow moves forward
        int direction = v.getId() == R.id.date_arr_left ? -1 : 1;

        java.util.Calendar nd = java.util.Calendar.getInstance();
        nd.setTimeInMillis(selectedDate.getTimeInMillis());
        nd.set(java.util.Calendar.SECOND, 0);
        nd.set(java.util.Calendar.HOUR_OF_DAY, 1);
        // Example: selectedDate on 28 December 2100 and a right arrow gives 4 January 2101; the
        // year check below then rejects the move, with no change and no reload.
        nd.add(java.util.Calendar.DAY_OF_MONTH, direction * dayStep);

        if ( nd.get(java.util.Calendar.YEAR)<1971 || nd.get(java.util.Calendar.YEAR)>2100 )
            return false;

        // Only year, month and day are copied back, and the time is reset to 00:01:00, so repeated
        // moves carry no time-of-day from the copy.
        selectedDate.set(java.util.Calendar.SECOND, 0);
        selectedDate.set(java.util.Calendar.MINUTE, 1);
        selectedDate.set(java.util.Calendar.HOUR_OF_DAY, 0);
        selectedDate.set(java.util.Calendar.YEAR, nd.get(java.util.Calendar.YEAR));
        selectedDate.set(java.util.Calendar.MONTH, nd.get(java.util.Calendar.MONTH));
        selectedDate.set(java.util.Calendar.DAY_OF_MONTH, nd.get(java.util.Calendar.DAY_OF_MONTH));

        String day = "";
        switch (nd.get(java.util.Calendar.DAY_OF_WEEK)) {
            case java.util.Calendar.FRIDAY:
                day = activity.getString(R.string.text_weekday_Fri);
                break;
            case java.util.Calendar.MONDAY:
                day = activity.getString(R.string.text_weekday_Mon);
                break;
            case java.util.Calendar.SATURDAY:
                day = activity.getString(R.string.text_weekday_Sat);
                break;
            case java.util.Calendar.SUNDAY:
                day = activity.getString(R.string.text_weekday_Sun);
                break;
            case java.util.Calendar.THURSDAY:
                day = activity.getString(R.string.text_weekday_Thu);
                break;
            case java.util.Calendar.TUESDAY:
                day = activity.getString(R.string.text_weekday_Tue);
                break;
            case java.util.Calendar.WEDNESDAY:
                day = activity.getString(R.string.text_weekday_Wed);
                break;
        }

        updateDateButton();

		// Kick off a background task to refresh the content.
        if (loadTask != null)
            if (!loadTask.isCancelled())
                loadTask.cancel(true);

        loadTask = new AbsenceLoadTask(uiHandler);
        if (loadTask != null)
            loadTask.execute(); // will invoke doInBackground, asynchronously
        return true;
    }

    /**
     * Unlike shiftDay, this checks no year range; the month is 0-based, as java.util.Calendar
     * expects, and overflowing values roll over by Calendar's lenient rules.
     */
    public void setDate(int yyyy, int mm, int dd) {
        selectedDate.set(java.util.Calendar.YEAR, yyyy);
        selectedDate.set(java.util.Calendar.MONTH, mm);
        selectedDate.set(java.util.Calendar.DAY_OF_MONTH, dd);
        updateDateButton();

		// Kick off a background task to refresh the content.
        if (loadTask != null)
            if (!loadTask.isCancelled())
                loadTask.cancel(true);

        loadTask = new AbsenceLoadTask(uiHandler);
        if (loadTask != null)
            loadTask.execute(); // will invoke doInBackground, asynchronously
    }

    /**
     * Builds text such as "Mo, 5-Feb-" plus the four-digit year in an English locale: the first
     * two letters of the short weekday, then the day without a leading zero, the short month name
     * and the year.
     */
    void updateDateButton(){
        Button dateBtn = (Button) findViewById(R.id.date_buttonH);
        String buttonText = String.format(Locale.getDefault(), "%ta", selectedDate).substring(0, 1).toUpperCase();
        // Guards substring(1, 2) for locales whose short weekday name is a single character.
        if (String.format(Locale.getDefault(), "%ta", selectedDate).length()>1)
            buttonText += String.format(Locale.getDefault(), "%ta", selectedDate).substring(1, 2).toLowerCase();
        buttonText += (", " + String.format(Locale.getDefault(), "%te-%tb-%tY", selectedDate, selectedDate, selectedDate));
        dateBtn.setText(buttonText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    { super.onActivityResult(requestCode, resultCode, resultIntent);
        // Only RESULT_OK is handled. Any other OK result, such as one from the report dialog,
        // falls through to the reload with the date unchanged.
        switch(resultCode)
        { case Activity.RESULT_OK:
            if(requestCode==17032) {
                BackupShare backupLocator = new BackupShare();
                backupLocator.saveFolderAccess( activity, resultIntent);
                if (backupLocator.hasFolderAccess(getApplicationContext())) {
                    ConfigDbSetup.migrateBcpPath(getApplicationContext());
                    Message msg = new Message();
                    msg.arg1=R.id.srch_opt_save;
                    noOpCallback.handleMessage(msg);
                }
                return;
            }

            if(resultIntent!=null && resultIntent.hasExtra("y") && resultIntent.hasExtra("m"))
            {
                resultIntent.hasExtra("d");
            }
            // Result of the date picker started from the date button; it reads back the y, m and d
            // keys it was sent with, and a missing key breaks out of the switch, which skips the
            // reload.
            if(resultIntent!=null && requestCode==13926)
            {
                if( !resultIntent.hasExtra("y") || !resultIntent.hasExtra("m") || !resultIntent.hasExtra("d") )
                    break;
                int y = resultIntent.getExtras().getInt("y");
                int m = resultIntent.getExtras().getInt("m");
                int d = resultIntent.getExtras().getInt("d");
                selectedDate.set(java.util.Calendar.YEAR, y);
                selectedDate.set(java.util.Calendar.MONTH, m);
                selectedDate.set(java.util.Calendar.DAY_OF_MONTH, d);
            }
            // The search screen returns its end date as to_year, to_month and to_day; if any is
            // missing, the reload is skipped as well.
            if(resultIntent!=null && requestCode==getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID))
            {
                if( !resultIntent.hasExtra("to_year") || !resultIntent.hasExtra("to_month") || !resultIntent.hasExtra("to_day") )
                {
                    break;
                }
                int yy = resultIntent.getExtras().getInt("to_year");
                int mm = resultIntent.getExtras().getInt("to_month");
                int dd = resultIntent.getExtras().getInt("to_day");
                selectedDate.set(java.util.Calendar.YEAR, yy);
                selectedDate.set(java.util.Calendar.MONTH, mm);
                selectedDate.set(java.util.Calendar.DAY_OF_MONTH, dd);
            }
            // Android delivers this callback after onStart when the activity comes back, so the
            // load started by refresh() is cancelled here and replaced.
            updateDateButton();

            // Kick off a background task to refresh the content.
            if (loadTask != null)
                if (!loadTask.isCancelled())
                    loadTask.cancel(true);

            loadTask = new AbsenceLoadTask(uiHandler);
            if (loadTask != null)
                loadTask.execute(); // will invoke doInBackground, asynchronously
    }   }

    /**
     * Sets the theme and requests the no-title window feature before setContentView, since window
     * features must be requested before content is set. The two database objects are created here,
     * before onStart can start the first load.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    { super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(activity);
        // Set content options on the activity.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.employee_absence_cal_act );

        dataSource = new ConfigDbSetup(activity);
        dbHelper = new DbHelper(activity);

        selectedDate = java.util.Calendar.getInstance();

        // register button listener
        findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftDay(v);
            }
        });

        findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftDay(v);
            }
        });

        findViewById(R.id.date_buttonH).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DatePickerAct.class);
                // Passes the current date to the picker, which must return it under the same y, m
                // and d keys for onActivityResult to apply it.
                intent.putExtra("svi", R.id.date_buttonH);  // source view id
                intent.putExtra("y", selectedDate.get(java.util.Calendar.YEAR));
                intent.putExtra("m", selectedDate.get(java.util.Calendar.MONTH));
                intent.putExtra("d", selectedDate.get(java.util.Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, 13926);
            }
        });

        findViewById(R.id.htm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, SelEmpl4absrptDlg.class);
                // Request code 17412 gets no case of its own in onActivityResult.
                startActivityForResult(intent, 17412);
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the screen with RESULT_OK and no result data.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        AdRequestFactory.setup(activity);
        StartupChecks.run(activity);

        startupTracker = new FooterAnimator();
        startupTracker.setupFooterMenu(activity);
    }

    /**
     * Closes the helper opened in onCreate; a load still running at this point would be using a
     * closed helper.
     */
    @Override protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    @Override protected void onPause() {super.onPause();}

    @Override protected void onResume() {super.onResume();}

    /**
     * Starts a load each time the activity becomes visible again, including when it returns from
     * the picker or from other screens.
     */
    @Override protected void onStart()
    { super.onStart();
        refresh();
    }
}
