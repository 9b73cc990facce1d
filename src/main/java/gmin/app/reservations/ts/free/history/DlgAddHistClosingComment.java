/*
 * Shows one history entry's date and title and lets the user edit its closing comment, either as a
 * full-screen activity or as a dialog depending on the "md" extra. onCreate picks the theme,
 * checks the "id" extra, loads the entry once through HistoryDao and wires the save button.
 * saveComment writes only the comment column back and finishes with RESULT_OK. The database helper
 * lives from onCreate until onDestroy.
 */
package gmin.app.reservations.ts.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

import app.data.HistoryDao;
import app.data.DbHelper;
import app.data.TimeFormatter;
import app.data.UiUtils;

/** Show/edit a closing comment for a historical process. */

public class DlgAddHistClosingComment extends Activity {

    private Activity hostActivity = this;
    DbHelper dbHelper = null;
    Handler handler = null;
    long entryId = -1;
    /**
     * Read from the md extra; any value other than 0 selects the dialog theme.
     */
    int displayMode = 1;//0-regular Activity, 1-dialog

    private void hideKeyboard() {
        if (hostActivity.getCurrentFocus() != null &&
                hostActivity.getCurrentFocus() instanceof EditText) {
            InputMethodManager imm = (InputMethodManager) hostActivity.
                    getApplicationContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(hostActivity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void saveComment(int button_id) {
        ContentValues cv = new ContentValues();

        String s_comment = ((EditText) findViewById(R.id.comment_et)).
                getText().
                toString();
        if (s_comment == null) {s_comment = "";}
        // Only the comment column is written, so the completion time and title stay as stored. An
        // empty field stores an empty string.
        cv.put(hostActivity.getString(R.string.tc_hist_closing_comment), s_comment);
        HistoryDao.updateEntry(entryId, cv, hostActivity, dbHelper);

        hideKeyboard();
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void loadEntry() {
        ContentValues cv = HistoryDao.getValues(entryId, hostActivity, dbHelper);
        if (cv == null) {return;}

        Calendar calendar = Calendar.getInstance();
        // The header shows the stored completion date.
        calendar.setTimeInMillis(cv.getAsLong(getString(R.string.tc_hist_complete_ts)));

        TextView tv = (TextView) findViewById(R.id.hdr_label);
        tv.setText(TimeFormatter.formatDayMonthYear(hostActivity, calendar));

        String descStr  = "";
        // A missing or empty title hides the title view instead of leaving a blank line.
        if (cv.getAsString(hostActivity.getString(R.string.tc_hist_title)) != null &&
                !cv.getAsString(hostActivity.getString(R.string.tc_hist_title)).isEmpty()) {
            descStr = cv.getAsString(hostActivity.getString(R.string.tc_hist_title));
        }
        if (!descStr.isEmpty()) {
            ((TextView) findViewById(R.id.entry_title_tv)).setText(descStr);
        } else {
            ((TextView) findViewById(R.id.entry_title_tv)).setVisibility(View.GONE);
        }

        ((EditText)findViewById(R.id.comment_et)).
                setText(
                        cv.getAsString(hostActivity.getString(R.string.tc_hist_closing_comment)));

        hideKeyboard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entryId = getIntent().getLongExtra("id", -1);

        if (getIntent().hasExtra("md")) {
            displayMode = getIntent().getIntExtra("md", 1);
        }

        // The theme is chosen before requestWindowFeature and setContentView, so the layout is
        // created with it.
        if (displayMode == 0) {
            UiUtils.applyActivityTheme(hostActivity);
        } else {
            UiUtils.applyDialogTheme(hostActivity);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_history_entry_dlg);

        // The id check comes after setContentView, so an invalid id still sets the layout before
        // finishing with RESULT_CANCELED.
        if (entryId == -1) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        // The shared layout's description view is hidden here, and the comment field gets room for
        // at least four lines.
        findViewById(R.id.entry_desc_tv).setVisibility(View.GONE);
        ((EditText) findViewById(R.id.comment_et)).setMinLines(4);

        dbHelper = new DbHelper(getApplicationContext());
        handler = new Handler();
        // The entry is loaded only in onCreate. Returning to the screen does not read it again, so
        // typed text stays.
        loadEntry();

        //// Set save button handler:
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveComment(view.getId());
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // dbHelper is null when onCreate finished early for a missing id.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }
}
