/*
 * Lists every employee as a checked row and offers a range from today to one month ahead. OK
 * collects the ids of the ticked rows in row order, builds the range from the picked dates, runs
 * the export and returns RESULT_OK. Cancel returns RESULT_CANCELED without exporting. The one
 * DbHelper serves both the employee list and the export, and onDestroy closes it.
 */
package gmin.app.reservations.ts.free.rpt;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.ContentRow;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.UiUtils;
import app.report.ReportExporter;
import gmin.app.reservations.ts.free.CheckableRowView;
import gmin.app.reservations.ts.free.R;

/**
 * The absence report's options (from the absence calendar): the employees and the date range. Runs
 * ReportExporter.exportAbsenceReport itself, from the first day's start to the last day's end.
 */
public class SelEmpl4absrptDlg extends ReportRangeAct {

    DbHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_empl4absrpt_dlg);

        dbHelper = new DbHelper(activity);
        // Default range: today through the same day next month.
        toDate.add(Calendar.MONTH, 1);

        LinearLayout rows = (LinearLayout) findViewById(R.id.cb_rows_ll);
        for (ContentRow employee : EmployeeRepository.getEmployees(activity, dbHelper)) {
            // Each row carries its employee id, which OK reads back.
            CheckableRowView cb = new CheckableRowView(activity, employee.getId());
            cb.setText(employee.getValues().getAsString(getString(R.string.tc_emp_name)));
            cb.setChecked(true);
            rows.addView(cb);
        }

        setUpDateButtons();

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Long> ids = new ArrayList<Long>();
                LinearLayout rows = (LinearLayout) findViewById(R.id.cb_rows_ll);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    // Every child of this list is a CheckableRowView added in onCreate, so the
                    // cast holds.
                    CheckableRowView cb = (CheckableRowView) rows.getChildAt(i);
                    if (cb.isChecked()) ids.add(cb.getRowId());
                }
                Calendar from = Calendar.getInstance();
                // clear zeroes the time fields, so from is midnight at the start of the first day:
                // a first day of 3 March gives 3 March 00:00:00.000.
                from.clear();
                from.set(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
                Calendar to = Calendar.getInstance();
                to.clear();
                // The milliseconds stay cleared, so a last day of 9 March gives 9 March
                // 23:59:59.000.
                to.set(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                ReportExporter.exportAbsenceReport(activity, dbHelper, ids, from.getTimeInMillis(), to.getTimeInMillis());
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        dbHelper.close();
        super.onDestroy();
    }
}
