/*
 * Edits and saves one employee's working period for one weekday. onCreate reads the stored row
 * once into the four time fields and the check box. The from and to buttons open TimePickerDlgAct,
 * and onActivityResult writes the picked time back into the matching pair of fields. OK turns the
 * fields and the check box into one row: it updates the existing row, or inserts a new one keyed
 * by employee and day. The DbHelper opened in onCreate is closed in onDestroy.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Locale;

import app.data.DayPeriodDao;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.FooterAnimator;
import app.data.UiUtils;

/**
 * Working hours of one employee on one weekday. Extras: "e" employee id, "d" Calendar day of week
 * (1=Sunday..7=Saturday), "cis" whether the schedule shows that day. OK stores the period and
 * returns RESULT_OK; back returns RESULT_CANCELED.
 */
public class SetDayPeriodAct extends Activity {

    Activity activity = this;
    DbHelper dbHelper;

    /**
     * Request code of the time picker; onActivityResult ignores results that carry any other code.
     */
    private final int timeRequestCode = 23094;
    /**
     * Indexed 0=Sunday..6=Saturday, so a Calendar day maps by (calendarDay + 6) % 7: day 1
     * (Sunday) gives 0, and day 7 (Saturday) gives 6.
     */
    private static final int[] weekdayNames = {R.string.text_weekday_Sun, R.string.text_weekday_Mon,
            R.string.text_weekday_Tue, R.string.text_weekday_Wed, R.string.text_weekday_Thu,
            R.string.text_weekday_Fri, R.string.text_weekday_Sat};

    private long employeeId = -1;
    private int calendarDay = -1;
    /** False when the employee has no row for this day yet; OK then inserts one. */
    private boolean stored = false;
    /**
     * 24-hour hour and minute of the period; they stay at 0:00 for a day with no stored row, and
     * OK writes them as they are.
     */
    private int fromHour = 0, fromMinute = 0, toHour = 0, toMinute = 0;

    private FooterAnimator footerAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.set_day_period_act);

        dbHelper = new DbHelper(activity);
        employeeId = getIntent().getLongExtra("e", -1);
        calendarDay = getIntent().getIntExtra("d", -1);

        ((TextView) findViewById(R.id.name)).setText(EmployeeRepository.getEmployeeName(employeeId, activity, dbHelper)
                + ", " + getString(weekdayNames[(calendarDay + 6) % 7]));

        // Loaded once here, so picked times survive the return from the time picker.
        ContentValues dpCV = DayPeriodDao.getDayPeriod(employeeId, calendarDay, activity, dbHelper);
        stored = dpCV != null;
        if (stored) {
            fromHour = dpCV.getAsInteger(getString(R.string.tc_dp_from_hour24));
            fromMinute = dpCV.getAsInteger(getString(R.string.tc_dp_from_mins));
            toHour = dpCV.getAsInteger(getString(R.string.tc_dp_to_hour24));
            toMinute = dpCV.getAsInteger(getString(R.string.tc_dp_to_mins));
            ((CheckBox) findViewById(R.id.day_enabled_cb)).setChecked(dpCV.getAsInteger(getString(R.string.tc_dp_day_enabled)) != 0);
        }
        // A day the schedule hides keeps its flag.
        findViewById(R.id.day_enabled_cb).setEnabled(getIntent().getBooleanExtra("cis", false));
        updateTimeButtons();

        View.OnClickListener timeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons. The view id picks which pair of fields seeds
                // the picker, and it comes back as "svi" so the result lands in the same pair.
                boolean from = v.getId() == R.id.from_btn;
                Intent intent = new Intent(activity, TimePickerDlgAct.class);
                intent.putExtra("h", from ? fromHour : toHour);
                intent.putExtra("m", from ? fromMinute : toMinute);
                intent.putExtra("mg", 5);
                intent.putExtra("svi", v.getId());
                intent.putExtra("tt", "");
                startActivityForResult(intent, timeRequestCode);
            }
        };
        findViewById(R.id.from_btn).setOnClickListener(timeClick);
        findViewById(R.id.to_btn).setOnClickListener(timeClick);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues cv = new ContentValues();
                // The flag is stored as 1 or 0; onCreate reads any nonzero value back as checked.
                cv.put(getString(R.string.tc_dp_day_enabled), ((CheckBox) findViewById(R.id.day_enabled_cb)).isChecked() ? 1 : 0);
                cv.put(getString(R.string.tc_dp_from_hour24), fromHour);
                cv.put(getString(R.string.tc_dp_from_mins), fromMinute);
                cv.put(getString(R.string.tc_dp_to_hour24), toHour);
                cv.put(getString(R.string.tc_dp_to_mins), toMinute);
                // An update changes only these five columns of the row found by employee and day;
                // an insert must also carry the two key columns, which are added below.
                if (stored) {
                    DayPeriodDao.updateDayPeriod(employeeId, calendarDay, cv, activity, dbHelper);
                } else {
                    cv.put(getString(R.string.tc_dp_employee_id), employeeId);
                    cv.put(getString(R.string.tc_dp_calendar_day), calendarDay);
                    DayPeriodDao.insertDayPeriod(cv, activity, dbHelper);
                }
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        footerAnimator = new FooterAnimator();
        footerAnimator.setupFooterMenu(activity);
    }

    /**
     * Formats the hour unpadded and the minute as two digits, so 9 and 5 show as "9:05". It runs
     * after the load and after each picker result, so the buttons always match the fields that OK
     * writes.
     */
    private void updateTimeButtons() {
        ((Button) findViewById(R.id.from_btn)).setText(String.format(Locale.getDefault(), "%d:%02d", fromHour, fromMinute));
        ((Button) findViewById(R.id.to_btn)).setText(String.format(Locale.getDefault(), "%d:%02d", toHour, toMinute));
    }

    /**
     * The picker returns the chosen time as h/m and the button that opened it as svi.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing intent leaves both times as they were.
        if (requestCode != timeRequestCode || resultCode != RESULT_OK || data == null)
            return;
        // An unknown "svi" changes neither pair, and a missing "h" or "m" keeps the current value.
        if (data.getIntExtra("svi", -1) == R.id.from_btn) {
            fromHour = data.getIntExtra("h", fromHour);
            fromMinute = data.getIntExtra("m", fromMinute);
        } else if (data.getIntExtra("svi", -1) == R.id.to_btn) {
            toHour = data.getIntExtra("h", toHour);
            toMinute = data.getIntExtra("m", toMinute);
        }
        updateTimeButtons();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
