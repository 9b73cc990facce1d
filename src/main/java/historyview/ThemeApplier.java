/*
 * Copies the text columns of one history row, fetched by id through HistoryDao, into the matching
 * TextViews of whichever activity is passed in. VIEW_IDS and COLUMN_IDS are parallel arrays: entry
 * i of one pairs with entry i of the other.
 */
package historyview;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import app.data.DbHelper;
import app.data.HistoryDao;

/**
 * Fills the detail views of one history entry in the current screen (history log footer or entry
 * editor). Views whose text is empty are hidden.
 */
public class ThemeApplier {

    /**
     * A new field needs its view and its column added at the same index in both arrays.
     */
    private static final int[] VIEW_IDS = {
            R.id.hist_title_tv,
            R.id.hist_dur_tv,
            R.id.hist_grp_tv,
            R.id.hist_employee_tv,
            R.id.hist_resource_tv,
            R.id.hist_participants_tv,
            R.id.hist_services_tv,
            R.id.hist_desc_tv,
            R.id.hist_progress_tv
    };

    private static final int[] COLUMN_IDS = {
            R.string.tc_hist_title,
            R.string.tc_hist_rsv_dur,
            R.string.tc_hist_rsv_grp_name,
            R.string.tc_hist_rsv_employee_text,
            R.string.tc_hist_rsv_resource_text,
            R.string.tc_hist_rsv_participants_text,
            R.string.tc_hist_rsv_services_text,
            R.string.tc_hist_desc,
            R.string.tc_hist_progress
    };

    public void applyTo(Activity activity, DbHelper dbHelper, long historyId) {
        ContentValues cv = HistoryDao.getValues(historyId, activity, dbHelper);
        // An unknown id leaves the views as they were.
        if (cv == null) {
            return;
        }
        for (int i = 0; i < VIEW_IDS.length; i++) {
            TextView tv = (TextView) activity.findViewById(VIEW_IDS[i]);
            // A screen without one of these views skips that field, so the log footer and the
            // entry editor can share this code.
            if (tv == null) {
                continue;
            }
            String text = cv.getAsString(activity.getString(COLUMN_IDS[i]));
            // Null or blank text hides the view; any other text is shown trimmed.
            if (text == null || text.trim().isEmpty()) {
                tv.setText("");
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(text.trim());
                tv.setVisibility(View.VISIBLE);
            }
        }
    }
}
