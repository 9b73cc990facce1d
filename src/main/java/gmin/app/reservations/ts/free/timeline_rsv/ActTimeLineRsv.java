/*
 * Shows the stored history entries that fall inside a date range as a scrolling list, starting
 * with a range from 20 days back to 20 days ahead. onCreate sets up the window, the ad banner
 * (shown only without an active license), the database helper, the two range bounds and the date
 * buttons. Each date button opens DatePickerAct, and onActivityResult writes the chosen day into
 * the matching bound, relabels the buttons and queries again. The calendar fields db and de are
 * the shared range state read by refreshList and updateDateLabels, so onCreate must run before
 * either.
 */
package gmin.app.reservations.ts.free.timeline_rsv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import timeline.AppointmentButton;
import timeline.HistorySummary;

import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.AdRequests;
import app.data.DbHelper;
import app.data.HistoryDao;
import app.data.LicenseChecker;
import app.data.TimeFormatter;
import app.data.UiUtils;

public class ActTimeLineRsv extends Activity {

    private Activity act;

    /**
     * Both date buttons use this code; onActivityResult tells them apart by the echoed "svi"
     * extra, while a result for requestCode + 1 carrying no date extras only triggers a refresh.
     */
    private final int requestCode = 9300;

    private AdView mAdView;

    private Calendar db, de;

    /**
     * Backing list handed to the adapter; it is cleared and refilled in place so the same adapter
     * keeps showing the current contents.
     */
    private ArrayList<HistorySummary> l = new ArrayList<HistorySummary>();

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private DbHelper hlp;
    private Handler h;
    private String filter = null;
    private boolean canceled;

    public ActTimeLineRsv() {
        super();
        this.act = this;
        l = new ArrayList<HistorySummary>();
        this.filter = null;
        this.canceled = false;
    }

