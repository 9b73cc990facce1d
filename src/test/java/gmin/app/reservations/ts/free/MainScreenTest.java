/*
 * Drives the main schedule activity under Robolectric against the fixture's seeded database, and
 * checks that its board, its queue of set-aside reservations, its menus and its exit behave as the
 * stored rows require. Each test calls open to build a fresh activity, then reads the board by
 * walking the view tree for CacheAppointmentButton instances. cellOf turns a button's position
 * back into a "day label + hour" string, so assertions compare it against label(day) plus an hour.
 * Popup items are clicked through the application's latest popup window, followed by an idle main
 * looper so that posted work has run. Database checks go through ReservationDb and the highest
 * reservation _id.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.AbsenceBackup;
import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.DbTriggers;
import app.data.ReservationDb;
import app.data.TimeFormatter;
import gmin.app.reservations.ts.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ts.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;
import testsupport.AppFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main schedule screen: its board, its menus and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Robolectric application, used as the context for intents, string and dimension resources,
     * and the database helpers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private DbHelper db;
    private ActivityController<CsAppMl21Activity> controller;
    /**
     * Replaced by each call to open; board, cellOf and slot read from it, so they always reflect
     * the activity opened last.
     */
    private CsAppMl21Activity main;

    /**
     * Runs before every test, so each test gets granted permissions and the database helper
     * returned by the fixture.
     */
    @Before
    public void setUp() throws Exception {
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
    }

    /**
     * With a null day no extras are sent and the activity picks its own starting day; otherwise
     * month is the zero-based Calendar.MONTH, so January is sent as 0.
     */
    private void open(Calendar day) {
        Intent intent = new Intent(app, CsAppMl21Activity.class);
        if (day != null)
            intent.putExtra("y", day.get(Calendar.YEAR)).putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DAY_OF_MONTH));
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before the test reads them.
        controller = Robolectric.buildActivity(CsAppMl21Activity.class, intent).setup();
        main = controller.get();
    }

    /**
     * Collects buttons in depth-first view order, so board().get(0) is the first button in that
     * order, not necessarily the earliest reservation.
     */
    private ArrayList<CacheAppointmentButton> board() {
        ArrayList<CacheAppointmentButton> out = new ArrayList<>();
        collect(main.findViewById(R.id.center_appointments_vs), out);
        return out;
    }

    /**
     * Stops at a CacheAppointmentButton without searching its children; any other ViewGroup is
     * searched recursively.
     */
    private static void collect(View v, ArrayList<CacheAppointmentButton> out) {
        if (v instanceof CacheAppointmentButton)
            out.add((CacheAppointmentButton) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Where a board button stands: its day label and the hour of its row. */
    private String cellOf(CacheAppointmentButton b) {
        // Relies on the layout nesting: three parents up from a button sits the day column, whose
        // first child is the day's label.
        View dayColumn = (View) b.getParent().getParent().getParent();
        String label = ((TextView) ((ViewGroup) dayColumn).getChildAt(0)).getText().toString();
        // Row index comes from the top margin minus one, divided by the row height with integer
        // division; with a 40 px row, a margin of 81 gives 80 / 40 = row 2.
        int row = (((RelativeLayout.LayoutParams) b.getLayoutParams()).topMargin - 1)
                / app.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        // Child 0 of the hours column is skipped, so row 0 reads child 1; row 2 from the example
        // reads child 3.
        return label + " " + ((TextView) ((LinearLayout) main.findViewById(R.id.hours)).getChildAt(row + 1)).getText();
    }

    /**
     * Builds the same "weekday day-month" text the day columns show, so it can be matched against
     * cellOf and the column headers.
     */
    private static String label(Calendar c) {
        return TimeFormatter.formatWeekday(null, c) + " " + TimeFormatter.formatDayMonth(null, c);
    }

    /**
     * Returns null when no board button carries the id; the tests use that to assert that a
     * reservation left the board.
     */
    private CacheAppointmentButton onBoard(long id) {
        for (CacheAppointmentButton b : board())
            if (b.getAppointmentId() == id)
                return b;
        return null;
    }

    /**
     * Free places are found by content description "slot Y-M-D HH:MM" with the month made
     * one-based, so month index 0 is written as 1; found.get(0) throws when no such place is
     * shown.
     */
    private View slot(Calendar c, String hour) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "slot " + c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
                + "-" + c.get(Calendar.DAY_OF_MONTH) + " " + hour, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Clicks a view of the popup shown last, found by id. */
    private void clickInPopup(int id) {
        // Throws a NullPointerException if the id is not in the latest popup; idling afterwards
        // lets the click's posted work finish before assertions.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The space after the label separates it from the hour, so only buttons whose cell is on that
     * exact day are counted.
     */
    private int countOn(Calendar c) {
        int n = 0;
        for (CacheAppointmentButton b : board())
            if (cellOf(b).startsWith(label(c) + " "))
                n++;
        return n;
    }

    /**
     * The newest reservation row, taken as the highest _id; used to find rows that a copy or an
     * insert has just added.
     */
    private long lastReservationId() {
        return DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT MAX(_id) FROM " + app.getString(R.string.db_tbl_reservation), null);
    }

    @Test
    public void movingAndCopyingADayChangeTheBoard() {
        Calendar today = AppFixture.shownDay(0);   // seeded: the start fills today and the next two days
        // Walks forward to the first day after today that is not a Sunday and has no stored
        // reservations, so after the move its count must equal today's exactly.
        Calendar target = (Calendar) today.clone();
        do
            target.add(Calendar.DAY_OF_MONTH, 1);
        while (target.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || countDayRows(target) > 0);
        open(null);
        int todays = countOn(today);
        // Without reservations today the move and copy would prove nothing.
        assertTrue(todays > 0);

        // First moves today's reservations to target, then copies them back from target to today,
        // so at the end both days hold the original count.
        for (int action : new int[]{R.id.move_all_btn, R.id.copy_all_btn}) {
            Calendar from = action == R.id.move_all_btn ? today : target, to = action == R.id.move_all_btn ? target : today;
            ArrayList<View> found = new ArrayList<>();
            // Long-clicking the day header found by its label opens that day's menu, whose item
            // then asks for a date.
            main.findViewById(R.id.center_appointments_vs).findViewsWithText(found, label(from), View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performLongClick();
            clickInPopup(action);
            // The menu item starts the date picker for a result; its intent is reused so the
            // answer matches the request.
            Intent picked = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(new ComponentName(app, DatePickerAct.class), picked.getComponent());
            // Simulates the picker's answer: y/m/d is the destination day, fy/fm/fd the source
            // day, and eid is -1.
            Intent result = new Intent().putExtra("y", to.get(Calendar.YEAR)).putExtra("m", to.get(Calendar.MONTH)).putExtra("d", to.get(Calendar.DAY_OF_MONTH))
                    .putExtra("fy", from.get(Calendar.YEAR)).putExtra("fm", from.get(Calendar.MONTH)).putExtra("fd", from.get(Calendar.DAY_OF_MONTH))
                    .putExtra("eid", -1L);
            shadowOf(main).receiveResult(picked, Activity.RESULT_OK, result);
            // Only after the move: today is empty and target holds everything; the copy step is
            // checked after the loop.
            if (action == R.id.move_all_btn) {
                assertEquals(0, countOn(today));
                assertEquals(todays, countOn(target));
            }
        }
        assertEquals(todays, countOn(today));
        assertEquals(todays, countOn(target));
    }

    /**
     * Counts stored rows for a day straight from the database, independent of what the board
     * shows.
     */
    private int countDayRows(Calendar c) {
        return ReservationDb.getByDate(app, db, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), -1).size();
    }

    @Test
    public void queueTakesAReservationAndPutsItBackIntoAnHourAndDeleteRemovesOne() {
        open(null);
        CacheAppointmentButton first = board().get(0);
        long id = first.getAppointmentId();
        first.performLongClick();
        // Moving to the queue takes the button off the board and puts the reservation at the head
        // of the queue.
        clickInPopup(R.id.hour_item_menu_move2cache);
        assertNull(onBoard(id));
        LinearLayout queue = main.findViewById(R.id.cache_layout);
        assertEquals(id, ((CacheAppointmentButton) queue.getChildAt(0)).getAppointmentId());

        // into January (month 0) of next year
        Calendar day = Calendar.getInstance();
        // A day in January of next year, moved off Sunday by one day, so the place looked for
        // below is shown.
        day.set(day.get(Calendar.YEAR) + 1, Calendar.JANUARY, 12);
        if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            day.add(Calendar.DAY_OF_MONTH, 1);
        // A new activity opened on that day still shows the queued item, as the long-click on the
        // queue's first child below needs.
        open(day);
        // a free place picks the day and hour; the queued item's menu moves it there
        slot(day, "15:30").performClick();
        // The click on the free place opens a popup; dismissing it leaves the chosen day and hour
        // set for the queue item's menu.
        shadowOf(app).getLatestPopupWindow().dismiss();
        ((LinearLayout) main.findViewById(R.id.cache_layout)).getChildAt(0).performLongClick();
        clickInPopup(R.id.cache_item_menu_move2hr);
        // The reservation now sits at 15:30 on that day, and the queue is empty.
        assertEquals(label(day) + " 15:30", cellOf(onBoard(id)));
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.cache_layout)).getChildCount());

        onBoard(id).performLongClick();
        clickInPopup(R.id.hour_item_menu_delete);
        // Delete asks for confirmation; only after OK and an idle looper is the row gone from both
        // the board and the database.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(onBoard(id));
        assertNull(ReservationDb.getById(id, app, db));
    }

    @Test
    public void queuedReservationPlacedInTheAllViewKeepsItsWorkstationAndItsLength() {
        open(null);   // the start shows all workstations
        CacheAppointmentButton first = board().get(0);
        // The source row gives the workstation and length that the copies must keep.
        ContentValues source = ReservationDb.getById(first.getAppointmentId(), app, db);
        String empColumn = app.getString(R.string.tc_rsv_emp_id);
        first.performLongClick();
        // Copying to the queue stores a new reservation row, so the highest _id right after is the
        // queued copy.
        clickInPopup(R.id.hour_item_menu_copy2cache);
        long queued = lastReservationId();

        Calendar day = AppFixture.shownDay(30);
        open(day);
        // a place in the workstation's absence takes no copy
        Calendar away = (Calendar) day.clone();
        // An absence of the source's workstation from 14:00 to 15:00 on that day (3600000 ms is
        // one hour).
        away.set(Calendar.HOUR_OF_DAY, 14);
        away.set(Calendar.MINUTE, 0);
        ContentValues absence = new ContentValues();
        absence.put(app.getString(R.string.tc_absence_employee_id), source.getAsLong(empColumn));
        absence.put(app.getString(R.string.tc_absence_from_ts), away.getTimeInMillis());
        absence.put(app.getString(R.string.tc_absence_to_ts), away.getTimeInMillis() + 3600000L);
        AbsenceBackup.insert(absence, app, db);
        slot(day, "14:00").performClick();
        shadowOf(app).getLatestPopupWindow().dismiss();
        ((LinearLayout) main.findViewById(R.id.cache_layout)).getChildAt(0).performLongClick();
        clickInPopup(R.id.cache_item_menu_copy2hr);
        // No new row was added, so the copy into the absence was refused.
        assertEquals(queued, lastReservationId());
        // the queued item's menu copies it to the chosen free place
        slot(day, "16:00").performClick();
        shadowOf(app).getLatestPopupWindow().dismiss();
        ((LinearLayout) main.findViewById(R.id.cache_layout)).getChildAt(0).performLongClick();
        clickInPopup(R.id.cache_item_menu_copy2hr);
        // The copy placed at 16:00 is now the newest row.
        ContentValues copy = ReservationDb.getById(lastReservationId(), app, db);
        assertEquals(source.getAsLong(empColumn), copy.getAsLong(empColumn));
        // Length is kept: minutes from 16:00 to the stored end equal the button's duration; a
        // 45-minute reservation must end at 16:45.
        assertEquals(first.getDuration(), TimeFormatter.minutesBetween(16, 0,
                copy.getAsInteger(app.getString(R.string.tc_rsv_end_hour)), copy.getAsInteger(app.getString(R.string.tc_rsv_end_minute))));

        // the free place's menu moves it from the queue
        slot(day, "12:00").performClick();
        // This item moves the queued row itself rather than adding a copy, so id queued appears on
        // the board at 12:00.
        clickInPopup(R.id.hour_menu_put_from_cache);
        assertEquals(label(day) + " 12:00", cellOf(onBoard(queued)));
        assertEquals(source.getAsLong(empColumn), ReservationDb.getById(queued, app, db).getAsLong(empColumn));
    }

    @Test
    public void everyMainMenuAndSearchItemOpensItsScreen() {
        open(null);
        // Pairs of a menu item id and the activity class it must start.
        Object[][] items = {
                {R.id.app_opt_employee, EmployeesSchedule.class}, {R.id.app_opt_vehicles, ActVehiclesList.class},
                {R.id.app_opt_customers, CustomersActivity.class},
                {R.id.app_opt_grpmsg, MassMessageActivity2.class}, {R.id.app_opt_save2file, SelRsvItems4rptDlg.class},
                {R.id.app_opt_settings, AppConfigActivity.class}, {R.id.app_opt_tasks, ToDoTasksActivity.class}};
        for (Object[] item : items) {
            // The menu is reopened every round, so each item is clicked in a newly shown popup.
            main.findViewById(R.id.menu_btn).performClick();
            clickInPopup((Integer) item[0]);
            // getNextStartedActivity removes the intent it returns, so each round checks only the
            // activity its own click started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(new ComponentName(app, (Class<?>) item[1]), started.getComponent());
            // The started activity is built with that intent and must not finish at once.
            assertFalse(Robolectric.buildActivity((Class<? extends Activity>) item[1], started).setup().get().isFinishing());
        }

        // Search items live in a second popup opened from the search item, so each round clicks
        // two popups in turn.
        Object[][] searches = {
                {R.id.searchbycustomer_btn, SearchReservationActivity.class}, {R.id.searchbyemployee_btn, SearchResourceRsv_v2.class},
                {R.id.searchbygroup_btn, SearchResourceRsv_v2.class}, {R.id.searchbytext_btn, SearchReservationActivity.class}};
        for (Object[] item : searches) {
            main.findViewById(R.id.menu_btn).performClick();
            clickInPopup(R.id.app_opt_search);
            clickInPopup((Integer) item[0]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(new ComponentName(app, (Class<?>) item[1]), started.getComponent());
            assertFalse(Robolectric.buildActivity((Class<? extends Activity>) item[1], started).setup().get().isFinishing());
        }

        // the view length item steps 7 -> 14 days
        main.findViewById(R.id.menu_btn).performClick();
        clickInPopup(R.id.app_opt_dayWeekSwitch);
        Calendar c = Calendar.getInstance();
        // Fourteen days run from today to today plus 13 inclusive, so the header must end with
        // that last day.
        c.add(Calendar.DAY_OF_MONTH, 13);
        assertTrue(((TextView) main.findViewById(R.id.date_buttonH)).getText().toString()
                .endsWith(TimeFormatter.formatDayMonthYear(app, c)));
    }

    @Test
    public void exitPromptsForABackupAndPurgesOldReservationsByKeepDays() {
        // The "ntbcp" preference and its trigger mark are set up so that leaving the app leads to
        // the settings screen, as asserted below.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("ntbcp", true).commit();
        DbTriggers.markNtbcpUpdated(app, db);
        ConfigDbSetup.updateConfigValue(app, app.getString(R.string.app_cfg_param_keep_days), "DAY");
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -3);
        // A copy of the newest reservation, moved to three days ago and inserted as a new row, is
        // older than the one-day keep setting allows.
        ContentValues rsv = ReservationDb.getById(lastReservationId(), app, db);
        rsv.put(app.getString(R.string.tc_rsv_year), old.get(Calendar.YEAR));
        rsv.put(app.getString(R.string.tc_rsv_month), old.get(Calendar.MONTH));
        rsv.put(app.getString(R.string.tc_rsv_day), old.get(Calendar.DAY_OF_MONTH));
        long oldId = ReservationDb.insert(rsv, app, db);
        open(null);

        // The back key on the main screen starts the settings screen and finishes the main screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(new ComponentName(app, AppConfigActivity.class), shadowOf(main).getNextStartedActivity().getComponent());
        assertTrue(main.isFinishing());
        // Destroying the activity runs the purge: the old row is gone, and the newest seeded row
        // stays.
        controller.destroy();
        assertNull(ReservationDb.getById(oldId, app, db));
        // oldId was the highest _id, so after the purge MAX(_id) points back to the row that was
        // copied.
        assertNotNull(ReservationDb.getById(lastReservationId(), app, db));
    }
}
