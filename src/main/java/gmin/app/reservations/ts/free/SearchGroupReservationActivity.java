/*
 * Lists the reservations of one customer group or one employee inside a saved date range, and lets
 * the user pick one, export a report or delete checked rows. A choice made in the group or
 * employee dialog arrives in serviceCallback, which sets selectedId and the service button.
 * startSearch then replaces any running SearchTask, and that task calls loadReservations under the
 * activity's lock. loadReservations queries the reservation table on the worker thread, builds a
 * checkbox row and a text row for each hit, and posts them in matching order to two parallel
 * containers. Tapping a row returns its date and start time to the caller or opens
 * CsAppMl21Activity with them, and onDestroy takes the same lock before closing the database.
 */
package gmin.app.reservations.ts.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Locale;

import backup.BackupShare;
import app.data.AdRequests;
import app.data.ConfigDbSetup;
import app.data.CustomerGroupDao;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.DeleteConfirmDialog;
import app.data.EmployeeDialogHelper;
import app.data.EmployeeRepository;
import app.data.GroupDialogHelper;
import app.data.LicenseChecker;
import app.data.ReservationDb;
import app.data.SearchOptionsPopup;
import app.data.TimeFormatter;
import app.data.UiUtils;
import app.data.UserDao;
import app.data.VehicleDao;
import app.report.ReportExporter;
import screen.ScreenUtils;

@SuppressLint("Range") public class SearchGroupReservationActivity extends Activity {
    
    /**
     * Theme colours read from attributes in onCreate. They are static, so every instance shares
     * them and the latest onCreate overwrites them. The rows built in loadReservations use them
     * for their text.
     */
    static int textColor1, textColor2, textColor3, textColor4, textColor5, textColor6, textColorTertiary;
    
    /**
     * Created on the main thread, so everything posted to it runs on the UI thread.
     * loadReservations relies on this to attach views it built on the worker thread.
     */
    Handler uiHandler = new Handler();
    
    /**
     * Holds the most recent search. startSearch and onDestroy cancel it before it is replaced or
     * dropped, so normally one load runs at a time.
     */
    SearchTask searchTask = null;
    ConfigDbSetup dbHelper = null;
    DbHelper database = null;
    /**
     * Configuration values loaded once in onCreate. The report export reads the backup path from
     * them.
     */
    ContentValues settings = null;  
    private Button serviceButton = null;
    /**
     * Employee id passed in the "cid" extra, or -1 when the extra is absent. It triggers one
     * automatic employee search in onCreate.
     */
    long requestedCid;
    long lastId = -1;
    /**
     * Id of the chosen group (mode 0) or employee (mode 1), or -1 while nothing is chosen. The
     * query arguments, the mode-1 row filter and the report export all read it.
     */
    long selectedId = -1;
    /**
     * Reset to -1 at the start of each load and set to the measured width of the last checkbox
     * built. If it is still -1 after the loop, no row was shown and the selection controls are
     * hidden.
     */
    int checkBoxWidth = -1;
    /**
     * Inclusive start and end days of the search. onCreate fills them from saved millisecond
     * values, and both the SQL range and the report file name are built from them.
     */
    Calendar fromDate = null;
    Calendar toDate = null;
    Activity activity = this;
    // 0 = search by customer group, 1 = search by employee
    int searchMode;
    private AdView adView;
    
