/*
 * Lists reservations from a saved date range whose state is not the cache state, either those
 * whose persons list holds one chosen person or those whose title or note contains typed text. The
 * search button, the autocomplete watcher, the popup's option toggles, onStart and configuration
 * changes all trigger a search. Each trigger cancels any running SearchTask and starts a new one,
 * whose background thread calls runSearch. runSearch queries the database and posts every view
 * change to the main-thread handler. Rows form two parallel columns, checkboxes and texts. Tapping
 * a row opens CsAppMl21Activity or returns its date and time as the result. The popup callback
 * also drives delete mode and HTML report export; export first needs folder access, which
 * onActivityResult stores before replaying the export.
 */
package gmin.app.reservations.ts.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import backup.BackupShare;
import app.data.AdRequests;
import app.data.ConfigDbSetup;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.DeleteConfirmDialog;
import app.data.EmployeeRepository;
import app.data.KeyedMap;
import app.data.LicenseChecker;
import app.data.ReservationDb;
import app.data.SearchOptionsPopup;
import app.data.SuggestionAdapter;
import app.data.TimeFormatter;
import app.data.UiUtils;
import app.data.UserDao;
import app.data.VehicleDao;
import screen.ScreenUtils;
import app.report.ReportExporter;

/**
 * Allows the value returned by getColumnIndex to be passed straight to the cursor getters, as
 * every cursor read in this class does.
 */
@SuppressLint("Range")
public class SearchReservationActivity extends Activity {

