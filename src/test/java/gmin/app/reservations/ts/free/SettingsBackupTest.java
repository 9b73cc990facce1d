/*
 * Exercises the settings activity: storing the keep-days and theme settings, writing a zip backup
 * to the configured folder and restoring it by replace or by merge, and the file list's view,
 * share and delete actions. Table contents are compared as snapshots taken by rows() before and
 * after changes. Settings are opened either from the main screen's menu, checking the request code
 * the main screen later matches, or directly with a plain intent. restore answers the document
 * picker with a file Uri and returns the message of the latest dialog.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.UiUtils;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import testsupport.AppFixture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 16: the settings screen, backup and restore, and the backup folder's files. */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Reassigned in setUp before every test.
     */
    private DbHelper db;

    @Before
    public void setUp() throws Exception {
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
    }

    /** Opens the settings from the main screen's menu, with the intent the menu starts. */
    private AppConfigActivity openSettings(Activity main) {
        main.findViewById(R.id.menu_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.app_opt_settings).performClick();
        // Lets the click's posted work start the settings screen before the started intent is
        // read.
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code must be APP_CONFIG_ACTIVITY_ID, since the main screen's
        // onActivityResult acts on that code.
        assertEquals(ctx.getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID), started.requestCode);
        return Robolectric.buildActivity(AppConfigActivity.class, started.intent).setup().get();
    }

    /**
     * Opens the settings screen directly, when the test does not need the main screen.
     */
    private AppConfigActivity openSettings() {
        return Robolectric.buildActivity(AppConfigActivity.class, new Intent(ctx, AppConfigActivity.class)).setup().get();
    }

    /**
     * Reads a stored setting by the resource id of its name.
     */
    private String config(int name) {
        return ConfigDbSetup.queryConfigValue(ctx, ctx.getString(name));
    }

    @Test
    public void keepDaysAndThemeAreStoredAndTheMainScreenRestartsOnTheTheme() {
        Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        AppConfigActivity settings = openSettings(main);
        // Before any change the stored keep setting is "ALWAYS"; one click steps it to "1 day",
        // stored as "DAY" only after OK.
        assertEquals("ALWAYS", config(R.string.app_cfg_param_keep_days));
        settings.findViewById(R.id.keep_days_btn).performClick();
        assertEquals("1 day", ((Button) settings.findViewById(R.id.keep_days_btn)).getText().toString());
        settings.findViewById(R.id.ok_btn).performClick();
        assertEquals("DAY", config(R.string.app_cfg_param_keep_days));
        // After a keep-days change the main screen takes the OK result and keeps running.
        shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());

        settings = openSettings(main);
        int theme = UiUtils.getSavedTheme(ctx);
        settings.findViewById(R.id.theme_btn).performClick();
        // The theme change restarts the settings screen after a delay, so the looper is advanced
        // 300 ms first.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(settings.isFinishing());
        // Themes cycle modulo 7, so theme 6 is followed by theme 0.
        assertEquals((theme + 1) % 7, UiUtils.getSavedTheme(ctx));
        // the restarted settings screen's intent equals the request, so the result goes in directly
        ((CsAppMl21Activity) main).onActivityResult(ctx.getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID),
                shadowOf(settings).getResultCode(), null);
        // On a theme change the main screen finishes and starts a new instance of itself.
        assertTrue(main.isFinishing());
        assertEquals(CsAppMl21Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Eight tables make up a snapshot; the config table is among them, so restoring also brings
     * back the keep-days setting.
     */
    private static final int[] TABLES = {R.string.db_tbl_user, R.string.tbl_employee, R.string.db_tbl_reservation,
            R.string.db_tbl_service, R.string.db_tbl_todotask, R.string.db_tbl_cuphoto, R.string.db_tbl_cugrp, R.string.db_tbl_config};

    /** Every row of the seeded tables; rdb_id is left out, as the merge sets it. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int table : TABLES) {
            Cursor c = db.getReadableDatabase().query(ctx.getString(table), null, null, null, null, null, "1");
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(ctx.getString(table));
                for (int i = 0; i < c.getColumnCount(); i++)
                    if (!c.getColumnName(i).equals(ctx.getString(R.string.tc_rdb_id))) row.append('|').append(c.getString(i));
                rows.add(row.toString());
            }
            c.close();
        }
        return rows;
    }

    /**
     * Takes pairs of a column-name resource id and a value; every value is stored as its string,
     * and an odd number of arguments throws.
     */
    private void insert(int table, Object... nameValue) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < nameValue.length; i += 2) v.put(ctx.getString((Integer) nameValue[i]), nameValue[i + 1].toString());
        db.getWritableDatabase().insertOrThrow(ctx.getString(table), null, v);
    }

    /** Changes a row, deletes one, adds a service and changes a setting. */
    private void changeTables() {
        ContentValues v = new ContentValues();
        v.put(ctx.getString(R.string.tc_rsv_title), "changed");
        // The update has no WHERE clause, so every reservation's title changes.
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_reservation), v, null, null);
        // Deletes the user row with the lowest _id.
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_user), "_id = (SELECT MIN(_id) FROM " + ctx.getString(R.string.db_tbl_user) + ")", null);
        insert(R.string.db_tbl_service, R.string.tc_srvc_name, "added", R.string.tc_srvc_def_dur_mins, 30, R.string.tc_srvc_price, 1);
        ConfigDbSetup.updateConfigValue(ctx, ctx.getString(R.string.app_cfg_param_keep_days), "WEEK");
    }

    /** Picks file in the restore screen started by button; returns the message shown. */
    private String restore(AppConfigActivity settings, int button, File file) {
        settings.findViewById(button).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString();
    }

    @Test
    public void aBackupBringsBackTheSeededRowsByReplaceAndByMergeAndAFileThatIsNoBackupIsRefused() throws Exception {
        // The added task and photo rows make both tables part of what the backup must bring back.
        insert(R.string.db_tbl_todotask, R.string.tc_todotask_title, "call back", R.string.tc_todotask_due_ts, 1000);
        insert(R.string.db_tbl_cuphoto, R.string.tc_cuphoto_cuId, 1, R.string.tc_cuphoto_fname, "p1.jpg", R.string.tc_cuphoto_title, "front");
        List<String> seeded = rows();
        AppConfigActivity settings = openSettings();

        settings.findViewById(R.id.backup_btn).performClick();
        File folder = new File(config(R.string.app_cfg_param_bcp_path));
        // Exactly one "bcp-*.zip" file must appear in the configured backup folder.
        File[] zips = folder.listFiles((d, name) -> name.startsWith("bcp-") && name.endsWith(".zip"));
        assertEquals(1, zips.length);

        changeTables();
        assertNotEquals(seeded, rows());
        // Replace brings every snapshot row back exactly, undoing the changed titles, the deleted
        // user, the new service and the WEEK setting.
        assertEquals(ctx.getString(R.string.text_RestoreDone), restore(settings, R.id.restore_btn, zips[0]));
        assertEquals(seeded, rows());

        changeTables();
        assertEquals(ctx.getString(R.string.text_RestoreDone), restore(settings, R.id.merge_btn, zips[0]));
        List<String> merged = rows();
        // Merge restores the backup's rows but keeps the service added since, so there is exactly
        // one row more.
        assertEquals(seeded.size() + 1, merged.size());
        // Removing the added service's row must leave exactly the seeded snapshot.
        assertTrue(merged.removeIf(r -> r.contains("|added|")));
        assertEquals(seeded, merged);

        File report = new File(folder, "report.html");
        try (FileWriter w = new FileWriter(report)) { w.write("<html></html>"); }
        changeTables();
        List<String> changed = rows();
        // A file that is no backup is refused with the failure message, and the tables keep their
        // changed state.
        assertEquals(ctx.getString(R.string.text_failed), restore(settings, R.id.restore_btn, report));
        assertEquals(changed, rows());
    }

    @Test
    public void aCustomerWithoutANoteComesBackWithoutOne() throws Exception {
        insert(R.string.db_tbl_user, R.string.tc_user_surname, "Nowak", R.string.tc_user_phonebook_id, 0);
        AppConfigActivity settings = openSettings();
        settings.findViewById(R.id.backup_btn).performClick();
        File[] zips = new File(config(R.string.app_cfg_param_bcp_path)).listFiles((d, name) -> name.endsWith(".zip"));
        assertEquals(ctx.getString(R.string.text_RestoreDone), restore(settings, R.id.restore_btn, zips[0]));
        // The restored customer's note must come back as an empty string.
        assertEquals("", DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT " + ctx.getString(R.string.tc_user_note)
                + " FROM " + ctx.getString(R.string.db_tbl_user) + " WHERE " + ctx.getString(R.string.tc_user_surname) + " = ?", new String[]{"Nowak"}));
    }

    /**
     * Matches a file-list button by its exact text; folders are listed with a trailing slash and
     * files with their folder prefix, and null means no such entry.
     */
    private static Button item(Activity settings, String name) {
        LinearLayout files = settings.findViewById(R.id.files_ll);
        for (int i = 0; i < files.getChildCount(); i++)
            if (((Button) files.getChildAt(i)).getText().toString().equals(name)) return (Button) files.getChildAt(i);
        return null;
    }

    @Test
    public void theFileMenuListsOpensAndDeletesAReportFile() throws Exception {
        // A report file inside an HTML folder under the backup path, which the file list must
        // show.
        File html = new File(config(R.string.app_cfg_param_bcp_path), "HTML");
        html.mkdirs();
        File report = new File(html, "Rpt_20250101.html");
        try (FileWriter w = new FileWriter(report)) { w.write("<html><body>report</body></html>"); }
        AppConfigActivity settings = openSettings();
        assertNotNull(item(settings, "HTML/"));

        item(settings, "HTML/Rpt_20250101.html").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.view_btn).performClick();
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActHtmlViewerCL.class.getName(), view.getComponent().getClassName());
        // The viewer receives the file's path in the "fp" extra.
        assertEquals(report.getPath(), view.getStringExtra("fp"));

        item(settings, "HTML/Rpt_20250101.html").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_btn).performClick();
        // Sharing starts an intent that wraps the send intent in EXTRA_INTENT; its stream must be
        // a content Uri, not a file Uri.
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        item(settings, "HTML/Rpt_20250101.html").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.ok_btn).performClick();
        // Deletion needs the confirm dialog's OK plus an idle looper before the file and its list
        // entry are gone.
        shadowOf(getMainLooper()).idle();
        assertFalse(report.exists());
        assertNull(item(settings, "HTML/Rpt_20250101.html"));
        // The folder entry stays after its only file is deleted.
        assertNotNull(item(settings, "HTML/"));
    }
}