    private void refreshList() { // time range query
        l.clear();
        int i = 0;
         // Bounds go to the query as epoch millis; since i always equals the list size, l.add(i,
         // r) appends and keeps the query order.
         for (HistorySummary r : HistoryDao.findBetween(act, hlp, this.db.getTimeInMillis(), this.de.getTimeInMillis())) {l.add(i, r);i++;}
        // The adapter is built on the first refresh only and reused afterwards, so this needs
        // mRecyclerView from onCreate; later calls just notify it.
        if (mAdapter == null) {
            mAdapter = new AppointmentButton(this, hlp, l);
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void updateDateLabels() {
        TextView tv;
        tv = (TextView) this.findViewById(R.id.hdr_from_date_btn);
        // Only day, month and year are shown; the time of day in each bound never appears on the
        // buttons.
        tv.setText(TimeFormatter.formatDayMonthYear(act, db));
        tv = (TextView) this.findViewById(R.id.hdr_to_date_btn);
        tv.setText(TimeFormatter.formatDayMonthYear(act, de));
    }

    @Override
    protected void onActivityResult(int r, int rsv, Intent data) {
        super.onActivityResult(r, rsv, data);
        // A result other than RESULT_OK, such as a cancelled picker, leaves the range and the list
        // untouched.
        if (rsv == Activity.RESULT_OK) {
            if ((data != null) && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
                // the picker was opened either from the from-date or the to-date button
                int svi = data.getIntExtra("svi", -1);
                // Any other "svi", including the -1 default, updates the end bound.
                if (svi == R.id.hdr_from_date_btn) {
                    this.db.set(Calendar.YEAR, data.getExtras().getInt("y"));
                    this.db.set(Calendar.MONTH, data.getExtras().getInt("m"));
                    this.db.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                    // The start snaps to 00:00:00 of the picked day; milliseconds keep the zero
                    // set in onCreate.
                    this.db.set(Calendar.HOUR_OF_DAY, 0);
                    this.db.set(Calendar.MINUTE, 0);
                    db.set(Calendar.SECOND, 00);
                } else {
                    this.de.set(Calendar.YEAR, data.getExtras().getInt("y"));
                    this.de.set(Calendar.MONTH, data.getExtras().getInt("m"));
                    this.de.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
                    // The end becomes 23:56:00 of the picked day, e.g. picking 5 March gives 5
                    // March 23:56:00, unlike the 23:59:50 used for the initial range.
                    this.de.set(Calendar.HOUR_OF_DAY, 23);
                    this.de.set(Calendar.MINUTE, 56);
                    de.set(Calendar.SECOND, 00);
                }

                updateDateLabels();
            } else if (r == this.requestCode + 1) {// just refresh entries, continue below ...
            } else {
                // An OK result with neither date extras nor code requestCode + 1 ends here without
                // a query.
                return;
            }
            // Reached after either bound changes or after a requestCode + 1 result.
            refreshList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(this.act);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timeline_act);
        this.findViewById(R.id.footer_layout).setVisibility(View.GONE);
        // mAdView is assigned only in this branch, which is why the lifecycle methods check it for
        // null.
        if (!LicenseChecker.hasActiveLicense(this.act)) {
            AdRequests aq = new AdRequests();
            mAdView = (AdView) this.findViewById(R.id.adView);
            mAdView.loadAd(aq.createAdRequest(this.act));
            this.findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.adView).setVisibility(View.GONE);
        }
        // One helper for the Activity's lifetime, shared by the queries and the adapter.
        this.hlp = new DbHelper(getApplicationContext());
        this.h = new Handler();
        this.canceled = false;
        if (this.getIntent() != null) {
            if (this.getIntent().hasExtra("md")) {
            }
        }
        // initial range: from 20 days ago at 00:00 to 20 days ahead at 23:59:50
        this.db = Calendar.getInstance();
        this.db.set(Calendar.MILLISECOND, 00);
        this.db.set(Calendar.SECOND, 00);
        this.db.set(Calendar.MINUTE, 00);
        this.db.set(Calendar.HOUR_OF_DAY, 00);
        // Adding days rolls over month and year, e.g. on 25 March db becomes 5 March 00:00:00.000
        // and de becomes 14 April 23:59:50.000.
        this.db.add(Calendar.DAY_OF_MONTH, +(-20));
        this.de = Calendar.getInstance();
        this.de.set(Calendar.MILLISECOND, 00);
        this.de.set(Calendar.SECOND, 50);
        this.de.set(Calendar.MINUTE, 59);
        this.de.set(Calendar.HOUR_OF_DAY, 23);
        this.de.add(Calendar.DAY_OF_MONTH, +(+20));

        // hide filter layout
        View filter_row_rl = this.findViewById(R.id.filter_row_rl);
        filter_row_rl.setVisibility(View.GONE);
        View ttl_tv = findViewById(R.id.hdr_title_tv);
        ttl_tv.setVisibility(View.GONE);

        this.updateDateLabels();

        // Each button sends its bound's year, month (Calendar's 0-based value) and day so the
        // picker opens on it, plus its own view id as "svi" to be returned.
        View.OnClickListener brd = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i2d = new Intent(getApplicationContext(), DatePickerAct.class);
                i2d.putExtra("svi", R.id.hdr_from_date_btn);
                i2d.putExtra("y", db.get(Calendar.YEAR));
                i2d.putExtra("m", db.get(Calendar.MONTH));
                i2d.putExtra("d", db.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(i2d, requestCode);
            }
        };
        this.findViewById(R.id.hdr_from_date_btn).setOnClickListener(brd);

        brd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i2d = new Intent(getApplicationContext(), DatePickerAct.class);
                i2d.putExtra("svi", R.id.hdr_to_date_btn);
                i2d.putExtra("y", de.get(Calendar.YEAR));
                i2d.putExtra("m", de.get(Calendar.MONTH));
                i2d.putExtra("d", de.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(i2d, requestCode);
            }
        };
        this.findViewById(R.id.hdr_to_date_btn).setOnClickListener(brd);

        brd = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        this.findViewById(R.id.add_new_btn).setOnClickListener(brd);

        // Only the layout manager is set here; the adapter is attached by the first refreshList in
        // onStart.
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);

    }

    @Override
    protected void onDestroy() {
        // Releases the banner only when it was created in onCreate.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.l.clear();
        // onStart follows onCreate, so the first query finds hlp, db, de and the recycler ready;
        // it repeats each time the Activity becomes visible again.
        refreshList();
    }
}