    /**
     * Receives the popup selection as an id in msg.arg1. Toggling a search option reruns the
     * search, the delete option switches into selection mode, and the save option exports a
     * report. Returning true marks every message as handled.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.opt_title_cb:
                case R.id.opt_descr_cb:
                case R.id.opt_highlight_cb: {
                    // The rerun uses the customerId field, taken from the launching intent, not an
                    // id resolved from the name currently typed.
                    if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
                    searchTask = new SearchTask(handler, customerId);
                    searchTask.execute();
                    break;
                }
                case R.id.srch_opt_del: {
                    // Selection mode is entered only when the last search produced at least one
                    // checkbox row.
                    if (((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).getChildCount() > 0) {
                        // Rebuilds the list through onSearchClick before the helper toggles the
                        // checkbox column and delete controls.
                        findViewById(R.id.search_btn).performClick();
                        ReservationListUtils.toggleSelectionControls(activity);
                    }
                    break;
                }
                case R.id.srch_opt_save: {
                    // Resolves the typed name to an id the same way onSearchClick does. In person
                    // mode, text that matches no entry leaves id equal to selectedId and the break
                    // below skips the export. Text mode always exports.
                    String na = searchField.getText().toString().trim();
                    long id = SearchReservationActivity.this.selectedId;
                    if (mode == MODE_PERSON) {
                        for (Map.Entry<Long, String> e : personNames.entrySet()) {
                            if (na.equals(e.getValue().trim())) {
                                id = e.getKey();
                                break;
                            }
                        }
                    }
                    if (id == SearchReservationActivity.this.selectedId && mode != MODE_TEXT) break;
                    String searchTxt = searchField.getText().toString();
                    if (searchTxt == null) searchTxt = "";
                    searchTxt = searchTxt.trim();
                    String fileName;
                    if (mode == MODE_PERSON) {
                        na = na.replace(" ", "_");
                        // Builds the file name from the name with spaces turned into underscores
                        // and both dates as four-digit year plus two-digit month and day. For
                        // example, "A B" gives "A_B-<from>-<to>.html", where each date part is
                        // eight digits.
                        fileName = na + "-" + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) + "-"
                                + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) + ".html";
                    } else {
                        // Text mode names the file with a localized prefix instead of a person's
                        // name. The search text is passed to the exporter separately as searchTxt.
                        na = SearchReservationActivity.this.getString(R.string.text_TextSearch_htmlPrefix);
                        fileName = na + "-" + String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate) + "-"
                                + String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate) + ".html";
                    }

                    BackupShare bcpShare = new BackupShare();
                    // Without folder access, the picker is requested and nothing is exported now.
                    // onActivityResult replays this same message once access has been saved.
                    if (!bcpShare.hasFolderAccess(activity)) {
                        bcpShare.requestFolderAccess(activity);
                    } else {
                        // The target folder comes from the configuration values loaded in
                        // onCreate.
                        String path = settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path));
                        ReportExporter.exportSearchReport(activity, dbHelper, id,
                                fromDate, toDate, path, fileName, searchTxt, mode);
                    }
                    break;
                }
            }
            return true;
        }
    };
    /**
     * Handles the delete confirmation dialog. Any button other than OK returns false and leaves
     * the rows untouched.
     */
    final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn) return false;
            // The delete button calls the same helper with true and opens this dialog only when
            // that call returns a positive count. After confirmation, the helper is called with
            // false and the search is rerun, so the list no longer shows the processed rows.
            ReservationListUtils.processCheckedRows(activity, dbHelper, false);
            onSearchClick((ImageView) findViewById(R.id.search_btn));
            return true;
        }
    };
    /**
     * Theme colors are held in static fields and set again in each onCreate from theme attributes
     * before any row is built.
     */
    static int textColorTrd;
    Activity activity = this;
    private AdView adView;
    AutoCompleteTextView searchField;
    /**
     * Created during activity construction on the main thread, so runnables posted from
     * SearchTask's background thread run on the UI thread in the order they were posted.
     */
    Handler handler = new Handler();
    SearchTask searchTask = null;
    ConfigDbSetup configStore = null;
    DbHelper dbHelper = null;
    ContentValues settings = null;
    /**
     * Maps each user _id to "surname name". Filled by loadPersonNames and used to resolve typed
     * names, to feed the suggestion list and to prefill the search field.
     */
    private KeyedMap<Long, String> personNames = new KeyedMap<>();
    /**
     * Acts as the "no match" value. When the id resolved from the typed name still equals it,
     * person-mode searches and exports stop.
     */
    long selectedId = -1;
    /**
     * Person id passed in the "cid" extra, or -1 when it is absent. In person mode, its presence
     * also decides whether tapping a row opens another activity instead of returning a result.
     */
    long customerId = -1;
    /**
     * Reset to -1 at the start of each search and set to a checkbox's measured width for every row
     * added. If it is still -1 after the loop, no row matched and the selection controls are
     * hidden.
     */
    int checkWidth = -1;
    static int textColor1;
    static int textColor2;
    static int textColor3;
    static int textColor4;
    static int textColor5;
    static int textColor6;
    Calendar fromDate = null;
    Calendar toDate = null;
    /**
     * Mode values arrive in the "md" extra. mode is static, so it keeps the value read by the most
     * recent onCreate.
     */
    public static int MODE_PERSON = 0;
    public static int MODE_TEXT = 1;
    private static int mode = MODE_PERSON;
    /**
     * Trimmed person names backing the autocomplete adapter, rebuilt in onCreate in person mode.
     */
    private static String[] customerNames;
    private static ArrayAdapter<String> customerAdapter;

    /**
     * Reads _id, name and surname for every user row and rebuilds personNames from them, with each
     * value set to surname, a space, then name. The cursor is closed once all rows are read. The
     * method returns true on every path, including when the table is empty.
     */
    private boolean loadPersonNames() {

        KeyedMap<Long, String> result = new KeyedMap<>();
        String tableUser = getApplicationContext().getResources().getString(R.string.db_tbl_user);
        String[] columns = {"_id",
                getApplicationContext().getResources().getString(R.string.tc_user_name),
                getApplicationContext().getResources().getString(R.string.tc_user_surname)};

        SQLiteDatabase sqlLDb = dbHelper.getReadableDatabase();
        Cursor personsCursor = sqlLDb.query(tableUser, columns,
                null, null, null, null, null, null);

        personNames.clear();
        personNames.setRowId(selectedId);
        if (personsCursor != null && personsCursor.moveToFirst()) {
            Long k = Long.valueOf(0);
            do {
                k = personsCursor.getLong(personsCursor.getColumnIndex("_id"));
                personNames.put(k,
                        personsCursor.getString(personsCursor.getColumnIndex(getApplicationContext().getResources()
                                .getString(R.string.tc_user_surname))) + " " +
                                personsCursor.getString(personsCursor.getColumnIndex(getApplicationContext().getResources()
                                        .getString(R.string.tc_user_name))));
            } while (personsCursor.moveToNext());
        }

        if (personsCursor != null) {
            personsCursor.close();
        }
        return true;

    }

    /**
     * Handles the OK button. It finishes with RESULT_OK and the extras y, m and d set to -1 and an
     * empty to_time, the same extras onDestroy sets.
     */
    public boolean onOkClick(View view) {

        if (view.getId() == R.id.ok_btn) {

            Intent intentMl = new Intent();
            intentMl.putExtra("y", -1);
            intentMl.putExtra("m", -1);
            intentMl.putExtra("d", -1);
            intentMl.putExtra("to_time", "");
            setResult(Activity.RESULT_OK, intentMl);
            finish();

        }
        return true;
    }

    /**
     * Starts a search from the button. Empty text does nothing. In person mode, the trimmed text
     * must equal one trimmed name exactly; for example, "Doe Jane " matching the value for id 7
     * starts a task with 7, while unmatched text returns without searching. Text mode always
     * searches and passes selectedId, which runSearch uses only for the person filter.
     */
    public boolean onSearchClick(View view) {

        if (view.getId() != R.id.search_btn) {
            return true;
        }
        String na = searchField.getText().toString();
        if (na == null || na.isEmpty()) return true;
        na = na.trim();
        long id = SearchReservationActivity.this.selectedId;
        if (mode == MODE_PERSON) {
            for (Map.Entry<Long, String> e : personNames.entrySet()) {
                if (na.equals(e.getValue().trim())) {
                    id = e.getKey();
                    break;
                }
            }
        }
        if (id == SearchReservationActivity.this.selectedId && mode != MODE_TEXT) return true;

        // Any earlier task is cancelled before its replacement starts, so only one SearchTask is
        // created per trigger.
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
        searchTask = null;
        searchTask = new SearchTask(handler, id);
        searchTask.execute();
        return true;
    }

    /**
     * Runs on SearchTask's background thread. It reads the search preferences, queries
     * reservations in the date range, filters them by person or matches them by text, and builds
     * one checkbox row and one text row per hit. The parameter shadows the customerId field.
     */
    public void runSearch(long customerId) {

        String na = searchField.getText().toString();
        if (na == null || na.trim().isEmpty()) return;
        na = na.trim();

        SharedPreferences sharedPref = getSharedPreferences(
                getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // Each search option defaults to true when it has never been saved.
        boolean inTitle = sharedPref.getBoolean(getString(R.string.appShPref_searchInTitle), true);
        boolean inDescr = sharedPref.getBoolean(getString(R.string.appShPref_searchInDescr), true);
        boolean highlight = sharedPref.getBoolean(getString(R.string.appShPref_highlightText), true);
        boolean inTasks = sharedPref.getBoolean(getString(R.string.appShPref_searchIncludeTasks), true);

        String origStr = "";
        if (mode == MODE_TEXT) {
            origStr = searchField.getText().toString().trim();
            // An empty text aborts before any view is cleared. After escaping, 50%_a becomes
            // 50\%\_a, and a single quote is doubled so it stays inside the SQL string literal.
            if (origStr == null || origStr.isEmpty()) return;
            // escape LIKE wildcards and quotes so the text is matched literally
            origStr = origStr.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace("'", "''");
        }

        LinearLayout.LayoutParams llpp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The left margin between text cells is twice the dialog button padding.
        llpp.setMargins(2 * getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);

        LinearLayout.LayoutParams branchLlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        branchLlp.gravity = Gravity.CENTER_VERTICAL;
        // The checkbox's left margin is 73 percent of the dialog layout padding, and the checkbox
        // is centred vertically.
        branchLlp.setMargins((int) (.73F * getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)), 0, 0, 0);

        // Checkbox rows and text rows share the edit_text_height height, so row n of one column
        // lines up with row n of the other.
        final LinearLayout.LayoutParams rowDateTimeNameLlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                (int) ((float) getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1f));
        rowDateTimeNameLlp.setMargins(0, 0, 0, 0);
        rowDateTimeNameLlp.gravity = Gravity.CENTER_VERTICAL;

        final LinearLayout.LayoutParams rowTextLlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) ((float) getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1f));
        rowTextLlp.setMargins(0, 0, 0, 0);
        rowTextLlp.gravity = Gravity.CENTER_VERTICAL;

        // A 1-pixel wide cell holds the narrow leading checkbox of each text row.
        LinearLayout.LayoutParams separatorLlp = new LinearLayout.LayoutParams(
                1,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        separatorLlp.setMargins(0, 0, 0, 0);
        separatorLlp.gravity = Gravity.CENTER_VERTICAL;

        // The group color box uses fixed dimensions, with the layout padding on its left and one
        // button margin on its right.
        LinearLayout.LayoutParams colorBoxLlp = new LinearLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        colorBoxLlp.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) * 1, 0);
        colorBoxLlp.gravity = Gravity.CENTER_VERTICAL;

        // Clears both columns and unchecks select-all. Because this runnable is posted before any
        // row runnable, the handler runs the clear before the new rows are appended.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
                ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).removeAllViews();
                ((CheckBox) findViewById(R.id.all_cb)).setChecked(false);
            }
        });

        String tableReservations = getApplicationContext().getResources().getString(R.string.db_tbl_reservation);
        String[] columns = {"_id",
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
                getResources().getString(R.string.tc_rsv_note),
                getResources().getString(R.string.tc_rsv_vehicle_id),
                getResources().getString(R.string.tc_rsv_duration),
                getResources().getString(R.string.tc_rsv_persons_list)
        };
        // Keeps rows whose state differs from the cache state bound to the placeholder, then
        // compares each row's date as YYYY-MM-DD text between the two range dates, with both ends
        // included. Month is stored zero-based like Calendar.MONTH, so 1 is added.
        // substr('0'||x,-2) pads to two digits, so stored month 2 and day 5 become "03" and "05".
        String where = getResources().getString(R.string.tc_rsv_state) + " <> ? ";
        where += " AND ( strftime('%Y-%m-%d', " + getResources().getString(R.string.tc_rsv_year)
                + "||'-'||substr('0' || (" + getResources().getString(R.string.tc_rsv_month)
                + "+1), -2) ||'-'||substr('0' || (" + getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' )";
        where += " BETWEEN strftime('%Y-%m-%d', " + fromDate.get(Calendar.YEAR) + "||'-'||substr('0' || ("
                + fromDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || ("
                + fromDate.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' )";
        where += " AND strftime('%Y-%m-%d', " + toDate.get(Calendar.YEAR) + "||'-'||substr('0' || ("
                + toDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || ("
                + toDate.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) )";

        // Text mode adds a LIKE on the title, the note, or both concatenated with ||. The escaped
        // text is wrapped in % signs and backslash is declared as the escape character.
        if (mode == MODE_TEXT) {
            where += " AND ";
            boolean hasPrevCond = false;
            if (inTitle) {
                where += getResources().getString(R.string.tc_rsv_title);
                hasPrevCond = true;
            }
            if (inDescr) {
                if (hasPrevCond) where += "||";
                where += getResources().getString(R.string.tc_rsv_note);
            }
            where += " LIKE '%" + origStr + "%' ESCAPE '\\'";
        }

        // Results come back in chronological order by date, then start hour and minute.
        String orderBy = activity.getString(R.string.tc_rsv_year) + ","
                + activity.getString(R.string.tc_rsv_month) + ","
                + activity.getString(R.string.tc_rsv_day) + ","
                + activity.getString(R.string.tc_rsv_hour) + ","
                + activity.getString(R.string.tc_rsv_minute);

        // Supplies the cache state value for the single ? in the where clause.
        String[] args = {"" + getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)};
        // A single Calendar is reused to format every row's date.
        Calendar cal = Calendar.getInstance();

        SQLiteDatabase reservationDb = dbHelper.getReadableDatabase();
        Cursor reservationCursor = reservationDb.query(tableReservations, columns,
                where, args, null, null, orderBy, null);

        long rowId = -1;
        int cbDrawableId = UiUtils.getThemeResourceId(activity, R.attr.cb_custom);
        checkWidth = -1;

        // Maps group ids to background resources for the color box of each row.
        HashMap<Long, Integer> mapGrpColors = CustomGroupDao.getConstIdToIconMap(activity, dbHelper);

        if (reservationCursor != null && reservationCursor.moveToFirst()) {
            do {
                String personsList = reservationCursor.getString(reservationCursor.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list)));
                ArrayList<Long> personIds = ReservationDb.parseIds(personsList);
                // The person filter runs in Java because the persons list is stored as text and
                // parsed by ReservationDb.parseIds. Text mode accepts every row the query
                // returned.
                if (mode != MODE_PERSON || (mode == MODE_PERSON && personIds.contains(customerId))) {
                    rowId = reservationCursor.getLong(reservationCursor.getColumnIndex("_id"));
                    int empId = reservationCursor.getInt(reservationCursor.getColumnIndex(
                            getApplicationContext().getResources().getString(R.string.tc_rsv_emp_id)));
                    final int year = reservationCursor.getInt(reservationCursor.getColumnIndex(
                            getApplicationContext().getResources().getString(R.string.tc_rsv_year)));
                    final int month = reservationCursor.getInt(reservationCursor.getColumnIndex(
                            getApplicationContext().getResources().getString(R.string.tc_rsv_month)));
                    final int day = reservationCursor.getInt(reservationCursor.getColumnIndex(
                            getApplicationContext().getResources().getString(R.string.tc_rsv_day)));
                    final int hour = reservationCursor.getInt(reservationCursor.getColumnIndex(
                            getApplicationContext().getResources().getString(R.string.tc_rsv_hour)));
                    final int minute = reservationCursor.getInt(reservationCursor.getColumnIndex(
                            getApplicationContext().getResources().getString(R.string.tc_rsv_minute)));
                    long grpId = reservationCursor.getLong(reservationCursor.getColumnIndex(
                            getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id)));
                    personsList = reservationCursor.getString(reservationCursor.getColumnIndex(
                            getApplicationContext().getResources().getString(R.string.tc_rsv_persons_list)));
                    String title = reservationCursor.getString(reservationCursor.getColumnIndex(
                            getApplicationContext().getResources().getString(R.string.tc_rsv_title)));

                    // Only year, month and day are set. The other fields keep the current time,
                    // but only the date is formatted below.
                    cal.set(year, month, day);
                    // Formats the day of month without padding, the localized short month name and
                    // the four-digit year.
                    String dateStr = String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
                    String timeStr = TimeFormatter.formatClock(getApplicationContext(), hour, minute);

                    TextView dateTxt = new TextView(getApplicationContext());
                    dateTxt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                    UiUtils.applyTextStyle(activity, dateTxt, R.style.dataForm_labelStyle);
                    dateTxt.setText(dateStr + "  " + timeStr);
                    dateTxt.setTextColor(textColor2);
                    dateTxt.setSingleLine(true);
                    dateTxt.setEllipsize(TextUtils.TruncateAt.END);
                    dateTxt.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

                    TextView nameTxt = new TextView(getApplicationContext());
                    nameTxt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                    UiUtils.applyTextStyle(activity, nameTxt, R.style.dataForm_labelStyle);
                    nameTxt.setTextColor(textColor4);
                    nameTxt.setSingleLine(true);
                    nameTxt.setEllipsize(TextUtils.TruncateAt.END);
                    nameTxt.setGravity(Gravity.CENTER_VERTICAL);
                    nameTxt.setText(EmployeeRepository.getEmployeeName(empId, activity, dbHelper));

                    // Duration is derived from the start and end clock times and then formatted
                    // for display.
                    int sth = reservationCursor.getInt(reservationCursor.getColumnIndex(activity.getString(R.string.tc_rsv_hour)));
                    int stm = reservationCursor.getInt(reservationCursor.getColumnIndex(activity.getString(R.string.tc_rsv_minute)));
                    int enh = reservationCursor.getInt(reservationCursor.getColumnIndex(activity.getString(R.string.tc_rsv_end_hour)));
                    int enm = reservationCursor.getInt(reservationCursor.getColumnIndex(activity.getString(R.string.tc_rsv_end_minute)));
                    int durationInMin = TimeFormatter.minutesBetween(sth, stm, enh, enm);
                    String durationStr = TimeFormatter.formatDuration(activity, durationInMin);

                    TextView durationTxt = new TextView(getApplicationContext());
                    durationTxt.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                    UiUtils.applyTextStyle(activity, durationTxt, R.style.dataForm_labelStyle);
                    durationTxt.setText(durationStr);
                    durationTxt.setTextColor(textColor3);
                    durationTxt.setSingleLine(true);
                    durationTxt.setEllipsize(TextUtils.TruncateAt.END);
                    durationTxt.setGravity(Gravity.CENTER_VERTICAL);

                    View colorBox = new View(activity);
                    colorBox.setClickable(false);
                    colorBox.setBackgroundResource(mapGrpColors.get(grpId));

                    TextView titleTxt = new TextView(getApplicationContext());
                    titleTxt.setPadding(
                            activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0,
                            activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0);
                    titleTxt.setGravity(Gravity.CENTER_VERTICAL);
                    UiUtils.applyTextStyle(activity, titleTxt, R.style.dataForm_labelStyle);
                    titleTxt.setTextColor(textColorTrd);
                    // Highlighting is requested only in text mode with title search and
                    // highlighting both enabled. It uses the trimmed raw text na, not the
                    // LIKE-escaped origStr.
                    titleTxt.setText(ReservationListUtils.highlightSearchText(activity, title, na, 35,
                            mode == MODE_TEXT && inTitle && highlight));
                    titleTxt.setSingleLine(true);
                    titleTxt.setEllipsize(TextUtils.TruncateAt.END);

                    String personsStr = "";
                    // Joins participants as "surname name" separated by ", ". As soon as the
                    // string passes 100 characters, it is cut to its first 100 characters, "..."
                    // is appended, and the loop stops; a string that reaches 112 characters keeps
                    // 100 plus the ellipsis.
                    if (personsList != null && !personsList.isEmpty()) {
                        personIds = ReservationDb.parseIds(personsList);
                        for (long pid : personIds) {
                            ContentValues person = UserDao.getUserValues(pid, activity, dbHelper);
                            // Ids with no user record are skipped, so they add no separator.
                            if (person == null) continue;
                            String personName = person.getAsString(activity.getString(R.string.tc_user_surname));
                            // The space goes in only when the surname is non-empty, so a missing
                            // surname leaves just the name.
                            if (!personName.isEmpty()) personName += " ";
                            personName += person.getAsString(activity.getString(R.string.tc_user_name));
                            if (!personsStr.isEmpty()) personsStr += ", ";
                            personsStr += personName;

                            if (personsStr.length() > 100) {
                                personsStr = personsStr.substring(0, 100) + "...";
                                break;
                            }
                        }
                        if (!personsStr.isEmpty()) {
                        }
                    }

                    TextView personsTxt = new TextView(activity.getApplicationContext());
                    // The persons view is styled only when there is text. It is added to the row
                    // under the same condition further down.
                    if (!personsStr.isEmpty()) {
                        personsTxt.setPadding(
                                activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                                0,
                                activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                                0);
                        personsTxt.setGravity(Gravity.CENTER_VERTICAL);
                        UiUtils.applyTextStyle(activity, personsTxt, R.style.dataForm_labelStyle);
                        personsTxt.setText(personsStr);
                        personsTxt.setTextColor(textColor6);
                        personsTxt.setSingleLine(true);
                        personsTxt.setEllipsize(TextUtils.TruncateAt.END);
                    }

                    long vehicleId = reservationCursor.getLong(reservationCursor.getColumnIndex(activity.getString(R.string.tc_rsv_vehicle_id)));
                    String licence = "";
                    // A negative vehicle id leaves the licence text empty.
                    if (vehicleId >= 0) {
                        licence = VehicleDao.getRegistrationNo(vehicleId, activity, dbHelper);
                    }
                    TextView licenceTxt = new TextView(activity.getApplicationContext());
                    licenceTxt.setPadding(
                            activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0,
                            activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),
                            0);
                    licenceTxt.setGravity(Gravity.CENTER_VERTICAL);
                    UiUtils.applyTextStyle(activity, licenceTxt, R.style.dataForm_labelStyle);
                    licenceTxt.setTextColor(textColor6);
                    licenceTxt.setText(licence);
                    licenceTxt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    licenceTxt.setSingleLine(true);
                    licenceTxt.setEllipsize(TextUtils.TruncateAt.END);

                    // Each checkbox carries its reservation _id, which the selection helpers use.
                    // It is measured here so checkWidth records a real width.
                    final CheckableRowView checkBox = new CheckableRowView(activity, rowId);
                    checkBox.setButtonDrawable(cbDrawableId);
                    checkBox.measure(-2, -2);
                    checkWidth = checkBox.getMeasuredWidth();

                    TextView hdrTxt = new TextView(activity.getApplicationContext());
                    hdrTxt.setPadding(0, 0, 0, 0);
                    UiUtils.applyTextStyle(activity, hdrTxt, R.style.dataForm_labelStyle);
                    hdrTxt.setText("");

                    CheckBox cb = new CheckBox(activity);
                    cb.setButtonDrawable(cbDrawableId);
                    cb.setWidth(1);
                    cb.setBackgroundColor(0x112233);

                    // The checkbox row goes into cb_rows_ll and the text row into text_rows_ll.
                    // Both are posted once per hit in the same order, so each column's index n
                    // refers to the same reservation.
                    final LinearLayout row = new LinearLayout(activity);
                    LinearLayout.LayoutParams rowLlp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    row.setLayoutParams(rowLlp);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0,
                            getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
                    row.addView(checkBox, branchLlp);
                    row.addView(hdrTxt, llpp);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).addView(row, rowDateTimeNameLlp);
                        }
                    });

                    final LinearLayout row1Ln = new LinearLayout(activity);
                    row1Ln.setOrientation(LinearLayout.HORIZONTAL);

                    // Sets the text row's minimum width once a checkbox width is known. With the
                    // checkbox column visible it is the screen width minus 1.5 checkbox widths,
                    // for example 1080 - 90 = 990 for a 60-pixel checkbox. Otherwise it is the
                    // screen width minus both row margins.
                    if (checkWidth > 10) {
                        int screenWidth = ScreenUtils.getScreenWidth(activity);
                        int rowWidth;
                        if (findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE) {
                            rowWidth = screenWidth - (int) (checkWidth * 1.5F);
                        } else {
                            rowWidth = screenWidth - (2 * getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin));
                        }
                        if (rowWidth > 10) row1Ln.setMinimumWidth(rowWidth);
                    }

                    row1Ln.addView(cb, separatorLlp);
                    row1Ln.addView(colorBox, colorBoxLlp);
                    row1Ln.addView(dateTxt, llpp);
                    row1Ln.addView(durationTxt, llpp);
                    row1Ln.addView(nameTxt, llpp);
                    row1Ln.addView(licenceTxt, llpp);
                    if (!personsStr.isEmpty()) row1Ln.addView(personsTxt, llpp);
                    // The title cell is added only for a non-empty title. The persons cell
                    // likewise appears only when personsStr has text.
                    if (!title.isEmpty()) row1Ln.addView(titleTxt, llpp);
                    row1Ln.setBackgroundResource(UiUtils.getThemeResourceId(activity, R.attr.todoRowBackground));
                    row1Ln.setPadding(0, 0, 0, 0);
                    // Final copies let the click listener carry this row's date.
                    final int fMonth = month;
                    final int fDay = day;
                    row1Ln.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // In person mode, when the activity was started with a "cid" extra,
                            // the tap opens CsAppMl21Activity at the row's date and time and this
                            // activity stays open. Otherwise, the date and time are returned as
                            // the result and the activity finishes.
                            if (mode == SearchReservationActivity.MODE_PERSON
                                    && getIntent() != null && getIntent().hasExtra("cid")) {
                                Intent cs2ml = new Intent(activity, CsAppMl21Activity.class);
                                cs2ml.putExtra("y", year);
                                cs2ml.putExtra("m", fMonth);
                                cs2ml.putExtra("d", fDay);
                                cs2ml.putExtra("to_time", timeStr);
                                startActivity(cs2ml);
                            } else {
                                Intent intentMl = new Intent();
                                intentMl.putExtra("y", year);
                                intentMl.putExtra("m", fMonth);
                                intentMl.putExtra("d", fDay);
                                intentMl.putExtra("to_time", timeStr);
                                setResult(Activity.RESULT_OK, intentMl);
                                finish();
                            }
                        }
                    });
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).addView(row1Ln, rowTextLlp);
                        }
                    });

                } //person filter
            } while (reservationCursor.moveToNext());
        }

        // No row passed the filters, so the checkbox column, select-all row and delete button are
        // hidden and the OK button is shown.
        if (checkWidth == -1) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
                    findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
                    findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                    findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                }
            });
        }

        if (reservationCursor != null) reservationCursor.close();
    }

    /**
     * For request code 17032 with RESULT_OK, the returned folder access is saved. If access now
     * holds, ConfigDbSetup.migrateBcpPath is called and the save option is replayed through
     * menuCallback, so an export that was waiting on the picker proceeds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == 17032) {
            BackupShare bcpShare = new BackupShare();
            bcpShare.saveFolderAccess(activity, data);
            if (bcpShare.hasFolderAccess(getApplicationContext())) {
                ConfigDbSetup.migrateBcpPath(getApplicationContext());
                Message msg = new Message();
                msg.arg1 = R.id.srch_opt_save;
                menuCallback.handleMessage(msg);
            }
        }
    }

    /**
     * Reruns the search so rows are rebuilt. Their minimum width depends on the screen width,
     * which can change with the configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        findViewById(R.id.search_btn).performClick();
    }

    /**
     * Applies the theme and reads the colors before inflating the layout. It then shows ads only
     * when no active license exists, reads the cid and md extras, and opens the config and
     * database helpers. It also wires the buttons and menu, loads the saved date range and the
     * person names, and in person mode attaches the autocomplete. A cid is preset into the search
     * field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(activity);
        textColor1 = UiUtils.getThemeColor(activity, R.attr.textColor_r1);
        textColor2 = UiUtils.getThemeColor(activity, R.attr.textColor_r2);
        textColor3 = UiUtils.getThemeColor(activity, R.attr.textColor_r3);
        textColor4 = UiUtils.getThemeColor(activity, R.attr.textColor_r4);
        textColor5 = UiUtils.getThemeColor(activity, R.attr.textColor_r5);
        textColor6 = UiUtils.getThemeColor(activity, R.attr.textColor_r6);
        textColorTrd = UiUtils.getThemeColor(activity, R.attr.textColor_trd);
        // Android requires window features to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_reservation_layout);

        if (!LicenseChecker.hasActiveLicense(activity)) {
            AdRequests ar = new AdRequests();
            adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(ar.createAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }


        if (getIntent() != null) customerId = getIntent().
                getLongExtra("cid", -1);
        // The intent's mode is written to the static field, defaulting to person mode when the
        // extra is absent.
        if (getIntent() != null) mode = getIntent().
                getIntExtra("md", SearchReservationActivity.MODE_PERSON);
        configStore = new ConfigDbSetup(getApplicationContext());
        settings = ConfigDbSetup.loadConfigValues(getApplicationContext());
        dbHelper = new DbHelper(getApplicationContext());

        searchField = (AutoCompleteTextView) findViewById(R.id.customer_edit);
        ((AutoCompleteTextView) searchField).setHint(mode == MODE_PERSON ?
                getApplicationContext().getResources().getString(R.string.text_enter_personname_prompt)
                : getApplicationContext().getResources().getString(R.string.text_enter_text_prompt));
        selectedId = -1;

        ((ImageView) findViewById(R.id.search_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSearchClick(view);
            }
        });
        // Selection controls start hidden; the delete option in the popup reveals them.
        findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
        findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
        ReservationListUtils.setupSelectAllCheckbox(activity);
        ((ImageButton) findViewById(R.id.delBtn_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog opens only when the helper, called with true, reports at
                // least one checked row.
                if (ReservationListUtils.processCheckedRows(activity, dbHelper, true) > 0) {
                    DeleteConfirmDialog.showDeleteDialog(view, "?", "", deleteCallback, false);
                }
            }
        });

        // hide multi-select functions, show single-select
        findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
        findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkClick(view);
            }
        });
        // Both range ends come from saved millisecond values; true selects the start time and
        // false the end time.
        if (fromDate == null) {
            fromDate = Calendar.getInstance();
            fromDate.setTimeInMillis(ReservationListUtils.getSavedTimeMillis(getApplicationContext(), true));
        }
        if (toDate == null) {
            toDate = Calendar.getInstance();
            toDate.setTimeInMillis(ReservationListUtils.getSavedTimeMillis(getApplicationContext(), false));
        }
        ((TextView) findViewById(R.id.hdr_label)).setText(TimeFormatter.formatDayMonthYear(activity, fromDate)
                + "  -  " + TimeFormatter.formatDayMonthYear(activity, toDate));
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchOptionsPopup pw = new SearchOptionsPopup();
                pw.showSearchOptions(activity, menuCallback, fromDate, toDate, mode == MODE_TEXT);
            }
        });

        // Names must be loaded before the suggestion adapter is built and before a cid is used to
        // prefill the search field.
        loadPersonNames();

        if (mode == MODE_PERSON) {
            if (!personNames.isEmpty()) {
                // The suggestion strings are the trimmed names, in personNames value order.
                customerNames = new String[personNames.size()];
                int i = 0;
                for (String s : personNames.values()) {
                    customerNames[i++] = s.trim();
                }

                searchField = (AutoCompleteTextView) findViewById(R.id.customer_edit);
                customerAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line,
                        customerNames, personNames);

                ((AutoCompleteTextView) searchField).setAdapter(customerAdapter);
                ((AutoCompleteTextView) searchField).addTextChangedListener(
                        new TextWatcher() {
                            @Override
                            public void afterTextChanged(Editable s) {
                                // A search starts when the trimmed text exactly equals a trimmed
                                // name, for example after a suggestion is picked. The keyboard is
                                // then hidden and any running task is cancelled. Text that matches
                                // no name does nothing.
                                String na = searchField.getText().toString().trim();
                                long id = -1;
                                for (Map.Entry<Long, String> e : personNames.entrySet()) {
                                    if (na.equals(e.getValue().trim())) {
                                        id = e.getKey();
                                    } else {
                                        continue;
                                    }
                                    UiUtils.hideKeyboard(activity, searchField);
                                    if (searchTask != null && !searchTask.isCancelled()) {
                                        searchTask.cancel(true);
                                    }
                                    searchTask = null;
                                    searchTask = new SearchTask(handler, id);
                                    searchTask.execute();
                                    break;
                                }
                            }

                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                            }
                        }
                );
            }
        } //person mode

        // Prefills the field with the name for cid. In person mode, the text watcher added above
        // sees this change and starts a search for that person.
        if (customerId != -1) {
            for (Map.Entry<Long, String> nm : personNames.entrySet()) {
                if (nm.getKey() == customerId) {
                    searchField.setText(nm.getValue());
                    break;
                }
            }
        }
    }

    /**
     * Shows the search options popup instead of a standard menu. Returning false keeps the system
     * options menu from being displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        SearchOptionsPopup pw = new SearchOptionsPopup();
        pw.showSearchOptions(activity, menuCallback, fromDate, toDate, mode == MODE_TEXT);
        return false;
    }

    /**
     * Releases the ad view, cancels any running search and closes the database helper. It then
     * sets the same "no date" result that onOkClick returns.
     */
    @Override
    protected void onDestroy() {

        if (adView != null) adView.destroy();
        if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
        searchTask = null;
        if (dbHelper != null) dbHelper.close();

        Intent intentMl = new Intent();
        intentMl.putExtra("y", -1);
        intentMl.putExtra("m", -1);
        intentMl.putExtra("d", -1);
        intentMl.putExtra("to_time", "");
        setResult(Activity.RESULT_OK, intentMl);

        super.onDestroy();
    }

    /**
     * Back while the checkbox column is visible leaves selection mode by rebuilding the list and
     * toggling the controls back. Otherwise, the activity finishes with RESULT_OK and no extras.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {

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
        }
        return super.onKeyDown(keyCode, e);
    }

    /**
     * Ad pausing and resuming follow the activity's pause and resume.
     */
    @Override
    protected void onPause() {

        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        if (adView != null) adView.resume();
    }

    /**
     * Each time the activity becomes visible, both columns are emptied and the search reruns from
     * the current field text.
     */
    @Override
    protected void onStart() {

        super.onStart();

        ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) activity.findViewById(R.id.text_rows_ll)).removeAllViews();
        onSearchClick(findViewById(R.id.search_btn));
    }

    /**
     * Runs runSearch off the main thread. It disables the search and OK buttons through the
     * handler before the query and re-enables them afterwards.
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Person id handed to runSearch for the person filter.
         */
        private long searchId;
        private Handler handler;

        public SearchTask(
                Handler h,
                long cid) {

            this.searchId = cid;
            this.handler = h;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Without a handler, nothing can be posted, so no search is run.
            if (handler == null) return 0;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.search_btn).setEnabled(false);
                    findViewById(R.id.ok_btn).setEnabled(false);
                    UiUtils.hideKeyboard(activity, searchField);
                }
            });
            try {
                // Waits 200 ms after queuing the disable step. An interruption, such as one from
                // cancel(true), is caught and ignored, and runSearch still runs.
                Thread.sleep(200);
            } catch (Exception e) {
            }

            try {
                // Any exception from runSearch is caught here. The task still returns 0, so
                // onPostExecute re-enables the buttons.
                runSearch(searchId);
            } catch (Exception e) {
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer errors) {

            if (handler == null) return;

            // Posting rather than enabling directly puts this step after the row runnables
            // runSearch queued earlier on the same handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.search_btn).setEnabled(true);
                    findViewById(R.id.ok_btn).setEnabled(true);
                }
            });
        }
    }

}
