/*
 * Base for report option screens that share a date range. Subclasses call setUpDateButtons after
 * setContentView. Each button opens the date picker seeded from its Calendar, and onActivityResult
 * writes the picked date into the same Calendar and refreshes both labels. Subclasses read
 * fromDate and toDate when they run the report.
 */
package gmin.app.reservations.ts.free.rpt;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;

import app.data.TimeFormatter;
import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;

/**
 * A report options screen with a first and a last day: from_btn and to_btn pick them through
 * DatePickerAct (request 13926, "svi" = the button) and show them.
 */
abstract class ReportRangeAct extends Activity {

    final Activity activity = this;
    /**
     * Both start at the moment of creation, time of day included; subclasses move them and use
     * only their date fields.
     */
    final Calendar fromDate = Calendar.getInstance();
    final Calendar toDate = Calendar.getInstance();

    /** Wires the two date buttons; call after setContentView. */
    void setUpDateButtons() {
        View.OnClickListener datePicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar date = v.getId() == R.id.from_btn ? fromDate : toDate;
                Intent i1 = new Intent(activity, DatePickerAct.class);
                i1.putExtra("svi", v.getId());
                i1.putExtra("y", date.get(Calendar.YEAR));
                // Calendar months are 0-based and are passed on that way.
                i1.putExtra("m", date.get(Calendar.MONTH));
                i1.putExtra("d", date.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(i1, 13926);
            }
        };
        findViewById(R.id.from_btn).setOnClickListener(datePicker);
        findViewById(R.id.to_btn).setOnClickListener(datePicker);
        showDates();
    }

    private void showDates() {
        ((Button) findViewById(R.id.from_btn)).setText(TimeFormatter.formatDayMonthYear(activity, fromDate));
        ((Button) findViewById(R.id.to_btn)).setText(TimeFormatter.formatDayMonthYear(activity, toDate));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 13926 || resultCode != RESULT_OK || data == null)
            return;
        // Any "svi" other than from_btn, a missing one included, sets toDate.
        Calendar date = data.getIntExtra("svi", -1) == R.id.from_btn ? fromDate : toDate;
        // Only year, month and day change; the time of day stays as it was.
        date.set(data.getIntExtra("y", 0), data.getIntExtra("m", 0), data.getIntExtra("d", 1));
        showDates();
    }
}
