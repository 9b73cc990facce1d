/*
 * Edits one history entry, chosen by the "id" extra: its closing comment and its completion date.
 * onCreate wires the cancel, delete, save and header-date actions, and onStart loads the entry
 * through HistoryDao each time the activity becomes visible. Tapping the header opens
 * DatePickerAct, and its result in onActivityResult replaces completeTime and the header text.
 * completeTime and commentLoaded are shared by these paths, so a picked date or typed text is not
 * overwritten by a later reload. Save and delete both write through HistoryDao and finish with
 * RESULT_OK.
 */
package gmin.app.reservations.ts.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

import app.data.HistoryDao;
import app.data.DbHelper;
import app.data.DeleteConfirmDialog;
import app.data.FooterAnimator;
import app.data.TimeFormatter;
import app.data.UiUtils;

import historyview.ThemeApplier;

public class ActEditHistoryEntry extends Activity {

    private Activity hostActivity = this;
    DbHelper dbHelper = null;
    Handler handler = null;
    /**
     * -1 means no entry was given; onCreate finishes at once in that case.
     */
    long entryId = -1;
    private FooterAnimator layoutHelper;
    /**
     * Completion timestamp in epoch milliseconds, or -1 until loadEntry reads it or a date is
     * picked. Once it is set, loadEntry keeps it instead of reading the stored value again.
     */
    long completeTime = -1;
    /** Set once the comment field has been filled from the database, so typed text is kept. */
    private boolean commentLoaded = false;

    @Override
    protected void onDestroy() {
        // dbHelper is still null when onCreate finished early for a missing id, so the check
        // avoids a call on null.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void hideKeyboard() {
        // The soft keyboard is hidden only when an EditText holds focus; with any other focused
        // view, or no focus, nothing happens.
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
        // The comment is always written, even when empty, so saving an empty field clears a stored
        // comment.
        cv.put(hostActivity.getString(R.string.tc_hist_closing_comment), s_comment);
        // The date is written only when it is known, so the sentinel -1 never replaces the stored
        // completion time.
        if(completeTime != -1) {
            cv.put(hostActivity.getString(R.string.tc_hist_complete_ts), completeTime);
        }
        HistoryDao.updateEntry(entryId, cv, hostActivity, dbHelper);

        hideKeyboard();
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Receives the delete-confirmation result. Only a message whose arg1 is the OK button id
     * deletes the entry and finishes with RESULT_OK; any other button leaves the screen open.
     */
    Handler.Callback saveCallback = new Handler.Callback () {
        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 != R.id.ok_btn) {
                return false;
            }
            HistoryDao.deleteEntry(entryId, hostActivity, dbHelper);
            setResult(RESULT_OK);
            finish();
            return false;
        }
    };

    private int ID_SELECT_DATE_REQUEST = 13926;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ID_SELECT_DATE_REQUEST && data != null) {
            // All six keys must be present, although only y, m and d are read; a partial result is
            // ignored.
            if ( !data.hasExtra("y") || !data.hasExtra("fy") ||
                    !data.hasExtra("m") || !data.hasExtra("fm")||
                    !data.hasExtra("d") || !data.hasExtra("fd") ) return;

            Calendar calendar = Calendar.getInstance();

            // Calendar months are zero-based, and m comes back in the same form the header click
            // sent it. For example, m=0 and d=5 give 12:01 on 5 January of year y. Seconds and
            // milliseconds keep the current clock values, because only the date, hour and minute
            // are set.
            calendar.set(Calendar.YEAR, data.getIntExtra("y", -1));
            calendar.set(Calendar.MONTH, data.getIntExtra("m", -1));
            calendar.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", -1));
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 1);

            completeTime = calendar.getTimeInMillis();
            TextView tv = (TextView) findViewById(R.id.hdr_label);
            tv.setText(TimeFormatter.formatDayMonthYear(hostActivity, calendar));
        }
    }

    private void loadEntry() {
        ContentValues cv = HistoryDao.getValues(entryId, hostActivity, dbHelper);
        if (cv == null) {return;}

        Calendar calendar = Calendar.getInstance();
        if(completeTime == -1) {
            // The stored time is read only while nothing is held yet, so a date picked before this
            // reload stays in place.
            completeTime = cv.getAsLong(getString(R.string.tc_hist_complete_ts));
        }
        calendar.setTimeInMillis(completeTime);

        TextView tv = (TextView) findViewById(R.id.hdr_label);
        tv.setText(TimeFormatter.formatDayMonthYear(hostActivity, calendar));

        if (!commentLoaded) {
            ((EditText)findViewById(R.id.comment_et)).
                    setText(
                            cv.getAsString(hostActivity.getString(R.string.tc_hist_closing_comment)));
            commentLoaded = true;
        }

        new ThemeApplier().applyTo(hostActivity, dbHelper, entryId);

        hideKeyboard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyActivityTheme(hostActivity);

        // This must come before setContentView, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_history_entry);

        // The caller passes the entry to edit as a long "id" extra.
        entryId = getIntent().getLongExtra("id", -1);
        if (entryId == -1) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        dbHelper = new DbHelper(getApplicationContext());
        handler = new Handler();

        //////// Set "Cancel" button handler:
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        //////// Set "Delete" button handler:
        findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation result arrives in saveCallback, which performs the delete.
                DeleteConfirmDialog.showDeleteDialog(view, "?", "",
                        saveCallback, false);
            }
        });

        //// Set save button handler:
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveComment(view.getId());
            }
        });

        findViewById(R.id.hdr_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no date known (the entry is not loaded or is missing), the picker is not
                // opened.
                if (completeTime == -1) { return; }
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(completeTime);
                Intent dateIntent = new Intent(getApplicationContext(), DatePickerAct.class);
                // The picker receives the current date, with the month zero-based in m, and the
                // header view id under svi.
                dateIntent.putExtra("svi", R.id.hdr_label);
                dateIntent.putExtra("y", calendar.get(Calendar.YEAR));
                dateIntent.putExtra("m", calendar.get(Calendar.MONTH));
                dateIntent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(dateIntent, ID_SELECT_DATE_REQUEST);
            }
        });

        layoutHelper = new FooterAnimator();
        layoutHelper.setupFooterMenu(hostActivity);
    }

    @Override
    protected void onStart() {
        // loadEntry also runs after the date picker returns, and it keeps completeTime when that
        // is already set.
        super.onStart();
        // Runs on every start, including when returning from the date picker. The comment field is
        // filled from the database only on the first load.
        loadEntry();
    }
}
