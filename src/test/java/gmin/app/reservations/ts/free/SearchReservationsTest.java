/*
 * Robolectric tests for the reservation search screens: by customer, by keyword, by employee and
 * by group. Before each test, seed() stores two employees, two groups, two customers and four
 * reservations on the next four days. Each test starts a search activity with intent extras and
 * drives it with clicks. It then reads the result rows back, from a LinearLayout on the v1 screen
 * and from a RecyclerView on the v2 screen. Dates are compared against strings built from the same
 * day() calendars, so the checks hold on any run date.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.ReservationDb;
import app.data.TimeFormatter;
import app.data.UserDao;
import gmin.app.reservations.ts.free.srch2.SearchResourceRsv_v2;
import testsupport.AppFixture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: reservation search by customer, keyword, employee and group. */
@RunWith(RobolectricTestRunner.class)
public class SearchReservationsTest {

    private Activity ctx;
    private DbHelper db;
    /**
     * Ids returned by the inserts in seed(); r1 is the day-1 reservation, which the group test
     * deletes.
     */
    private long emp1, emp2, grp1, grp2, cu1, cu2, r1;

    @Before
    public void seed() throws Exception {
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        // The activity has to exist before any insert, because values() and rsv() resolve every
        // column name through ctx.getString.
        ctx = Robolectric.buildActivity(Activity.class).setup().get();
        // Search tasks run in place, so their rows are posted before the test looks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Seed layout, used by every expectation below: day 1 is emp1/Tyres/cu1, day 2 is
        // emp1/Paint/cu2, day 3 is emp2/Tyres/cu2, and day 4 is emp2/Paint/cu1 and cu2.
        emp1 = EmployeeRepository.insertEmployee(values(R.string.tc_emp_name, "Bay North"), ctx, db);
        emp2 = EmployeeRepository.insertEmployee(values(R.string.tc_emp_name, "Bay South"), ctx, db);
        grp1 = group("Tyres", 2);
        grp2 = group("Paint", 3);
        cu1 = customer("Adams", "Ann");
        cu2 = customer("Brown", "Bob");
        // The persons list is text, and "" + cu1 turns the long id into a string; "quokka" sits
        // only in this reservation's note, not its title.
        r1 = rsv(1, emp1, grp1, "" + cu1, "Winter tyres", "swap quokka wheels");
        rsv(2, emp1, grp2, "" + cu2, "Scratch repair", "");
        rsv(3, emp2, grp1, "" + cu2, "Quokka polish", "");
        // Two ids joined by a comma, so the customer search for cu1 must find an id inside a list,
        // not only a whole-field match.
        rsv(4, emp2, grp2, cu1 + "," + cu2, "Oil change", "");
    }

    /**
     * Maps one string-resource key to its column name and stores the value as text via toString(),
     * so numbers such as employee names' ids end up as strings.
     */
    private ContentValues values(int key, Object value) {
        ContentValues v = new ContentValues();
        v.put(ctx.getString(key), value.toString());
        return v;
    }

    private long group(String name, int constId) {
        ContentValues v = values(R.string.tc_cugrp_name, name);
        // The group's const id goes in as an int, unlike values(), which always stores a String.
        v.put(ctx.getString(R.string.tc_cugrp_const_id), constId);
        return CustomGroupDao.insertGroup(v, ctx, db);
    }

    private long customer(String surname, String name) {
        ContentValues v = values(R.string.tc_user_surname, surname);
        v.put(ctx.getString(R.string.tc_user_name), name);
        return UserDao.insertUser(v, ctx, db);
    }

