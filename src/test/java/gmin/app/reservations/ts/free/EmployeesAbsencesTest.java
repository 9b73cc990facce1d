/*
 * Robolectric tests that drive the app's screens by clicks, from the main screen's menu through
 * the week schedule, employee editor, hours editor, time picker, absence calendar, absence editor
 * and date picker, then check what reached storage through the repository and DAO calls. Helpers
 * chain the screens: next() takes the intent the current screen just started, checks its target
 * class and builds that screen from it, and returnResult() feeds the child's result back to its
 * caller. Both share lastRequest, so a result must be returned before the next screen is opened.
 * After clicks, the main looper is idled so that posted work runs before anything is asserted.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.data.AbsenceBackup;
import app.data.ContentRow;
import app.data.DayButton;
import app.data.DayPeriodDao;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.ReservationRepository;
import testsupport.AppFixture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: workstations week schedule, working hours, absences. */
@RunWith(RobolectricTestRunner.class)
public class EmployeesAbsencesTest {
    private Context ctx;
    private DbHelper db;
    /**
     * Intent most recently taken by next(); returnResult() matches the caller's request through
     * it, so opening a nested screen such as a picker overwrites it for the outer one.
     */
    private Intent lastRequest;
    /**
     * Set only by openSchedule(); tests that never call it leave it null.
     */
    private CsAppMl21Activity main;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the fixture database with permissions granted, and ctx is the
        // application context used for all storage calls and string keys.
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        ctx = RuntimeEnvironment.getApplication();
    }

    private static PopupWindow latestPopup() {
        // Returns whichever popup the application showed last, so it must be read right after the
        // click that opens the menu, employee picker or label options.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The week schedule, opened from the main screen's menu item "Workstations list". */
    private EmployeesSchedule openSchedule() {
        // setup() takes the main screen through create, start and resume before the menu button is
        // clicked.
        main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        main.findViewById(R.id.menu_btn).performClick();
        latestPopup().getContentView().findViewById(R.id.app_opt_employee).performClick();
        // Runs work posted by the menu click so that the schedule's start is queued before next()
        // reads it.
        shadowOf(getMainLooper()).idle();
        return next(main, EmployeesSchedule.class);
    }

    /** Adds an employee with the schedule's new button and the editor; returns its id. */
    private long addEmployee(EmployeesSchedule schedule, String name) {
        schedule.findViewById(R.id.new_btn).performClick();
        EditEmployeeAct editor = next(schedule, EditEmployeeAct.class);
        ((EditText) editor.findViewById(R.id.name)).setText(name);
        editor.findViewById(R.id.ok_btn).performClick();
        returnResult(schedule, editor);
        // The new employee's id is taken as the last entry of getEmployees, so this relies on that
        // list keeping insertion order.
        ArrayList<ContentRow> all = EmployeeRepository.getEmployees(ctx, db);
        return all.get(all.size() - 1).getId();
    }

    /** Starts the screen the caller just asked for, with that intent (kept in lastRequest). */
    private <T extends Activity> T next(Activity caller, Class<T> cls) {
        // getNextStartedActivity removes the intent from the caller's queue; if nothing was
        // started it is null and the test fails at getComponent.
        lastRequest = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), lastRequest.getComponent().getClassName());
        return Robolectric.buildActivity(cls, lastRequest).setup().get();
    }

    /** Hands the result of a screen started by next() back to its caller. */
    private void returnResult(Activity caller, Activity child) {
        // The caller receives the child's result code and data as the answer to lastRequest, so
        // this must run before another next() replaces that intent.
        shadowOf(caller).receiveResult(lastRequest, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Clicks the day in the date picker the caller just opened and hands its result back. */
    private void pickDate(Activity caller, Calendar day) {
        DatePickerAct picker = next(caller, DatePickerAct.class);
        // Idling lets the picker build its day buttons before they are searched.
        shadowOf(getMainLooper()).idle();
        findDayButton(picker.getWindow().getDecorView(), day).performClick();
        returnResult(caller, picker);
    }

    /**
     * Depth-first search of the view tree for the DayButton whose year, month and day fields equal
     * the calendar's YEAR, MONTH and DAY_OF_MONTH, so those fields must use Calendar's numbering;
     * it returns null when no button matches, and the caller's click then fails.
     */
    private View findDayButton(View v, Calendar day) {
        if (v instanceof DayButton && ((DayButton) v).year == day.get(Calendar.YEAR)
                && ((DayButton) v).month == day.get(Calendar.MONTH) && ((DayButton) v).day == day.get(Calendar.DAY_OF_MONTH))
            return v;
        // The instanceof test in the loop condition makes leaf views fall straight through to
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findDayButton(((ViewGroup) v).getChildAt(i), day);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the calendar's background load and runs the views it posted. */
    private EmployeeAbsencesAct loaded(EmployeeAbsencesAct cal) throws Exception {
        // The calendar fills its grid off the main thread; get() waits for that work, and idle()
        // then runs the view updates it posted.
        cal.loadTask.get();
        shadowOf(getMainLooper()).idle();
        return cal;
    }

    /** First day from today (column) that is Mon..Thu, with two more days in the same month. */
    private int threeWorkdaysColumn() {
        // Columns are days counted from today, so column c is today plus c days. Example: on a
        // Wednesday the 30th of a 31-day month, c=0 ends on the 1st of the next month and c=1 on
        // the 2nd, so both are rejected; c=2 to c=4 fall on Friday to Sunday, and c=5, a Monday
        // the 4th, is returned. The loop always ends, because every month has a Monday followed by
        // two more days of the same month.
        for (int c = 0; ; c++) {
            Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
            a.add(Calendar.DAY_OF_MONTH, c);
            b.add(Calendar.DAY_OF_MONTH, c + 2);
            int dow = a.get(Calendar.DAY_OF_WEEK);
            if (dow >= Calendar.MONDAY && dow <= Calendar.THURSDAY && a.get(Calendar.MONTH) == b.get(Calendar.MONTH))
                return c;
        }
    }

    private static Calendar inDays(int days) {
        // Keeps the current time of day; only the date moves.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /** The absence calendar opened from the schedule, with the new employee's cell c clicked. */
    private EditAbsenceAct openNewAbsence(int column) throws Exception {
        EmployeesSchedule schedule = openSchedule();
        // The added employee becomes the last row of the absence grid, which the click below
        // relies on.
        addEmployee(schedule, "Cleo");
        schedule.findViewById(R.id.absences_btn).performClick();
        // The schedule's absences button must start the calendar; loaded() waits for its grid
        // before any cell is clicked.
        EmployeeAbsencesAct cal = loaded(next(schedule, EmployeeAbsencesAct.class));
        // Unlicensed after the main screen's first resume: the banner is shown.
        assertEquals(View.VISIBLE, cal.findViewById(R.id.adViewContainer).getVisibility());
        LinearLayout rows = cal.findViewById(R.id.schedule_rows_tl);
        ((LinearLayout) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(column).performClick();
        return next(cal, EditAbsenceAct.class);
    }

    @Test
    public void newEmployeeShowsInWeekGridAndInMainScreenPicker() throws Exception {
        EmployeesSchedule schedule = openSchedule();
        long id = addEmployee(schedule, "Anna");

        LinearLayout labels = schedule.findViewById(R.id.empl_left_bar_ll);
        assertEquals("Anna", ((Button) labels.getChildAt(labels.getChildCount() - 1)).getText().toString());
        assertEquals(labels.getChildCount(), ((LinearLayout) schedule.findViewById(R.id.schedule_rows_tl)).getChildCount());
        // A new employee gets a day period for each of the seven weekdays, Calendar.SUNDAY through
        // SATURDAY, all enabled.
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
            assertEquals(1, (int) DayPeriodDao.getDayPeriod(id, day, ctx, db).getAsInteger(ctx.getString(R.string.tc_dp_day_enabled)));

        main.findViewById(R.id.cp_employee_name_btn).performClick();
        LinearLayout items = latestPopup().getContentView().findViewById(R.id.items_list_ll);
        // The picker list holds one more item after the employees, so the newest employee sits
        // second from the end.
        Button anna = (Button) items.getChildAt(items.getChildCount() - 2);
        assertEquals("Anna", anna.getText().toString());
        anna.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Anna", ((TextView) main.findViewById(R.id.cp_employee_name_btn)).getText().toString());
    }

    @Test
    public void mondayHoursAreSavedAndShown() {
        EmployeesSchedule schedule = openSchedule();
        long id = addEmployee(schedule, "Ben");
        LinearLayout rows = schedule.findViewById(R.id.schedule_rows_tl);
        ((LinearLayout) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0).performClick();
        SetDayPeriodAct period = next(schedule, SetDayPeriodAct.class);
        // Kept because opening the time picker replaces lastRequest, and the hours editor's result
        // must later be matched against this intent.
        Intent request = lastRequest;

        period.findViewById(R.id.from_btn).performClick();
        TimePickerDlgAct picker = next(period, TimePickerDlgAct.class);
        ((LinearLayout) picker.findViewById(R.id.hr_ll)).getChildAt(1 + 8).performClick();
        ((LinearLayout) picker.findViewById(R.id.mins_ll)).getChildAt(1 + 30 / 5).performClick();
        picker.findViewById(R.id.dlg_ok_btn).performClick();
        returnResult(period, picker);
        period.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(period).getResultCode());
        // Passes the hours editor's OK back to the schedule with no data, using the saved request.
        shadowOf(schedule).receiveResult(request, Activity.RESULT_OK, null);

        ContentValues monday = DayPeriodDao.getDayPeriod(id, Calendar.MONDAY, ctx, db);
        assertEquals(8, (int) monday.getAsInteger(ctx.getString(R.string.tc_dp_from_hour24)));
        assertEquals(30, (int) monday.getAsInteger(ctx.getString(R.string.tc_dp_from_mins)));
        ((LinearLayout) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(0).performClick();
        // A fresh hours editor for the same cell must read the stored period back.
        assertEquals("8:30", ((Button) next(schedule, SetDayPeriodAct.class).findViewById(R.id.from_btn)).getText().toString());
    }

    @Test
    public void threeDayAbsenceShowsInCalendarAndBlocksAppointment() throws Exception {
        int c = threeWorkdaysColumn();
        EditAbsenceAct edit = openNewAbsence(c);
        long id = edit.getIntent().getLongExtra("ei", -1);
        edit.findViewById(R.id.to_btn).performClick();
        // Only the end is picked, two days after the clicked start, so the absence covers columns
        // c to c+2.
        pickDate(edit, inDays(c + 2));
        ((EditText) edit.findViewById(R.id.descr)).setText("holiday");
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // A new calendar instance reloads from storage, and only cells with an absence carry a
        // content description.
        EmployeeAbsencesAct cal = loaded(Robolectric.buildActivity(EmployeeAbsencesAct.class).setup().get());
        LinearLayout rows = cal.findViewById(R.id.schedule_rows_tl);
        LinearLayout row = (LinearLayout) rows.getChildAt(rows.getChildCount() - 1);
        for (int i = 0; i < row.getChildCount(); i++)
            assertEquals("cell " + i, i >= c && i <= c + 2, row.getChildAt(i).getContentDescription() != null);

        Calendar mid = inDays(c + 1), after = inDays(c + 3);
        // The middle day of the absence must be reported as overlapping for the 10:00 query, while
        // the day after the end must not.
        assertTrue(ReservationRepository.overlapsWithAbsence(ctx, db, id, mid.get(Calendar.YEAR), mid.get(Calendar.MONTH),
                mid.get(Calendar.DAY_OF_MONTH), 10, 0, 60, -1, -1, null));
        assertFalse(ReservationRepository.overlapsWithAbsence(ctx, db, id, after.get(Calendar.YEAR), after.get(Calendar.MONTH),
                after.get(Calendar.DAY_OF_MONTH), 10, 0, 60, -1, -1, null));
    }

    @Test
    public void absenceEndingBeforeItsStartIsRefused() throws Exception {
        int c = threeWorkdaysColumn();
        EditAbsenceAct edit = openNewAbsence(c);
        edit.findViewById(R.id.from_btn).performClick();
        // Moves the start two days past the clicked cell without moving the end; OK must keep the
        // editor open and store nothing.
        pickDate(edit, inDays(c + 2));
        edit.findViewById(R.id.ok_btn).performClick();
        assertFalse(edit.isFinishing());
        assertTrue(AbsenceBackup.getByEmployee(edit.getIntent().getLongExtra("ei", -1), ctx, db).isEmpty());
    }

    @Test
    public void deletingEmployeeRemovesItsAbsencesAndHours() {
        EmployeesSchedule schedule = openSchedule();
        long id = addEmployee(schedule, "Dora");
        ContentValues absence = new ContentValues();
        absence.put(ctx.getString(R.string.tc_absence_employee_id), id);
        absence.put(ctx.getString(R.string.tc_absence_from_ts), System.currentTimeMillis());
        // Inserted directly through storage, spanning 86400000 ms, which is 24 hours from now.
        absence.put(ctx.getString(R.string.tc_absence_to_ts), System.currentTimeMillis() + 86400000L);
        AbsenceBackup.insert(absence, ctx, db);

        LinearLayout labels = schedule.findViewById(R.id.empl_left_bar_ll);
        labels.getChildAt(labels.getChildCount() - 1).performClick();
        latestPopup().getContentView().findViewById(R.id.edit_btn).performClick();
        EditEmployeeAct editor = next(schedule, EditEmployeeAct.class);
        assertEquals("Dora", ((EditText) editor.findViewById(R.id.name)).getText().toString());
        // Deleting goes through a confirmation dialog; only its OK button starts the removal, and
        // idle() runs what that click posted.
        editor.findViewById(R.id.delete_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok_btn).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(editor.isFinishing());
        // Deleting the employee must also remove its absences and day periods, not only the
        // employee row.
        assertTrue(AbsenceBackup.getByEmployee(id, ctx, db).isEmpty());
        assertNull(DayPeriodDao.getDayPeriod(id, Calendar.MONDAY, ctx, db));
        assertNull(EmployeeRepository.getEmployeeValues(id, ctx, db));
    }

    @Test
    public void gridShowsEmployeeWithoutDayPeriodsAndItsHoursCanBeSet() {
        long first = EmployeeRepository.getEmployees(ctx, db).get(0).getId();
        // With every day period removed, the grid must still draw all seven cells for this
        // employee.
        DayPeriodDao.deleteDayPeriodsByEmployee(first, ctx, db);
        EmployeesSchedule schedule = openSchedule();
        LinearLayout row = (LinearLayout) ((LinearLayout) schedule.findViewById(R.id.schedule_rows_tl)).getChildAt(0);
        assertEquals(7, row.getChildCount());

        row.getChildAt(0).performClick();
        SetDayPeriodAct period = next(schedule, SetDayPeriodAct.class);
        // Toggling the enabled box and confirming must create a Monday period that is stored as
        // enabled.
        period.findViewById(R.id.day_enabled_cb).performClick();
        period.findViewById(R.id.ok_btn).performClick();
        assertEquals(1, (int) DayPeriodDao.getDayPeriod(first, Calendar.MONDAY, ctx, db).getAsInteger(ctx.getString(R.string.tc_dp_day_enabled)));
    }

    @Test
    public void absenceCalendarOpensOnPickedDate() throws Exception {
        EmployeeAbsencesAct cal = loaded(Robolectric.buildActivity(EmployeeAbsencesAct.class).setup().get());
        Calendar day = Calendar.getInstance();
        // Picks the 1st of the current month, or the 2nd when today is the 1st, so the picked date
        // always differs from today.
        day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        cal.findViewById(R.id.date_buttonH).performClick();
        pickDate(cal, day);
        // Picking a date starts a new load, so the test waits for it again.
        loaded(cal);
        LinearLayout first = (LinearLayout) ((LinearLayout) cal.findViewById(R.id.date_buttons_ll)).getChildAt(0);
        // The first date column must be the picked day, shown as day of month plus short month
        // name in the default locale.
        assertEquals(String.format(Locale.getDefault(), "%te %tb", day, day), ((TextView) first.getChildAt(0)).getText().toString());
    }

    @Test
    public void editedAbsenceKeepsPickedDateAndTextWhenScreenIsRestarted() throws Exception {
        int c = threeWorkdaysColumn();
        EditAbsenceAct created = openNewAbsence(c);
        long id = created.getIntent().getLongExtra("ei", -1);
        // Saves the absence unchanged, so the same cell opens it again from a fresh calendar.
        created.findViewById(R.id.ok_btn).performClick();
        EmployeeAbsencesAct cal = loaded(Robolectric.buildActivity(EmployeeAbsencesAct.class).setup().get());
        LinearLayout rows = cal.findViewById(R.id.schedule_rows_tl);
        ((LinearLayout) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(c).performClick();
        // Taken by hand instead of through next(), because the controller is needed below to drive
        // the lifecycle.
        lastRequest = shadowOf(cal).getNextStartedActivity();
        ActivityController<EditAbsenceAct> screen = Robolectric.buildActivity(EditAbsenceAct.class, lastRequest).setup();
        EditAbsenceAct edit = screen.get();

        ((EditText) edit.findViewById(R.id.descr)).setText("training");
        edit.findViewById(R.id.from_btn).performClick();
        pickDate(edit, inDays(c + 1));
        // The screen is stopped and restarted between the two picks; the start date and the typed
        // text must survive it.
        screen.pause().stop().restart().start().resume();
        edit.findViewById(R.id.to_btn).performClick();
        pickDate(edit, inDays(c + 2));
        edit.findViewById(R.id.ok_btn).performClick();

        // Only one absence exists for this employee, so it is the first entry.
        ContentValues stored = AbsenceBackup.getByEmployee(id, ctx, db).get(0);
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        from.setTimeInMillis(stored.getAsLong(ctx.getString(R.string.tc_absence_from_ts)));
        to.setTimeInMillis(stored.getAsLong(ctx.getString(R.string.tc_absence_to_ts)));
        // Only the day of year is compared, so the time of day does not matter;
        // threeWorkdaysColumn keeps c to c+2 inside one month and therefore one year.
        assertEquals(inDays(c + 1).get(Calendar.DAY_OF_YEAR), from.get(Calendar.DAY_OF_YEAR));
        assertEquals(inDays(c + 2).get(Calendar.DAY_OF_YEAR), to.get(Calendar.DAY_OF_YEAR));
        assertEquals("training", stored.getAsString(ctx.getString(R.string.tc_absence_descr)));
    }
}
