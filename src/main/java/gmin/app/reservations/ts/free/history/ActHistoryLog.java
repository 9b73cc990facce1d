/*
 * Lists history entries returned by HistoryDao for a chosen period and display mode, filters them
 * by search text, and shows them through a HistoryAdapter in a RecyclerView. reloadList rebuilds
 * the whole list and adapter. It runs on every resume, after a period change, after each search
 * edit, after deletes and after a successful edit. A footer info bar, opened through showFooter,
 * shows one entry's date and closing comment and opens ActEditHistoryEntry for editing. The period
 * choice is kept in shared preferences between launches, and the adapter's selected ids drive the
 * delete action.
 */
package gmin.app.reservations.ts.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import screen.ScreenUtils;

import app.data.HistoryDao;
import app.data.UserDao;
import app.data.ReservationDb;
import app.data.DbHelper;
import app.data.DeleteConfirmDialog;
import app.data.ContentRow;
import app.data.ActionPopup;
import app.data.TimeFormatter;
import app.data.UiUtils;

import historyview.AppointmentButton;
import historyview.HistoryAdapter;
import historyview.ThemeApplier;

public class ActHistoryLog extends Activity {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Replaced by a new HistoryAdapter on each reloadList, so it is null until the first reload in
     * onResume.
     */
    private RecyclerView.Adapter adapter;

    private Activity hostActivity = this;
    private DbHelper dbHelper;
    private Handler handler;
    /**
     * Null or empty means no filtering. The search field sets text here only when it holds at
     * least two characters.
     */
    private String searchText = null;
    private boolean reloadNeeded = false;
    /**
     * Passed to HistoryDao.findRecent. When no preference is stored, the default 3 (seven days)
     * applies.
     */
    private int historyLimit = 3;// 1-today, 2-2days, 3-7days, 4-month, 5-all

    /**
     * Passed to HistoryDao.findRecent together with the limit. It is taken from the "md" intent
     * extra, and is otherwise 3.
     */
    private int displayMode = 3;

    /**
     * Request code for ActEditHistoryEntry; onActivityResult reloads only for this code combined
     * with RESULT_OK.
     */
    private final int editRequestCode = 6895;

