package gmin.app.reservations.ts.free.tdl;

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

import app.data.DbHelper;
import app.data.ReminderPicker;
import app.data.TimeFormatter;
import app.data.TodoTaskStore;
import app.data.UiUtils;
import app.reminder.ReminderScheduler;

import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.TimePickerDlgAct;

import java.util.Calendar;

/**
 * Creates a to-do task (no extras) or edits one: "td" task id, "rd" reservation id, "sd" subitem
 * id. OK writes the row, refreshes the reminders and finishes with RESULT_OK.
 */
public class CreateTaskActivity extends Activity {

    private Activity activity = this;
    private DbHelper dbHelper;

    /**
     * -1 means a new task; saveTask replaces it with the id of the inserted row.
     */
    private long taskId = -1;
    /**
     * Stored only on a new task; -1 when the extra is absent, as with subitemId.
     */
    private long reservationId = -1;
    private long subitemId = -1;
    /**
     * -1 until a task is loaded or a reminder is picked; ReminderPicker.reminderText turns it into
     * the button label.
     */
    private int reminderMode = -1;

    /** Due time, seconds and milliseconds cleared. */
    private Calendar due = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_task_act);

        // Closed in onDestroy.
        dbHelper = new DbHelper(getApplicationContext());

        taskId = getIntent().getLongExtra("td", -1);
        reservationId = getIntent().getLongExtra("rd", -1);
        subitemId = getIntent().getLongExtra("sd", -1);

        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);

        // When no values come back for a given id, the form stays empty but taskId is kept, so OK
        // then updates by that id instead of inserting.
        ContentValues cv = taskId == -1 ? null : TodoTaskStore.getTodoTaskValues(taskId, activity, dbHelper);
        if (cv != null) {
            ((EditText) findViewById(R.id.task_title_et)).setText(cv.getAsString(getString(R.string.tc_todotask_title)));
            ((EditText) findViewById(R.id.task_desc_et)).setText(cv.getAsString(getString(R.string.tc_todotask_desc)));
            ((EditText) findViewById(R.id.task_progress_et)).setText(cv.getAsString(getString(R.string.tc_todotask_progress)));
            // A due time of -1 (never set) keeps now.
            if (cv.getAsLong(getString(R.string.tc_todotask_due_ts)) > 0)
                due.setTimeInMillis(cv.getAsLong(getString(R.string.tc_todotask_due_ts)));
            reminderMode = cv.getAsInteger(getString(R.string.tc_todotask_reminder_mode));
        }
        updateViews();

        findViewById(R.id.due_date_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.due_date_btn);
                intent.putExtra("y", due.get(Calendar.YEAR));
                intent.putExtra("m", due.get(Calendar.MONTH));
                intent.putExtra("d", due.get(Calendar.DAY_OF_MONTH));
                // 13926 marks the date request in onActivityResult; the month goes out as
                // Calendar's zero-based value, and the returned one is fed straight back into
                // Calendar.set.
                startActivityForResult(intent, 13926);
            }
        });

        findViewById(R.id.due_time_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", due.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("m", due.get(Calendar.MINUTE));
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.due_time_btn);
                intent.putExtra("tt", "");
                // 12763 marks the time request; only hour and minute travel, so the cleared
                // seconds stay zero.
                startActivityForResult(intent, 12763);
            }
        });

        findViewById(R.id.task_rmd_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ReminderPicker.showReminderPicker(activity, v, getString(R.string.text_Remind),
                        R.layout.sel_rmd_dlg, new int[]{R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h,
                                R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19},
                        new Handler.Callback() {
                            public boolean handleMessage(Message msg) {
                                // arg1 of the message carries the chosen reminder mode.
                                reminderMode = msg.arg1;
                                updateViews();
                                return true;
                            }
                        });
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveTask();
            }
        });

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void updateViews() {
        ((Button) findViewById(R.id.due_date_btn)).setText(TimeFormatter.formatDayMonthYear(activity, due));
        ((Button) findViewById(R.id.due_time_btn)).setText(TimeFormatter.formatTime(activity, due));
        ((Button) findViewById(R.id.task_rmd_btn)).setText(ReminderPicker.reminderText(activity, reminderMode));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no data, changes nothing.
        if (resultCode != RESULT_OK || data == null) return;

        // A date is taken only for years 1971 to 2100 with month and day present; anything else
        // leaves due as it was.
        if (requestCode == 13926 && data.getIntExtra("y", -1) >= 1971 && data.getIntExtra("y", -1) <= 2100
                && data.getIntExtra("m", -1) != -1 && data.getIntExtra("d", -1) != -1) {
            // This three-field set keeps the hour and minute already chosen.
            due.set(data.getIntExtra("y", -1), data.getIntExtra("m", -1), data.getIntExtra("d", -1));
        } else if (requestCode == 12763 && data.getIntExtra("h", -1) != -1 && data.getIntExtra("m", -1) != -1) {
            // Example: h=9 and m=45 turn a due of 14:30 into 09:45 on the same day.
            due.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", -1));
            due.set(Calendar.MINUTE, data.getIntExtra("m", -1));
        }
        // Runs for every accepted result, even one whose request code matched neither branch.
        updateViews();
    }

    private void saveTask() {
        ContentValues cv = new ContentValues();
        // Only the title is trimmed; description and progress are saved as typed.
        cv.put(getString(R.string.tc_todotask_title), ((EditText) findViewById(R.id.task_title_et)).getText().toString().trim());
        cv.put(getString(R.string.tc_todotask_desc), ((EditText) findViewById(R.id.task_desc_et)).getText().toString());
        cv.put(getString(R.string.tc_todotask_progress), ((EditText) findViewById(R.id.task_progress_et)).getText().toString());
        cv.put(getString(R.string.tc_todotask_due_ts), due.getTimeInMillis());
        cv.put(getString(R.string.tc_todotask_reminder_mode), reminderMode);

        // Only a new task gets these fields: not done, no done time, the reservation and subitem
        // it belongs to (or -1), and the creation time. An edit leaves them as they are.
        if (taskId == -1) {
            cv.put(getString(R.string.tc_todotask_done), 0);
            cv.put(getString(R.string.tc_todotask_done_ts), -1L);
            cv.put(getString(R.string.tc_todotask_rsv_id), reservationId);
            cv.put(getString(R.string.tc_todotask_subitem_id), subitemId);
            cv.put(getString(R.string.tc_todotask_subitem_type), -1);
            cv.put(getString(R.string.tc_create_ts), System.currentTimeMillis());
            taskId = TodoTaskStore.insertTodoTask(cv, activity, dbHelper);
        } else {
            TodoTaskStore.updateTodoTask(taskId, cv, activity, dbHelper);
        }

        // Runs after both insert and update, so alarms follow a changed due time or reminder mode.
        new ReminderScheduler().refreshReminders(activity, dbHelper);

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Guards against onCreate not having reached the DbHelper creation.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
