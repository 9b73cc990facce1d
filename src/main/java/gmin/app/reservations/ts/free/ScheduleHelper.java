/*
 * Rebuilds the whole main board on each refresh. First it reads config: shown weekdays, slot size,
 * layout type and hours widened over the view. Then it fills the hour column with one HourButton
 * per row, whose child order is row r at index r + 1. Each shown day gets a label and one lane per
 * workstation. In each lane, cells are greyed by offRows and reservation buttons are placed from
 * BarLayoutHelper.layoutBars. The static selection in BarLayoutHelper is reset to the first shown
 * day, and each cell click sets it before the hour marks and popups read it.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import app.board.AppointmentSlot;
import app.data.AbsenceBackup;
import app.data.ConfigDbSetup;
import app.data.ContentRow;
import app.data.CustomGroupDao;
import app.data.DayPeriodDao;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.TimeFormatter;
import app.data.UiUtils;
import hours.HourButton;

/**
 * Draws the main screen's board from the reservation table: the hour buttons in R.id.hours and,
 * in center_appointments_vs, one column per shown day (a label, the free slots and the reservation
 * buttons), and wires them to CsAppMl21Activity's menus.
 */
public class ScheduleHelper {

    /**
     * Redraws the board for viewDays days from y/m/d (the weekdays listed in show_days) and the
     * workstation employeeId (-1: all), and makes the first shown day the selected date. With all
     * workstations and a layout type other than one column per day, each day gets a column per
     * workstation. Outside a workstation's working period and on its absence days the slots are
     * greyed.
     */
    public static void refresh(Activity activity, DbHelper dbHelper, ConfigDbSetup cfg, Handler handler,
                               int year, int month, int day, int viewDays, long employeeId) {
        // The cast means only CsAppMl21Activity may call refresh; any other Activity throws
        // ClassCastException.
        final CsAppMl21Activity main = (CsAppMl21Activity) activity;
        ContentValues config = ConfigDbSetup.loadConfigValues(activity);
        String showDays = config.getAsString(activity.getString(R.string.app_cfg_param_show_days));
        // Slot length in minutes. It must parse and be positive: a zero slot would never end the
        // hour loop below.
        int slot = Integer.parseInt(config.getAsString(activity.getString(R.string.app_cfg_param_time_slot_size)).trim());
        String layoutType = config.getAsString(activity.getString(R.string.app_cfg_param_calendar_layout_type));
        // A zero or negative view length draws one day.
        int days = Math.max(1, viewDays);
        // Unlike the public layoutBars, the hours are widened over the actual view length.
        int[] hours = BarLayoutHelper.boardHours(activity, dbHelper, config, year, month, day, days);
        // Columns shrink as the stored scale divider grows: a 40px minimum width with divider 2
        // gives columns of 2 * 40 / 2 = 40px; with no stored value the divider is 1.
        float divider = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0f);
        int rowHeight = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        int columnWidth = (int) (2 * activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) / divider);
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);

        //  the shown days
        ArrayList<Calendar> shownDays = new ArrayList<Calendar>();
        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 0, 0, 0);
        for (int i = 0; i < days; i++) {
            // Maps DAY_OF_WEEK (Sunday 1 … Saturday 7) to Monday 1 … Sunday 7: Sunday gives (1 +
            // 5) % 7 + 1 = 7, Monday (2 + 5) % 7 + 1 = 1. show_days is matched by contains, so
            // "135" shows Monday, Wednesday and Friday. A null setting shows every day.
            if (showDays == null || showDays.contains("" + ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1)))
                shownDays.add((Calendar) c.clone());
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        Calendar first = shownDays.isEmpty() ? Calendar.getInstance() : shownDays.get(0);
        // When no day passes the filter, the selection falls back to the requested date and the
        // board gets no day columns.
        if (shownDays.isEmpty())
            first.set(year, month, day);
        // Every refresh resets the shared selection, so menus opened afterwards act on the first
        // shown day and this workstation.
        BarLayoutHelper.setSelectedDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH));
        BarLayoutHelper.setSelectedEmployeeId(employeeId);

        //  date button: the first and the last day of the view
        c.add(Calendar.DAY_OF_MONTH, -1);
        Calendar firstDay = Calendar.getInstance();
        firstDay.set(year, month, day);
        ((Button) activity.findViewById(R.id.date_buttonH)).setText(days == 1
                ? TimeFormatter.formatWeekday(activity, firstDay) + " - " + TimeFormatter.formatDayMonthYear(activity, firstDay)
                : TimeFormatter.formatDayMonthYear(activity, firstDay) + " - " + TimeFormatter.formatDayMonthYear(activity, c));

        //  hour column: a spacer beside the day labels, then one button per row
        final LinearLayout hoursLayout = (LinearLayout) activity.findViewById(R.id.hours);
        hoursLayout.removeAllViews();
        int hourWidth = (int) (1.5f * activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth));
        // The spacer lines up with the day labels, so hour row r is child r + 1.
        hoursLayout.addView(new View(activity), new LinearLayout.LayoutParams(hourWidth, rowHeight));
        for (int h = hours[0]; h <= hours[1]; h++) {
            // Each hour gets rows every slot minutes, but the last hour only its :00 row: hours
            // 8–10 with slot 30 give 8:00, 8:30, 9:00, 9:30, 10:00.
            for (int m = 0; m < 60 && (h < hours[1] || m == 0); m += slot) {
                HourButton hb = new HourButton(activity, h, m);
                // h % 24 shows an hour of 24 as 0.
                hb.setText(TimeFormatter.formatClock(activity, h % 24, m));
                hb.setBackgroundResource(R.drawable.day_hour_selector);
                hb.setTextColor(UiUtils.getThemeColor(activity, R.attr.mainCalHourBtnTextColor));
                hb.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 0, 0, 0);
                hb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        main.selectHour(v);
                        main.showHourPopup(v);
                    }
                });
                hoursLayout.addView(hb, new LinearLayout.LayoutParams(hourWidth, rowHeight));
            }
        }
        // Row count without the spacer; it sizes the cell grid and layoutBars' rowNum, and is read
        // by offRows.
        final int rows = hoursLayout.getChildCount() - 1;
        // Uses the selection just set to the first shown day.
        markPastHours(hoursLayout);

        //  day columns
        HorizontalScrollView board = (HorizontalScrollView) activity.findViewById(R.id.center_appointments_vs);
        board.removeAllViews();
        LinearLayout daysLayout = new LinearLayout(activity);
        daysLayout.setOrientation(LinearLayout.HORIZONTAL);
        ArrayList<Long> lanes = new ArrayList<Long>();
        // Separate workstation lanes are used only for all workstations and a layout type other
        // than single column per day; a null layout type gives one lane.
        if (employeeId == -1 && layoutType != null
                && !layoutType.trim().equals("" + activity.getResources().getInteger(R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY))) {
            for (ContentRow emp : EmployeeRepository.getEmployees(activity, dbHelper))
                lanes.add(emp.getId());
        }
        // A single lane with employeeId (possibly -1) is also used when there are no employees.
        if (lanes.isEmpty())
            lanes.add(employeeId);
        final String workstation = employeeId == -1 ? activity.getString(R.string.text_All)
                : EmployeeRepository.getEmployeeName(employeeId, activity, dbHelper);
        Calendar today = Calendar.getInstance();

        for (Calendar dayCal : shownDays) {
            final int y = dayCal.get(Calendar.YEAR), m = dayCal.get(Calendar.MONTH), d = dayCal.get(Calendar.DAY_OF_MONTH);
            LinearLayout dayColumn = new LinearLayout(activity);
            dayColumn.setOrientation(LinearLayout.VERTICAL);

            TextView label = new TextView(activity);
            label.setText(TimeFormatter.formatWeekday(activity, dayCal) + " " + TimeFormatter.formatDayMonth(activity, dayCal));
            label.setGravity(Gravity.CENTER);
            label.setSingleLine();
            label.setEllipsize(TextUtils.TruncateAt.END);
            if (y == today.get(Calendar.YEAR) && m == today.get(Calendar.MONTH) && d == today.get(Calendar.DAY_OF_MONTH))
                label.setTypeface(null, Typeface.BOLD);
            label.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    main.showDayLabelMenu(y, m, d, employeeId, workstation, v, main);
                    return true;
                }
            });
            dayColumn.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

            LinearLayout lanesLayout = new LinearLayout(activity);
            lanesLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (final Long lane : lanes) {
                // fromHour is this board's own first hour and the offset is 0, so bar rows index
                // the cell grid directly.
                ArrayList<AppointmentSlot> bars = BarLayoutHelper.layoutBars(activity, dbHelper, config, lane, rows, y, m, d, hours[0], slot, 0);
                // The lane widens to the deepest overlap: bars in columns 0 and 1 give two column
                // widths.
                int columns = 1;
                if (bars != null)
                    for (AppointmentSlot bar : bars)
                        columns = Math.max(columns, bar.getColumn() + 1);
                RelativeLayout laneLayout = new RelativeLayout(activity);
                laneLayout.setBackgroundColor(activity.getResources().getColor(R.color.menu_btns_separatorline_color, null));
                boolean[] off = offRows(activity, dbHelper, lane, dayCal, hoursLayout, slot);

                for (int r = 0; r < rows; r++) {
                    final HourButton hb = (HourButton) hoursLayout.getChildAt(r + 1);
                    View cell = new View(activity);
                    // Cells span the lane's full width. The height of rowHeight - 1 leaves a 1px
                    // line of the lane background between rows.
                    cell.setBackgroundColor(activity.getResources().getColor(off[r] ? R.color.schedule_off_slot_color : R.color.schedule_slot_color, null));
                    cell.setContentDescription("slot " + y + "-" + (m + 1) + "-" + d + " " + hb.getText() + (lanes.size() > 1 ? " " + lane : ""));
                    cell.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The selection must be set before markPastHours and the popups, which
                            // read it for this cell's day and lane.
                            BarLayoutHelper.setSelectedDate(y, m, d);
                            BarLayoutHelper.setSelectedEmployeeId(lane);
                            markPastHours(hoursLayout);
                            main.selectHour(hb);
                            main.showFreePlacePopup(v);
                        }
                    });
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(columns * columnWidth, rowHeight - 1);
                    lp.topMargin = r * rowHeight;
                    laneLayout.addView(cell, lp);
                }

                if (bars != null) {
                    for (AppointmentSlot bar : bars) {
                        CacheAppointmentButton btn = new CacheAppointmentButton(activity, (int) bar.getId(), bar.getGroupId());
                        btn.setDuration(bar.getDuration());
                        btn.setBackgroundResource(CustomGroupDao.getServantIconRes(activity, bar.getColorIndex()));
                        UiUtils.applyTextStyle(activity, btn, R.style.cache_queue_item_style);
                        btn.setPadding(margin, 0, margin, 0);
                        btn.setMinHeight(0);
                        btn.setMinimumHeight(0);
                        btn.setMinWidth(0);
                        btn.setMinimumWidth(0);
                        btn.setAllCaps(false);
                        btn.setGravity(Gravity.CENTER);
                        btn.setEllipsize(TextUtils.TruncateAt.END);
                        btn.setText(bar.getLabel());
                        btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                main.showFooterInfo(v, false);
                            }
                        });
                        btn.setOnLongClickListener(new View.OnLongClickListener() {
                            public boolean onLongClick(View v) {
                                main.showAppointmentSimpleMenuPopup(v);
                                return true;
                            }
                        });
                        // The button is inset by margin on each side and by 1px at top and bottom:
                        // 3 rows of 48px give height 142 at top row * 48 + 1.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(columnWidth - 2 * margin,
                                bar.getSlotCount() * rowHeight - 2);
                        lp.leftMargin = bar.getColumn() * columnWidth + margin;
                        lp.topMargin = bar.getRow() * rowHeight + 1;
                        laneLayout.addView(btn, lp);
                    }
                }
                // Fixes the lane to the grid's size, columns * columnWidth by rows * rowHeight,
                // beside a 1px gap.
                LinearLayout.LayoutParams laneLp = new LinearLayout.LayoutParams(columns * columnWidth, rows * rowHeight);
                laneLp.rightMargin = 1;
                lanesLayout.addView(laneLayout, laneLp);
            }
            dayColumn.addView(lanesLayout);
            LinearLayout.LayoutParams dayLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Days are spaced by twice the button margin.
            dayLp.rightMargin = 2 * margin;
            daysLayout.addView(dayColumn, dayLp);
        }
        board.addView(daysLayout);
    }

    /** Marks the hour buttons whose start on the selected date lies before now. */
    private static void markPastHours(LinearLayout hoursLayout) {
        // Compares each row's start on the currently selected date with now; the spacer View is
        // skipped by the instanceof check.
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        for (int i = 0; i < hoursLayout.getChildCount(); i++) {
            if (!(hoursLayout.getChildAt(i) instanceof HourButton))
                continue;
            HourButton hb = (HourButton) hoursLayout.getChildAt(i);
            c.set(BarLayoutHelper.getSelectedDate().year, BarLayoutHelper.getSelectedDate().month,
                    BarLayoutHelper.getSelectedDate().day, hb.hour, hb.minute, 0);
            hb.past = c.getTimeInMillis() < now;
        }
    }

    /**
     * For one workstation's day, the rows outside its working period (a disabled or missing day
     * period counts as off) or on an absence day. All workstations (-1) have none.
     */
    private static boolean[] offRows(Context context, DbHelper dbHelper, long employeeId, Calendar day, LinearLayout hoursLayout, int slot) {
        // One entry per row, all false by default, which is what a -1 workstation gets.
        boolean[] off = new boolean[hoursLayout.getChildCount() - 1];
        if (employeeId == -1)
            return off;
        // DAY_OF_WEEK is passed as Calendar counts it (Sunday 1).
        ContentValues period = DayPeriodDao.getDayPeriod(employeeId, day.get(Calendar.DAY_OF_WEEK), context, dbHelper);
        Calendar from = (Calendar) day.clone();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.DAY_OF_MONTH, 1);
        boolean absent = false;
        // Fetches entries from local midnight to the next midnight minus 1 ms. Only an entry whose
        // y/m/d fields equal this day counts as absence, with the month 0-based as in
        // Calendar.MONTH.
        for (ContentValues entry : AbsenceBackup.getDayEntries(employeeId, from.getTimeInMillis(), to.getTimeInMillis() - 1, context, dbHelper))
            absent |= entry.getAsInteger("y") == day.get(Calendar.YEAR) && entry.getAsInteger("m") == day.get(Calendar.MONTH)
                    && entry.getAsInteger("d") == day.get(Calendar.DAY_OF_MONTH);
        for (int r = 0; r < off.length; r++) {
            HourButton hb = (HourButton) hoursLayout.getChildAt(r + 1);
            int start = hb.hour * 60 + hb.minute;
            // A row is on only if it lies within the enabled period. For 8:00–16:00 with slot 30,
            // the 15:30 row ends at 16:00 and stays on, while 16:00 and 7:30 are off.
            off[r] = absent || period == null || period.getAsInteger(context.getString(R.string.tc_dp_day_enabled)) == 0
                    || start < period.getAsInteger(context.getString(R.string.tc_dp_from_hour24)) * 60 + period.getAsInteger(context.getString(R.string.tc_dp_from_mins))
                    || start + slot > period.getAsInteger(context.getString(R.string.tc_dp_to_hour24)) * 60 + period.getAsInteger(context.getString(R.string.tc_dp_to_mins));
        }
        return off;
    }
}
