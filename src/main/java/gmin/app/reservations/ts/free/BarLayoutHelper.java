/*
 * Turns a day's reservations into AppointmentSlot bars and computes the board's shown hour range.
 * It also holds the static selected date and workstation that ScheduleHelper.refresh and the
 * board's cell clicks set and the menus read. boardHours fixes the first row's hour. layoutBars
 * uses that hour and the slot size to map start times to rows, then assigns overlap columns. label
 * picks each bar's text. The public layoutBars loads the config and hours itself. The
 * package-private overload takes them ready-made, so one refresh computes them once for every
 * column.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.board.AppointmentSlot;
import app.data.ConfigDbSetup;
import app.data.ContentRow;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.ReservationDb;
import app.data.ReservationRepository;
import app.data.TimeFormatter;
import app.data.UserDao;
import app.data.VehicleDao;

/**
 * Lays reservations out as bars on a day board (rows of time_slot_size minutes from the first
 * shown hour) and keeps the date and workstation the board's menus act on.
 */
public class BarLayoutHelper {

    /** A board date; the month is 0-based as in Calendar.MONTH. */
    public static class BoardDate {
        /**
         * Plain immutable value; setSelectedDate swaps in a new instance, so a BoardDate handed
         * out earlier keeps its values.
         */
        public final int year;
        public final int month;
        public final int day;

        BoardDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

