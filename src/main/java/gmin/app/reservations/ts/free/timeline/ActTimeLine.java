/*
 * Shows the timeline entries of one parent record, named by the "pi" extra, within a date range
 * and narrowed by the text in a filter box. onCreate sets up the range, the header and the
 * listeners. onStart, each filter edit and the relevant activity results all lead to
 * reloadEntries, which refills the shared entries list from TimelineDao and refreshes the
 * RecyclerView adapter that holds that same list. Both date buttons open DatePickerAct with one
 * request code and tell their results apart by the "svi" extra, while the add button opens
 * ActTimeLineEntryEdit with 9301. An ad banner is loaded only when LicenseChecker reports no
 * active license.
 */
package gmin.app.reservations.ts.free.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import e8.AppointmentButton;
import e8.TimelineEntry;

import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.AdRequests;
import app.data.ContentRow;
import app.data.DbHelper;
import app.data.LicenseChecker;
import app.data.TimeFormatter;
import app.data.TimelineDao;
import app.data.UiUtils;
import app.data.VehicleDao;

public class ActTimeLine extends Activity {

    private Activity activity = this;

    /**
     * The adapter is given this same list instance, so the list must be changed in place (clear
     * and add) rather than replaced, or the adapter would keep showing the old rows.
     */
    private ArrayList<TimelineEntry> entries = new ArrayList<TimelineEntry>();
    private Handler mHandler;
    private DbHelper dbHelper;

    // pi intent extra
    private long parentId;

    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private String filterText = null;
    private boolean viewMode = false;

    /**
     * Rebuilds the visible list from the database. It depends on dbHelper, recyclerView, fromDate
     * and toDate, which are all set in onCreate, so it must not run before onCreate has completed.
     */
    private void reloadEntries() {

        String filterInputValue = ((AutoCompleteTextView) findViewById(R.id.filter_input)).getText().toString();
        String sqlFilter = "";
        // Puts a backslash before each % and _ before the text goes to the query, so 50%_off
        // becomes 50\%\_off. An empty box leaves the filter as the empty string.
        if (null != filterInputValue && (!filterInputValue.isEmpty())) {
            sqlFilter = filterInputValue;
            sqlFilter = sqlFilter.replace("%", "\\%");
            sqlFilter = sqlFilter.replace("_", "\\_");
        }

        this.entries.clear();
        // db
        ArrayList<ContentRow> entriesFromDb = TimelineDao.queryEntries(this.activity, this.dbHelper, this.parentId, this.fromDate.getTimeInMillis(), this.toDate.getTimeInMillis(), sqlFilter);
        for (ContentRow row : entriesFromDb) {
            // Inserting at index 0 reverses the order returned by queryEntries, so the last row
            // from the DAO is shown first.
            this.entries.add(0,
                    new TimelineEntry(row.getId(),
                            row.getValues().getAsLong(this.getString(R.string.tc_tmln_ts)),
                            row.getValues().getAsString(this.getString(R.string.tc_tmln_title)),
                            row.getValues().getAsString(this.getString(R.string.tc_tmln_note))
                            ));
        }

        // The adapter is created on the first reload and attached to the RecyclerView. Later
        // reloads reuse it and only pass it the raw filter text, not the escaped one.
        if (this.mAdapter == null) {
            this.mAdapter = new AppointmentButton(this, this.dbHelper, this.entries, this.parentId);
            ((AppointmentButton) this.mAdapter).setFilterText(filterInputValue);
            this.recyclerView.setAdapter(this.mAdapter);
        } else {
            ((AppointmentButton) this.mAdapter).setFilterText(filterInputValue);
        }

        // Needed on both paths because the list was cleared and refilled above.
        this.mAdapter.notifyDataSetChanged();
    }

    private void updateDateLabels() {
        ((TextView)findViewById(R.id.hdr_from_date_btn)).setText(TimeFormatter.formatDayMonthYear(activity, this.fromDate));
        ((TextView)findViewById(R.id.hdr_to_date_btn)).setText(TimeFormatter.formatDayMonthYear(activity, this.toDate));
    }

    private Calendar fromDate;
    private Calendar toDate;
    /**
     * Both date buttons use this code, so the "svi" extra, not the request code, tells which date
     * a result belongs to.
     */
    private final int requestCode = 9300;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or editor leaves the range and the list untouched.
        if (resultCode != RESULT_OK) return;