    /**
     * The date moves by offset days from today and the time is fixed at 10:00. Seconds and
     * milliseconds are left at the current time, but only date fields and formatted output are
     * used.
     */
    private static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    private long rsv(int dayOffset, long emp, long grp, String persons, String title, String note) {
        Calendar c = day(dayOffset);
        ContentValues v = values(R.string.tc_rsv_title, title);
        v.put(ctx.getString(R.string.tc_rsv_note), note);
        v.put(ctx.getString(R.string.tc_rsv_year), c.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January is stored as 0; the v1 test compares the "m"
        // extra against the same field.
        v.put(ctx.getString(R.string.tc_rsv_month), c.get(Calendar.MONTH));
        v.put(ctx.getString(R.string.tc_rsv_day), c.get(Calendar.DATE));
        v.put(ctx.getString(R.string.tc_rsv_hour), 10);
        v.put(ctx.getString(R.string.tc_rsv_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_end_hour), 11);
        v.put(ctx.getString(R.string.tc_rsv_end_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_emp_id), emp);
        v.put(ctx.getString(R.string.tc_rsv_grp_id), grp);
        v.put(ctx.getString(R.string.tc_rsv_persons_list), persons);
        return ReservationDb.insert(v, ctx, db);
    }

    /** All texts under a view, joined. */
    static String texts(View v) {
        // Recursion ends at TextViews, and each text gets a trailing space so adjacent titles stay
        // separate. Views that are neither a TextView nor a ViewGroup add nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Lays the list out and returns its rows. */
    static List<View> rows(RecyclerView rv) {
        // Idling runs posted adapter updates first. RecyclerView creates child rows only after
        // measure and layout, and the 8000 px height is enough for every seeded row to be
        // attached, not recycled.
        shadowOf(getMainLooper()).idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    private List<String> dates(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (View row : rows(rv)) out.add(((TextView) row.findViewById(R.id.date_tv)).getText().toString());
        return out;
    }

    /**
     * Formats the same day() calendars the rows were stored with, so expectedDates(1, 3) is the
     * text for tomorrow and three days ahead.
     */
    private List<String> expectedDates(int... offsets) {
        List<String> out = new ArrayList<>();
        for (int o : offsets) out.add(TimeFormatter.formatDateTime(ctx, day(o)));
        return out;
    }

    /** Titles of the v1 screen's result rows. */
    private static String v1Rows(Activity act) {
        // Rows are added on the main looper, so it must be idled before reading them.
        shadowOf(getMainLooper()).idle();
        return texts(act.findViewById(R.id.text_rows_ll));
    }

    @Test
    public void customerSearchListsHisReservationsAndGoesToTheDay() {
        // With "cid" set to cu1, the search runs on start, with no button press.
        Activity act = Robolectric.buildActivity(SearchReservationActivity.class,
                new Intent(ctx, SearchReservationActivity.class).putExtra("cid", cu1)).setup().get();
        String found = v1Rows(act);
        assertTrue(found, found.contains("Winter tyres") && found.contains("Oil change"));
        // Two rows means days 1 and 4, the second found through the comma-separated persons list.
        assertEquals(2, ((LinearLayout) act.findViewById(R.id.text_rows_ll)).getChildCount());

        ((LinearLayout) act.findViewById(R.id.text_rows_ll)).getChildAt(0).performClick();
        // Row 0 is assumed to be the earliest reservation, day 1, so the screen lists in date
        // order.
        Intent day = shadowOf(act).getNextStartedActivity();
        assertEquals(CsAppMl21Activity.class.getName(), day.getComponent().getClassName());
        Calendar c = day(1);
        assertEquals(c.get(Calendar.YEAR), day.getIntExtra("y", -1));
        assertEquals(c.get(Calendar.MONTH), day.getIntExtra("m", -1));
        assertEquals(c.get(Calendar.DATE), day.getIntExtra("d", -1));
    }

    @Test
    public void keywordSearchMatchesTitleOrNoteOnly() {
        Activity act = Robolectric.buildActivity(SearchReservationActivity.class,
                new Intent(ctx, SearchReservationActivity.class)
                        .putExtra("md", SearchReservationActivity.MODE_TEXT)).setup().get();
        ((EditText) act.findViewById(R.id.customer_edit)).setText("quokka");
        act.findViewById(R.id.search_btn).performClick();
        String found = v1Rows(act);
        // Two hits for lowercase "quokka" mean the title "Quokka polish" matches regardless of
        // case, and "Winter tyres" matches through its note alone.
        assertEquals(2, ((LinearLayout) act.findViewById(R.id.text_rows_ll)).getChildCount());
        assertTrue(found, found.contains("Winter tyres") && found.contains("Quokka polish"));

        ((EditText) act.findViewById(R.id.customer_edit)).setText("walrus");
        act.findViewById(R.id.search_btn).performClick();
        v1Rows(act);
        // Zero rows also shows that a new search clears the previous results.
        assertEquals(0, ((LinearLayout) act.findViewById(R.id.text_rows_ll)).getChildCount());
    }

    @Test
    public void employeeSearchListsOnlyThatEmployeesReservations() {
        long[] emps = {emp1, emp2};
        // emp1 owns days 1 and 2, and emp2 owns days 3 and 4, in that order.
        int[][] days = {{1, 2}, {3, 4}};
        for (int i = 0; i < 2; i++) {
            Activity act = Robolectric.buildActivity(SearchResourceRsv_v2.class,
                    new Intent(ctx, SearchResourceRsv_v2.class).putExtra("m", 2).putExtra("cid", emps[i])).setup().get();
            assertEquals(expectedDates(days[i]), dates((RecyclerView) act.findViewById(R.id.rows_recycler_view)));
        }
    }

    @Test
    public void groupSearchListsItsReservationsGoesToDayAndDeletes() {
        Activity act = Robolectric.buildActivity(SearchResourceRsv_v2.class,
                new Intent(ctx, SearchResourceRsv_v2.class).putExtra("m", 1)).setup().get();
        RecyclerView rv = (RecyclerView) act.findViewById(R.id.rows_recycler_view);
        // Each pass opens the picker, clicks the first view showing the group name, and checks the
        // list. Paint gives days 2 and 4, and Tyres gives 1 and 3. Tyres runs last, so the later
        // steps act on the Tyres list, whose first row is r1.
        for (String name : Arrays.asList("Paint", "Tyres")) {
            act.findViewById(R.id.srchPerSrvc_service_spinner_btn).performClick();
            View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ArrayList<View> hits = new ArrayList<>();
            picker.findViewsWithText(hits, name, View.FIND_VIEWS_WITH_TEXT);
            hits.get(0).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(name.equals("Paint") ? expectedDates(2, 4) : expectedDates(1, 3), dates(rv));
        }

        // Expanded row: "go to day" opens the main screen on the reservation's date.
        rows(rv).get(0).findViewById(R.id.row_hdr_ll).performClick();
        // rows() is called again after the header click, because expanding a row changes the
        // layout.
        rows(rv).get(0).findViewById(R.id.row_calendar_ico).performClick();
        Intent day = shadowOf(act).getNextStartedActivity();
        assertEquals(CsAppMl21Activity.class.getName(), day.getComponent().getClassName());
        // Only the day extra is checked here; the v1 test covers year and month.
        assertEquals(day(1).get(Calendar.DATE), day.getIntExtra("d", -1));

        // Options menu -> delete mode, tick the first row, delete and confirm.
        act.findViewById(R.id.menu_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.srch_opt_del).performClick();
        // Idling lets delete mode show the row checkboxes before one is ticked.
        shadowOf(getMainLooper()).idle();
        rows(rv).get(0).findViewById(R.id.row_cb).performClick();
        act.findViewById(R.id.delBtn_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok_btn).performClick();
        shadowOf(getMainLooper()).idle();
        // Only the day-3 Tyres reservation remains, and the database no longer returns r1.
        assertEquals(expectedDates(3), dates(rv));
        assertNull(ReservationDb.getById(r1, ctx, db));
    }
}
