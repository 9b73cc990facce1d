/*
 * Lets the user create, change or delete one timeline entry attached to the parent id in the "pi"
 * extra. An "id" extra selects an existing entry; otherwise a new one is made. onCreate checks the
 * extras and wires the buttons, onStart fills the form through populateFields, and the OK, cancel
 * and delete actions write through TimelineDao and finish with a result code. RESULT_OK tells the
 * calling timeline screen to reload its list.
 */
package gmin.app.reservations.ts.free.timeline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

import app.data.DbHelper;
import app.data.DeleteConfirmDialog;
import app.data.FooterAnimator;
import app.data.TimeFormatter;
import app.data.TimelineDao;
import app.data.UiUtils;

public class ActTimeLineEntryEdit extends Activity {

    private Activity activity = this;
    private FooterAnimator adsHelper;
    private DbHelper dbHelper;
    /**
     * -1 means a new entry. Any other value is the row being edited, and it is set only from the
     * "id" extra.
     */
    private long entryId = -1;
    
    // pi intent extra
    private long parentId = -1;

    /**
     * For an existing entry it copies the title, note and date from the stored row. For a new one
     * it clears both fields and the header shows today's date. Because it runs from onStart, the
     * form is refilled from storage each time the activity starts again.
     */
    private void populateFields() {
        Calendar cal = Calendar.getInstance();
        if (this.entryId != -1) {
            ContentValues row = TimelineDao.getEntryValues(this.entryId, this.activity, this.dbHelper);

            cal.setTimeInMillis(row.getAsLong(this.getString(R.string.tc_tmln_ts)));

            ((EditText) findViewById(R.id.title_et)).setText(row.getAsString(getString(R.string.tc_tmln_title)));
            ((EditText) findViewById(R.id.note_et)).setText(row.getAsString((getString(R.string.tc_tmln_note))));
        } else {
            ((EditText) findViewById(R.id.title_et)).setText("");
            ((EditText) findViewById(R.id.note_et)).setText("");
        }
        ((TextView) findViewById(R.id.hdr_label)).setText(TimeFormatter.formatDayMonthYear(this.activity, cal));

    }

    /**
     * Handles OK and cancel. It returns false only when OK is refused because both texts are
     * empty, which leaves the activity open.
     */
    public boolean onButtonClick(View v) {
        Intent i = new Intent();
        switch (v.getId()) {
            case R.id.ok_btn:
                ContentValues values = new ContentValues();

                String tmp = ((EditText) findViewById(R.id.title_et)).getText().toString();
                if (tmp == null) {
                    tmp = "";
                }
                values.put(this.getString(R.string.tc_tmln_title), tmp);
                // textCheck adds up the title and note lengths, so one non-empty field is enough.
                // A title of "" and a note of "x" give 1, and the entry is saved.
                int textCheck = tmp.length() + 0;

                tmp = ((EditText) findViewById(R.id.note_et)).getText().toString();
                if (tmp == null) {
                    tmp = "";
                }
                values.put(this.getString(R.string.tc_tmln_note), tmp);
                textCheck += tmp.length();

                if (textCheck == 0) {
                    // both title and note are empty
                    UiUtils.showTimedMessage(this.activity, "?");
                    return false;
                }

                values.put(this.getString(R.string.tc_tmln_note), tmp);
                values.put(this.getString(R.string.tc_tmln_parent_id), parentId);

                // An update sends no timestamp, so the entry keeps its original time. Only an
                // insert stamps the current time, with seconds and milliseconds cleared.
                if (this.entryId != -1) {
                    TimelineDao.updateEntry(this.entryId, values, this.activity, this.dbHelper);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.set(Calendar.SECOND, 0);
                    values.put(getString(R.string.tc_tmln_ts), calendar.getTimeInMillis());
                    TimelineDao.insertEntry(values, this.activity, this.dbHelper);
                }
                // RESULT_OK is what makes ActTimeLine reload its list through the 9301 branch.
                this.setResult(RESULT_OK, i);
                this.finish();
                break;
            case R.id.cancel_btn:
                this.setResult(RESULT_CANCELED, i);
                this.finish();
                break;
        }
        return true;
    }

    /**
     * Receives the delete dialog's answer. Only a message whose arg1 is the OK button id deletes
     * anything, and only for an existing entry.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 != R.id.ok_btn) {
                return false;
            }
            if (ActTimeLineEntryEdit.this.entryId != -1) {
                TimelineDao.deleteTimelineEntry(ActTimeLineEntryEdit.this.entryId, ActTimeLineEntryEdit.this.activity, ActTimeLineEntryEdit.this.dbHelper);
                ActTimeLineEntryEdit.this.setResult(RESULT_OK);
                ActTimeLineEntryEdit.this.finish();
            }

            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        UiUtils.applyActivityTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.act_timeline_item);

        if (this.getIntent() != null) {
            parentId = this.getIntent().getLongExtra("pi", -1);
        }

        // Entries cannot exist without a parent, so a missing or -1 "pi" closes the screen before
        // any buttons are wired or dbHelper is created.
        if (-1 == parentId) {
            this.finish();
            return;
        }

        // The DELETE button is displayed only when an existing entry id is passed.
        if ((this.getIntent() != null) && (this.getIntent().hasExtra("id"))) {
            entryId = this.getIntent().getLongExtra("id", -1);

            ((ImageButton) this.findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteConfirmDialog.showDeleteDialog(v, "?", "", deleteCallback, false);
                }
            });

        } else {
            // For a new entry the delete button is taken out of the footer layout, so there is no
            // delete path without an id.
            LinearLayout footerMenu = (LinearLayout) findViewById(R.id.footer_btns_layout);
            footerMenu.removeView(findViewById(R.id.delete_btn));

        }

        // dbHelper
        this.dbHelper = new DbHelper(activity);

        ((ImageButton) this.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActTimeLineEntryEdit.this.onButtonClick(v);
            }
        });

        ((ImageButton) this.findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActTimeLineEntryEdit.this.onButtonClick(v);
            }
        });

        this.adsHelper = new FooterAnimator();
        this.adsHelper.setupFooterMenu(this);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dbHelper stays null when onCreate finished early because of a missing parent id.
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.populateFields();
    }


}