        if (null != data && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {

            // A dated result whose "svi" is not the from-button id is applied to the end date.
            // From dates are snapped to 00:00:00 and to dates to 23:59:59 of the chosen day, so
            // both chosen days lie fully inside the range.
            if (data.getIntExtra("svi", -1) == R.id.hdr_from_date_btn) {
                this.fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                this.fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                this.fromDate.set(Calendar.DATE, data.getExtras().getInt("d"));
                this.fromDate.set(Calendar.HOUR_OF_DAY, 0);
                this.fromDate.set(Calendar.MINUTE, 0);

                this.fromDate.set(Calendar.SECOND, 0);
            } else {
                this.toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
                this.toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
                this.toDate.set(Calendar.DATE, data.getExtras().getInt("d"));
                this.toDate.set(Calendar.HOUR_OF_DAY, 23);
                this.toDate.set(Calendar.MINUTE, 59);

                this.toDate.set(Calendar.SECOND, 59);
            }

            updateDateLabels();
        } else if (requestCode != 9301) {
            // only the entry editor's result reloads without a date change
            return;
        }
        ((ActTimeLine) this).reloadEntries();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyActivityTheme(this.activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timeline_act);

        // adView is assigned only on this branch. With a license it stays null, which is why the
        // lifecycle methods below check it before use.
        if (!LicenseChecker.hasActiveLicense(this.activity)) {
            AdRequests mAdRequests = new AdRequests();
            this.adView = (AdView) this.findViewById(R.id.adView);
            adView.loadAd(mAdRequests.createAdRequest(activity));
            this.findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.adView).setVisibility(View.GONE);
        }

        // Without a parent id there is nothing to list. Calling finish() inside onCreate makes
        // Android go straight to onDestroy, so onStart and reloadEntries do not run while the
        // dates are still null.
        if (!this.getIntent().hasExtra("pi")) {
            this.finish();
            return;
        }

        this.parentId = this.getIntent().getLongExtra("pi", -1L);
        this.dbHelper = new DbHelper(this.getApplicationContext());
        this.mHandler = new Handler();
        this.viewMode = false;

        if (this.getIntent() != null) {
            this.getIntent().hasExtra("md");
        }

        // The default range starts at midnight 20 days back. For example, opened on 25 March, it
        // starts on 5 March at 00:00.
        this.fromDate = Calendar.getInstance();
        this.fromDate.set(Calendar.MILLISECOND, 0);
        this.fromDate.set(Calendar.SECOND, 0);
        this.fromDate.set(Calendar.MINUTE, 0);
        this.fromDate.set(Calendar.HOUR_OF_DAY, 0);
        this.fromDate.add(Calendar.DATE, -20);

        // The default range ends late on the current day, so entries stamped today are included.
        this.toDate = Calendar.getInstance();
        this.toDate.set(Calendar.MILLISECOND, 0);
        this.toDate.set(Calendar.SECOND, 50);
        this.toDate.set(Calendar.MINUTE, 59);
        this.toDate.set(Calendar.HOUR_OF_DAY, 23);

        ((TextView)findViewById(R.id.hdr_title_tv)).setText(VehicleDao.getRegistrationNo(this.parentId, this.activity, this.dbHelper));

        updateDateLabels();

        findViewById(R.id.hdr_from_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActTimeLine.this.getApplicationContext(), DatePickerAct.class);
                i.putExtra("svi", R.id.hdr_from_date_btn);
                i.putExtra("y", fromDate.get(Calendar.YEAR));
                i.putExtra("m", fromDate.get(Calendar.MONTH));
                i.putExtra("d", fromDate.get(Calendar.DATE));
                ActTimeLine.this.startActivityForResult(i, requestCode);
            }
        });
        findViewById(R.id.hdr_to_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActTimeLine.this.getApplicationContext(), DatePickerAct.class);
                i.putExtra("svi", R.id.hdr_to_date_btn);
                i.putExtra("y", toDate.get(Calendar.YEAR));
                i.putExtra("m", toDate.get(Calendar.MONTH));
                i.putExtra("d", toDate.get(Calendar.DATE));
                ActTimeLine.this.startActivityForResult(i, requestCode);
            }
        });

        AutoCompleteTextView et = (AutoCompleteTextView) findViewById(R.id.filter_input);
        // Each change to the filter text triggers a full database reload. Only afterTextChanged
        // does any work.
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                ActTimeLine.this.reloadEntries();
            }
        });

        findViewById(R.id.add_new_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, ActTimeLineEntryEdit.class);
                i.putExtra("pi", ActTimeLine.this.parentId);
                // 9301 marks the editor's result, so onActivityResult reloads the list even though
                // no date extras come back.
                ActTimeLine.this.startActivityForResult(i, 9301);
            }
        });

        this.mLayoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
        recyclerView.setLayoutManager(this.mLayoutManager);

    }

    @Override
    protected void onDestroy() {
        if (null != this.adView) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (null != this.adView) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != this.adView) {
            adView.resume();
        }
    }

    @Override
    protected void onStart() {
        // Runs on first display and each time the activity comes back to the foreground, so
        // entries changed elsewhere show up.
        super.onStart();
        this.entries.clear();
        this.reloadEntries();
    }

    // Advertisement
    private AdView adView;


}
