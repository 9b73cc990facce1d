/*
 * Exercises the reservation history log and a customer's timeline of notes by driving real screens
 * under Robolectric. Before each test, seed() grants permissions, builds a fresh database, sets up
 * a plain host activity and inserts one customer. It also runs async tasks inline, so lists are
 * loaded by the time a screen is set up. Tests click views, catch the intent each click starts
 * with getNextStartedActivity(), build that screen with start(), and hand results back with
 * receiveResult so the calling list reloads. choose() and confirmDelete() click popup and dialog
 * buttons, then drain the main looper so posted work has run before the next check.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.data.ContentRow;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.HistoryDao;
import app.data.ReservationDb;
import app.data.TimelineDao;
import app.data.UserDao;
import gmin.app.reservations.ts.free.history.ActEditHistoryEntry;
import gmin.app.reservations.ts.free.history.ActHistoryLog;
import gmin.app.reservations.ts.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;
import gmin.app.reservations.ts.free.timeline.ActTimeLineEntryEdit;
import testsupport.AppFixture;

import static android.os.Looper.getMainLooper;
import static gmin.app.reservations.ts.free.SearchReservationsTest.rows;
import static gmin.app.reservations.ts.free.SearchReservationsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: closing comments, the history log and a customer's dated notes. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTimelineTest {

    /**
     * Host activity used only as a Context for string resources and DAO calls; it is rebuilt in
     * seed() for every test.
     */
    private Activity ctx;
    private DbHelper db;
    /**
     * Row id of the customer inserted in seed(); tests use it as the reservation's persons list
     * and as the timeline's "pi" extra.
     */
    private long customer;

    @Before
    public void seed() throws Exception {
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        ctx = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes background tasks run synchronously on the calling thread, so each screen's list is
        // already filled when setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContentValues v = new ContentValues();
        // Column keys come from string resources, so the ContentValues match the names the data
        // layer uses.
        v.put(ctx.getString(R.string.tc_user_surname), "Adams");
        v.put(ctx.getString(R.string.tc_user_name), "Ann");
        customer = UserDao.insertUser(v, ctx, db);
    }

    /**
     * Takes the activity class from the intent's component and fully sets it up; the unchecked
     * cast relies on the caller assigning the result to a matching type, otherwise a
     * ClassCastException appears at the assignment.
     */
    private static <T extends Activity> T start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static View rowWith(RecyclerView rv, String text) {
        // Returns the first row for which texts(row) contains the given text, or null when none
        // does, so a missing row shows up as a NullPointerException in callers that dereference
        // it.
        for (View row : rows(rv)) if (texts(row).contains(text)) return row;
        return null;
    }

    private static RecyclerView list(Activity act) {
        // The to-do, log and timeline screens all use the rows_recycler_view id, so one lookup
        // serves all of them.
        return (RecyclerView) act.findViewById(R.id.rows_recycler_view);
    }

    /** Clicks an item of the latest popup menu and runs the posted choice. */
    private static void choose(int itemId) {
        // Reads the application's most recent popup window, so the menu must have been opened just
        // before this call; idling the looper afterwards lets the click's handling run before the
        // caller asserts.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(itemId).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void confirmDelete() {
        // Clicks OK on the most recent dialog; idling afterwards lets the deletion and list
        // refresh finish before the caller checks the database.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void doneReservationAsksForCommentAndTheLogListsIt() throws Exception {
        // The reservation is dated tomorrow from 9:05 to 10:00; below, its to-do row is found by
        // the " 9:05" time text.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_rsv_title), "Gearbox service");
        v.put(ctx.getString(R.string.tc_rsv_year), c.get(Calendar.YEAR));
        v.put(ctx.getString(R.string.tc_rsv_month), c.get(Calendar.MONTH));
        v.put(ctx.getString(R.string.tc_rsv_day), c.get(Calendar.DATE));
        v.put(ctx.getString(R.string.tc_rsv_hour), 9);
        v.put(ctx.getString(R.string.tc_rsv_minute), 5);
        v.put(ctx.getString(R.string.tc_rsv_end_hour), 10);
        v.put(ctx.getString(R.string.tc_rsv_end_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_persons_list), "" + customer);
        // Takes the first custom group record, so the database set up by AppFixture must hold at
        // least one group.
        v.put(ctx.getString(R.string.tc_rsv_grp_id), CustomGroupDao.getGroupRecords(ctx, db).get(0).getId());
        ReservationDb.insert(v, ctx, db);

        ToDoTasksActivity todo = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        // Ticking the row's checkbox marks the reservation done, and the to-do screen answers by
        // starting the closing-comment dialog.
        rowWith(list(todo), " 9:05").findViewById(R.id.row_cb).performClick();
        Intent ask = shadowOf(todo).getNextStartedActivity();
        assertEquals(DlgAddHistClosingComment.class.getName(), ask.getComponent().getClassName());
        Activity dlg = start(ask);
        ((EditText) dlg.findViewById(R.id.comment_et)).setText("New oil, customer happy");
        dlg.findViewById(R.id.ok_btn).performClick();
        // OK with a comment closes the dialog; the history entry it saved is what the log must
        // list below.
        assertTrue(dlg.isFinishing());

        // The to-do screen's history item opens the log with the screen's "md".
        todo.findViewById(R.id.menu_btn).performClick();
        choose(R.id.act_opt_history);
        Intent logIntent = shadowOf(todo).getNextStartedActivity();
        assertEquals(ActHistoryLog.class.getName(), logIntent.getComponent().getClassName());
        // The to-do screen opens the log with "md" set to 3, while the history-log test below
        // opens it directly with 1.
        assertEquals(3, logIntent.getIntExtra("md", -1));
        View row = rowWith(list(start(logIntent)), "Gearbox service");
        assertEquals("New oil, customer happy", ((TextView) row.findViewById(R.id.comment_tv)).getText().toString());

        // Its timeline item opens the history timeline, which lists the same entry.
        todo.findViewById(R.id.menu_btn).performClick();
        choose(R.id.act_opt_timeline);
        assertNotNull(rowWith(list(start(shadowOf(todo).getNextStartedActivity())), "Gearbox service"));
    }

    @Test
    public void historyLogSearchesEditsAndDeletesEntries() throws Exception {
        ContentValues h = new ContentValues();
        h.put(ctx.getString(R.string.tc_hist_title), "Clutch");
        // The entry completes now, and its reservation started 86400000 ms (one day) earlier.
        h.put(ctx.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
        h.put(ctx.getString(R.string.tc_hist_rsv_from_ts), System.currentTimeMillis() - 86400000L);
        h.put(ctx.getString(R.string.tc_hist_rsv_participants_text), "Adams Ann");
        h.put(ctx.getString(R.string.tc_hist_closing_comment), "first");
        // The id is kept to prove below that deleting removes the stored record, not just the
        // visible row.
        long id = HistoryDao.insertEntry(h, ctx, db);

        ActHistoryLog log = Robolectric.buildActivity(ActHistoryLog.class,
                new Intent(ctx, ActHistoryLog.class).putExtra("md", 1)).setup().get();
        EditText search = (EditText) log.findViewById(R.id.search_etv);
        // Each setText filters the list at once: "Adams" matches the participants text, "Nobody"
        // matches nothing, and clearing the search restores the full list for the steps that
        // follow.
        search.setText("Adams");
        assertEquals(1, rows(list(log)).size());
        search.setText("Nobody");
        assertEquals(0, rows(list(log)).size());
        search.setText("");

        // Row -> footer with the entry's details -> edit.
        rows(list(log)).get(0).findViewById(R.id.row_hdr_ll).performClick();
        // Clicking the row header fills the footer with that entry's details, so its title view
        // shows "Clutch".
        assertEquals("Clutch", ((TextView) log.findViewById(R.id.hist_title_tv)).getText().toString());
        log.findViewById(R.id.fotter_edit_btn).performClick();
        Intent editIntent = shadowOf(log).getNextStartedActivity();
        Activity edit = start(editIntent);
        // The edit screen built from the captured intent must load the stored comment "first".
        assertEquals("first", ((EditText) edit.findViewById(R.id.comment_et)).getText().toString());
        ((EditText) edit.findViewById(R.id.comment_et)).setText("paid in cash");
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The log refreshes only when it receives the edit screen's result, so that result is
        // delivered by hand before the updated comment is read.
        shadowOf(log).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertEquals("paid in cash", ((TextView) rows(list(log)).get(0).findViewById(R.id.comment_tv)).getText().toString());

        // Select the row and delete it with the top-right button.
        rows(list(log)).get(0).findViewById(R.id.row_cb).performClick();
        // Once a row is selected, the top-right button acts as delete; the assertion checks that
        // it accepts clicks at that point.
        View delete = log.findViewById(R.id.top_right_btn);
        assertTrue(delete.isClickable());
        delete.performClick();
        confirmDelete();
        // getValues gives null for an id with no record, which shows the delete reached the
        // database.
        assertNull(HistoryDao.getValues(id, ctx, db));
        assertEquals(0, rows(list(log)).size());
    }

    /**
     * Returns the title texts in list order as a string such as "[Second visit, First visit]", so
     * the whole order can be compared in one assertion.
     */
    private String noteTitles(Activity timeline) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list(timeline))) out.add(((TextView) row.findViewById(R.id.title_tv)).getText().toString());
        return out.toString();
    }

    /** Opens the editor from a click, types and saves, and hands the result back. */
    private Activity edit(Activity timeline, View clicked, String title, String note) throws Exception {
        clicked.performClick();
        Intent intent = shadowOf(timeline).getNextStartedActivity();
        Activity editor = start(intent);
        ((EditText) editor.findViewById(R.id.title_et)).setText(title);
        ((EditText) editor.findViewById(R.id.note_et)).setText(note);
        editor.findViewById(R.id.ok_btn).performClick();
        // The result goes back to the timeline only when the editor closed; a refused save leaves
        // it open, and the caller gets the editor back to check that.
        if (editor.isFinishing()) shadowOf(timeline).receiveResult(intent, shadowOf(editor).getResultCode(), null);
        return editor;
    }

    @Test
    public void customerNotesAreAddedListedEditedAndDeleted() throws Exception {
        // The "pi" extra carries the customer id whose notes the timeline shows.
        Activity timeline = Robolectric.buildActivity(ActTimeLine.class,
                new Intent(ctx, ActTimeLine.class).putExtra("pi", customer)).setup().get();
        View add = timeline.findViewById(R.id.add_new_btn);
        edit(timeline, add, "First visit", "front brakes");
        // The first note is dated a day back.
        ArrayList<ContentRow> notes = TimelineDao.queryEntries(ctx, db, customer, 0, 0, "");
        ContentValues older = new ContentValues();
        older.put(ctx.getString(R.string.tc_tmln_ts), System.currentTimeMillis() - 86400000L);
        TimelineDao.updateEntry(notes.get(0).getId(), older, ctx, db);
        edit(timeline, add, "Second visit", "");
        // Newest first: the note added just now comes before the one dated a day back.
        assertEquals("[Second visit, First visit]", noteTitles(timeline));

        // Row 1 is the older note; editing its title and text keeps its day-old timestamp, so it
        // stays second.
        edit(timeline, rows(list(timeline)).get(1), "First visit, rear too", "all brakes");
        assertEquals("[Second visit, First visit, rear too]", noteTitles(timeline));

        rows(list(timeline)).get(0).performClick();
        Intent intent = shadowOf(timeline).getNextStartedActivity();
        Activity editor = start(intent);
        // Deleting goes through the editor's delete button and a confirmation dialog; the editor's
        // result is then passed back so the list reloads.
        editor.findViewById(R.id.delete_btn).performClick();
        confirmDelete();
        shadowOf(timeline).receiveResult(intent, shadowOf(editor).getResultCode(), null);
        assertEquals("[First visit, rear too]", noteTitles(timeline));

        // An empty note is refused and the editor stays open; cancel closes it unsaved.
        Activity empty = edit(timeline, add, "", "");
        assertFalse(empty.isFinishing());
        empty.findViewById(R.id.cancel_btn).performClick();
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
        // Only the edited first note remains stored; the cancelled editor saved nothing.
        assertEquals(1, TimelineDao.queryEntries(ctx, db, customer, 0, 0, "").size());
    }

    @Test
    public void pickedEndDateListsNotesUpToTheLastMinuteOfThatDay() throws Exception {
        Calendar day = Calendar.getInstance();
        // The note is placed three days back at 23:57, near the very end of the day, so it is
        // listed only if the end-date filter reaches the day's last minutes.
        day.add(Calendar.DATE, -3);
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 57);
        ContentValues n = new ContentValues();
        n.put(ctx.getString(R.string.tc_tmln_parent_id), customer);
        n.put(ctx.getString(R.string.tc_tmln_title), "Late call");
        n.put(ctx.getString(R.string.tc_tmln_note), "towing");
        n.put(ctx.getString(R.string.tc_tmln_ts), day.getTimeInMillis());
        TimelineDao.insertEntry(n, ctx, db);

        Activity timeline = Robolectric.buildActivity(ActTimeLine.class,
                new Intent(ctx, ActTimeLine.class).putExtra("pi", customer)).setup().get();
        // The end-date button starts a picker; the reply built below copies the request's "svi"
        // extra back and sets y, m and d to the note's day.
        timeline.findViewById(R.id.hdr_to_date_btn).performClick();
        Intent picker = shadowOf(timeline).getNextStartedActivity();
        shadowOf(timeline).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("svi", picker.getIntExtra("svi", -1))
                .putExtra("y", day.get(Calendar.YEAR)).putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DATE)));
        // The 23:57 note on the picked end day is still listed.
        assertEquals("[Late call]", noteTitles(timeline));
    }
}