    /**
     * Static and process-wide; it starts as the current date when the class loads and changes only
     * through setSelectedDate.
     */
    private static BoardDate selectedDate = new BoardDate(Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    /**
     * -1 stands for all workstations until a refresh or a cell click sets a lane.
     */
    private static long selectedEmployeeId = -1;

    /** The day the last board click (or the last refresh, its first shown day) chose. */
    public static BoardDate getSelectedDate() {
        return selectedDate;
    }

    static void setSelectedDate(int year, int month, int day) {
        selectedDate = new BoardDate(year, month, day);
    }

    /** The workstation of the chosen board column; -1 for all. */
    public static long getSelectedEmployeeId() {
        return selectedEmployeeId;
    }

    static void setSelectedEmployeeId(long employeeId) {
        selectedEmployeeId = employeeId;
    }

    /** The stored view length (config view_days), 7 when none is stored. */
    public static int getViewDays(Activity activity, ConfigDbSetup cfg) {
        // A missing value makes trim throw, and the catch turns that into 7, as it does for
        // non-numeric text.
        String days = cfg.getConfigValue(activity.getString(R.string.app_cfg_param_view_days));
        try {
            return Integer.parseInt(days.trim());
        } catch (Exception e) {
            return 7;
        }
    }

    /**
     * The board's first and last hour: the configured "H:mm" bounds (hour part), widened to the
     * reservations of the given days.
     */
    static int[] boardHours(Context context, DbHelper dbh, ContentValues config, int year, int month, int day, int days) {
        // Only the text before ':' counts: "8:30" gives 8, so the minutes are dropped. A missing
        // or non-numeric value throws.
        int fromHour = Integer.parseInt(config.getAsString(context.getString(R.string.app_cfg_param_show_from_hour)).split(":")[0].trim());
        int toHour = Integer.parseInt(config.getAsString(context.getString(R.string.app_cfg_param_show_to_hour)).split(":")[0].trim());
        int[] range = ReservationRepository.computeDayTimeRange(context, dbh, year, month, day, days);
        // A -1 bound means the repository found no value, so the configured hour stands. The range
        // only ever widens: with config 8–18 and reservations from 7 to 19 the board shows 7–19,
        // and a lone 10:00 reservation changes nothing.
        if (range[0] != -1 && range[0] < fromHour)
            fromHour = range[0];
        if (range[1] != -1 && range[1] > toHour)
            toHour = range[1];
        return new int[]{fromHour, toHour};
    }

    /**
     * The bars of one employee's day (-1: every employee) on a board of rowNum rows that starts
     * as the report's board does (the configured hours widened to the week from this day); rows
     * are shifted by rowOffset. Returns null when there is nothing to draw.
     */
    public static ArrayList<AppointmentSlot> layoutBars(Activity activity, DbHelper dbh, ConfigDbSetup cfg, long employeeId, int rowNum,
                                                        int year, int month, int day, int rowOffset) {
        ContentValues config = ConfigDbSetup.loadConfigValues(activity);
        int slot = Integer.parseInt(config.getAsString(activity.getString(R.string.app_cfg_param_time_slot_size)).trim());
        // The hours are always widened over 7 days from this day, whatever the view length, so
        // rows match a board built over the same week.
        int fromHour = boardHours(activity, dbh, config, year, month, day, 7)[0];
        return layoutBars(activity, dbh, config, employeeId, rowNum, year, month, day, fromHour, slot, rowOffset);
    }

    /**
     * Bars from fromHour in rows of slot minutes. Each bar covers the rows its duration touches
     * (at least one, cut at the board's end) and takes the first overlap column free at its row.
     */
    static ArrayList<AppointmentSlot> layoutBars(Context context, DbHelper dbh, ContentValues config, long employeeId, int rowNum,
                                                 int year, int month, int day, int fromHour, int slot, int rowOffset) {
        ArrayList<AppointmentSlot> bars = new ArrayList<AppointmentSlot>();
        ArrayList<Integer> columnEnds = new ArrayList<Integer>();
        HashMap<Long, String> groupNames = CustomGroupDao.getIdToNameMap(context, dbh);
        // Reservations are placed in the order getByDate returns them, and the first-fit column
        // choice below depends on that order.
        for (ContentRow rsv : ReservationDb.getByDate(context, dbh, year, month, day, employeeId)) {
            ContentValues v = rsv.getValues();
            int hour = v.getAsInteger(context.getString(R.string.tc_rsv_hour));
            int minute = v.getAsInteger(context.getString(R.string.tc_rsv_minute));
            int duration = TimeFormatter.minutesBetween(hour, minute, v.getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                    v.getAsInteger(context.getString(R.string.tc_rsv_end_minute)));
            // Minutes from the board's first hour. With fromHour 7, slot 30 and a reservation at
            // 8:15 lasting 50 minutes, startMins is 75 and row is 2.
            int startMins = hour * 60 + minute - fromHour * 60;
            int row = startMins / slot;
            // Rows outside 0..rowNum-1 are skipped. Java division truncates toward zero, so a
            // start less than one slot before fromHour (e.g. -10 / 30) still gives row 0.
            if (row < 0 || row >= rowNum)
                continue;
            // Rounds the end up to a whole row. In the example the end is 125, (125 + 29) / 30 =
            // 5, and 5 - 2 gives 3 rows (2, 3, 4). A zero duration still takes one row.
            int slots = Math.max(1, (startMins + duration + slot - 1) / slot - row);
            // Cuts the bar so row + slots never passes rowNum.
            slots = Math.min(slots, rowNum - row);
            int column = 0;
            // columnEnds holds, per column, the first row no longer taken. A bar goes into the
            // first column whose end is at or before its row. If A fills rows 2–4 of column 0 (end
            // 5), B at row 3 goes to column 1, and C at row 5 reuses column 0.
            while (column < columnEnds.size() && columnEnds.get(column) > row)
                column++;
            if (column == columnEnds.size())
                columnEnds.add(row + slots);
            else
                columnEnds.set(column, row + slots);
            long groupId = v.getAsLong(context.getString(R.string.tc_rsv_grp_id));
            ContentValues group = CustomGroupDao.getGroupValuesById(groupId, context, dbh);
            // The color index comes from the group's tc_cugrp_const_id; 0 when the group row is
            // missing.
            int colorIndex = group == null ? 0 : group.getAsInteger(context.getString(R.string.tc_cugrp_const_id));
            // rowOffset shifts only the stored row. Column fitting above uses the unshifted row.
            bars.add(new AppointmentSlot(rsv.getId(), groupId, row + rowOffset, column, slots, colorIndex, duration,
                    label(context, dbh, config, v, groupNames.get(groupId))));
        }
        // Callers get null, not an empty list, and must check for it; ScheduleHelper.refresh does.
        return bars.isEmpty() ? null : bars;
    }

    /**
     * A bar's text as the use_as_label setting picks it, the same way as the queue strip's: the
     * title, else the customers, else the group; the customers, else the group; the vehicle's
     * registration, else the group; or the group name.
     */
    private static String label(Context context, DbHelper dbh, ContentValues config, ContentValues rsv, String groupName) {
        String customers = "";
        // Persons whose user row is missing are skipped. Each name is "surname name", trimmed, and
        // names are joined with ", ".
        for (Long id : ReservationDb.parseIds(rsv.getAsString(context.getString(R.string.tc_rsv_persons_list)))) {
            ContentValues cu = UserDao.getUserNameValues(id, context, dbh);
            if (cu == null)
                continue;
            String name = (cu.getAsString(context.getString(R.string.tc_user_surname)) + " "
                    + cu.getAsString(context.getString(R.string.tc_user_name))).trim();
            customers += (customers.length() > 0 ? ", " : "") + name;
        }
        String useAsLabel = config.getAsString(context.getString(R.string.app_cfg_param_use_as_label));
        // A missing setting becomes -1, which matches no option and falls through to the group
        // name. Non-numeric text throws.
        int labelType = useAsLabel == null ? -1 : Integer.parseInt(useAsLabel.trim());
        String txt = null;
        if (labelType == context.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            txt = rsv.getAsString(context.getString(R.string.tc_rsv_title));
            if (txt == null || txt.length() == 0)
                txt = customers;
        } else if (labelType == context.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
            txt = customers;
        } else if (labelType == context.getResources().getInteger(R.integer.OPT_LABEL_USE_VEHICLE)) {
            Long vehicleId = rsv.getAsLong(context.getString(R.string.tc_rsv_vehicle_id));
            // No vehicle id gives an empty string, which the fallback below turns into the group
            // name.
            txt = vehicleId == null ? "" : VehicleDao.getRegistrationNo(vehicleId, context, dbh);
        }
        // Any null or empty choice falls back to the group name. A group id missing from the map
        // leaves null, returned as "".
        if (txt == null || txt.length() == 0)
            txt = groupName;
        return txt == null ? "" : txt;
    }
}
