/*
 * Drives the to-do list, reached from the main screen's menu, and its task editor
 * CreateTaskActivity under Robolectric, against the seeded database. Tasks created through the
 * editor show with a signed day offset. Reservations in the coming days appear as linked tasks
 * labelled with their vehicle. Ticking a task marks it done, starts a closing-comment screen and
 * offers deletion. The done filter hides or shows ticked tasks, and editing a task's reminder
 * writes a reminder row. openList, createTask and insertVehicleReservation build the state; row()
 * forces the RecyclerView to lay out so rows can be found by title.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import app.data.ContentRow;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.HistoryDao;
import app.data.ReminderDao;
import app.data.ReservationDb;
import app.data.TodoTaskStore;
import app.data.VehicleDao;
import gmin.app.reservations.ts.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.ts.free.tdl.CreateTaskActivity;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;
import testsupport.AppFixture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: the to-do list, its rows and the task editor. */
@RunWith(RobolectricTestRunner.class)
public class ToDoTasksTest {

    /**
     * Assigned in setUp after the database is set up; every lookup of table, column and preference
     * names resolves through it.
     */
    private Context ctx;
    private DbHelper db;

    @Before
    public void setUp() throws Exception {
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        ctx = RuntimeEnvironment.getApplication();
        // The list reloads in an AsyncTask; run it in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Opens the list through the main screen's menu item app_opt_tasks. */
    private ActivityController<ToDoTasksActivity> openList() {
        // The main screen is built with an explicit intent. The menu then opens a popup, and
        // clickPopupItem picks the tasks item out of it.
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class,
                new Intent(ctx, CsAppMl21Activity.class)).setup().get();
        main.findViewById(R.id.menu_btn).performClick();
        clickPopupItem(R.id.app_opt_tasks);
        // The list is built from the intent the main screen started. The following idle runs the
        // load it posts on creation.
        ActivityController<ToDoTasksActivity> c = Robolectric.buildActivity(ToDoTasksActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(getMainLooper()).idle();
        return c;
    }

    /**
     * A RecyclerView creates no child views until it is measured and laid out. An exact 1000 x
     * 30000 size gives room to bind every row of a short list. Only rows that fit in that height
     * are searched, and null means no row had that title.
     */
    private static View row(Activity list, String title) {
        RecyclerView rv = list.findViewById(R.id.rows_recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 30000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Rows are matched on title_tv's text even when that view is hidden, which is how the
            // empty-titled row is found by "".
            TextView t = rv.getChildAt(i).findViewById(R.id.title_tv);
            if (t.getText().toString().equals(title)) return rv.getChildAt(i);
        }
        return null;
    }

    /**
     * Always takes the most recent popup, so it must follow the click that opened the popup in
     * question. The idle then runs whatever the item's click posted.
     */
    private static void clickPopupItem(int id) {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        p.getContentView().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Creates a task through the list's create button and CreateTaskActivity, due in days. */
    /** A 9:30 to 10:00 reservation of the first employee, days from today, for a new vehicle. */
    private long insertVehicleReservation(ActivityController<ToDoTasksActivity> list, String regNo, int days, long groupId) {
        // The vehicle is inserted first, and the id VehicleDao.insertVehicle returns becomes the
        // reservation's vehicle id.
        ContentValues veh = new ContentValues();
        veh.put(ctx.getString(R.string.tc_veh_registration_no), regNo);
        Calendar c = Calendar.getInstance();
        // The date is today plus days. Month is stored as Calendar.MONTH, which counts from 0, so
        // March is 2.
        c.add(Calendar.DAY_OF_MONTH, days);
        ContentValues r = new ContentValues();
        r.put(ctx.getString(R.string.tc_rsv_year), c.get(Calendar.YEAR));
        r.put(ctx.getString(R.string.tc_rsv_month), c.get(Calendar.MONTH));
        r.put(ctx.getString(R.string.tc_rsv_day), c.get(Calendar.DAY_OF_MONTH));
        r.put(ctx.getString(R.string.tc_rsv_hour), 9);
        r.put(ctx.getString(R.string.tc_rsv_minute), 30);
        r.put(ctx.getString(R.string.tc_rsv_end_hour), 10);
        r.put(ctx.getString(R.string.tc_rsv_end_minute), 0);
        // The reservation always goes to the first employee that EmployeeRepository returns.
        r.put(ctx.getString(R.string.tc_rsv_emp_id), EmployeeRepository.getEmployees(ctx, db).get(0).getId());
        r.put(ctx.getString(R.string.tc_rsv_vehicle_id), VehicleDao.insertVehicle(veh, list.get(), db));
        // Passing -1 as groupId gives a reservation with no group.
        r.put(ctx.getString(R.string.tc_rsv_grp_id), groupId);
        return ReservationDb.insert(r, ctx, db);
    }

    private long createTask(ActivityController<ToDoTasksActivity> list, String title, int days) {
        // The create button starts CreateTaskActivity for a result. The same intent builds the
        // editor and later acts as the request when the result is delivered.
        list.get().findViewById(R.id.create_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
        assertEquals(CreateTaskActivity.class.getName(), started.intent.getComponent().getClassName());
        CreateTaskActivity edit = Robolectric.buildActivity(CreateTaskActivity.class, started.intent).setup().get();
        ((EditText) edit.findViewById(R.id.task_title_et)).setText(title);

        edit.findViewById(R.id.due_date_btn).performClick();
        // The due date comes from DatePickerAct. The answer echoes the request's "svi" extra and
        // gives year, zero-based month and day of today plus days.
        Intent picker = shadowOf(edit).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), picker.getComponent().getClassName());
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, days);
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("svi", picker.getIntExtra("svi", -1)).putExtra("y", due.get(Calendar.YEAR))
                .putExtra("m", due.get(Calendar.MONTH)).putExtra("d", due.get(Calendar.DAY_OF_MONTH)));

