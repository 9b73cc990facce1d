/*
 * Runs appointment searches for the supported filter types and fills a search row's details
 * container from one appointment record. searchAppointments decides from the filter type whether
 * to query at all, escapes % and _ in free text and hands the rest to ReservationDb. bindDetails
 * reads the highlighting preferences, loads the record by id, and sets text and visibility for
 * title, date and duration, employee, vehicle, participants, services, note and progress note. The
 * title and the note go through highlightSnippet, which marks each case-insensitive match of the
 * query.
 */
package app.details;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.FilterType;
import app.data.ReservationDb;
import app.data.TimeFormatter;
import app.data.UiUtils;
import app.data.UserDao;
import app.data.VehicleDao;

/**
 * SearchResultHelper searches appointments and fills the details container of a search result row
 * with the appointment's data.
 * Details can be highlighted according to the search query.
 */
public class SearchResultHelper {

    // shortens the text around the first match and highlights every match of the query
    private static SpannableString highlightSnippet(Context context, String longStr, String query, int maxLength, boolean enable) {
        // Newlines become spaces so the snippet stays on one line; position is -1 when the query
        // is absent, which skips the leading cut.
        String str = longStr.replace("\n", " ");
        int position = str.toLowerCase().indexOf(query.toLowerCase());
        // Half the length is kept as context before the first match. Example: maxLength 20 gives
        // before 10, and a match at index 25 makes the text start at index 15 with "..." in front.
        // The text is then cut to maxLength characters plus "...", and the prefix counts toward
        // that length.
        int before = maxLength / 2;
        if (position > before) {
            str = "..." + str.substring(str.toLowerCase().indexOf(query.toLowerCase()) - before);
        }
        if (str.length() > maxLength) {
            str = str.substring(0, maxLength) + "...";
        }
        SpannableString spanStr = new SpannableString(str);
        // Without highlighting the shortened text is still returned, so callers get newlines
        // turned into spaces either way.
        if (!enable) {
            return spanStr;
        }

        // Queries with fewer than two non-blank characters leave the text unmarked.
        if (query.trim().length() < 2) {
            return spanStr;
        }
        // Green highlight, or red when the saved theme value is 4 or more.
        int hlColor = UiUtils.getThemeColor(context, R.attr.textGreenColor);
        if (UiUtils.getSavedTheme(context) >= 4) {
            hlColor = UiUtils.getThemeColor(context, R.attr.textRedColor);
        }

        // Each pass searches from one past the last hit, so overlapping matches are all marked:
        // "aa" in "aaa" is marked at 0 and 1. When no hit remains, start jumps to the end and the
        // loop ends.
        int start = 0;
        while (start < str.length()) {
            final int idx = str.toLowerCase().indexOf(query.toLowerCase(), start);
            if (idx >= 0) {
                start = idx + 1;
                // Each match gets a translucent grey background plus the highlight foreground,
                // spanning the query's length.
                spanStr.setSpan(new BackgroundColorSpan(0x33bbbbbb), idx, idx + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStr.setSpan(new ForegroundColorSpan(hlColor), idx, idx + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                start = spanStr.length();
            }
        }
        return spanStr;
    }

    public ArrayList<AppointmentRow> searchAppointments(long searchString, FilterType filterType, Handler handler, final Activity activity, final DbHelper dataContext, final ContentValues searchParams, long fromMillis, long toMillis, String filterText) {
        ArrayList<AppointmentRow> items = new ArrayList<>();

        // Service filtering yields no results here.
        if (filterType == FilterType.BY_SERVICE) {
            return items;
        }

        if (filterType != FilterType.BY_USER && filterType != FilterType.BY_GROUP
            && filterType != FilterType.BY_EMPLOYEE) {
            if (filterType == FilterType.BY_TEXT && filterText != null && !filterText.isEmpty()) {
                // Prefixes the SQL LIKE wildcard characters with a backslash, e.g. "50%_off"
                // becomes "50\%\_off"; the order of the two replacements does not matter because
                // neither adds the other character.
                filterText = filterText.replace("%", "\\%").replace("_", "\\_");
            } else {
                // -- nothing to look for (except if filter by user, group or employee)
                return items;
            }
        } else {
            // User, group and employee filters pass an empty text, so the search relies on
            // searchString and the time range.
            filterText = "";
        }

        items = ReservationDb.searchReservations(activity, dataContext, filterType, filterText, searchString, fromMillis, toMillis);

        return items;
    }

    /**
     * Each view is set visible or gone in both branches because the container belongs to a
     * recycled row and may still show another appointment.
     */
    public void bindDetails(final Activity activity, final DbHelper dataContext, LinearLayout detailsView, long id, String query) {
        // All three preferences default to true, so highlighting in the title and the note is on
        // until switched off.
        final SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        boolean highlightMatch = prefs.getBoolean(activity.getString(R.string.appShPref_highlightText), true);
        boolean inTitle = prefs.getBoolean(activity.getString(R.string.appShPref_searchInTitle), true);
        boolean inDescr = prefs.getBoolean(activity.getString(R.string.appShPref_searchInDescr), true);

        ContentValues details = ReservationDb.getById(id, activity, dataContext);
        // An unknown id returns before any view is touched, leaving whatever a previous bind
        // showed.
        if (details == null) {
            return;
        }
        // Starts from the current time with seconds zeroed, then overwrites date, hour and minute;
        // the stored month is used as Calendar's zero-based month.
        Calendar dateTime = Calendar.getInstance();
        dateTime.set(Calendar.SECOND, 0);
        dateTime.set(Calendar.YEAR, details.getAsInteger(activity.getString(R.string.tc_rsv_year)));
        dateTime.set(Calendar.MONTH, details.getAsInteger(activity.getString(R.string.tc_rsv_month)));
        dateTime.set(Calendar.DATE, details.getAsInteger(activity.getString(R.string.tc_rsv_day)));
        dateTime.set(Calendar.HOUR_OF_DAY, details.getAsInteger(activity.getString(R.string.tc_rsv_hour)));
        dateTime.set(Calendar.MINUTE, details.getAsInteger(activity.getString(R.string.tc_rsv_minute)));

        String txt = details.getAsString(activity.getString(R.string.tc_rsv_title));
        if (txt == null || txt.isEmpty()) {
            detailsView.findViewById(R.id.rsv_title_tv).setVisibility(View.GONE);
        } else {
            if (query == null || query.isEmpty()) {
                ((TextView) detailsView.findViewById(R.id.rsv_title_tv)).setText(txt);
            } else {
                // With maxLength 10000, a title is shortened only when its match lies past index
                // 5000 or it exceeds 10000 characters; with highlighting off, newlines still
                // become spaces.
                SpannableString hlText = highlightSnippet(activity, txt, query, 10000, inTitle && highlightMatch);
                ((TextView) detailsView.findViewById(R.id.rsv_title_tv)).setText(hlText);
            }
            detailsView.findViewById(R.id.rsv_title_tv).setVisibility(View.VISIBLE);
        }

        txt = TimeFormatter.formatDateTime(activity, dateTime);

        // Date-time and the duration from start to end time share one view on two lines.
        txt += "\n ";
        txt += TimeFormatter.formatDuration(activity, TimeFormatter.minutesBetween(details.getAsInteger(activity.getString(R.string.tc_rsv_hour)), details.getAsInteger(activity.getString(R.string.tc_rsv_minute)), details.getAsInteger(activity.getString(R.string.tc_rsv_end_hour)), details.getAsInteger(activity.getString(R.string.tc_rsv_end_minute))));
        
        ((TextView) detailsView.findViewById(R.id.rsv_date_dur_tv)).setText(txt);
        detailsView.findViewById(R.id.rsv_date_dur_tv).setVisibility(View.VISIBLE);
        detailsView.findViewById(R.id.employee_tv).setVisibility(View.VISIBLE);

        String empString = EmployeeRepository.getEmployeeName(details.getAsLong(activity.getString(R.string.tc_rsv_emp_id)), activity, dataContext);
        TextView tv = detailsView.findViewById(R.id.employee_tv);
        // The employee name is shown between asterisks, e.g. "* Name *".
        tv.setText("* " + empString + " *");

        ContentValues vehicleVals = VehicleDao.readValues(details.getAsLong(activity.getString(R.string.tc_rsv_vehicle_id)), activity, dataContext);
        // txt stays empty when no vehicle record is found, which hides the vehicle section;
        // otherwise the section shows when registration number and note joined are non-empty.
        txt = "";
        if (vehicleVals != null && vehicleVals.size() > 0) {
            tv = detailsView.findViewById(R.id.vehicle_reg_no_tv);
            tv.setText(vehicleVals.getAsString(activity.getString(R.string.tc_veh_registration_no)));
            tv = detailsView.findViewById(R.id.vehicle_descr);
            tv.setText(vehicleVals.getAsString(activity.getString(R.string.tc_veh_brand_type)));

            txt = vehicleVals.getAsString(activity.getString(R.string.tc_veh_registration_no));
            txt += vehicleVals.getAsString(activity.getString(R.string.tc_veh_note));
        }
        if (txt == null || txt.isEmpty()) {
            detailsView.findViewById(R.id.vehicle_ll).setVisibility(View.GONE);
        } else {
            detailsView.findViewById(R.id.vehicle_ll).setVisibility(View.VISIBLE);
        }

        txt = details.getAsString(activity.getString(R.string.tc_rsv_persons_list));
        // UserDao turns the stored persons list into names; an empty result hides the participants
        // view.
        txt = UserDao.formatUserNames(activity, dataContext, txt);
        if (txt == null || txt.isEmpty()) {
            detailsView.findViewById(R.id.participants_tv).setVisibility(View.GONE);
        } else {
            tv = detailsView.findViewById(R.id.participants_tv);
            tv.setText(txt);
            detailsView.findViewById(R.id.participants_tv).setVisibility(View.VISIBLE);
        }

        // The services summary comes back under the key "txt"; the view is hidden when the stored
        // services string or that summary is empty.
        ContentValues services = ReservationDb.getServicesSummary(details.getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, dataContext);
        txt = "";
        if (services != null && services.containsKey("txt")) {
            txt = services.getAsString("txt");
        }
        if (details.getAsString(activity.getString(R.string.tc_rsv_srvcs)).isEmpty() || txt == null || txt.isEmpty()) {
            detailsView.findViewById(R.id.rsv_srvcs_tv).setVisibility(View.GONE);
        } else {
            detailsView.findViewById(R.id.rsv_srvcs_tv).setVisibility(View.VISIBLE);
            tv = detailsView.findViewById(R.id.rsv_srvcs_tv);
            tv.setText(txt);
        }

        txt = details.getAsString(activity.getString(R.string.tc_rsv_note));
        if (txt == null || txt.isEmpty()) {
            detailsView.findViewById(R.id.rsv_descr_tv).setVisibility(View.GONE);
        } else {
            // The note is highlighted under the search-in-description preference, while the
            // progress note below is shown as stored.
            CharSequence str = txt;
            if (query != null && !query.isEmpty()) {
                SpannableString hlText = highlightSnippet(activity, txt, query, 10000, inDescr && highlightMatch);
                str = hlText;
            }

            tv = detailsView.findViewById(R.id.rsv_descr_tv);
            tv.setText(str);
            detailsView.findViewById(R.id.rsv_descr_tv).setVisibility(View.VISIBLE);
        }

        txt = details.getAsString(activity.getString(R.string.tc_rsv_progress_note));
        if (txt == null || txt.isEmpty()) {
            detailsView.findViewById(R.id.rsv_progress_tv).setVisibility(View.GONE);
        } else {
            tv = detailsView.findViewById(R.id.rsv_progress_tv);
            tv.setText(txt);
            detailsView.findViewById(R.id.rsv_progress_tv).setVisibility(View.VISIBLE);
        }
    }
}
