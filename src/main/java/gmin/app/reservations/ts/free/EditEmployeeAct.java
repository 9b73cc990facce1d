/*
 * Creates, edits or deletes one employee record, chosen by the long extra "e", where -1 means a
 * new employee. onStart loads the stored name and note into the fields. The OK button saves them,
 * either updating the existing record or inserting a new one together with seven default
 * day-period rows, Monday to Sunday, covering the configured shown hours. The delete button is
 * shown only for an existing employee and goes through a confirmation dialog, whose callback
 * removes that employee's absences, day periods and record in that order. The DbHelper created in
 * onCreate is shared by all these steps and closed in onDestroy.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Calendar;

import app.data.AbsenceBackup;
import app.data.ConfigDbSetup;
import app.data.DayPeriodDao;
import app.data.DbHelper;
import app.data.DeleteConfirmDialog;
import app.data.EmployeeRepository;
import app.data.FooterAnimator;
import app.data.UiUtils;

public class EditEmployeeAct extends Activity {

    Activity activity = this;
    DbHelper db;
    private ContentValues configValues= null;
    private FooterAnimator footerAnimator;

    /**
     * -1 marks a new employee; it picks insert or update in saveEmployee, hides delete and skips
     * loading.
     */
    long employeeId = -1;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // color theme
        UiUtils.applyActivityTheme(this);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE); //hides activity's title
        setContentView(R.layout.edit_employee_act);
        //
        // get input params (mandatory)
        if (getIntent() != null) {
            this.employeeId = getIntent().
                    getLongExtra("e", -1);
        }
        //
        this.db = new DbHelper(activity);
        //
        configValues = ConfigDbSetup.loadConfigValues(getApplicationContext());
        //------------------ buttons events
        ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditEmployeeAct.this.saveEmployee();
            }
        });
        // Deleting only makes sense for a stored employee, so for a new one the button is removed
        // from the layout.
        if (this.employeeId != -1) {
            ((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The dialog reports the pressed button in the message's arg1, which
                    // deleteCallback checks before deleting.
                    DeleteConfirmDialog.showDeleteDialog(view,"?","",  EditEmployeeAct.this.deleteCallback,false);
                }
            });
        } else {
            ((ImageButton)findViewById(R.id.delete_btn)).setVisibility(View.GONE);
        }
        ((ImageButton)findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        //
        footerAnimator = new FooterAnimator();
        footerAnimator.setupFooterMenu(activity);
    }

    @Override
    protected void onDestroy () {
        if (db != null) { db.close(); }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onPause () {
        super.onPause();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onStart () {
        super.onStart();
        // Because this runs on every start, the fields are refilled from storage each time the
        // activity becomes visible again, including after being stopped.
        loadEmployee();

    }

    private void loadEmployee() {

        // Name and note are read by the same string-resource column keys that saveEmployee writes.
        if (employeeId != -1) { // if valid employeeId
            // get employee
            ContentValues contentValues = EmployeeRepository.getEmployeeValues(employeeId, activity, db);
            ((EditText)findViewById(R.id.name)).setText(contentValues.getAsString(getString(R.string.tc_emp_name)));
            ((EditText)findViewById(R.id.note)).setText(contentValues.getAsString(getString(R.string.tc_emp_note)));
            //
        }

    }

    /**
     * Collects the trimmed name and note, then updates or inserts depending on employeeId, and
     * always finishes with RESULT_OK.
     */
    private void saveEmployee() {
        // content object
        ContentValues contentValues = new ContentValues();
        // name
        if (((EditText)findViewById(R.id.name)).getText() != null) {
            contentValues.put(getString(R.string.tc_emp_name), ((EditText)findViewById(R.id.name)).getText().toString().trim());
        }
        // note
        if (((EditText)findViewById(R.id.note)).getText() != null) {
            contentValues.put(getString(R.string.tc_emp_note), ((EditText)findViewById(R.id.note)).getText().toString().trim());
        }

        if (this.employeeId != -1) { // if valid id then update
            EmployeeRepository.updateEmployee(this.employeeId, contentValues, activity, db);
        } else {
            // insert default periods Mo-Su, using the configured shown hours
            ConfigDbSetup configDbSetup = new ConfigDbSetup(activity);
            // Both values are expected in an "HH:MM" form; only the hour part is used.
            String timeFromStr = configDbSetup.getConfigValue(getString(R.string.app_cfg_param_show_from_hour));
            String timeToStr = configDbSetup.getConfigValue(getString(R.string.app_cfg_param_show_to_hour));
            // For example, "08:30" splits to "08", which parses to 8, and the minutes are dropped
            // because the rows below store 0 minutes. A value without a number before the colon
            // throws NumberFormatException.
            int hrFrom =  Integer.parseInt(timeFromStr.split(":")[0].trim());
            int hrTo = Integer.parseInt(timeToStr.split(":")[0].trim());
            // employee record ID
            long employeeRecordId = EmployeeRepository.insertEmployee(contentValues, activity, db);
            int[] daysOfWeek = {Calendar.MONDAY, Calendar.TUESDAY,Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY,Calendar.SUNDAY};
            int currDay;
            for (int ii = 0; ii <7; ii++) {
                currDay = daysOfWeek[ii];
                // The same ContentValues is reused, so clearing it keeps the name and note out of
                // the day-period rows.
                contentValues.clear();
                contentValues.put(getString(R.string.tc_dp_calendar_day),currDay);
                contentValues.put(getString(R.string.tc_dp_employee_id), employeeRecordId);
                contentValues.put(getString(R.string.tc_dp_from_hour24), hrFrom);
                // 00 is the int 0, so every default period starts and ends on the full hour.
                contentValues.put(getString(R.string.tc_dp_from_mins), 00);
                contentValues.put(getString(R.string.tc_dp_to_hour24), hrTo);
                contentValues.put(getString(R.string.tc_dp_to_mins), 00);
                // Every default day starts enabled; with the example above, each day runs from
                // 8:00 to the configured end hour.
                contentValues.put(getString(R.string.tc_dp_day_enabled), 1);
                DayPeriodDao.insertDayPeriod(contentValues, activity, db);
            }
        }
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Handles the confirmation dialog's reply; it returns false on every path.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override public boolean handleMessage(Message message) {
            // id of button pressed
            if (message.arg1 != R.id.ok_btn) {
                return false;
            }
            // delete action
            if (employeeId == -1) { return false; }
            // delete absence
            AbsenceBackup.deleteByEmployee(employeeId, activity, db);
            // delete day periods
            DayPeriodDao.deleteDayPeriodsByEmployee(employeeId, activity, db);
            // delete employee
            EmployeeRepository.deleteEmployee(employeeId, activity, db);
            // return OK
            setResult(RESULT_OK);
            finish();
            return false;
        }
    };


}