        edit.findViewById(R.id.ok_btn).performClick();
        assertTrue(edit.isFinishing());
        // OK both finishes the editor and sets RESULT_OK, which the list then receives below.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // Pausing, delivering the result and resuming mirrors a return from the editor. The idle
        // afterwards lets the list's reload run.
        list.pause();
        shadowOf(list.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
        list.resume();
        shadowOf(getMainLooper()).idle();

        // The id is found by scanning every task for the title, and stays -1 if none matches. If
        // several share the title, the last one scanned wins.
        long id = -1;
        for (ContentRow r : TodoTaskStore.getAllTodoTasks(list.get(), db))
            if (title.equals(r.getValues().getAsString(ctx.getString(R.string.tc_todotask_title)))) id = r.getId();
        return id;
    }

    @Test
    public void createdTaskShowsInListAndEmptyTitleHidesTitleCell() {
        ActivityController<ToDoTasksActivity> list = openList();

        long id = createTask(list, "Buy oil", 1);
        ContentValues v = TodoTaskStore.getTodoTaskValues(id, ctx, db);
        // A task made from the list is linked to no reservation, shown by rsv_id -1, and starts
        // with done at 0.
        assertEquals(-1L, (long) v.getAsLong(ctx.getString(R.string.tc_todotask_rsv_id)));
        assertEquals(0, (int) v.getAsInteger(ctx.getString(R.string.tc_todotask_done)));
        View row = row(list.get(), "Buy oil");
        assertNotNull(row);
        // A task due tomorrow shows "+1" in dys_tv; one due in two days shows "+2".
        assertEquals("+1", ((TextView) row.findViewById(R.id.dys_tv)).getText().toString());

        // The title is not required: an empty one is stored as "" and its cell is hidden.
        long empty = createTask(list, "", 4);
        // The second task gets a higher id than the first, so the scan in createTask found the new
        // row.
        assertTrue(empty > id);
        View emptyRow = row(list.get(), "");
        assertNotNull(emptyRow);
        assertEquals(View.GONE, emptyRow.findViewById(R.id.title_tv).getVisibility());
    }

    @Test
    public void reservationWithoutGroupShowsAsLinkedTaskWithoutGroupColor() {
        ActivityController<ToDoTasksActivity> list = openList();
        // Reservation one day ahead with group -1, so it has no group.
        long rsvId = insertVehicleReservation(list, "NG 100", 1, -1);

        // The reservation was added after the list opened, so refresh is what makes the list pick
        // it up and link a task to it.
        list.get().findViewById(R.id.refresh_btn).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(TodoTaskStore.getTaskIdMap(ctx, db).containsKey(rsvId));
        View row = row(list.get(), "NG 100");
        assertNotNull(row);
        assertEquals("+1", ((TextView) row.findViewById(R.id.dys_tv)).getText().toString());
        // With no group, the group colour view is hidden rather than shown empty.
        assertEquals(View.GONE, row.findViewById(R.id.grpColor_iv).getVisibility());
    }

    @Test
    public void reservationInNextDaysShowsAsLinkedTaskWithItsCellsInPlace() {
        ActivityController<ToDoTasksActivity> list = openList();
        ContentRow emp = EmployeeRepository.getEmployees(ctx, db).get(0);
        // Uses the first group record, so the linked row has a group.
        long rsvId = insertVehicleReservation(list, "ZZ 999", 2, CustomGroupDao.getGroupRecords(ctx, db).get(0).getId());

        list.get().findViewById(R.id.refresh_btn).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(TodoTaskStore.getTaskIdMap(ctx, db).containsKey(rsvId));
        // The vehicle is the default label; the cells hold the resource and the employee.
        View row = row(list.get(), "ZZ 999");
        assertNotNull(row);
        assertEquals("+2", ((TextView) row.findViewById(R.id.dys_tv)).getText().toString());
        assertEquals("ZZ 999", ((TextView) row.findViewById(R.id.resource_tv)).getText().toString());
        assertEquals(EmployeeRepository.getEmployeeName(emp.getId(), ctx, db),
                ((TextView) row.findViewById(R.id.employee_tv)).getText().toString());

        // Ticking it and confirming the offer deletes the task with its reservation.
        ((CheckBox) row.findViewById(R.id.row_cb)).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(ReservationDb.getById(rsvId, ctx, db));
        assertFalse(TodoTaskStore.getTaskIdMap(ctx, db).containsKey(rsvId));
        assertNull(row(list.get(), "ZZ 999"));
    }

