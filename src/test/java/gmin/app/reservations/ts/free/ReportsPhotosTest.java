/*
 * Tests the HTML reports and the customer photo screens. The @Before method replaces the fixture's
 * reservations, employees, absences and tasks with a small known set, so every report's rows and
 * sums can be predicted: reservations on days 1, 2 and 8 from today, priced 40, 60 and 50 through
 * their services. Each report test drives a screen to export. report() then checks that the file
 * written under the folder's HTML directory and the page loaded by the started HTML viewer are
 * identical, and returns that text for content checks. The photo tests write a real JPEG where the
 * camera would, then follow it through thumbnail, viewer, description editor, sharing and
 * deletion.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import app.data.AbsenceBackup;
import app.data.ConfigDbSetup;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.PhotoDatabase;
import app.data.ReservationDb;
import app.data.TodoTaskStore;
import app.data.UserDao;
import app.report.ReportExporter;
import app.ui.PhotoThumbView;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.ts.free.rpt.SelEmpl4absrptDlg;
import gmin.app.reservations.ts.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ts.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;
import testsupport.AppFixture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issues 15 and 17: HTML reports run from their screens, the HTML viewer, customer photos. */
@RunWith(RobolectricTestRunner.class)
public class ReportsPhotosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A plain activity, set up and used as the Context for database calls and direct exports.
     */
    private Activity ctx;
    private DbHelper db;
    private long emp1, cu1, cu2;
    /**
     * monthOn is today plus one month. The search, absence and keyword reports are expected to
     * name their files from today to that day.
     */
    private final Calendar today = Calendar.getInstance(), monthOn = Calendar.getInstance();

    @Before
    public void seed() throws Exception {
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        ctx = Robolectric.buildActivity(Activity.class).setup().get();
        // AsyncTasks run on the calling thread, so background work has finished by the time a
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider caches its roots statically, while each test has its own storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        monthOn.add(Calendar.MONTH, 1);

        // Two employees, three reservations, one absence, two tasks; the start's samples go.
        for (int t : new int[]{R.string.db_tbl_reservation, R.string.tbl_employee, R.string.tbl_absence_cal, R.string.db_tbl_todotask})
            db.getWritableDatabase().delete(ctx.getString(t), null, null);
        emp1 = EmployeeRepository.insertEmployee(values(R.string.tc_emp_name, "Bay North"), ctx, db);
        long emp2 = EmployeeRepository.insertEmployee(values(R.string.tc_emp_name, "Bay South"), ctx, db);
        cu1 = customer("Adams", "Ann");
        cu2 = customer("Brown", "Bob");
        // The group report finds its group by these names. The second arguments are stored in
        // tc_cugrp_const_id as given.
        long grpA = group("Tyres", 2), grpB = group("Paint", 3);
        // Each reservation runs from 10:00 to 11:00 on its day offset. Its services string picks
        // the priced services noted beside it.
        rsv(1, emp1, grpA, cu1, "Winter tyres", "1:0");      // Oil change 40
        rsv(2, emp2, grpB, cu2, "Scratch repair", "2:0");    // Tyres swap 60
        rsv(8, emp2, grpA, cu2, "Late polish", "3:0");       // Air conditioning cleaning 50
        ContentValues absence = values(R.string.tc_absence_descr, "Holiday");
        absence.put(ctx.getString(R.string.tc_absence_employee_id), emp1);
        // The absence runs from 9:00 on day 3 to 9:00 on day 5, which is two days, the count the
        // absence report shows.
        absence.put(ctx.getString(R.string.tc_absence_from_ts), day(3, 9).getTimeInMillis());
        absence.put(ctx.getString(R.string.tc_absence_to_ts), day(5, 9).getTimeInMillis());
        AbsenceBackup.insert(absence, ctx, db);
        // The tasks are due at noon, one and two days ahead.
        task("Order tyres", 1);
        task("Call supplier", 2);
    }

    private ContentValues values(int key, Object value) {
        ContentValues v = new ContentValues();
        // Every value is stored as its string form.
        v.put(ctx.getString(key), value.toString());
        return v;
    }

    private long customer(String surname, String name) {
        ContentValues v = values(R.string.tc_user_surname, surname);
        v.put(ctx.getString(R.string.tc_user_name), name);
        // All customers go into group 1, with empty phone, e-mail, address and note.
        v.put(ctx.getString(R.string.tc_user_group_id), 1);
        for (int k : new int[]{R.string.tc_user_tel_no, R.string.tc_user_email, R.string.tc_user_address, R.string.tc_user_note})
            v.put(ctx.getString(k), "");
        return UserDao.insertUser(v, ctx, db);
    }

    private long group(String name, int constId) {
        ContentValues v = values(R.string.tc_cugrp_name, name);
        v.put(ctx.getString(R.string.tc_cugrp_const_id), constId);
        return CustomGroupDao.insertGroup(v, ctx, db);
    }

    /**
     * Only the date, hour and minute are set; seconds and milliseconds keep the current time's
     * values.
     */
    private static Calendar day(int offset, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    private void rsv(int dayOffset, long emp, long grp, long person, String title, String services) {
        Calendar c = day(dayOffset, 10);
        ContentValues v = values(R.string.tc_rsv_title, title);
        int[] keys = {R.string.tc_rsv_year, R.string.tc_rsv_month, R.string.tc_rsv_day, R.string.tc_rsv_hour,
                R.string.tc_rsv_minute, R.string.tc_rsv_end_hour, R.string.tc_rsv_end_minute, R.string.tc_rsv_emp_id,
                R.string.tc_rsv_grp_id, R.string.tc_rsv_persons_list, R.string.tc_rsv_vehicle_id, R.string.tc_rsv_srvcs,
                R.string.tc_rsv_note, R.string.tc_rsv_progress_note};
        // Vehicle -1, a single person id, and the services string go in alongside the times,
        // employee and group.
        Object[] vals = {c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 10, 0, 11, 0, emp, grp,
                person, -1, services, "", ""};
        for (int i = 0; i < keys.length; i++) v.put(ctx.getString(keys[i]), vals[i].toString());
        ReservationDb.insert(v, ctx, db);
    }

    private void task(String title, int dueDays) {
        ContentValues v = values(R.string.tc_todotask_title, title);
        v.put(ctx.getString(R.string.tc_todotask_due_ts), day(dueDays, 12).getTimeInMillis());
        v.put(ctx.getString(R.string.tc_todotask_rsv_id), -1);
        v.put(ctx.getString(R.string.tc_todotask_subitem_id), -1);
        v.put(ctx.getString(R.string.tc_todotask_done), 0);
        TodoTaskStore.insertTodoTask(v, ctx, db);
    }

    private String bcp() {
        return ConfigDbSetup.queryConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path));
    }

    private static String ymd(Calendar c) {
        // Formats a date as a four-digit year followed by a two-digit month and a two-digit day,
        // the form used in report file names.
        return String.format(Locale.getDefault(), "%tY%tm%td", c, c, c);
    }

    private View popupItem(int id) {
        // Taps a popup item and runs the main looper so its effect is complete. The item is
        // returned so its checked state can be read.
        View item = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
        item.performClick();
        shadowOf(getMainLooper()).idle();
        return item;
    }

    /**
     * The report's file under folder/HTML and the page of the viewer that its screen started: both
     * must hold the same text, which is returned.
     */
    private String report(Activity screen, String folder, String fileName) throws Exception {
        // The file must exist under folder/HTML; its text is read as UTF-8.
        File f = new File(folder + "/HTML", fileName);
        assertTrue(f.toString(), f.isFile());
        String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActHtmlViewerCL.class.getName(), view.getComponent().getClassName());
        // The viewer's first content child is taken as its WebView, and the HTML it last loaded
        // must match the file exactly.
        Activity viewer = Robolectric.buildActivity(ActHtmlViewerCL.class, view).setup().get();
        assertFalse(viewer.isFinishing());
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        return html;
    }

    private String report(Activity screen, String fileName) throws Exception {
        // The folder defaults to the configured backup path.
        return report(screen, bcp(), fileName);
    }

    private static void assertHas(String html, String... parts) {
        for (String p : parts) assertTrue(p, html.contains(p));
    }

    @Test
    public void boardAndFullReportsFromMainMenuHoldTheRangesReservations() throws Exception {
        // day(1, 0) is the first shown day, so the board covers days 1 to 7 and leaves out the
        // day-8 reservation.
        Calendar first = day(1, 0);
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, new Intent(app, CsAppMl21Activity.class)
                .putExtra("y", first.get(Calendar.YEAR)).putExtra("m", first.get(Calendar.MONTH))
                .putExtra("d", first.get(Calendar.DATE))).setup().get();
        main.findViewById(R.id.menu_btn).performClick();
        popupItem(R.id.app_opt_save2file);
        // The report-options screen started from the main menu; its intent is reused for a second
        // dialog below.
        Intent options = shadowOf(main).getNextStartedActivity();

        // The board shows the 7 viewed days of all employees; the day after them stays out.
        SelRsvItems4rptDlg dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class, options).setup().get();
        dlg.findViewById(R.id.board_btn).performClick();
        assertTrue(dlg.isFinishing());
        // The board's sum of 100 is 40 + 60, from the two reservations inside the week.
        String board = report(dlg, "Rpt_" + ymd(first) + ".html");
        assertHas(board, "Bay North", "Bay South", String.format(Locale.getDefault(), "%te %tb %tY", first, first, first),
                "Winter tyres", "Adams Ann", "Oil change", "Scratch repair", "Brown Bob", "Tyres swap", "<b>100</b>");
        assertFalse(board.contains("Late polish"));

        // Full report of the stored range, with the customer column showing vehicles only.
        dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class, options).setup().get();
        ((CheckBox) dlg.findViewById(R.id.rsv_participants_cb)).setChecked(false);
        dlg.findViewById(R.id.report_btn).performClick();
        // The full report's file name joins the first and last day of the range, days 1 and 7.
        String full = report(dlg, "reservations_" + ymd(first) + "-" + ymd(day(7, 0)) + ".html");
        assertHas(full, "Winter tyres", "Scratch repair", "<b>100</b>");
        // With participants unticked, no customer name is followed directly by a services cell.
        assertFalse(full.contains("Late polish") || full.contains("Adams Ann</td><td>Oil"));
        // The sum row's price stands under the services heading.
        String table = full.substring(full.lastIndexOf("<table class=\"bbrdo\">"));
        // Splitting the header row on "<th>" leaves the text before the first header at index 0.
        // Header k therefore sits at index k + 1, and servicesColumn ends as the zero-based column
        // of the services heading.
        String[] heads = table.substring(0, table.indexOf("</tr>")).split("<th>");
        int servicesColumn = 0;
        while (!heads[servicesColumn + 1].startsWith(ctx.getString(R.string.text_ServicesC))) servicesColumn++;
        String sumRow = table.substring(table.lastIndexOf("<tr>", table.indexOf("Sum:")), table.indexOf("<table class=\"bwrdo\">"));
        // Splitting the sum row on "<td" gives one more piece than it has cells, so length − 2 is
        // the index of its last cell, the price. Example: services in column 2 and a three-cell
        // sum row give 4 − 2 = 2.
        assertEquals(servicesColumn, sumRow.split("<td").length - 2);
    }

    @Test
    public void boardReportOverEmptyRangeHasNoReservationRows() throws Exception {
        SelRsvItems4rptDlg dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class,
                new Intent(ctx, SelRsvItems4rptDlg.class).putExtra("ei", -1L)).setup().get();
        Calendar past = day(-30, 0);
        // Both the from and the to button start DatePickerAct. Each result names its button in
        // "svi" and sets the same day 30 days back, making a one-day range with no reservations.
        for (int button : new int[]{R.id.from_btn, R.id.to_btn}) {
            dlg.findViewById(button).performClick();
            Intent picker = shadowOf(dlg).getNextStartedActivity();
            assertEquals(DatePickerAct.class.getName(), picker.getComponent().getClassName());
            shadowOf(dlg).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("svi", button)
                    .putExtra("y", past.get(Calendar.YEAR)).putExtra("m", past.get(Calendar.MONTH)).putExtra("d", past.get(Calendar.DATE)));
        }
        dlg.findViewById(R.id.board_btn).performClick();
        String board = report(dlg, "Rpt_" + ymd(past) + ".html");
        assertFalse(board.contains("Winter tyres") || board.contains("Scratch repair") || board.contains("Late polish"));
        // A sum over no rows is shown as 0.
        assertHas(board, "<b>0</b>");
    }

    @Test
    public void employeeAndGroupReportsFromSearchScreen() throws Exception {
        // The file name takes the first employee's name with its space turned into an underscore.
        Activity act = Robolectric.buildActivity(SearchResourceRsv_v2.class,
                new Intent(ctx, SearchResourceRsv_v2.class).putExtra("m", 2).putExtra("cid", emp1)).setup().get();
        act.findViewById(R.id.menu_btn).performClick();
        popupItem(R.id.srch_opt_save);
        String emp = report(act, "Bay_North-" + ymd(today) + "-" + ymd(monthOn) + ".html");
        // Only the day-1 reservation belongs to this employee, so the sum is 40.
        assertHas(emp, "Bay North", "Winter tyres", "Adams Ann", "Oil change", "<b>40</b>");
        assertFalse(emp.contains("Scratch repair") || emp.contains("Late polish"));

        act = Robolectric.buildActivity(SearchResourceRsv_v2.class,
                new Intent(ctx, SearchResourceRsv_v2.class).putExtra("m", 1)).setup().get();
        // The service spinner's popup is searched for views reading "Tyres", and the first hit is
        // tapped to choose the group.
        act.findViewById(R.id.srchPerSrvc_service_spinner_btn).performClick();
        ArrayList<View> hits = new ArrayList<>();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewsWithText(hits, "Tyres", View.FIND_VIEWS_WITH_TEXT);
        hits.get(0).performClick();
        shadowOf(getMainLooper()).idle();
        act.findViewById(R.id.menu_btn).performClick();
        popupItem(R.id.srch_opt_save);
        String grp = report(act, "Tyres-" + ymd(today) + "-" + ymd(monthOn) + ".html");
        // The group holds the day-1 and day-8 reservations: 40 + 50 = 90.
        assertHas(grp, "Winter tyres", "Late polish", "Air conditioning cleaning", "<b>90</b>");
        assertFalse(grp.contains("Scratch repair"));
    }

    @Test
    public void customerReportFromSearchScreen() throws Exception {
        Activity act = Robolectric.buildActivity(SearchReservationActivity.class,
                new Intent(ctx, SearchReservationActivity.class).putExtra("cid", cu2)).setup().get();
        // Idling lets the screen's posted work run before the menu is used.
        shadowOf(getMainLooper()).idle();
        act.findViewById(R.id.menu_btn).performClick();
        popupItem(R.id.srch_opt_save);
        String html = report(act, "Brown_Bob-" + ymd(today) + "-" + ymd(monthOn) + ".html");
        // The second customer has the day-2 and day-8 reservations, both with the second employee:
        // 60 + 50 = 110.
        assertHas(html, "Brown Bob", "Scratch repair", "Late polish", "Bay South", "<b>110</b>");
        assertFalse(html.contains("Winter tyres"));
    }

    @Test
    public void keywordReportWithTitleAndDescriptionBothUntickedHasNoReservationRows() throws Exception {
        Activity act = Robolectric.buildActivity(SearchReservationActivity.class, new Intent(ctx, SearchReservationActivity.class)
                .putExtra("md", SearchReservationActivity.MODE_TEXT)).setup().get();
        ((EditText) act.findViewById(R.id.customer_edit)).setText("tyres");
        for (int option : new int[]{R.id.opt_title_cb, R.id.opt_descr_cb}) {
            act.findViewById(R.id.menu_btn).performClick();
            // Each tap turns off an option that starts ticked, so in the end neither title nor
            // description is searched.
            assertFalse(((CheckBox) popupItem(option)).isChecked());
        }
        act.findViewById(R.id.menu_btn).performClick();
        popupItem(R.id.srch_opt_save);
        String html = report(act, ctx.getString(R.string.text_TextSearch_htmlPrefix) + "-" + ymd(today) + "-" + ymd(monthOn) + ".html");
        // With no field left to match "tyres" in, no reservation qualifies and the sum is 0.
        assertFalse(html.contains("Winter tyres") || html.contains("Scratch repair") || html.contains("Late polish"));
        assertHas(html, "<b>0</b>");
    }

    @Test
    public void absenceReportFromAbsenceCalendar() throws Exception {
        Activity cal = Robolectric.buildActivity(EmployeeAbsencesAct.class, new Intent(ctx, EmployeeAbsencesAct.class)).setup().get();
        cal.findViewById(R.id.htm_btn).performClick();
        // The employee selection dialog is built from the intent the calendar started. OK with its
        // defaults reports on both employees.
        Activity dlg = Robolectric.buildActivity(SelEmpl4absrptDlg.class, shadowOf(cal).getNextStartedActivity()).setup().get();
        dlg.findViewById(R.id.ok_btn).performClick();
        String html = report(dlg, "OFF_periods-" + ymd(today) + "-" + ymd(monthOn) + ".html");
        // The text before the second employee's name is the first employee's section: one 2-day
        // absence and a total of 2. The second employee's section shows a total of 0.
        String north = html.substring(0, html.indexOf("Bay South"));
        assertHas(north, "Bay North", "<td style=\"width:3em;\">2</td><td>Holiday</td>", "<td><b>2</b></td>");
        assertHas(html.substring(north.length()), "<td><b>0</b></td>");
    }

    @Test
    public void tasksReportFromTaskList() throws Exception {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, new Intent(ctx, CsAppMl21Activity.class)).setup().get();
        main.findViewById(R.id.menu_btn).performClick();
        popupItem(R.id.app_opt_tasks);
        Activity list = Robolectric.buildActivity(ToDoTasksActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Idling lets the task list's posted work finish before the menu is opened.
        shadowOf(getMainLooper()).idle();
        list.findViewById(R.id.menu_btn).performClick();
        popupItem(R.id.act_opt_save2file);
        String html = report(list, ctx.getString(R.string.tasksHtml_fileName));
        // The two tasks and the three reservations (calendar items), nothing else.
        assertHas(html, "Order tyres", "Call supplier", "Bay North", "Bay South");
        // Each row marker opens one listed item: two tasks plus three reservations make 5, and
        // split gives one more piece than there are markers.
        assertEquals(5, html.split("<tr><td id=\"cgrpnm\">").length - 1);
    }

    @Test
    public void reportOfUnknownEmployeeKeepsItsHeaderAndOpensNoViewer() throws Exception {
        // An employee id with no row still produces a file with its style header, and the direct
        // call starts no viewer.
        ReportExporter.exportEmployeeReport(ctx, db, 999, today, monthOn, bcp(), "gone.html");
        File f = new File(bcp() + "/HTML/gone.html");
        assertTrue(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("<style>"));
        assertNull(shadowOf(ctx).getNextStartedActivity());
    }

    @Test
    public void reportWithoutBackupFolderIsWrittenToStorageRootAndOpened() throws Exception {
        // With an empty backup path the report is written to the external storage root, and it
        // still opens in the viewer.
        ConfigDbSetup.updateConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path), "");
        Activity dlg = Robolectric.buildActivity(SelEmpl4absrptDlg.class, new Intent(ctx, SelEmpl4absrptDlg.class)).setup().get();
        dlg.findViewById(R.id.ok_btn).performClick();
        String html = report(dlg, Environment.getExternalStorageDirectory().getAbsolutePath(),
                "OFF_periods-" + ymd(today) + "-" + ymd(monthOn) + ".html");
        assertHas(html, "Holiday");
    }

    /** Takes a photo on the customer's screen, as the camera app would write it. */
    private PhotoThumbView takePhoto(CreateUserActivity cust) throws Exception {
        // The camera intent must carry a content URI whose last segment is the pending photo's
        // file name.
        cust.findViewById(R.id.take_photo_btn).performClick();
        Intent camera = shadowOf(cust).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals(new File(cust.pendingPhotoPath).getName(), out.getLastPathSegment());
        try (OutputStream o = new FileOutputStream(cust.pendingPhotoPath)) {
            // A 40 × 30 JPEG is written at the pending path before the result is delivered.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        String source = cust.pendingPhotoPath;
        shadowOf(cust).receiveResult(camera, Activity.RESULT_OK, null);
        // Receiving the result moves the file away from the pending path. It is found later in the
        // photo folder under the name stored in its row.
        assertFalse(new File(source).exists());
        LinearLayout thumbs = cust.findViewById(R.id.photo_list);
        // The newest thumbnail is the last child of the photo list.
        return (PhotoThumbView) thumbs.getChildAt(thumbs.getChildCount() - 1);
    }

    private void waitForImage(View progress) throws Exception {
        // Each round sleeps 20 ms in real time and advances the looper by 100 ms; the loop ends
        // once the progress view is no longer visible, or after 30 rounds. It never fails on its
        // own, so the callers' assertions catch a slow load.
        for (int i = 0; i < 30 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void customerPhotoIsImportedShownEditedSharedAndDeleted() throws Exception {
        // Photos live in the photo_dir folder under the backup path.
        File photos = new File(bcp(), ctx.getString(R.string.photo_dir));
        ActivityController<CreateUserActivity> cc = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(ctx, CreateUserActivity.class).putExtra("user_db_id", cu1)).setup();
        CreateUserActivity cust = cc.get();
        // A camera result with no photo pending records nothing.
        cust.onActivityResult(ctx.getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID), Activity.RESULT_OK, null);
        assertNull(PhotoDatabase.getPhotoRows(cu1, ctx, db));

        // A long press on a thumbnail deletes that photo after confirmation.
        PhotoThumbView first = takePhoto(cust);
        String firstName = PhotoDatabase.getPhotoValues(first.photoId, ctx, db).getAsString(ctx.getString(R.string.tc_cuphoto_fname));
        assertTrue(new File(photos, firstName).isFile());
        first.performLongClick();
        // The long press asks for confirmation; OK removes the photo's row, its file and its
        // thumbnail.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(PhotoDatabase.getPhotoRows(cu1, ctx, db));
        assertFalse(new File(photos, firstName).exists());
        assertEquals(0, ((LinearLayout) cust.findViewById(R.id.photo_list)).getChildCount());

        PhotoThumbView thumb = takePhoto(cust);
        ContentValues row = PhotoDatabase.getPhotoValues(thumb.photoId, ctx, db);
        File file = new File(photos, row.getAsString(ctx.getString(R.string.tc_cuphoto_fname)));
        assertEquals(cu1, (long) row.getAsLong(ctx.getString(R.string.tc_cuphoto_cuId)));
        assertTrue(file.isFile());

        // A package with the name held in the resource is installed before the viewer is built.
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = ctx.getString(R.string.whatsApp_pkg_name);
        shadowOf(app.getPackageManager()).installPackage(whatsApp);
        // Tapping the thumbnail starts PhotoViewAct, which is built from the started intent.
        thumb.performClick();
        ActivityController<PhotoViewAct> vc = Robolectric.buildActivity(PhotoViewAct.class, shadowOf(cust).getNextStartedActivity()).setup();
        PhotoViewAct viewer = vc.get();
        waitForImage(viewer.findViewById(R.id.running_circle_progress_rl));
        assertTrue(((ImageView) viewer.findViewById(R.id.imageView1)).getDrawable() != null);
        // The info views start hidden, and the info button shows them.
        assertEquals(View.GONE, viewer.findViewById(R.id.info_views_ll).getVisibility());
        viewer.findViewById(R.id.info_btn).performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.info_views_ll).getVisibility());

        viewer.findViewById(R.id.ico_edit_desc).performClick();
        Activity edit = Robolectric.buildActivity(EditDescrTextAct.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.title_etv)).setText("Front bumper");
        edit.findViewById(R.id.ok_btn).performClick();
        // After pausing and resuming, the viewer shows the edited title, and the title is also
        // stored in the photo's row.
        vc.pause().resume();
        assertEquals("Front bumper", ((TextView) viewer.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("Front bumper", PhotoDatabase.getPhotoValues(thumb.photoId, ctx, db).getAsString(ctx.getString(R.string.tc_cuphoto_title)));

        viewer.findViewById(R.id.share_btn).performClick();
        // Sharing goes through a chooser, and the inner intent's stream is a content URI rather
        // than a file path.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        viewer.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(getMainLooper()).idle();
        // Deleting from the viewer finishes it and removes both the row and the file.
        assertTrue(viewer.isFinishing());
        assertNull(PhotoDatabase.getPhotoValues(thumb.photoId, ctx, db));
        assertFalse(file.exists());
        // The customer screen is taken through stop and restart, and its rebuilt photo list is
        // empty.
        cc.pause().stop().restart().start().resume();
        assertEquals(0, ((LinearLayout) cust.findViewById(R.id.photo_list)).getChildCount());
    }

    @Test
    public void zoomViewerShowsAnImageFileAndSkipsAMissingOne() throws Exception {
        File image = new File(bcp(), "snap.jpg");
        image.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // "ifp" carries the image file path, and the title shows that file's name.
        Activity shown = Robolectric.buildActivity(PhotoView2Act.class,
                new Intent(ctx, PhotoView2Act.class).putExtra("ifp", image.getPath())).setup().get();
        waitForImage(shown.findViewById(R.id.running_circle_progress_rl));
        assertEquals("snap.jpg", ((TextView) shown.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(((ImageView) shown.findViewById(R.id.imageView1)).getDrawable() != null);

        Activity missing = Robolectric.buildActivity(PhotoView2Act.class,
                new Intent(ctx, PhotoView2Act.class).putExtra("ifp", bcp() + "/none.jpg")).setup().get();
        waitForImage(missing.findViewById(R.id.running_circle_progress_rl));
        // For a missing file the title stays empty, the progress view is hidden, and no drawable
        // is set.
        assertEquals("", ((TextView) missing.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(View.GONE, missing.findViewById(R.id.running_circle_progress_rl).getVisibility());
        assertNull(((ImageView) missing.findViewById(R.id.imageView1)).getDrawable());
    }
}
