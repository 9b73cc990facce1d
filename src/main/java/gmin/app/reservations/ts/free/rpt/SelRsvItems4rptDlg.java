/*
 * onCreate sets the range from the extras and ticks each box from its stored preference, which is
 * true when unset. Either run button first saves the range and the boxes. It then runs the report
 * if BackupShare already has folder access; otherwise it remembers the button and asks for access.
 * onActivityResult stores the granted access and runs the remembered report. A report that returns
 * one of the failure texts leaves the screen open; any other result returns RESULT_OK.
 */
package gmin.app.reservations.ts.free.rpt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import java.util.Calendar;

import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.UiUtils;
import app.report.ReportExporter;
import backup.BackupShare;
import gmin.app.reservations.ts.free.R;

/**
 * Report options of the main menu's "save to file": the date range, the sections and the
 * reservation columns. They are stored in the report preferences ReportExporter reads, and the
 * board (daily) or the full report is run from here. Extras y, m (0-based), d and vd (view days)
 * give the first range; ei is the workstation, -1 for all.
 */
public class SelRsvItems4rptDlg extends ReportRangeAct {

    /**
     * Paired by index with PREF_KEYS: box i is loaded from and saved to key i, so both arrays must
     * keep the same length and order.
     */
    private static final int[] CHECK_IDS = {R.id.inc_groups_cb, R.id.inc_srvcs_cb, R.id.inc_employees_cb,
            R.id.inc_customers_cb, R.id.inc_payments_cb, R.id.rsv_dur_cb, R.id.rsv_employee_cb, R.id.rsv_title_cb,
            R.id.rsv_participants_cb, R.id.rsv_vehicle_cb, R.id.rsv_srvcs_cb, R.id.rsv_desc_cb};
    private static final int[] PREF_KEYS = {R.string.appShPref_htmlDlg_inc_groups, R.string.appShPref_htmlDlg_inc_srvcs,
            R.string.appShPref_htmlDlg_inc_employees, R.string.appShPref_htmlDlg_inc_customers,
            R.string.appShPref_htmlDlg_inc_payments, R.string.appShPref_htmlRsv_dur, R.string.appShPref_htmlRsv_employee,
            R.string.appShPref_htmlRsv_title, R.string.appShPref_htmlRsv_participants, R.string.appShPref_htmlRsv_vehicle,
            R.string.appShPref_htmlRsv_srvcs, R.string.appShPref_htmlRsv_desc};

    DbHelper dbHelper;
    SharedPreferences preferences;
    long employeeId;
    /** The report button waiting for the folder access result (request 17032). */
    int pendingReport = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_rsv_items_rpt_dlg);

        dbHelper = new DbHelper(activity);
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        employeeId = getIntent().getLongExtra("ei", -1);
        int y = getIntent().getIntExtra("y", -1);
        // Without "y" the range starts today.
        if (y != -1)
            fromDate.set(y, getIntent().getIntExtra("m", 0), getIntent().getIntExtra("d", 1));
        toDate.setTimeInMillis(fromDate.getTimeInMillis());
        // The range covers vd days counted from the first day: vd 7 from 3 March ends on 9 March,
        // and a missing or non-positive vd gives a one-day range.
        toDate.add(Calendar.DATE, Math.max(1, getIntent().getIntExtra("vd", 1)) - 1);

        for (int i = 0; i < CHECK_IDS.length; i++)
            ((CheckBox) findViewById(CHECK_IDS[i])).setChecked(preferences.getBoolean(getString(PREF_KEYS[i]), true));

        setUpDateButtons();

        View.OnClickListener run = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before any report runs, because the exporter reads these preferences.
                savePreferences();
                BackupShare share = new BackupShare();
                if (share.hasFolderAccess(activity)) {
                    runReport(v.getId());
                } else {
                    // The button id decides which report runs once access comes back.
                    pendingReport = v.getId();
                    share.requestFolderAccess(activity);
                }
            }
        };
        findViewById(R.id.board_btn).setOnClickListener(run);
        findViewById(R.id.report_btn).setOnClickListener(run);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** Stores the range (from the first day's start to the last day's end) and the ticked boxes. */
    private void savePreferences() {
        Calendar from = dayStart(fromDate, 0);
        Calendar to = dayStart(toDate, 1);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(getString(R.string.appShPref_htmlDlg_from), from.getTimeInMillis());
        // Next day's midnight minus 1 ms: a last day of 9 March stores 9 March 23:59:59.999.
        editor.putLong(getString(R.string.appShPref_htmlDlg_to), to.getTimeInMillis() - 1);
        for (int i = 0; i < CHECK_IDS.length; i++)
            editor.putBoolean(getString(PREF_KEYS[i]), ((CheckBox) findViewById(CHECK_IDS[i])).isChecked());
        // commit returns after the write, so the values are in place before runReport reads them.
        editor.commit();
    }

    /**
     * Midnight of the given day plus addDays whole days, with all time fields cleared; add rolls
     * the month over, so 31 January plus 1 gives 1 February.
     */
    private static Calendar dayStart(Calendar day, int addDays) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        c.add(Calendar.DATE, addDays);
        return c;
    }

    /**
     * The board covers the days from..to and ends at the last day's end, so its reservation table
     * stops there too; the full report reads the stored range.
     */
    private void runReport(int buttonId) {
        String result;
        if (buttonId == R.id.board_btn) {
            // Start of the day after the last day, then moved back 1 ms to the last day's end.
            Calendar lastDayEnd = dayStart(toDate, 1);
            lastDayEnd.add(Calendar.MILLISECOND, -1);
            result = ReportExporter.exportDailyReport(activity, dbHelper, new ConfigDbSetup(activity), employeeId,
                    dayStart(fromDate, 0), lastDayEnd, true);
        } else
            result = ReportExporter.exportFullReport(activity, dbHelper, employeeId, true);
        // On failure the exporter shows its "not saved" dialog here, so the screen stays.
        if (result.equals(getString(R.string.text_file_not_saved)) || result.equals(getString(R.string.text_failed)))
            return;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only granted access for request 17032 continues; a refusal leaves the screen open with
        // nothing run.
        if (requestCode == 17032 && resultCode == RESULT_OK && data != null) {
            new BackupShare().saveFolderAccess(activity, data);
            ConfigDbSetup.migrateBcpPath(activity);
            // 0 means no button is waiting; otherwise the button that asked for access now runs
            // its report.
            if (pendingReport != 0)
                runReport(pendingReport);
        }
    }

    @Override
    protected void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }
}