    /**
     * Runs after the delete confirmation. Only the OK button id in arg1 deletes anything: every id
     * the adapter reports as selected is removed with one DAO call each, and then the list is
     * rebuilt.
     */
    Handler.Callback deleteCallback = new Handler.Callback () {
        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 != R.id.ok_btn) {
                return false;
            }
            for (Long id : ((HistoryAdapter)adapter).getSelectedIds() ) {
                HistoryDao.deleteEntry(id, hostActivity, dbHelper);
            }
            reloadList();
            return false;
        }
    };

    private void sizeFooter() {
        // The footer height is 40% of the screen height; for example, a 2000 px screen gives 800
        // px.
        final float SIZE_DELTA = 0.4f;
        int screenHeight = ScreenUtils.getScreenHeight(hostActivity);
        // A height of 20 px or less is treated as unknown and leaves the footer at its laid-out
        // size.
        if (screenHeight > 20) {
            findViewById(R.id.fotter_infobar_rl).setMinimumHeight(
                    (int) (screenHeight * SIZE_DELTA));
        }
        // Both the minimum height and the layout height are set to the same value.
        if (screenHeight > 20) {
            findViewById(R.id.fotter_infobar_rl).getLayoutParams().
            height = (int) (screenHeight * SIZE_DELTA);
        }
    }

    private void sizeRows() {
        // Rows span the screen width less the dialog margin on each side; for example, 1080 px
        // with a 24 px margin gives 1032 px. Widths of 10 px or less are skipped.
        int screenWidth = ScreenUtils.getScreenWidth(hostActivity);
        if (screenWidth > 10) {
            findViewById(R.id.rows_recycler_view).
                    setMinimumWidth(
                            screenWidth-
                            (getResources().
                                    getDimensionPixelSize(R.dimen.dialog_layout_margin)*2));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sizeRows();
        sizeFooter();
    }

    private void reloadList() {

        // Each rebuild closes the footer, so after a search or period change an entry must be
        // opened again.
        hideFooter(hostActivity);

        updateLimitIcon();
        getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);

        List<AppointmentButton> list = new ArrayList<>();
        Calendar calendar_from = Calendar.getInstance();

        // The DAO query applies the period and display mode. The search filter below is applied
        // here, row by row.
        List<ContentRow> values = HistoryDao.findRecent(hostActivity, dbHelper,
                historyLimit, this.displayMode);
        int position = 0;
        for (ContentRow row : values) {
            boolean accept = true;

            // A row passes when the search text occurs in any of seven text columns. The match is
            // a case-sensitive substring test, and null columns never match.
            if (this.searchText != null && !this.searchText.isEmpty()) {
                accept = false;

                // Custom search text filter:
                if (row.getValues().getAsString(getString(R.string.tc_hist_title)) != null &&
                        row.getValues().getAsString(getString(R.string.tc_hist_title)).
                                contains(this.searchText)) {accept = true;}

                if (row.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)) != null &&
                        row.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)).
                                contains(this.searchText)) {accept = true;}

                if (row.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)) != null &&
                        row.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)).
                                contains(this.searchText)) {accept = true;}

                // Participants are stored as their names, one per line.
                if (row.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)) != null &&
                        row.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)).
                                contains(this.searchText)) {accept = true;}

                // Description, progress and closing comment:
                if (row.getValues().getAsString(getString(R.string.tc_hist_desc)) != null &&
                        row.getValues().getAsString(getString(R.string.tc_hist_desc)).
                                contains(this.searchText)) {accept = true;}
                if (row.getValues().getAsString(getString(R.string.tc_hist_progress)) != null &&
                        row.getValues().getAsString(getString(R.string.tc_hist_progress)).
                                contains(this.searchText)) {accept = true;}
                if (row.getValues().getAsString(getString(R.string.tc_hist_closing_comment)) != null &&
                        row.getValues().getAsString(getString(R.string.tc_hist_closing_comment)).
                                contains(this.searchText)) {accept = true;}
            }
            if (accept == true) {

                String closing_comment = row.getValues().getAsString(getString(R.string.tc_hist_closing_comment));
                // A comment longer than 50 characters is cut to 47 characters plus "...", so the
                // shown text is at most 50 characters. For example, a 60-character comment becomes
                // 47 + 3 = 50.
                if (closing_comment != null && closing_comment.length() > 50) {
                    closing_comment = closing_comment.substring(0, 47)+"...";
                }

                AppointmentButton appointmentButton = new AppointmentButton(
                        row.getId(),
                        row.getValues().getAsLong(getString(R.string.tc_hist_rsv_from_ts)),
                        row.getValues().getAsLong(getString(R.string.tc_hist_complete_ts)),
                        row.getValues().getAsString(getString(R.string.tc_hist_title)),
                        closing_comment);

                // position always equals the list size here, so entries are appended in the order
                // findRecent returned them.
                list.add(position, appointmentButton);
                position++;
            }
        }

        // specify an adapter
        adapter = new HistoryAdapter(this, dbHelper, list);
        recyclerView.setAdapter(adapter);
    }

    //////// History entry edit footer

    private void hideFooter(Activity activity) {
        // Only a visible footer is animated. The view becomes GONE when the hide animation ends,
        // so it still reports VISIBLE while animating.
        if (findViewById(R.id.fotter_infobar).getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(
                    activity.getApplicationContext(),
                    R.anim.anim_hide_fotter_infobar);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    activity.findViewById(R.id.fotter_infobar).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            activity.findViewById(R.id.fotter_infobar).startAnimation(animation);
        }
    }

    //////// History Limit menu

    final Handler.Callback limitCallback = new Handler.Callback () {
        @Override
        public boolean handleMessage(Message message) {
            // Maps the chosen menu item id to limit codes 1-5. An unknown id keeps the current
            // limit, but that limit is still stored and the list is still reloaded.
            switch (message.arg1) {
                case R.id.limit_all:
                    historyLimit = 5; break;
                case R.id.limit_inMonth:
                    historyLimit = 4; break;
                case R.id.limit_in7days:
                    historyLimit = 3; break;
                case R.id.limit_in2days:
                    historyLimit = 2; break;
                case R.id.limit_today:
                    historyLimit = 1; break;
            }
            // Stores the limit under the same key onCreate reads, so the choice survives restarts.
            // If storing throws, the new limit still applies for this session.
            try {
                Context applicationContext = ActHistoryLog.this;
                SharedPreferences sharedPref = applicationContext.
                        getSharedPreferences(applicationContext.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getString(R.string.appShPref_viewHistoryLogLen), historyLimit );
                editor.commit();
            }
            catch (Exception e) {}
            updateLimitIcon();
            reloadList();
            // Returning true reports the message as handled.
            return true;
        }
    };

    private void updateLimitIcon() {
        // The value stays -1 when historyLimit is outside 1-5, and the icon is then left
        // unchanged.
        int modeResId = -1;
        switch (historyLimit) {
            case 1: modeResId = R.attr.ic_listlen_0d_drawable; break;// today
            case 2: modeResId = R.attr.ic_listlen_2d_drawable; break;// 2 days
            case 3: modeResId = R.attr.ic_listlen_7d_drawable; break;// 7 days
            case 4: modeResId = R.attr.ic_listlen_30d_drawable; break;// month
            case 5: modeResId = R.attr.ic_listlen_all_drawable; break;// all
        }
        if (modeResId == -1) {return;}

        // The period icon is drawn on top_right_btn, the same view whose click starts deleting the
        // selected rows.
        findViewById(R.id.top_right_btn).setBackgroundResource(
                UiUtils.getThemeResourceId(hostActivity, R.attr.todoRowBackground));
        ((ImageView) findViewById(R.id.top_right_btn)).setImageResource(
                UiUtils.getThemeResourceId(hostActivity, modeResId));
    }

    /**
     * Shows the footer for one entry and does nothing if the entry is not found. The method is
     * public, so code outside this class can open the footer for an entry.
     */
    public void showFooter(long entryId) {

        ContentValues cv = HistoryDao.getValues(entryId, hostActivity, dbHelper);
        if(cv == null) {return;}

        sizeFooter();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cv.getAsLong(getString(R.string.tc_hist_complete_ts)));
        TextView textViewInfo = (TextView) findViewById(R.id.fotter_ib_tv1);
        textViewInfo.setText( TimeFormatter.formatDayMonthYear(hostActivity, calendar) );

        // A missing or empty comment hides the comment line instead of leaving a blank row.
        String comment = cv.getAsString(getString(R.string.tc_hist_closing_comment));
        if (comment != null && !comment.isEmpty()) {
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setText(comment);
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setText("");
            ((TextView) findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.GONE);
        }

        new ThemeApplier().applyTo(hostActivity, dbHelper, entryId);

        {
            // The listener is replaced on every call and captures this call's entryId, so the edit
            // button opens the entry that was shown last.
            findViewById(R.id.fotter_edit_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideFooter(hostActivity);
                    Intent mainIntent = new Intent(hostActivity, ActEditHistoryEntry.class);
                    mainIntent.putExtra("id", entryId);
                    startActivityForResult(mainIntent, editRequestCode);
                }
            });
        }

        findViewById(R.id.fotter_infobar).setVisibility(View.VISIBLE);

        // One animation object drives both the text bar and the edit button, so the two start
        // together.
        Animation animation = AnimationUtils.loadAnimation(
                hostActivity,
                R.anim.anim_fotter_infobar);
        ((LinearLayout)hostActivity.findViewById(R.id.fotter_textinfo_bar_ll)).
                startAnimation(animation);
        ((ImageView)hostActivity.findViewById(R.id.fotter_edit_btn)).
                startAnimation(animation);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled edits leave the list unchanged.
        if(resultCode != RESULT_OK) {return;}

        if(requestCode == editRequestCode) {// Edit an entry
            reloadList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyActivityTheme(hostActivity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_history_log);

        // The footer starts hidden and appears only through showFooter.
        findViewById(R.id.fotter_infobar).setVisibility(View.GONE);

        dbHelper = new DbHelper(getApplicationContext());
        handler = new Handler();
        reloadNeeded = false;

        // md selects the display mode passed to findRecent; without it the default 3 stays.
        if (getIntent() != null && getIntent().hasExtra("md")) {
            displayMode = getIntent().getIntExtra("md", 3);
        }

        ////// Get history len from shared preferences (reservation list item period - Today/..):
        try {
            SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // If the preference cannot be read, the default 3 (seven days) remains.
            historyLimit = sharedPref.getInt(getString(R.string.appShPref_viewHistoryLogLen), 3);
        }
        catch (Exception e) {}

        updateLimitIcon();

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
        // The adapter is attached later, by reloadList in onResume.
        this.recyclerView.setLayoutManager(layoutManager);

        ////// Show int list length change. menu:
        {
            findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int contentLayoutId = R.layout.todo_limit_dlg;
                    // These item ids come back to limitCallback in message.arg1.
                    int[] menuSelectionIds = new int[]{
                            R.id.limit_today,
                            R.id.limit_in2days,
                            R.id.limit_in7days,
                            R.id.limit_inMonth,
                            R.id.limit_all};

                    ActionPopup.showPopupMenu(hostActivity, limitCallback, contentLayoutId, menuSelectionIds,
                            hostActivity.getString(R.string.text_Limit), view);
                }
            });
        }

        ((EditText)findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                if(s.toString() == null) {return;}
                // Input shorter than two characters clears the filter, so a single typed letter
                // shows all rows. Each change rebuilds the list.
                if(s.toString().length() < 2) {
                    searchText = "";
                } else {
                    searchText = s.toString();
                }
                reloadList();
            }
        });

        ((EditText) findViewById(R.id.search_etv)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Any focus change, gained or lost, closes the footer.
                hideFooter(hostActivity);
            }
        });

        findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a selection the button does nothing. The adapter exists once the first
                // onResume has run.
                if (!((HistoryAdapter) adapter).hasSelection()) {
                    return;
                }
                DeleteConfirmDialog.showDeleteDialog(view, "?", "",
                        deleteCallback, false);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open footer and returns without passing the key on; only a press
        // with the footer hidden leaves with RESULT_OK.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById(R.id.fotter_infobar).getVisibility() == View.VISIBLE) {
                hideFooter(hostActivity);
                return false;
            }

            setResult(RESULT_OK);
            finish();
        }
        super.onKeyDown(keyCode, event);
        // The method returns false in every case, including after finishing.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, so changes made elsewhere appear on return.
        reloadList();
        sizeRows();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