    /**
     * Background worker that runs one reservation load. The search and OK buttons are disabled
     * while it runs, and targetId is fixed when the task is created.
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {

        private Handler handler;
        private long targetId;
        
        public SearchTask(Handler handler, long targetId) {
            this.targetId = targetId;
            this.handler = handler;
        }
        
        /**
         * An interrupt from cancel(true) ends the 200 ms wait early, and a cancelled task skips
         * the load. The load holds the activity lock, which onDestroy takes to close the database.
         */
        @Override
        protected Integer doInBackground(Void... arg0) {
            if (handler == null) return 0;
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                // ignore interruption
            }
            synchronized (SearchGroupReservationActivity.this) {
                if (isCancelled()) return 0;
                // targetId is the selectedId captured at construction. In mode 0 it becomes the
                // scope that each group id is compared against.
                loadReservations(targetId);
            }
            return 0;
        }
        
        /**
         * Disables both buttons before the work starts, so a new search or the OK result cannot be
         * triggered mid-load.
         */
        @Override
        protected void onPreExecute() {
            if (handler == null) return;
            handler.post(new Runnable() {
                public void run() {
                    ((ImageView)activity.findViewById(R.id.search_btn)).setEnabled(false);
                    ((ImageButton)activity.findViewById(R.id.ok_btn)).setEnabled(false);
                }
            });
        }

        /**
         * AsyncTask skips this for a cancelled task and calls onCancelled instead. After
         * startSearch replaces a task, only the replacement re-enables the buttons when it
         * finishes.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (handler == null) return;
            handler.post(new Runnable() {
                public void run() {
                    ((ImageView)activity.findViewById(R.id.search_btn)).setEnabled(true);
                    ((ImageButton)activity.findViewById(R.id.ok_btn)).setEnabled(true);
                }
            });
        }
    }
    
    /**
     * Receives the id picked in the selection dialog as a Long in msg.obj. In mode 0 it looks up
     * the group row to get its name and constant id for the icon. In mode 1 it delegates to
     * showEmployee. A search starts only once some id has been selected.
     */
    Handler.Callback serviceCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long id = (Long)msg.obj;
            if (searchMode == 0) {
                final ContentValues row = CustomerGroupDao.readRow(getApplicationContext(), id);
                String name = row.getAsString(getResources().getString(R.string.tc_cugrp_name));              
                serviceButton.setTextColor(Color.WHITE);
                applySelection(id, row.getAsInteger(getResources().getString(R.string.tc_cugrp_const_id)), name);
            } else {
                showEmployee(id);
            }
            // If showEmployee found no record, selectedId keeps its earlier value, so a previous
            // selection can still be searched here.
            if (selectedId != -1) {
                startSearch((ImageView)findViewById(R.id.search_btn));
            }
            return true;
        }
    };
    
    /**
     * Styles the service button with the icon that matches the group's constant id and shows the
     * group name. It also records the id that later searches use.
     */
    private void applySelection(long id, int constId, String name) {
        serviceButton.setBackgroundResource(
                CustomGroupDao.getServantIconRes(getApplicationContext(), constId));     
        serviceButton.setTextColor(Color.WHITE);
        serviceButton.setText(name);
        selectedId = id;
    }

    /**
     * Looks up the employee and shows the name on the button. A missing record returns early
     * without changing the button or selectedId.
     */
    private void showEmployee(long id) {
        ContentValues employee = EmployeeRepository.getEmployeeValues(id, activity, database);
        if (employee == null) {
            return;
        }
        String name = employee.getAsString(activity.getString(R.string.tc_emp_name));
        serviceButton.setBackgroundResource(UiUtils.getThemeResourceId(activity, R.attr.employee_btn_bg));
        // Saved themes numbered below 4 get white text and the others get black. The same rule is
        // applied in onCreate.
        if (UiUtils.getSavedTheme(activity) < 4) {
            serviceButton.setTextColor(Color.WHITE);
        } else {
            serviceButton.setTextColor(Color.BLACK);
        }
        serviceButton.setText(name);
        selectedId = id;
     }
    
    /**
     * Only the OK button is handled. It returns RESULT_OK with -1 for y, m and d and an empty
     * to_time, the same values onDestroy sets, so the caller gets no reservation date.
     */
    public boolean handleOkClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ok_btn:
                Intent resultIntent = new Intent();
                resultIntent.putExtra("y", -1);
                resultIntent.putExtra("m", -1);
                resultIntent.putExtra("d", -1);
                resultIntent.putExtra("to_time", "");
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                break;
        }
        return true;
    }
       
    /**
     * Only the search button id starts work, and any other view is ignored. The method returns
     * true in either case.
     */
    public boolean startSearch(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.search_btn:
                // Cancelling with true interrupts the old worker. That ends its sleep early, makes
                // it skip the load, or stops its row loop at the next interrupt check.
                if (searchTask != null && !searchTask.isCancelled()) {
                    searchTask.cancel(true);
                }
                searchTask = new SearchTask(uiHandler, selectedId);
                searchTask.execute();
                break;
        }
        return true;
    }
     
    /**
     * Runs on the SearchTask worker thread while holding the activity lock. It builds the views
     * here and only attaches them through uiHandler. scope is the group id to match in mode 0,
     * while mode 1 compares against selectedId directly.
     */
    public void loadReservations(long scope) {
        
        // A single LayoutParams instance is shared by every text child in every row, which works
        // because they all use the same size and margins.
        final LinearLayout.LayoutParams cb2textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        cb2textParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, 0, 0, 0);   
        
        final LinearLayout.LayoutParams cbParams = 
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cbParams.gravity = Gravity.CENTER_VERTICAL;
        cbParams.setMargins((int)(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 0.73f), 0, 0 ,0);
        final LinearLayout.LayoutParams rowCbParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.00f));
        rowCbParams.setMargins(0, 0, 0, 0);
        rowCbParams.gravity = Gravity.CENTER_VERTICAL;
        // The checkbox rows and text rows use the same height. The Nth checkbox in cb_rows_ll
        // therefore lines up beside the Nth text row in text_rows_ll.
        final LinearLayout.LayoutParams rowParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1.00f));
        rowParams.setMargins(0, 0, 0, 0);
        rowParams.gravity = Gravity.CENTER_VERTICAL;    
        final LinearLayout.LayoutParams boxParams =
                new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT);
        boxParams.setMargins(0, 0, 0, 0);
        boxParams.gravity = Gravity.CENTER_VERTICAL;   
        // Fixed-size box for the group icon, with a left margin and a right gap before the date
        // text.
        final LinearLayout.LayoutParams vboxParams =
                new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        vboxParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, 1 * getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
        vboxParams.gravity = Gravity.CENTER_VERTICAL;
        
        // The clear is posted before any row is posted. uiHandler runs posts in order, so old rows
        // disappear before new ones arrive and the select-all box starts unchecked.
        uiHandler.post(new Runnable() {
            public void run() {
                ((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
                ((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
                ((CheckBox)findViewById(R.id.all_cb)).setChecked(false);
            }
        });       
        final String table = getApplicationContext().getResources().getString(R.string.db_tbl_reservation);
        // Every column read in the loop below must appear here. getColumnIndex returns -1 for a
        // column that was not fetched.
        final String[] allColumns = new String[] {
                "_id", 
                getResources().getString(R.string.tc_rsv_persons_list),
                getResources().getString(R.string.tc_rsv_emp_id),
                getResources().getString(R.string.tc_rsv_year),
                getResources().getString(R.string.tc_rsv_month),
                getResources().getString(R.string.tc_rsv_day),
                getResources().getString(R.string.tc_rsv_hour),
                getResources().getString(R.string.tc_rsv_minute),
                getResources().getString(R.string.tc_rsv_end_hour),  
                getResources().getString(R.string.tc_rsv_end_minute),
                getResources().getString(R.string.tc_rsv_grp_id),
                getResources().getString(R.string.tc_rsv_state),                
                getResources().getString(R.string.tc_rsv_title),
                getResources().getString(R.string.tc_rsv_vehicle_id),
                getResources().getString(R.string.tc_rsv_note),
                getResources().getString(R.string.tc_rsv_duration)
                };
        
        // Filters on the group column in mode 0 or the employee column in mode 1, excludes the
        // in-cache state, and keeps days inside the range. Month is stored zero-based, so it gets
        // +1 and is padded to two digits with substr(..., -2). For example, month 2 becomes '03',
        // month 11 becomes '012' and then '12', and day 5 becomes '05'. The resulting YYYY-MM-DD
        // strings compare in date order, and BETWEEN includes both end days.
        final String selection = (searchMode == 0 
                ? getResources().getString(R.string.tc_rsv_grp_id)
                : getResources().getString(R.string.tc_rsv_emp_id) )
                + " = ? AND " + getResources().getString(R.string.tc_rsv_state) + " <> ? "
                + " AND ( strftime('%Y-%m-%d', "
                        + getResources().getString(R.string.tc_rsv_year)+"||'-'||substr('0' || ("+getResources().getString(R.string.tc_rsv_month)+"+1), -2) ||'-'||substr('0' || ("+getResources().getString(R.string.tc_rsv_day)+"), -2),  '-0 day' )" 
                        + " BETWEEN strftime('%Y-%m-%d', "+fromDate.get(Calendar.YEAR)+"||'-'||substr('0' || ("+fromDate.get(Calendar.MONTH)+"+1), -2) ||'-'||substr('0' || ("+fromDate.get(Calendar.DAY_OF_MONTH)+"), -2),  '-0 day' )" 
                        + " AND strftime('%Y-%m-%d', "+toDate.get(Calendar.YEAR)+"||'-'||substr('0' || ("+toDate.get(Calendar.MONTH)+"+1), -2) ||'-'||substr('0' || ("+toDate.get(Calendar.DAY_OF_MONTH)+"), -2),  '-0 day' ) )";
        
        // Sorts the results by year, month, day, hour and minute, so rows are appended in time
        // order.
        String orderBy = activity.getString(R.string.tc_rsv_year)
                        +","+activity.getString(R.string.tc_rsv_month)
                        +","+activity.getString(R.string.tc_rsv_day)
                        +","+activity.getString(R.string.tc_rsv_hour)
                        +","+activity.getString(R.string.tc_rsv_minute);      
        // Both branches bind the same values. The column chosen in the selection decides whether
        // the id is treated as a group or an employee id.
        String[] selectionArgs = searchMode == 0 
                ? new String[] {"" + selectedId, "" + getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)}
                : new String[] {"" + selectedId, "" + getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)};
        // One Calendar is reused for every row. Each iteration sets it before formatting.
        final Calendar cal = Calendar.getInstance();
        
        // The query runs on the shared DbHelper. onDestroy closes it only after taking the lock
        // this load holds.
        SQLiteDatabase sqlDb = database.getWritableDatabase();
        Cursor allRows  = sqlDb.query(table, allColumns, 
                selection, selectionArgs, null, null, orderBy, null);        
        int cbId = UiUtils.getThemeResourceId(activity, R.attr.cb_custom);
        // Reset so that a load that builds no rows leaves the -1 marker for the check after the
        // loop.
        checkBoxWidth = -1;
        if (allRows != null && allRows.moveToFirst()) {
            do {
                // cancel(true) interrupts the worker thread, so a superseded search stops between
                // rows. The rows it already posted stay until the next clear.
                if (Thread.currentThread().isInterrupted()) break;
                boolean groupOrEmplFound = false;
                final long rowId = allRows.getLong(allRows.getColumnIndex("_id"));
                final int emplId = allRows.getInt(allRows.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_emp_id)));
                int year = allRows.getInt(allRows.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_year)));
                int month = allRows.getInt(allRows.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_month)));
                final int day = allRows.getInt(allRows.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_day)));
                int hour = allRows.getInt(allRows.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_hour)));
                int minute = allRows.getInt(allRows.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_minute)));               
                final long groupId = allRows.getLong(allRows.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id)));             
                String rPersonsL = allRows.getString(allRows.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_persons_list)));

                String note = allRows.getString(allRows.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_title)));
                
                // Rows are checked again against the id. Mode 0 uses the scope captured by the
                // task, and mode 1 uses the current selectedId field.
                if (searchMode == 0) {
                    if (groupId == scope) {                        
                        groupOrEmplFound = true;
                    } 
                } else {
                    if (emplId == selectedId) {                        
                        groupOrEmplFound = true;
                    } 
                }
                if (!groupOrEmplFound) continue;
                // Uses the same zero-based month the query padded, so the displayed day matches
                // the stored one.
                cal.set(year, month, day);               
                final String month2_str = String.format(Locale.getDefault(), "%tb", cal);
                final String month1_str = String.format(Locale.getDefault(), "%te", cal);
                final String year_str = String.format(Locale.getDefault(), "%tY", cal);
                // Produces day of month, abbreviated month name in the default locale and
                // four-digit year, followed by the formatted start time.
                final String fullDate = month1_str +" "+ month2_str + " " + year_str;
                    
                String time_str = TimeFormatter.formatClock(getApplicationContext(), hour, minute);
                
                final TextView dateView = new TextView(getApplicationContext());
                dateView.setPadding(
                        activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                        0, 0, 0);
                UiUtils.applyTextStyle(activity, dateView, R.style.dataForm_labelStyle);       
                dateView.setText(fullDate + "  " + time_str);
                dateView.setTextColor(textColor2);
                dateView.setSingleLine();
                dateView.setEllipsize(TextUtils.TruncateAt.END);
                dateView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        
                // In mode 0 this view shows the reservation's employee name. In mode 1 it is null
                // and never added to the row.
                final TextView groupView;
                if (searchMode == 0) {
                    groupView = new TextView(getApplicationContext());
                    groupView.setPadding(
                            activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0, 0, 0);
                    UiUtils.applyTextStyle(activity, groupView, R.style.dataForm_labelStyle);                
                    groupView.setTextColor(textColor4);
                    groupView.setText(EmployeeRepository.getEmployeeName(emplId, activity, database));
                    groupView.setSingleLine();
                    groupView.setEllipsize(TextUtils.TruncateAt.END);
                    groupView.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    groupView = null;
                }
                final int startHr = allRows.getInt(allRows.getColumnIndex(activity.getString(R.string.tc_rsv_hour)));
                final int startMin = allRows.getInt(allRows.getColumnIndex(activity.getString(R.string.tc_rsv_minute)));
                final int endHr = allRows.getInt(allRows.getColumnIndex(activity.getString(R.string.tc_rsv_end_hour)));
                final int endMin = allRows.getInt(allRows.getColumnIndex(activity.getString(R.string.tc_rsv_end_minute)));
                // Duration comes from the start and end clock values stored on the row, not from
                // the duration column.
                final int total_min = TimeFormatter.minutesBetween(startHr, startMin, endHr, endMin);
                final String total_min_str = TimeFormatter.formatDuration(activity, total_min);
                
                final TextView totalTimeView = new TextView(getApplicationContext());
                totalTimeView.setPadding(
                        activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                        0, 0, 0);
                UiUtils.applyTextStyle(activity, totalTimeView, R.style.dataForm_labelStyle);
                totalTimeView.setText(total_min_str);
                totalTimeView.setTextColor(textColor3);
                totalTimeView.setSingleLine();
                totalTimeView.setEllipsize(TextUtils.TruncateAt.END);
                totalTimeView.setGravity(Gravity.CENTER_VERTICAL);
                
                // A reservation whose group lookup returns null gets no row at all. Such a row
                // also leaves checkBoxWidth unchanged.
                ContentValues group = CustomGroupDao.getGroupValuesById(groupId, activity, database);
                if (group != null) {

                    final int g_icon_id = CustomGroupDao.getServantIconRes(getApplicationContext(), group.getAsInteger(activity.getString(R.string.tc_cugrp_const_id)));
                    
                    final View box0 = new View(activity);
                    box0.setClickable(false);
                    box0.setBackgroundResource(g_icon_id);    

                    final TextView durationView = new TextView(getApplicationContext());
                    durationView.setPadding(
                            activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 
                            0, 
                            activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 
                            0);
                    durationView.setGravity(Gravity.CENTER_VERTICAL);
                    UiUtils.applyTextStyle(activity, durationView, R.style.dataForm_labelStyle);
                    durationView.setTextColor(textColorTertiary);
                    durationView.setText(ReservationListUtils.highlightSearchText(activity, note, "", 35,false));
                    durationView.setSingleLine();
                    durationView.setEllipsize(TextUtils.TruncateAt.END); 
                    
                    // A negative vehicle id means no vehicle and shows an empty registration.
                    final String registrationNo;
                    
                    final long vehicleId = allRows.getLong(allRows.getColumnIndex(activity.getString(R.string.tc_rsv_vehicle_id)));
                    if (vehicleId >= 0) {
                        registrationNo = VehicleDao.getRegistrationNo(vehicleId, activity, database);
                    } else {
                        registrationNo = "";
                    }
                    String personsList = "";
                    
                    // Builds a comma-separated list of "surname name" for each person id that
                    // resolves to a user. The space is added only when the surname is non-empty,
                    // and unknown ids are skipped.
                    if (rPersonsL != null && !rPersonsL.isEmpty()) {
                        
                        for (Long pId : ReservationDb.parseIds(rPersonsL)) {
                            ContentValues user = UserDao.getUserValues(pId, activity, database);                            
                            if (user != null) {
                                String lName = user.getAsString(activity.getString(R.string.tc_user_surname));
                                if (!lName.isEmpty()) { 
                                    lName += " ";
                                }
                                lName += user.getAsString(activity.getString(R.string.tc_user_name));
                                
                                if (!personsList.isEmpty()) {
                                    personsList += ", ";
                                }
                                personsList += lName;
                                // Caps the text at 100 characters plus "...". For example, a
                                // 96-character list plus ", " and a 10-character name reaches 108,
                                // is cut to 100 and becomes 103 characters, and the remaining ids
                                // are not read.
                                if (personsList.length() > 100) {
                                    personsList = personsList.substring(0, 100) + "...";
                                    break;
                                }
                            }
                        }
                    }
                    TextView createdByView = new TextView(activity.getApplicationContext()); 
                    // Padding, style and text are set only when there is a list. An empty list
                    // leaves this view unused, and it is not added below.
                    if (!personsList.isEmpty()) {
                        createdByView.setPadding(
                                activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                                0,
                                activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 
                                0);
                        createdByView.setGravity(Gravity.CENTER_VERTICAL);
                        UiUtils.applyTextStyle(activity, createdByView, R.style.dataForm_labelStyle);
                        String caption = personsList;
                        createdByView.setText(caption);
                        createdByView.setTextColor(textColor6);
                        createdByView.setSingleLine();
                        createdByView.setEllipsize(TextUtils.TruncateAt.END); 
                    }
                    TextView registrNoView = new TextView(activity.getApplicationContext()); 
                    registrNoView.setPadding(
                            activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0, 
                            activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 
                            0);
                    registrNoView.setGravity(Gravity.CENTER_VERTICAL);
                    UiUtils.applyTextStyle(activity, registrNoView, R.style.dataForm_labelStyle);
                    registrNoView.setText(registrationNo);
                    registrNoView.setTextColor(textColor6);
                    registrNoView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    registrNoView.setSingleLine();
                    registrNoView.setEllipsize(TextUtils.TruncateAt.END);                  

                    final String fTime_str = time_str;
                   
                    // The checkbox carries the reservation's row id. It is measured here, before
                    // layout, so its width can size the text row further down.
                    final CheckableRowView cboxRow = new CheckableRowView(activity, rowId);                     
                    cboxRow.setButtonDrawable(cbId);  
                    cboxRow.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
                    checkBoxWidth = cboxRow.getMeasuredWidth();
                    
                    final TextView textRow = new TextView(activity.getApplicationContext());
                    textRow.setPadding(0, 0, 0, 0);
                    UiUtils.applyTextStyle(activity, textRow, R.style.dataForm_labelStyle);
                    textRow.setText("");
                    
                    
                    // A checkbox held at 1 px width inside the text row, placed before the group
                    // icon.
                    CheckBox box = new CheckBox(activity);
                    box.setButtonDrawable(cbId);  
                    box.setWidth(1);
                    box.setBackgroundColor(0x112233);
                        
                    // Checkbox column entry: the row checkbox followed by an empty text view,
                    // added to cb_rows_ll on the UI thread.
                    final android.widget.LinearLayout row = new android.widget.LinearLayout(activity);
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                            0, 
                            getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                            0);
                    row.addView(cboxRow, cbParams);
                    row.addView(textRow, cb2textParams);
                    
                    // Posted right after the previous post, so checkbox rows and text rows are
                    // attached in the same order.
                    uiHandler.post(new Runnable() {
                       
                        @Override
                        public void run() {
                         
                            ((LinearLayout)(activity.findViewById(R.id.cb_rows_ll))).addView(row, rowCbParams);                       
                        }
                    });
                    
                    final LinearLayout rowLayout = new LinearLayout(activity);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rowLayout.setGravity(Gravity.CENTER_VERTICAL);
                    
                    // When the checkbox column is visible, the text row's minimum width is the
                    // screen width minus 1.5 checkbox widths. For example, 1080 px with a 64 px
                    // checkbox gives 1080 - 96 = 984. Otherwise two dialog margins are subtracted.
                    // Widths of 10 px or less are not applied.
                    if (checkBoxWidth > 10) {
                        int width = ScreenUtils.getScreenWidth(activity);
                        if (findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE) {
                            width = width - (int)(checkBoxWidth * 1.5f);
                        } else {
                            width = width - getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2; 
                        }
                        if (width > 10) {
                            rowLayout.setMinimumWidth(width);
                        }
                    } 
                    
                    rowLayout.addView(box, boxParams);
                    rowLayout.addView(box0, vboxParams);                         
                    rowLayout.addView(dateView, cb2textParams);  
                    rowLayout.addView(totalTimeView, cb2textParams); 
                    // The employee-name column exists only in group mode.
                    if (searchMode == 0) {
                        rowLayout.addView(groupView, cb2textParams);
                    }                    
                    rowLayout.addView(registrNoView, cb2textParams);
                    if (!personsList.isEmpty()) {
                        rowLayout.addView(createdByView, cb2textParams);
                    }
                    // The title column (held in note) and the persons list are added only when
                    // non-empty, so the number of children varies between rows.
                    if (!note.isEmpty()) {
                        rowLayout.addView(durationView, cb2textParams);
                    }
                    
                    rowLayout.setBackgroundResource(UiUtils.getThemeResourceId(activity, R.attr.todoRowBackground));
                    rowLayout.setPadding(0,0,0,0);                            

                    // The listener captures this row's year, zero-based month, day and formatted
                    // start time for the result.
                    rowLayout.setOnClickListener(new android.view.View.OnClickListener() {
                              
                        public void onClick(View v) {
                            Intent resultIntent = new Intent();
                            // An employee search opened with a "cid" extra shows the chosen day in
                            // CsAppMl21Activity and stays open. Every other case returns the
                            // values to the caller and finishes.
                            if (searchMode == 1 &&
                                    activity.getIntent() != null && activity.getIntent().hasExtra("cid")) {
                                Intent viewRsvIntent = new Intent(activity, CsAppMl21Activity.class);
                                viewRsvIntent.putExtra("y", year);
                                viewRsvIntent.putExtra("m", month);
                                viewRsvIntent.putExtra("d", day);
                                viewRsvIntent.putExtra("to_time", fTime_str);
                                activity.startActivity(viewRsvIntent);
                            } else {
                                resultIntent.putExtra("y", year);
                                resultIntent.putExtra("m", month);
                                resultIntent.putExtra("d", day);
                                resultIntent.putExtra("to_time", fTime_str);
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }

                        }
                        
                    });
                                
                    // Attaches the text row on the UI thread, after the matching checkbox row that
                    // was posted earlier.
                    uiHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            ((LinearLayout)(activity.findViewById(R.id.text_rows_ll))).addView(
                                    rowLayout, 
                                    rowParams);    
                            
                        }
                        
                    });                    
                }
                
            } while (allRows.moveToNext());
        }
        // No row was built, so the select-all row, the checkbox column and the delete button are
        // hidden and the OK button is shown.
        if (checkBoxWidth == -1) { 
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
                    findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
                    findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                    findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                }
            });  
        }
        
        // Closed after the loop. It is still reached when an interrupt breaks the loop early.
        if (allRows != null) {
            allRows.close();
        }
        
    }
    
    /**
     * Handles the folder picker result. The access is stored, and if it is usable afterwards the
     * backup path is migrated and the save action is run again directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 17032:
                BackupShare b = new BackupShare();
                b.saveFolderAccess(activity, data);
                if (b.hasFolderAccess(getApplicationContext())) {                   
                    ConfigDbSetup.migrateBcpPath(getApplicationContext());
                    // Builds a message carrying the save option's id in arg1, so menuCallback
                    // repeats the export that asked for folder access.
                    Message msg = new Message();
                    msg.arg1 = R.id.srch_opt_save;
                    menuCallback.handleMessage(msg);
                }
                break;
        }
    } 
    
    /**
     * Handles the search options popup. The save option exports an HTML report for the current
     * selection and range, and the delete option switches the list into checkbox selection mode.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            int id = msg.arg1;
            switch (id) {                
                case R.id.srch_opt_save: {
                    // With nothing selected there is nothing to report, and false is returned to
                    // the popup.
                    if (selectedId == -1) {
                        return false;
                    }
                    BackupShare b = new BackupShare();
                    // Without folder access the export waits. requestFolderAccess leads to
                    // onActivityResult, which calls back into this case.
                    if (b.hasFolderAccess(activity)) {                         
                        if (searchMode == 0) {
                            // The file name is the button text with spaces replaced by
                            // underscores, then the start and end days as yyyymmdd, then ".html".
                            // For example, "Team A" gives "Team_A-<start>-<end>.html".
                            ReportExporter.exportGroupReport(
                                    activity, database, selectedId, 
                                    fromDate, toDate, 
                                    settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)), 
                                    serviceButton.getText().toString().replace(" ", "_")+"-"+String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate)+"-"+String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate)+".html");                            
                        } else if (searchMode == 1) {
                            ReportExporter.exportEmployeeReport(
                                    activity, database, selectedId, 
                                    fromDate, toDate, 
                                    settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)), 
                                    serviceButton.getText().toString().replace(" ", "_")+"-"+String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate)+"-"+String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate)+".html");                            
                        }
                    } else {
                        // The activity result path then stores the access and repeats the save.
                        b.requestFolderAccess(activity);
                    }
                    }
                    break;
                // Acts only when checkbox rows exist. It reruns the search to rebuild the rows and
                // toggles the selection controls.
                case R.id.srch_opt_del:
                    if (((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).getChildCount() > 0) {
                        findViewById(R.id.search_btn).performClick();
                        ReservationListUtils.toggleSelectionControls(activity);
                    }   
                    break;
            }
            
            return result;
        }

    };
    
    /**
     * Called by the delete confirmation dialog with the OK button id in arg1. It processes the
     * checked rows with false, then searches again so the list reflects the change. Any other id
     * returns false.
     */
    final Handler.Callback okCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {           
            int id = msg.arg1;
            switch (id) {
                case R.id.ok_btn:        
                    ReservationListUtils.processCheckedRows( activity,  database, false);
                    startSearch((ImageView)findViewById(R.id.search_btn));
                    return true;
            }
            return false;
        }
    };
    
    /**
     * Row minimum widths were computed from the screen width when the rows were built. After a
     * configuration change a new search rebuilds them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConf) {
        super.onConfigurationChanged(newConf);
        // rebuild the result rows
        findViewById(R.id.search_btn).performClick();
    }

    /**
     * Applies the theme and reads the colours before setContentView, then wires the buttons, loads
     * the date range and reads the search mode from the "m" extra. Row content is not built here
     * but by the search started in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme must be set before the layout is inflated for the theme attributes to apply to
        // it.
        UiUtils.applyActivityTheme(activity);
        
        textColor1 = UiUtils.getThemeColor(activity, R.attr.textColor_r1);              
        textColor2 = UiUtils.getThemeColor(activity, R.attr.textColor_r2);
        textColor3 = UiUtils.getThemeColor(activity, R.attr.textColor_r3);
        textColor4 = UiUtils.getThemeColor(activity, R.attr.textColor_r4);
        textColor5 = UiUtils.getThemeColor(activity, R.attr.textColor_r5);
        textColor6 = UiUtils.getThemeColor(activity, R.attr.textColor_r6);
        textColorTertiary = UiUtils.getThemeColor(activity, R.attr.textColor_trd);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_group_reservations_layout);        
        
        // Ads are loaded and shown only without an active license. Otherwise the ad view is hidden
        // and adView stays null, which the lifecycle methods check for.
        if(!LicenseChecker.hasActiveLicense(activity)) {
            AdRequests updateAd = new AdRequests();
            adView = (com.google.android.gms.ads.AdView)findViewById(R.id.adView);
            adView.loadAd(updateAd.createAdRequest(activity));       
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
        
        dbHelper = new ConfigDbSetup(getApplicationContext());
        settings = ConfigDbSetup.loadConfigValues(getApplicationContext());
        database = new DbHelper(getApplicationContext());
        // A missing "m" extra yields -1, and the activity is finished.
        searchMode = getIntent().getIntExtra("m", -1);
        if (searchMode == -1) {
            finish();
        }
        requestedCid = getIntent().getLongExtra("cid", -1);
        lastId = -1;
        
        // The service button opens the group dialog in mode 0 or the employee dialog in mode 1.
        // Both deliver the chosen id to serviceCallback.
        serviceButton = (Button)findViewById(R.id.srchPerSrvc_service_spinner_btn);
        serviceButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (searchMode == 0) {
                    GroupDialogHelper.showGroupSelectDialog(activity, v, database, serviceCallback);
                } else {
                    EmployeeDialogHelper.showEmployeeSelectDialog(activity,
                            database, v, activity.getString(R.string.text_WorkStations),
                            false, serviceCallback);
                }
            }
        });
        
        ImageView searchBtn = (ImageView)findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                startSearch(v);
            }
        });
        
        ((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);

        ReservationListUtils.setupSelectAllCheckbox(activity);
        ImageButton delBtn = (ImageButton)findViewById(R.id.delBtn_btn);
        delBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {                           
                if (ReservationListUtils.processCheckedRows( activity,  database, true) > 0) {                  
                    DeleteConfirmDialog.showDeleteDialog(v, "?", "",  okCallback, false);
                }
            }
        });
        findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
        findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
        ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                handleOkClick(v);
            }
        });
        
        
        // The range comes from saved values. The true flag is used for the start and false for the
        // end.
        if (fromDate == null) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(
                    ReservationListUtils.getSavedTimeMillis(getApplicationContext(), true));            
        }
        if (toDate == null) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(
                    ReservationListUtils.getSavedTimeMillis(getApplicationContext(), false));            
        }
        ((TextView)findViewById(R.id.hdr_label)).setText(
                TimeFormatter.formatDayMonthYear(activity, fromDate) + "  -  " + 
                TimeFormatter.formatDayMonthYear(activity, toDate));
        
        // The menu button and the hardware menu key open the same options popup with menuCallback.
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                final boolean contextMenu = false;      
                SearchOptionsPopup s = new SearchOptionsPopup();
                s.showSearchOptions(activity, menuCallback, fromDate, toDate, contextMenu);                
            }
           
        });
        
        if (searchMode == 1) {
            serviceButton.setBackgroundResource(UiUtils.getThemeResourceId(activity, R.attr.employee_btn_bg));
            serviceButton.setTextColor(UiUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
        }
        ((Button)findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText("?");
        // Repeats the theme rule from showEmployee. It overrides the colour set for mode 1 just
        // above.
        if (UiUtils.getSavedTheme(activity) < 4) {
            serviceButton.setTextColor(Color.WHITE);
        } else {
            serviceButton.setTextColor(Color.BLACK);
        }
        // select employee once 
        if (searchMode == 1 &&
                requestedCid != -1) {
            // Preselects the employee from "cid" and searches at once. onStart runs afterwards and
            // starts another search, and startSearch cancels this one in favour of it.
            selectedId = requestedCid;
            showEmployee(requestedCid);
            this.startSearch(findViewById(R.id.search_btn));
        }

    }
    
    /**
     * Shows the custom popup instead of a system menu. Returning false keeps the system options
     * menu from being displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {           
        SearchOptionsPopup s = new SearchOptionsPopup();
        s.showSearchOptions(activity, menuCallback, fromDate, toDate,false);  
        return false;
    }
    
    /**
     * The task is cancelled before the lock is taken. A load already inside the lock finishes
     * first, so the database is never closed under it.
     */
    @Override
    protected void onDestroy() {
        if (adView != null) adView.destroy();
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
        searchTask = null;
        // Same monitor that SearchTask.doInBackground holds around loadReservations.
        synchronized (this) {
            if (database != null) database.close();
        }
        // Sets the same empty result as the OK button.
        Intent result = new Intent();
        result.putExtra("y", -1);
        result.putExtra("m", -1);
        result.putExtra("d", -1);
        result.putExtra("to_time", "");
        setResult(Activity.RESULT_OK, result);
        super.onDestroy();
    }
/**
 * Back first leaves checkbox selection mode, rebuilding the rows and toggling the controls. Only
 * when the checkbox column is hidden does it finish, with RESULT_OK and no data.
 */
@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (activity.findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.search_btn).performClick();
                    ReservationListUtils.toggleSelectionControls(activity);
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Forwards the lifecycle to the ad view when one was created. onResume does the same for
     * resume.
     */
    @Override
    protected void onPause() {
        
        if (adView != null)  adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {       
        super.onResume();
        if (adView != null)  adView.resume();
    }
    
    /**
     * Clears both columns and starts a fresh search each time the activity becomes visible, so
     * returning from another screen shows current data.
     */
    @Override
    protected void onStart() {    
        super.onStart();
        ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout)activity.findViewById(R.id.text_rows_ll)).removeAllViews();
        this.startSearch(findViewById(R.id.search_btn));
    }

}
