/*
 * Edits one employee absence, a date range with a description: it creates one when no absence id
 * is given and updates or deletes one otherwise. onCreate reads ids and a preset date from the
 * intent and wires the buttons. The first onStart fills the form through loadAbsence, the date
 * buttons open DatePickerAct, and onActivityResult copies the picked day into fromDate or toDate.
 * Saving goes through AbsenceBackup with the times stretched to whole days, and deleting through
 * DeleteConfirmDialog and resultCallback; each path that finishes first sets a result.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

import app.data.AbsenceBackup;
import app.data.AdRequests;
import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.DeleteConfirmDialog;
import app.data.EmployeeRepository;
import app.data.FooterAnimator;
import app.data.LicenseChecker;
import app.data.UiUtils;

public class EditAbsenceAct extends Activity {

    Activity activity = this;
    Handler handler = new Handler();
    EmployeeAbsencesAct.AbsenceLoadTask selectedEmployee = null;
    private long employeeId = -1;
    private long absenceId = -1;
    private int presetYear = -1;
    private int presetMonth = -1;
    private int presetDay = -1;
    private boolean absenceLoaded = false;
    ConfigDbSetup settings;
    DbHelper dbHelper;
    /**
     * Static, so all instances share them; onCreate replaces both with fresh calendars.
     */
    private static Calendar fromDate, toDate;
    private FooterAnimator tracker;
    private AdView adView;

    /**
     * Receives the delete dialog's answer; only arg1 equal to the ok button's id deletes the
     * stored absence and finishes with RESULT_OK, and any other answer leaves the form open.
     */
    Handler.Callback resultCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {

            if (message.arg1 == R.id.ok_btn) {
                if (absenceId != -1) {
                    AbsenceBackup.deleteById(absenceId, activity, dbHelper);
                    setResult(RESULT_OK);
                    finish();
                }
            }
            return false;
        }
    };

    /**
     * Runs on the first onStart only, so on return from the date picker the dates and text
     * already entered are kept. A new absence starts at 00:01 to 23:00 on the
     * preset day, or on today if any preset part is -1.
     */
    private void loadAbsence() {

        // This local shadows the field: it takes the stored absence's employee when editing, or
        // the intent's employee when creating.
        long employeeId = -1;
        if (absenceId != -1) {
            ContentValues absenceVals = AbsenceBackup.getValuesById(absenceId, activity, dbHelper);
            // If the absence cannot be read, the form keeps empty labels on the name and date
            // buttons.
            if (absenceVals == null)
                return;
            employeeId = absenceVals.getAsLong(activity.getString(R.string.tc_absence_employee_id));
            fromDate.setTimeInMillis(absenceVals.getAsLong(activity.getString(R.string.tc_absence_from_ts)));
            toDate.setTimeInMillis(absenceVals.getAsLong(activity.getString(R.string.tc_absence_to_ts)));
            EditText descrV = (EditText) activity.findViewById(R.id.descr);
            descrV.setText(absenceVals.getAsString(activity.getString(R.string.tc_absence_descr)));
        } else if (this.employeeId != -1) {
            employeeId = this.employeeId;
            // A new absence gets only its time of day here; the date stays today unless all three
            // preset parts are set.
            fromDate.set(Calendar.SECOND, 0);
            fromDate.set(Calendar.MINUTE, 1);
            fromDate.set(Calendar.HOUR_OF_DAY, 0);
            toDate.set(Calendar.SECOND, 0);
            toDate.set(Calendar.MINUTE, 0);
            toDate.set(Calendar.HOUR_OF_DAY, 23);
            if (presetYear != -1 && presetMonth != -1 && presetDay != -1) {
                fromDate.set(Calendar.YEAR, presetYear);
                fromDate.set(Calendar.MONTH, presetMonth);
                fromDate.set(Calendar.DAY_OF_MONTH, presetDay);
                toDate.set(Calendar.YEAR, presetYear);
                toDate.set(Calendar.MONTH, presetMonth);
                toDate.set(Calendar.DAY_OF_MONTH, presetDay);
            }
        } else {
            activity.setResult(RESULT_CANCELED);
            finish();
        }
        // The employee's name fills the header, and without it the date buttons keep their layout
        // text.
        ContentValues empVals = EmployeeRepository.getEmployeeValues(employeeId, activity, dbHelper);
        if (empVals == null)
            return;
        presetYear = getIntent().getIntExtra("y", -1);
        presetMonth = getIntent().getIntExtra("m", -1);
        presetDay = getIntent().getIntExtra("d", -1);

        String name = empVals.getAsString(activity.getString(R.string.tc_emp_name));
        TextView t = (TextView) findViewById(R.id.name);
        t.setText(name);
        updateDateButton(R.id.from_btn, fromDate);
        updateDateButton(R.id.to_btn, toDate);
    }

    /**
     * Builds a button label from the locale's short weekday cut to two letters, first upper and
     * second lower case, so "Tue" becomes "Tu", then ",  " and the day without a leading zero,
     * short month name and four-digit year. Extra format arguments are ignored, and a view that is
     * not a Button is left untouched.
     */
    private void updateDateButton(int viewId, Calendar cal) {

        String dayStr = String.format(Locale.getDefault(), "%ta", cal, cal);
        dayStr = dayStr.substring(0, 1).toUpperCase();
        if (String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1)
            dayStr += String.format(Locale.getDefault(), "%ta", cal, cal).substring(1, 2)
                    .toLowerCase();
        dayStr += ",  ";
        dayStr += String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
        if (activity.findViewById(viewId) instanceof Button)
            ((Button) activity.findViewById(viewId)).setText(dayStr);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;
        if (data == null)
            return;

        // Matches the request code used by both date buttons; svi, echoed back by DatePickerAct,
        // tells which date to change.
        if (requestCode == 13926) {
            if (data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
                if (data.getIntExtra("svi", -1) == R.id.from_btn) {
                    // Only the date fields change, so the time of day already set on the calendar
                    // is kept.
                    fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                    fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                    fromDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                    updateDateButton(R.id.from_btn, fromDate);
                } else {
                    if (data.getIntExtra("svi", -1) == R.id.to_btn) {
                        toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                        toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                        toDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                        updateDateButton(R.id.to_btn, toDate);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_absence_act);

        // Ads load and show only when no active license is found; otherwise the ad view is hidden
        // and adView stays null.
        if (!LicenseChecker.hasActiveLicense(activity)) {
            AdRequests adRequests = new AdRequests();
            // Look up the AdView as a resource and load a request.
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(adRequests.createAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        settings = new ConfigDbSetup(activity);
        dbHelper = new DbHelper(activity);

        fromDate = Calendar.getInstance();
        toDate = Calendar.getInstance();
        employeeId = getIntent().getLongExtra("ei", -1);
        absenceId = getIntent().getLongExtra("ai", -1);
        presetYear = getIntent().getIntExtra("y", -1);
        presetMonth = getIntent().getIntExtra("m", -1);
        presetDay = getIntent().getIntExtra("d", -1);

        Button b = (Button) findViewById(R.id.from_btn);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // svi must be a real id here, since DatePickerAct ignores the passed date and
                // disables its arrows without it.
                Intent i1 = new Intent(activity, DatePickerAct.class);
                i1.putExtra("svi", R.id.from_btn);
                i1.putExtra("y", fromDate.get(Calendar.YEAR));
                i1.putExtra("m", fromDate.get(Calendar.MONTH));
                i1.putExtra("d", fromDate.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(i1, 13926);
            }
        });
        b = (Button) findViewById(R.id.to_btn);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent i1 = new Intent(activity, DatePickerAct.class);
                i1.putExtra("svi", R.id.to_btn);
                i1.putExtra("y", toDate.get(Calendar.YEAR));
                i1.putExtra("m", toDate.get(Calendar.MONTH));
                i1.putExtra("d", toDate.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(i1, 13926);
            }
        });

        // The delete button appears only when editing a stored absence.
        if (absenceId != -1) {
            ((ImageButton) activity.findViewById(R.id.delete_btn)).setVisibility(View.VISIBLE);
            ((ImageButton) activity.findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The answer comes back through resultCallback.
                    DeleteConfirmDialog.showDeleteDialog(v, "", "", resultCallback, false);
                }
            });
        } else ((ImageButton) activity.findViewById(R.id.delete_btn)).setVisibility(View.GONE);
        ((ImageButton) this.findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ((ImageButton) this.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A to date before the from date is refused silently and the form stays open; the
                // check uses the times as they stand, before the whole-day adjustment below.
                if (toDate.getTimeInMillis() < fromDate.getTimeInMillis())
                    return;
// adjust to day limits
                fromDate.set(Calendar.SECOND, 0);
                // The range is saved as 00:01:00 of the from day through 23:59:00 of the to day,
                // whatever times the calendars held.
                fromDate.set(Calendar.MINUTE, 1);
                fromDate.set(Calendar.HOUR_OF_DAY, 0);
                toDate.set(Calendar.SECOND, 0);
                toDate.set(Calendar.MINUTE, 59);
                toDate.set(Calendar.HOUR_OF_DAY, 23);
                ContentValues cv = new ContentValues();
// put values
                cv.put(activity.getString(R.string.tc_absence_from_ts),
                        fromDate.getTimeInMillis());
                cv.put(activity.getString(R.string.tc_absence_from_ts),
                        fromDate.getTimeInMillis());
                cv.put(activity.getString(R.string.tc_absence_to_ts),
                        toDate.getTimeInMillis());
                if (((EditText) activity.findViewById(R.id.descr)).getText().toString() != null)
                    cv.put(activity.getString(R.string.tc_absence_descr),
                            ((EditText) activity.findViewById(R.id.descr)).getText().toString().trim());
                // An update leaves the employee id as stored; only a new absence gets one.
                if (absenceId != -1)
                    AbsenceBackup.update(absenceId, cv, activity, dbHelper);
                else {
                    cv.put(activity.getString(R.string.tc_absence_employee_id),
                            employeeId);
                    AbsenceBackup.insert(cv, activity, dbHelper);
                }
                setResult(RESULT_OK);
                finish();
            }
        });
        tracker = new FooterAnimator();
        tracker.setupFooterMenu(activity);
    }

    @Override
    protected void onDestroy() {

        // Releases the ad view and database helper that onCreate created.
        if (adView != null)
            adView.destroy();
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (adView != null)
            adView.pause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onStart() {

        super.onStart();
        // The flag belongs to this instance, so a newly created activity loads again, matching the
        // fresh calendars onCreate sets up.
        if (!absenceLoaded) {
            absenceLoaded = true;
            loadAbsence();
        }
    }
}