    @Test
    public void tickedTaskIsDoneAndLeavesOpenOnlyFilter() {
        ActivityController<ToDoTasksActivity> list = openList();
        long id = createTask(list, "Wash car", 0);

        ((CheckBox) row(list.get(), "Wash car").findViewById(R.id.row_cb)).performClick();
        shadowOf(getMainLooper()).idle();
        ContentValues v = TodoTaskStore.getTodoTaskValues(id, ctx, db);
        assertEquals(1, (int) v.getAsInteger(ctx.getString(R.string.tc_todotask_done)));
        Intent comment = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(DlgAddHistClosingComment.class.getName(), comment.getComponent().getClassName());
        assertEquals(1, comment.getIntExtra("md", -1));
        assertEquals("Wash car", HistoryDao.getValues(comment.getLongExtra("id", -1), ctx, db)
                .getAsString(ctx.getString(R.string.tc_hist_title)));
        // Keep the task when asked whether to delete it.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertNotNull(TodoTaskStore.getTodoTaskValues(id, ctx, db));

        // showDone opens a second popup holding the filter choices. what_open_only hides done
        // tasks and saves 0 under "vc" in the "tdp" preferences.
        list.get().findViewById(R.id.menu_btn).performClick();
        clickPopupItem(R.id.act_opt_showDone);
        clickPopupItem(R.id.what_open_only);
        assertNull(row(list.get(), "Wash car"));
        assertEquals(0, ctx.getSharedPreferences("tdp", Context.MODE_PRIVATE).getInt("vc", -1));

        // what_plus_completted brings the done task back, with its checkbox shown ticked.
        list.get().findViewById(R.id.menu_btn).performClick();
        clickPopupItem(R.id.act_opt_showDone);
        clickPopupItem(R.id.what_plus_completted);
        assertTrue(((CheckBox) row(list.get(), "Wash car").findViewById(R.id.row_cb)).isChecked());
    }

    @Test
    public void deleteOfferAnsweredAfterReloadDeletesTheTickedTask() {
        ActivityController<ToDoTasksActivity> list = openList();
        // The open-only filter is set before the tasks exist, so the ticked task drops out of the
        // list on the next reload.
        list.get().findViewById(R.id.menu_btn).performClick();
        clickPopupItem(R.id.act_opt_showDone);
        clickPopupItem(R.id.what_open_only);
        long washed = createTask(list, "Wash van", 5);
        long wipers = createTask(list, "Buy wipers", 5);

        ((CheckBox) row(list.get(), "Wash van").findViewById(R.id.row_cb)).performClick();
        shadowOf(getMainLooper()).idle();
        // Back from the closing-comment screen the list reloads without the done task.
        list.pause().resume();
        shadowOf(getMainLooper()).idle();
        // The delete offer made before the reload is answered after it. It must still delete the
        // ticked task and leave the other task and its row in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(TodoTaskStore.getTodoTaskValues(washed, ctx, db));
        assertNotNull(TodoTaskStore.getTodoTaskValues(wipers, ctx, db));
        assertNotNull(row(list.get(), "Buy wipers"));
    }

    @Test
    public void editingTaskFromRowReschedulesItsReminder() {
        ActivityController<ToDoTasksActivity> list = openList();
        long id = createTask(list, "Change tyres", 2);

        // The row is looked up again before each click, so each click reaches the view bound at
        // that moment.
        row(list.get(), "Change tyres").findViewById(R.id.row_hdr_ll).performClick();
        row(list.get(), "Change tyres").findViewById(R.id.row_edit_ico).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The editor is opened for this task with its id in the "td" extra, and it shows the
        // stored title.
        assertEquals(id, intent.getLongExtra("td", -1));
        CreateTaskActivity edit = Robolectric.buildActivity(CreateTaskActivity.class, intent).setup().get();
        assertEquals("Change tyres", ((EditText) edit.findViewById(R.id.task_title_et)).getText().toString());
        edit.findViewById(R.id.task_rmd_btn).performClick();
        // The reminder button opens a popup, and rmd_1h is chosen from it before OK saves.
        clickPopupItem(R.id.rmd_1h);
        edit.findViewById(R.id.ok_btn).performClick();

        // The task's stored reminder mode must be 4 after the rmd_1h choice.
        assertEquals(4, (int) TodoTaskStore.getTodoTaskValues(id, ctx, db)
                .getAsInteger(ctx.getString(R.string.tc_todotask_reminder_mode)));
        boolean scheduled = false;
        for (ContentRow r : ReminderDao.getReminders(ctx, db, 2))
            scheduled |= r.getValues().getAsLong(ctx.getString(R.string.tc_rmd_parent_id)) == id
                    && r.getValues().getAsInteger(ctx.getString(R.string.tc_rmd_type)) == 3;
        assertTrue(scheduled);
    }
}
