/*
 * Robolectric tests of booking: AddAppointmentActivity opened from the main screen, from an edit
 * intent and without extras, its customer and time pickers, the absence check, and
 * ServiceSelectAct with ServiceEditAct. setUp seeds the database and allows exact alarms,
 * notifications and unoptimised running before any screen starts. Tests drive screens by clicks;
 * next builds the screen a caller asked for and returnResult hands a finished screen's result
 * back, so start, finish and result keep their real order. Service lists are strings of id:1:price
 * entries, where a price of -1.0 yields the service's stored price.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import app.data.ContentRow;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.ReservationDb;
import app.data.ServiceListBuilder;
import app.data.ServiceTable;
import testsupport.AppFixture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: adding and editing an appointment, its pickers and services. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {
    private Context ctx;
    private DbHelper db;
    private long employeeId;

    @Before
    public void setUp() throws Exception {
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        ctx = RuntimeEnvironment.getApplication();
        // Tests use the first stored employee, so the fixture must hold at least one.
        employeeId = EmployeeRepository.getEmployees(ctx, db).get(0).getId();
        // A user who allowed exact alarms, notifications and running without battery optimisation.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
    }

    private static void idle() {
        // Advances the looper clock 100 ms and runs what falls due, enough for posted clicks and
        // popup work.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the view with this id in the popup shown last. */
    private static void tapInPopup(int id) {
        // The latest popup is app-wide, so this must come right after the tap that opened it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    /** The intent of the main screen's hour menu "add" for 2031-06-12 at h:00. */
    private Intent hourMenuAdd(int hour) {
        // Calendar months count from 0, so month 5 is June, the same day insertReservation uses.
        return new Intent(ctx, AddAppointmentActivity.class).putExtra("year", 2031).putExtra("month", 5)
                .putExtra("day", 12).putExtra("hour", hour).putExtra("minute", 0).putExtra("eid", employeeId);
    }

    private static AddAppointmentActivity open(Intent intent) {
        return Robolectric.buildActivity(AddAppointmentActivity.class, intent).setup().get();
    }

    /** Starts the screen the caller just asked for, checking its class. */
    private static <T extends Activity> T next(Activity caller, Class<T> cls) {
        // getNextStartedActivity takes the intent off the queue, so each request can be started
        // only once.
        Intent request = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(cls, request).setup().get();
    }

    /** Hands the finished screen's result back to its caller. */
    private static void returnResult(Activity caller, Activity done) {
        assertTrue(done.isFinishing());
        // receiveResult calls the caller's onActivityResult with the intent that started the
        // screen and the code and data it set.
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    private static void save(AddAppointmentActivity act) {
        act.findViewById(R.id.ok_btn).performClick();
        idle();
    }

    /** The main board's button of this reservation, or null. */
    private static View onBoard(View v, long id) {
        // Depth-first over the view tree; a match at v is returned before its children are
        // searched.
        if (v instanceof CacheAppointmentButton && ((CacheAppointmentButton) v).getAppointmentId() == id) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = onBoard(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    private String employeeName() {
        return EmployeeRepository.getEmployeeName(employeeId, ctx, db);
    }

    private long firstId(int table) {
        // ORDER BY _id LIMIT 1 gives the lowest id; on an empty table getLong throws, so the table
        // must have rows.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM " + ctx.getString(table) + " ORDER BY _id LIMIT 1", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The selection screen's row (check box, then name, duration, price) of the named service. */
    private static ViewGroup serviceRow(ServiceSelectAct select, String name) {
        LinearLayout rows = select.findViewById(R.id.text_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            // Child 1 of a row groups the texts, with the name first; the first row with an equal
            // name wins.
            if (name.equals(((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText().toString())) return row;
        }
        return null;
    }

    /** Inserts a 9:00-10:00 reservation as AddAppointmentActivity stores it (duration column -1). */
    private long insertReservation() {
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_rsv_year), 2031);
        v.put(ctx.getString(R.string.tc_rsv_month), 5);
        v.put(ctx.getString(R.string.tc_rsv_day), 12);
        v.put(ctx.getString(R.string.tc_rsv_hour), 9);
        v.put(ctx.getString(R.string.tc_rsv_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_end_hour), 10);
        v.put(ctx.getString(R.string.tc_rsv_end_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_duration), -1);
        v.put(ctx.getString(R.string.tc_rsv_emp_id), employeeId);
        // The reservation takes the lowest customer group id.
        v.put(ctx.getString(R.string.tc_rsv_grp_id), firstId(R.string.db_tbl_cugrp));
        v.put(ctx.getString(R.string.tc_rsv_title), "Oil");
        return ReservationDb.insert(v, ctx, db);
    }

    @Test
    public void newAppointmentFromTheMainScreenKeepsCustomerServicesAndReminder() {
        // The main screen on a weekday a week ahead, the employee picked, its 11:00 place's "add".
        Calendar day = AppFixture.shownDay(7);
        // The main screen takes the date as y, m and d extras, with m counted from 0.
        ActivityController<CsAppMl21Activity> mc = Robolectric.buildActivity(CsAppMl21Activity.class,
                new Intent(ctx, CsAppMl21Activity.class).putExtra("y", day.get(Calendar.YEAR))
                        .putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DAY_OF_MONTH))).setup();
        CsAppMl21Activity main = mc.get();
        main.findViewById(R.id.cp_employee_name_btn).performClick();
        ViewGroup staff = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.items_list_ll);
        // Clicks the popup entry whose text equals the test employee's name.
        for (int i = 0; i < staff.getChildCount(); i++)
            if (employeeName().contentEquals(((TextView) staff.getChildAt(i)).getText())) staff.getChildAt(i).performClick();
        idle();
        ArrayList<View> slot = new ArrayList<>();
        // Slots are found by content description, whose month counts from 1, unlike the m extra.
        main.getWindow().getDecorView().findViewsWithText(slot, "slot " + day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1)
                + "-" + day.get(Calendar.DAY_OF_MONTH) + " 11:00", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        slot.get(0).performClick();
        tapInPopup(R.id.hour_menu_add);
        // The add request is kept, since main's result must later be delivered with that same
        // intent.
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        // Main is paused while the add screen runs and resumed once its result is in.
        mc.pause();
        AddAppointmentActivity act = open(add);
        ((EditText) act.findViewById(R.id.title_edit)).setText("Service visit");

        // The owner row asks CustomersActivity for a pick with ppm true; instead of running that
        // screen, its result is delivered with pid set to the lowest customer id.
        act.findViewById(R.id.vehicle_owner_edit_ll).performClick();
        Intent pick = shadowOf(act).getNextStartedActivity();
        assertEquals(CustomersActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("ppm", false));
        long customerId = firstId(R.string.db_tbl_user);
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("pid", customerId));

        // Two services, their prices edited on the selection screen.
        act.findViewById(R.id.add_srvc_iv).performClick();
        ServiceSelectAct select = next(act, ServiceSelectAct.class);
        LinearLayout rows = select.findViewById(R.id.text_rows_ll);
        String[] names = new String[2];
        // In each of the first two rows, child 0 is the check box and child 1 holds the name at 0
        // and the price field at 2; each row is checked before its price is typed.
        for (int i = 0; i < 2; i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            row.getChildAt(0).performClick();
            ((EditText) ((ViewGroup) row.getChildAt(1)).getChildAt(2)).setText(i == 0 ? "30" : "12.5");
            names[i] = ((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText().toString();
        }
        select.findViewById(R.id.ok_btn).performClick();
        returnResult(act, select);
        LinearLayout shown = act.findViewById(R.id.rsv_srvcs_ll);
        // After two picks the services box has five children, the last holding the total 30 + 12.5
        // = 42.50.
        assertEquals(5, shown.getChildCount());
        assertTrue(((TextView) shown.getChildAt(4)).getText().toString().contains("/ 42.50"));

        act.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        // The reminder popup's one-hour entry; the single reminder row checked further down comes
        // from this.
        tapInPopup(R.id.rmd_1h);
        save(act);
        assertTrue(act.isFinishing());
        // Main receives the add screen's result through the intent it sent, then resumes.
        shadowOf(main).receiveResult(add, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
        mc.resume();

        // The new reservation is the row with the highest _id.
        long id = DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT MAX(_id) FROM " + ctx.getString(R.string.db_tbl_reservation), null);
        ContentValues v = ReservationDb.getById(id, ctx, db);
        assertEquals("Service visit", v.getAsString(ctx.getString(R.string.tc_rsv_title)));
        assertEquals(day.get(Calendar.DAY_OF_MONTH), (int) v.getAsInteger(ctx.getString(R.string.tc_rsv_day)));
        assertEquals(11, (int) v.getAsInteger(ctx.getString(R.string.tc_rsv_hour)));
        assertEquals(employeeId, (long) v.getAsLong(ctx.getString(R.string.tc_rsv_emp_id)));
        // The persons list holds the one chosen customer id as text.
        assertEquals("" + customerId, v.getAsString(ctx.getString(R.string.tc_rsv_persons_list)));
        // The total comes from the stored service string, so it holds the typed prices, 30 + 12.5,
        // not the services' stored prices.
        assertEquals(42.5, ReservationDb.getServicesSummary(v.getAsString(ctx.getString(R.string.tc_rsv_srvcs)), ctx, db)
                .getAsDouble("tot"), 0.001);
        // Reminders point to their reservation through the parent id column; exactly one must
        // exist.
        try (Cursor c = db.getReadableDatabase().query(ctx.getString(R.string.tbl_reminder), null,
                ctx.getString(R.string.tc_rmd_parent_id) + " = ?", new String[]{"" + id}, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        // On the board, tapping it lists its services in the footer.
        onBoard(main.findViewById(R.id.center_appointments_vs), id).performClick();
        idle();
        // Names follow the pick order read from the selection rows and are joined by newlines.
        assertEquals(names[0] + "\n" + names[1], ((TextView) main.findViewById(R.id.fotter_srvcs_tv)).getText().toString());
    }

    @Test
    public void editingMovesTheTimeAndKeepsTheLength() {
        long id = insertReservation();
        // The 12-hour system setting makes the picker header show 2:00 PM for hour 14.
        Settings.System.putInt(ctx.getContentResolver(), Settings.System.TIME_12_24, 12);
        AddAppointmentActivity act = open(new Intent(ctx, AddAppointmentActivity.class).putExtra("appointment_db_id", Long.valueOf(id)));

        act.findViewById(R.id.begin_time_btn_rl).performClick();
        TimePickerDlgAct picker = next(act, TimePickerDlgAct.class);
        LinearLayout hours = picker.findViewById(R.id.hr_ll);
        // TimeCellButton values run 0 to 23; the one holding 14 is clicked.
        for (int i = 0; i < hours.getChildCount(); i++)
            if (((TimePickerDlgAct.TimeCellButton) hours.getChildAt(i)).getValue() == 14) hours.getChildAt(i).performClick();
        assertEquals("2:00 PM", ((TextView) picker.findViewById(R.id.hdr_time_tv)).getText().toString());
        picker.findViewById(R.id.dlg_ok_btn).performClick();
        returnResult(act, picker);
        // Saving keeps the stored one-hour length: the start moving from 9 to 14 moves the end
        // from 10 to 15.
        save(act);

        // The result intent reports the stored day under d.
        assertEquals(12, shadowOf(act).getResultIntent().getIntExtra("d", -1));
        ContentValues v = ReservationDb.getById(id, ctx, db);
        assertEquals(14, (int) v.getAsInteger(ctx.getString(R.string.tc_rsv_hour)));
        assertEquals(15, (int) v.getAsInteger(ctx.getString(R.string.tc_rsv_end_hour)));
    }

    @Test
    public void timeInAnEmployeesAbsenceIsRefused() {
        long id = insertReservation();
        Calendar from = Calendar.getInstance();
        // Calendar.set leaves the current milliseconds; the absence runs from 9:30 for 90 minutes,
        // to 11:00.
        from.set(2031, 5, 12, 9, 30, 0);
        ContentValues absence = new ContentValues();
        absence.put(ctx.getString(R.string.tc_absence_employee_id), employeeId);
        absence.put(ctx.getString(R.string.tc_absence_from_ts), from.getTimeInMillis());
        absence.put(ctx.getString(R.string.tc_absence_to_ts), from.getTimeInMillis() + 90 * 60000L);
        // The absence is written straight to its table, without any screen.
        db.getWritableDatabase().insert(ctx.getString(R.string.tbl_absence_cal), null, absence);

        // The stored appointment (9:00-10:00) runs into the absence from 9:30.
        AddAppointmentActivity edit = open(new Intent(ctx, AddAppointmentActivity.class).putExtra("appointment_db_id", Long.valueOf(id)));
        // A refused time shows as an OK button that cannot be clicked.
        assertFalse(edit.findViewById(R.id.ok_btn).isClickable());
        // A new one at 8:00 is free, and the hour menu's 10:00 is not.
        assertTrue(open(hourMenuAdd(8)).findViewById(R.id.ok_btn).isClickable());
        assertFalse(open(hourMenuAdd(10)).findViewById(R.id.ok_btn).isClickable());
    }

    @Test
    public void missingEmployeeOpensThePickerAndEmptyTitleIsSaved() {
        // The main screen's add button sends no extras.
        AddAppointmentActivity act = open(new Intent(ctx, AddAppointmentActivity.class));
        // With no extras the screen starts at the current hour, read here for the check below.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The first save, with no employee chosen, keeps the screen open and shows the employee
        // popup.
        save(act);
        assertFalse(act.isFinishing());
        ViewGroup staff = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.items_list_ll);
        // Child 1 is clicked; the assert below shows it is the test employee.
        staff.getChildAt(1).performClick();
        idle();
        assertEquals(employeeName(), ((TextView) act.findViewById(R.id.employee_btn)).getText().toString());
        save(act);

        assertTrue(act.isFinishing());
        Calendar now = Calendar.getInstance();
        boolean found = false;
        // Passes if any of today's reservations for the employee has the current hour and an empty
        // title.
        for (ContentRow r : ReservationDb.getByDate(ctx, db, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), employeeId))
            found |= r.getValues().getAsInteger(ctx.getString(R.string.tc_rsv_hour)) == hour
                    && "".equals(r.getValues().getAsString(ctx.getString(R.string.tc_rsv_title)));
        assertTrue(found);
    }

    @Test
    public void serviceEditorAddsAndDisablesServicesThatTheSelectionLists() {
        // An empty svi opens the selection with nothing chosen.
        ServiceSelectAct select = Robolectric.buildActivity(ServiceSelectAct.class,
                new Intent(ctx, ServiceSelectAct.class).putExtra("svi", "")).setup().get();
        select.findViewById(R.id.add_btn).performClick();
        ServiceEditAct edit = next(select, ServiceEditAct.class);
        ((EditText) edit.findViewById(R.id.item_name)).setText("Wheel balance");
        ((EditText) edit.findViewById(R.id.price_et)).setText("15");
        edit.findViewById(R.id.duration_btn).performClick();
        // The duration comes from the popup's 30-minute entry.
        tapInPopup(R.id.btn_rsvDur_30min);
        edit.findViewById(R.id.ok_btn).performClick();
        returnResult(select, edit);

        ViewGroup added = serviceRow(select, "Wheel balance");
        assertNotNull(added);
        // Child 0 is the check box; enabled means the service can be chosen.
        assertTrue(added.getChildAt(0).isEnabled());

        // Switched off in the editor, it stays listed but cannot be chosen.
        added.getChildAt(1).performClick();
        edit = next(select, ServiceEditAct.class);
        ((CheckBox) edit.findViewById(R.id.isEnabled_cb)).setChecked(false);
        edit.findViewById(R.id.ok_btn).performClick();
        returnResult(select, edit);
        added = serviceRow(select, "Wheel balance");
        assertFalse(added.getChildAt(0).isEnabled());

        // The service list of a reservation carries each service's price (history records its cost).
        long id = ((ServiceSelectAct.ServiceCheckBox) added.getChildAt(0)).getServiceId();
        // The switch-off is stored as 0 in the enabled column.
        assertEquals(0, (int) ServiceTable.getServiceValues(id, ctx, db).getAsInteger(ctx.getString(R.string.tc_srvc_enabled)));
        // A -1.0 price in the service string gives back the stored 15.
        assertEquals(15.0, new ServiceListBuilder().buildServiceItems(ctx, db, id + ":1:-1.0").get(0).getPrice(), 0.001);
    }

    @Test
    public void uncheckedServiceStaysDeselectedAfterTheSelectionRestarts() {
        long first = firstId(R.string.db_tbl_service);
        String name = ServiceTable.getServiceValues(first, ctx, db).getAsString(ctx.getString(R.string.tc_srvc_name));
        ActivityController<ServiceSelectAct> screen = Robolectric.buildActivity(ServiceSelectAct.class,
                new Intent(ctx, ServiceSelectAct.class).putExtra("svi", first + ":1:-1.0")).setup();
        ServiceSelectAct select = screen.get();
        assertTrue(((CheckBox) serviceRow(select, name).getChildAt(0)).isChecked());
        serviceRow(select, name).getChildAt(0).performClick();
        // A full pause, stop and restart cycle; the unchecked state must outlive it instead of
        // being rebuilt from svi.
        screen.pause().stop().restart().start().resume();
        assertFalse(((CheckBox) serviceRow(select, name).getChildAt(0)).isChecked());

        // A row checked, its price edited, unchecked and checked again keeps the typed price.
        LinearLayout rows = select.findViewById(R.id.text_rows_ll);
        // Row index 1 if the first service is row 0, else row 0, so this is never the unchecked
        // row.
        ViewGroup row = (ViewGroup) rows.getChildAt(rows.getChildAt(0) == serviceRow(select, name) ? 1 : 0);
        long other = ((ServiceSelectAct.ServiceCheckBox) row.getChildAt(0)).getServiceId();
        row.getChildAt(0).performClick();
        ((EditText) ((ViewGroup) row.getChildAt(1)).getChildAt(2)).setText("41.5");
        row.getChildAt(0).performClick();
        row.getChildAt(0).performClick();
        select.findViewById(R.id.ok_btn).performClick();
        // Only the re-checked service comes back, as id:1:41.5; the first service stays out.
        assertEquals(other + ":1:41.5", shadowOf(select).getResultIntent().getStringExtra("svi"));
    }
}
