/*
 * Binds to-do tasks, some of them tied to reservations, into RecyclerView rows and handles
 * ticking, expanding and editing each row. For each position, buildRow reads the task and its
 * optional reservation from the database, works out the whole-day offset from today, applies the
 * range filter and returns a RowData, or null for a row that must not show. onBindViewHolder fills
 * the row from that data, hides rows that came back null, wires the checkbox, header and edit
 * listeners, and calls applyRowStyle last because that method reads texts that are already set.
 * Ticking a row writes its done state, recordCompletion copies the task or reservation into
 * history and opens the closing-comment screen, and a confirmation can then delete the item and
 * press the activity's refresh button. The row model, group maps and modes are static, so every
 * instance shares them and each constructor call replaces them.
 */
package app.todolist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ConfigDbSetup;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.DbTriggers;
import app.data.DeleteConfirmDialog;
import app.data.EmployeeRepository;
import app.data.HistoryDao;
import app.data.ListEntry;
import app.data.ReservationDb;
import app.data.ReservationHistoryDao;
import app.data.ServiceHistoryDao;
import app.data.ServiceListBuilder;
import app.data.TimeFormatter;
import app.data.TodoTaskStore;
import app.data.UiUtils;
import app.data.UserDao;
import app.data.VehicleDao;
import app.details.SearchResultHelper;

import gmin.app.reservations.ts.free.AddAppointmentActivity;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.ts.free.tdl.CreateTaskActivity;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class TodoListAdapter extends RecyclerView.Adapter<TodoListAdapter.RowViewHolder>{

    private boolean pendingRefresh = false;
    /**
     * Position of the last header the user clicked, or -1 before any click; after a rebind only
     * the row at this position animates its details.
     */
    private int expandedPosition = -1;

    boolean checkSuppressed = false;

    /**
     * Colors for the day-offset cell, read once from theme attributes in the constructor: past,
     * today, tomorrow, and two or more days ahead.
     */
    int colorNegative;
    int colorToday;
    int colorSoon;
    int colorDefault;

    /**
     * Maps a group id to a drawable resource used as the group strip background, plus a second map
     * from group id to name; both are loaded once per constructor call, so group changes made
     * later appear only after a new adapter is built.
     */
    private static HashMap<Long, Integer> groupColors;
    private static HashMap<Long,String> groupNames;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;


    /**
     * rows model
     **/
    private static ArrayList<TaskRowItem> rows;

    private static int groupMode;
    /**
     * Range filter read by buildRow: 1 keeps today only, 2 keeps offsets -1..1, 3 keeps -7..7, 4
     * keeps -31..31, and any other value keeps every row.
     */
    private static int rangeMode;
    private static int displayMode;

    private ToDoTasksActivity activity;
    private DbHelper dataSource;

    /**
     * Stores the activity, database helper, row list and modes, then preloads the group maps and
     * theme colors that every bind reads.
     */
    public TodoListAdapter(ToDoTasksActivity activity_pam, DbHelper db_handler,
                           ArrayList<TaskRowItem> rows_pam,
                           int grpMode, int rngMode, int dspMode) {
        super();
        activity = activity_pam;
        dataSource = db_handler;

        // init model
        rows = rows_pam;

        // init data
        groupMode = grpMode;
        rangeMode = rngMode;
        displayMode = dspMode;

        // Both lookups run once here rather than once per bind, so binding a row needs no group
        // queries.
        groupColors = CustomGroupDao.getConstIdToIconMap(activity, db_handler);
        groupNames = CustomGroupDao.getIdToNameMap(activity, db_handler);

        // Theme attributes resolve to concrete colors now, which makes the choice in applyRowStyle
        // a plain comparison on dayOffset.
        colorNegative = UiUtils.getThemeColor(activity, R.attr.textColor_d1);
        colorToday =    UiUtils.getThemeColor(activity, R.attr.textColor_d2);
        colorSoon =     UiUtils.getThemeColor(activity, R.attr.textColor_d4);
        colorDefault =  UiUtils.getThemeColor(activity, R.attr.textColor_r7);

        // Fade in animation
        fadeInAnimation = new AlphaAnimation(0f, 1.0f);
        // Fade-in takes 350 ms; its listener does nothing, so the details view keeps the
        // visibility onBindViewHolder gave it.
        fadeInAnimation.setDuration(350);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Fade out animation
        fadeOutAnimation = new AlphaAnimation(1f, 0.0f);
        // Fade-out takes 120 ms; animateDetails attaches the listener that hides the details view
        // when the fade ends.
        fadeOutAnimation.setDuration(120);
    }

    /**
     * Writes a history entry for a completed item and opens the closing-comment screen for it. A
     * positive rsvId copies the reservation along with its services and persons; any other value,
     * including 0, copies the task fields only. If the source record is missing or empty the
     * method returns early, so no history is written and no dialog opens.
     */
    private void recordCompletion(long rsvId, long taskId) {
        // 1. add to history - fill values depends on if rsvId != -1
        ContentValues historyValues = new ContentValues();

        long history_id = 0;

        if(rsvId > 0)
        {
            ContentValues cv = ReservationDb.getById(rsvId, activity, dataSource);
            // A reservation that no longer exists leaves history untouched and skips the dialog.
            if(cv == null) {
                return;
            } else {
                if (cv.size() == 0)
                    return;
            }


            // 0. create string of contact names
            String names = "";
            String tmp = "";

            for(long cnid : ReservationDb.parseIds(cv.getAsString(activity.getString(R.string.tc_rsv_persons_list))))
            {
                // 1A. get contact name
                tmp = UserDao.formatUserName(activity, dataSource, cnid, 2);
                if (tmp == null || tmp.isEmpty())
                    continue;

                if(!names.isEmpty())
                    names += ", ";

                names += tmp;
            }

            // Completion time is the moment the box was ticked, not the reservation time.
            historyValues.put(activity.getString(R.string.tc_hist_complete_ts), Long.valueOf(System.currentTimeMillis()));
            historyValues.put(activity.getString(R.string.tc_hist_title), cv.getAsString(activity.getString(R.string.tc_rsv_title)));
            Calendar dtc = Calendar.getInstance();
            // The seconds field set here is overwritten by the six-argument set below, which fixes
            // it at 1 to match getStartMillis.
            dtc.set(Calendar.SECOND, 0);
            dtc.set(cv.getAsInteger(activity.getString(R.string.tc_rsv_year)), cv.getAsInteger(activity.getString(R.string.tc_rsv_month)),
                    cv.getAsInteger(activity.getString(R.string.tc_rsv_day)), cv.getAsInteger(activity.getString(R.string.tc_rsv_hour)),
                    cv.getAsInteger(activity.getString(R.string.tc_rsv_minute)), 1); // seconds set to 1
            historyValues.put(activity.getString(R.string.tc_hist_rsv_from_ts), dtc.getTimeInMillis());
            // The stored text is the formatted start, a newline and a space, then the duration
            // between start and end clock times; a reservation from 10:00 to 11:30 gives the date
            // line followed by a 90-minute duration.
            historyValues.put(activity.getString(R.string.tc_hist_rsv_dur), TimeFormatter.formatDateTime(activity, dtc) +
                    "\n " +
                    TimeFormatter.formatDuration(activity, TimeFormatter.minutesBetween(cv.getAsInteger(activity.getString(R.string.tc_rsv_hour)),
                            cv.getAsInteger(activity.getString(R.string.tc_rsv_minute)),
                            cv.getAsInteger(activity.getString(R.string.tc_rsv_end_hour)),
                            cv.getAsInteger(activity.getString(R.string.tc_rsv_end_minute)))));
            historyValues.put(activity.getString(R.string.tc_hist_desc), cv.getAsString(activity.getString(R.string.tc_rsv_note)));
            historyValues.put(activity.getString(R.string.tc_hist_progress), cv.getAsString(activity.getString(R.string.tc_rsv_progress_note)));
            historyValues.put(activity.getString(R.string.tc_hist_rsv_participants_text), UserDao.formatUserNames(activity, dataSource, cv.getAsString(activity.getString(R.string.tc_rsv_persons_list))));
            // The services summary is returned as ContentValues, and only its "txt" entry goes
            // into history.
            ContentValues serv = ReservationDb.getServicesSummary(cv.getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, dataSource);
            historyValues.put(activity.getString(R.string.tc_hist_rsv_services_text), serv.getAsString("txt"));
            historyValues.put(activity.getString(R.string.tc_hist_rsv_employee_text), EmployeeRepository.getEmployeeName(cv.getAsLong(activity.getString(R.string.tc_rsv_emp_id)), activity, dataSource));
            // Vehicle fields are added only when a vehicle record is found; otherwise those
            // history columns stay unset.
            ContentValues vehicle = VehicleDao.readValues(cv.getAsLong(activity.getString(R.string.tc_rsv_vehicle_id)), activity, dataSource);
            if (vehicle != null && vehicle.size() > 0) {
                historyValues.put(activity.getString(R.string.tc_hist_rsv_resource_text), vehicle.getAsString(activity.getString(R.string.tc_veh_registration_no)));
                historyValues.put(activity.getString(R.string.tc_hist_rsv_paymentUnit), vehicle.getAsString(activity.getString(R.string.tc_veh_brand_type)));
            }
            historyValues.put(activity.getString(R.string.tc_hist_rsv_id), rsvId);

            // The new history id links each service and person row below, and the dialog receives
            // it as well.
            history_id = HistoryDao.insertEntry(historyValues, activity, dataSource);

            // services
            ContentValues hstv_srv = new ContentValues();
            hstv_srv.put(activity.getString(R.string.tc_hrs_hist_id), history_id);
            for(ListEntry e: new ServiceListBuilder().buildServiceItems(activity, dataSource, cv.getAsString(activity.getString(R.string.tc_rsv_srvcs))) ) {
                // Entries whose name equals this literal are skipped and never copied into service
                // history.
                if(e.getName().equals("S00R00U00N"))
                    continue;
                hstv_srv.put(activity.getString(R.string.tc_hrs_srvc_id), e.getId());
                hstv_srv.put(activity.getString(R.string.tc_hrs_srvc_name), e.getName());
                hstv_srv.put(activity.getString(R.string.tc_hrs_rsv_srvc_amount), e.getDuration());
                hstv_srv.put(activity.getString(R.string.tc_hrs_rsv_srvc_cost), e.getPrice());
                ServiceHistoryDao.insertServiceHistory(hstv_srv, activity, dataSource);
            }

            // customers/persons
            hstv_srv.clear();
            // After clear() the history id is put back under the persons key, because the service
            // key names no longer apply.
            hstv_srv.put(activity.getString(R.string.tc_hcur_hist_id), history_id);
            for(long cnid : ReservationDb.parseIds(cv.getAsString(activity.getString(R.string.tc_rsv_persons_list))))
            {
                // 1A. get contact name
                tmp = UserDao.formatUserName(activity, dataSource, cnid, 2);
                // Persons whose name formats as null or empty get no history row, matching the
                // name filter used earlier in this method.
                if (tmp == null || tmp.isEmpty())
                    continue;

                hstv_srv.put(activity.getString(R.string.tc_hcur_cu_id), cnid);
                hstv_srv.put(activity.getString(R.string.tc_hcur_cu_name), tmp);
                ReservationHistoryDao.insertHistory(hstv_srv, activity, dataSource);
            }
        }
        else
        {
            // Task-only completion stores the due time, title, description and progress, with no
            // child rows.
            ContentValues cv = TodoTaskStore.getTodoTaskValues(taskId, activity, dataSource);
            if(cv == null)
                return;
            if(cv.size() == 0)
                return;

            historyValues.put(activity.getString(R.string.tc_hist_complete_ts), Long.valueOf(System.currentTimeMillis()));
            historyValues.put(activity.getString(R.string.tc_hist_td_due_ts), cv.getAsLong(activity.getString(R.string.tc_todotask_due_ts)));
            historyValues.put(activity.getString(R.string.tc_hist_title), cv.getAsString(activity.getString(R.string.tc_todotask_title)));
            historyValues.put(activity.getString(R.string.tc_hist_desc), cv.getAsString(activity.getString(R.string.tc_todotask_desc)));
            historyValues.put(activity.getString(R.string.tc_hist_progress), cv.getAsString(activity.getString(R.string.tc_todotask_progress)));

            history_id = HistoryDao.insertEntry(historyValues, activity, dataSource);
        }

        // Both branches reach this point with a fresh history id; "md" is passed as 1.
        Intent dialog = new Intent(activity, DlgAddHistClosingComment.class);
        dialog.putExtra("id", history_id);
        dialog.putExtra("md", 1);
        activity.startActivity(dialog);
    }

    /**
     * Rebuilds a reservation's start from its stored year, month, day, hour and minute, with
     * seconds fixed at 1. Returns -1 only when the reservation cannot be read.
     */
    private long getStartMillis(long rsvId, Activity activity, DbHelper db_hlpr)
    {
        ContentValues cv = ReservationDb.getById(rsvId, activity, db_hlpr);
        if(cv == null)
            return -1;
        else
        {
            // reservation start time
            Calendar cc = Calendar.getInstance();
            cc.set(Calendar.YEAR, cv.getAsInteger(activity.getString(R.string.tc_rsv_year)));
            cc.set(Calendar.MONTH, cv.getAsInteger(activity.getString(R.string.tc_rsv_month)));
            cc.set(Calendar.DAY_OF_MONTH, cv.getAsInteger(activity.getString(R.string.tc_rsv_day)));
            cc.set(Calendar.HOUR_OF_DAY, cv.getAsInteger(activity.getString(R.string.tc_rsv_hour)));
            cc.set(Calendar.MINUTE, cv.getAsInteger(activity.getString(R.string.tc_rsv_minute)));
            // Using second 1 here keeps the value equal to the start timestamp that
            // recordCompletion writes into history.
            cc.set(Calendar.SECOND, 1);

            return cc.getTimeInMillis();
        }
    }

    /**
     * Builds the row label according to the configured label setting.
     */
    public static String buildLabel(Activity cntxt, DbHelper dbHlpr, String grpName, String rsvTitle,
                               String persns, String vhclName)
    {
        String name = "";

        // The config value is parsed as an int, so a non-numeric setting throws
        // NumberFormatException here.
        int nameSetting = Integer.parseInt(ConfigDbSetup.queryConfigValue(cntxt, cntxt.getString(R.string.app_cfg_param_use_as_label)));

        // Builds a persons string such as "( S1 N1, S2 N2 )" from each listed user's surname and
        // name; users that cannot be read are skipped, and an empty surname adds no leading space.
        if(persns != null && !persns.isEmpty()) {
            for (long pid : ReservationDb.parseIds(persns)) {
                ContentValues temp = UserDao.getUserValues(pid, cntxt, dbHlpr);
                if (temp == null)
                    continue;

                String surname = temp.getAsString(cntxt.getString(R.string.tc_user_surname));
                if (!surname.isEmpty())
                    surname += " ";

                String currentName = surname + temp.getAsString(cntxt.getString(R.string.tc_user_name));

                name += ((!name.isEmpty()) ? ", " : "( ") + currentName;
                // Once the text passes 100 characters it is cut to 100, given "...", and the loop
                // stops; the closing " )" is still appended after it.
                if (name.length() > 100) {
                    name = name.substring(0, 100) + "...";
                    break;
                }
            }
            if(!name.isEmpty())
                name += " )";
        }

        // USE_TITLE takes the reservation title when it is non-empty and otherwise keeps the
        // persons string. USE_NAME keeps the persons string. USE_VEHICLE takes the vehicle name
        // when it is non-empty. Every other case, including USE_VEHICLE with an empty vehicle
        // name, takes the group name.
        if( nameSetting == cntxt.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE) )
        {
            if(rsvTitle.length() != 0)
                name = rsvTitle;
        }
        else if( nameSetting != cntxt.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME) )
        {
            if( nameSetting == cntxt.getResources().getInteger(R.integer.OPT_LABEL_USE_VEHICLE) && !vhclName.isEmpty() )
                name = vhclName;
            else
                name = grpName;
        }

        return name;
    }

    /**
     * Sets colors, alphas and the group strip according to done state and day offset, then hides
     * the title and resource cells when they have no text. It reads the texts back from the views,
     * so it must run after the cells are filled.
     */
    private void applyRowStyle(RowViewHolder holder, RowData data) {

        boolean symstyle = data.done;

        // A done row drops the date coloring: every text turns gray at 0.75 alpha and the bell
        // fades to 0.35.
        if(symstyle) {
            // done: no date colors, lowered alpha
            int[] card_txt_ids = new int[]{R.id.dys_tv, R.id.time_tv, R.id.resource_tv, R.id.employee_tv, R.id.title_tv, R.id.row2_descr_tv, R.id.row2_progress_tv};
            for(int txt_id: card_txt_ids) {
                ((TextView) holder.rowView.findViewById(txt_id)).setTextColor( UiUtils.getThemeColor(activity, R.attr.textGrayColor) );
                ((TextView) holder.rowView.findViewById(txt_id)).setAlpha(0.75f);
            }

            holder.rowView.findViewById(R.id.bell_ico_iv).setAlpha(0.35f);

            // set friendly color based on theme
            ((ImageView) holder.rowView.findViewById(R.id.grpColor_iv)).setBackgroundResource( UiUtils.getThemeResourceId(activity, R.attr.formButtonBackground) );

            // For a done row the strip shows only when the row belongs to a reservation with a
            // group, and then it uses the neutral themed background rather than the group color.
            if(!data.hasReservation || data.groupId == -1) {
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.GONE);
            } else {
                // set friendly color based on theme
                ((ImageView) holder.rowView.findViewById(R.id.grpColor_iv)).setBackgroundResource( UiUtils.getThemeResourceId(activity, R.attr.formButtonBackground) );
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
            }
        }
        else {
            int[] card_txt_ids = new int[]{R.id.dys_tv, R.id.time_tv, R.id.resource_tv, R.id.employee_tv, R.id.title_tv, R.id.row2_descr_tv, R.id.row2_progress_tv, R.id.bell_ico_iv};
            for(int txt_id: card_txt_ids)
                holder.rowView.findViewById(txt_id).setAlpha(1.0f);

            // Offset 0 uses the today color and tags the cell "td0"; negative offsets use the past
            // color; offset 1 uses the soon color; 2 or more use the default. For example, -3 is
            // past-colored and +1 is soon-colored.
            Integer txt_color = colorDefault;
            /* Set colors */
            if (data.dayOffset == 0) { // today
                txt_color = colorToday;
                ((TextView) holder.rowView.findViewById(R.id.dys_tv)).setContentDescription("td0");
            } else if (data.dayOffset < 0)
                txt_color = colorNegative;
            else if (data.dayOffset < 2)
                txt_color = colorSoon;
            else
                txt_color = colorDefault;
            ((TextView) holder.rowView.findViewById(R.id.dys_tv)).setTextColor(txt_color);

            // Row
            holder.rowView.setAnimation(null);
            // Clearing the animation first stops a recycled view from replaying a stale one;
            // today's rows get their own background.
            holder.rowView.setBackgroundResource((data.dayOffset == 0 ? UiUtils.getThemeResourceId(activity, R.attr.todoRowBackgroundToday) : UiUtils.getThemeResourceId(activity, R.attr.todoRowBackground)));

            ((TextView) holder.rowView.findViewById(R.id.time_tv)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r2));
            ((TextView) holder.rowView.findViewById(R.id.resource_tv)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r8));
            ((TextView) holder.rowView.findViewById(R.id.employee_tv)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r5));
            ((TextView) holder.rowView.findViewById(R.id.title_tv)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((TextView) holder.rowView.findViewById(R.id.row2_descr_tv)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textGray2Color));
            ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r1));
            ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setAlpha(0.8f);

            // The strip needs a reservation, a group and a resolved color; a group id missing from
            // groupColors leaves the color at -1 and hides it.
            if(!data.hasReservation || data.groupId == -1 || data.groupColor == -1) {
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.GONE);
            } else {
                ((ImageView) holder.rowView.findViewById(R.id.grpColor_iv)).setBackgroundResource((int) data.groupColor);
                holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
            }
        }

        // common visibility adjustment
        {
            // hide if no text
            if( ((TextView) holder.rowView.findViewById(R.id.title_tv)).getText().toString().isEmpty()) {
                // Title and resource collapse when empty, so rows without a reservation do not
                // keep blank lines.
                holder.rowView.findViewById(R.id.title_tv).setVisibility(View.GONE);
            }
            else {
                holder.rowView.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
            }
            boolean notext = ((TextView) holder.rowView.findViewById(R.id.resource_tv)).getText().toString().isEmpty();
            (((TextView) holder.rowView.findViewById(R.id.resource_tv))).setVisibility(notext ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fades the details view in when opening and a fade-in exists; in every other case it fades
     * out and hides the view when the fade ends.
     */
    public void animateDetails(final LinearLayout details, boolean opening) {

        Animation animation = null;

        // without a fade-in animation, opening falls back to fading out
        if(opening && fadeInAnimation != null) {
            animation = fadeInAnimation;
        }
        else {
            if(fadeOutAnimation == null) return;

            // The shared fade-out instance gets a new listener on each call, so when it ends it
            // hides the view passed in the latest call.
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    details.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            animation = fadeOutAnimation;
        }

        details.startAnimation(animation);
    }

    /**
     * Display data of one row.
     */
    private class RowData {
        /**
         * groupId is -1 when the row has no reservation group. dayOffset is the whole-day distance
         * from today (negative means past). groupColor is -1 when no color applies. hasReservation
         * is true only when a reservation record was loaded.
         */
        public long groupId;
        public long reservationId;
        public long startTs;
        public long taskId;
        public int  dayOffset;
        public String timeText;
        public String employeeText;
        public String descText;
        public String progressText;
        public String titleText;
        public String resourceText;
        public long groupColor;
        public boolean hasReservation;
        public boolean hasBell;
        public boolean done;

        public RowData(String timeText,
                       String resourceText,
                       String employeeText,
                       String titleText,
                       String descText,
                       String progressText,
                       long taskId, long startTs, long reservationId, long groupId, int groupColor,
                       int dayOffset, boolean hasReservation, boolean hasBell, boolean done) {
            this.timeText = timeText;
            this.resourceText = resourceText;
            this.employeeText = employeeText;
            this.titleText = titleText;
            this.descText = descText;
            this.progressText = progressText;
            this.taskId = taskId;
            this.startTs = startTs;
            this.reservationId = reservationId;
            this.groupId = groupId;
            this.groupColor = groupColor;
            this.dayOffset = dayOffset;
            this.hasReservation = hasReservation;// part of reservation
            this.hasBell = hasBell;
            this.done = done;
        }
    }

    /**
     * Produces the display data for one position, or null when the row must stay hidden: position
     * past the end of the model, no activity or database, missing task, missing reservation, a due
     * time beyond the day-count limit, or outside the current range.
     */
    private RowData buildRow(int position) {

        if(position > 0 && position >= rows.size())
            return null;

        if(activity == null || dataSource == null) return null;

        // The task record is always read fresh, so the stored model holds only ids and the
        // database supplies the content.
        ContentValues cvTask = TodoTaskStore.getTodoTaskValues(rows.get(position).taskId, activity, dataSource);
        if(cvTask == null || cvTask.size() == 0)
            return null;

        ContentValues cv = null;
        String employee = null;
        long vehicleId = -1;
        String resource = null;

        // A row with a reservation id whose reservation is gone returns null and binds hidden.
        if(rows.get(position).reservationId != -1) {
            cv = ReservationDb.getById(rows.get(position).reservationId, activity, dataSource);
            if(cv == null || cv.size() == 0) {
                return null; // invalid row - not displayed
            } else {
                employee = EmployeeRepository.getEmployeeName(cv.getAsLong(activity.getString(R.string.tc_rsv_emp_id)), activity, dataSource);
                vehicleId = cv.getAsLong(activity.getString(R.string.tc_rsv_vehicle_id));
                // A negative vehicle id leaves the resource text null, so applyRowStyle collapses
                // the resource cell.
                resource = vehicleId >= 0 ?
                        VehicleDao.getRegistrationNo(cv.getAsLong(activity.getString(R.string.tc_rsv_vehicle_id)), activity, dataSource) :
                        null;
            }
        }

        long taskId = rows.get(position).taskId;
        long startTs = rows.get(position).startTs;
        long rsvId = rows.get(position).reservationId;

        long daysOffDiff = 0;

        String time_text = "";

        Calendar modDate = Calendar.getInstance();   // later set to the due time
        // end of yesterday and end of today
        Calendar today_end = Calendar.getInstance();
        // today_ts ends up at 23:59:59 yesterday and tomorrow_ts at 23:59:59 today; everything
        // between them counts as offset 0.
        today_end.add(Calendar.DAY_OF_MONTH, -1);
        today_end.set(Calendar.HOUR_OF_DAY, 23);
        today_end.set(Calendar.MINUTE, 59);
        today_end.set(Calendar.SECOND, 59);

        long today_ts = today_end.getTimeInMillis();
        today_end.add(Calendar.DAY_OF_MONTH, 1);
        long tomorrow_ts = today_end.getTimeInMillis();

        // tasks of a reservation take the reservation start
        long taskDueTs = cvTask.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1 && cvTask.getAsLong(activity.getString(R.string.tc_todotask_subitem_id)) == -1 ?
                getStartMillis(cvTask.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)), activity, dataSource) : cvTask.getAsLong(activity.getString(R.string.tc_todotask_due_ts));
        // A task of a reservation with no sub-item takes the reservation start. If that
        // reservation cannot be read, getStartMillis gives -1, which lies far more than 5370 days
        // before today, so the loop below hits its limit and the row is dropped.
        modDate.setTimeInMillis(taskDueTs);
        int modTime_hh = modDate.get(Calendar.HOUR_OF_DAY);
        int modTime_mm = modDate.get(Calendar.MINUTE);
        String modTime = TimeFormatter.formatClock(activity, modTime_hh, modTime_mm);

        // compute days diff
        if(modDate.getTimeInMillis() > tomorrow_ts) { // future: count days back to today
            // A due time tomorrow at 10:00 steps back one day to today at 10:00, which is not
            // after the end of today, giving offset 1; a due time three days out gives 3.
            daysOffDiff = 0;
            while (modDate.getTimeInMillis() > tomorrow_ts) {
                modDate.add(Calendar.DAY_OF_MONTH, -1);
                if (++daysOffDiff > 5370) // safeguard against db corruption
                    break;
            }
            if (daysOffDiff > 5370)
                return null;
        }
        else if(modDate.getTimeInMillis() < today_ts) { // past: count days forward to today
            // A due time yesterday at 10:00 steps forward one day to today at 10:00, which is no
            // longer before the end of yesterday, giving offset -1.
            daysOffDiff = 0;
            while (modDate.getTimeInMillis() < today_ts) {
                modDate.add(Calendar.DAY_OF_MONTH, 1);
                if (--daysOffDiff < -5370) // safeguard against db corruption
                    break;
            }
            if (daysOffDiff < -5370)
                return null;
        }

        time_text = modTime + ( (daysOffDiff >= 0) ? "" : "");

        // restrict rows to the selected range around today
        if( TodoListAdapter.rangeMode == 1 ) {
            // With mode 1 a task due tomorrow (offset 1) returns null; with mode 2 an offset of -2
            // returns null.
            if( (daysOffDiff != 0) )
                return null;
        }
        else if( TodoListAdapter.rangeMode == 2 ) {
            if( (daysOffDiff < -1 || daysOffDiff > 1) )
                return null;
        }
        else if( TodoListAdapter.rangeMode == 3) { // week
            if( (daysOffDiff < -7 || daysOffDiff > 7) )
                return null;
        }
        else if( TodoListAdapter.rangeMode == 4) { // month
            if( (daysOffDiff < -31 || daysOffDiff > 31) )
                return null;
        }

        {
            String date_spr_str = "";
            if (daysOffDiff > 0){
                date_spr_str = "";
                date_spr_str += "+";
            }
        }

        // These defaults stay when there is no reservation: no group, no color, and texts taken
        // from the task.
        int grpClr = -1;
        String title = "";
        String descr = "";
        String progr = "";

        long grpId = -1;
        // access group table here based on id
        if(cv != null) {
            // Reservation rows take their label from buildLabel and their description and progress
            // from the reservation note fields, not from the task.
            grpId = cv.getAsLong(activity.getString(R.string.tc_rsv_grp_id));

            // A group id missing from groupColors keeps the color -1.
            Integer clr = groupColors.get(grpId);
            grpClr = clr != null ? clr : -1;

            // prepare label text
            String grpName = groupNames.containsKey(grpId) ? groupNames.get(grpId) : "";
            String vhclName = VehicleDao.getRegistrationNo(cv.getAsLong(activity.getString(R.string.tc_rsv_vehicle_id)), activity, dataSource);

            title = buildLabel(activity, dataSource, grpName,
                cv.getAsString(activity.getString(R.string.tc_rsv_title)), cv.getAsString(activity.getString(R.string.tc_rsv_persons_list)), vhclName);

            descr = cv.getAsString(activity.getString(R.string.tc_rsv_note));
            progr = cv.getAsString(activity.getString(R.string.tc_rsv_progress_note));
        }
        else {
            // Rows without a reservation show the task's own title, description and progress.
            title = cvTask.getAsString(activity.getString(R.string.tc_todotask_title));
            descr = cvTask.getAsString(activity.getString(R.string.tc_todotask_desc));
            progr = cvTask.getAsString(activity.getString(R.string.tc_todotask_progress));
        }

        // strip title if too big
        title  = title.trim().length() > 40 ? title.substring(0, 40) + " ..." : title; // cut

        // bell: task without reservation, with a reminder, not done
        boolean hasBell = false;
        {
            // Only a task without a reservation can show the bell: it needs a reminder mode other
            // than -1 and a done timestamp of -1.
            if(cvTask.getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) == -1)
                hasBell = (cvTask.getAsInteger(activity.getString(R.string.tc_todotask_reminder_mode)) != -1) && (cvTask.getAsLong(activity.getString(R.string.tc_todotask_done_ts)) == -1);
        }

        // Done means the stored flag equals exactly 1; any other value counts as not done.
        boolean isDone = cvTask.getAsInteger(activity.getString(R.string.tc_todotask_done)) == 1;

        // hasReservation is derived from whether a reservation record was loaded above, not from
        // rsvId alone.
        return new RowData(time_text, resource, employee, title, descr, progr, taskId, startTs, rsvId, grpId, grpClr, (int)daysOffDiff, cv != null, hasBell, isDone);
    }


    // *************************************************
    // ***** interface
    // ********************************

    /**
     * Adapters <---> View Holders
     **/
    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds the view to its parent itself.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.todolist_row, parent, false);
        RowViewHolder vh = new RowViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {

        // 0. extract data separately
        RowData data = buildRow(position);

        // Rows whose data is null stay in the count but are hidden, and their listeners are
        // removed so a recycled view cannot act on an old position.
        if(data == null) {
            holder.rowView.setVisibility(View.GONE);
            ((CheckBox)holder.rowView.findViewById(R.id.row_cb)).setOnCheckedChangeListener(null);
            holder.rowView.findViewById(R.id.row_hdr_ll).setOnClickListener(null);
            holder.rowView.findViewById(R.id.row_edit_ico).setOnClickListener(null);
            return;
        }
        // Recycled views may carry visibility from another row, so each part is made visible again
        // before this row's data hides what it does not need.
        holder.rowView.setVisibility(View.VISIBLE);

        holder.rowView.findViewById(R.id.dys_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.grpColor_iv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.bell_ico_iv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
        holder.rowView.findViewById(R.id.resource_tv).setVisibility(View.VISIBLE);

        if(!data.hasBell)
            holder.rowView.findViewById(R.id.bell_ico_iv).setVisibility(View.GONE);

        // 1. Checkbox
        {
            // The checkbox listener is removed before setChecked because CompoundButton reports
            // programmatic changes too; otherwise restoring the state would look like a user tick.
            this.checkSuppressed = false;

            ((CheckBox)holder.rowView.findViewById(R.id.row_cb)).setOnCheckedChangeListener(null);
            ((CheckBox)holder.rowView.findViewById(R.id.row_cb)).setChecked(data.done);
            ((CheckBox)holder.rowView.findViewById(R.id.row_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean checked) {
                    {
                        // The in-memory done flag is toggled and the row restyled right away,
                        // before the database write.
                        data.done = !data.done;
                        applyRowStyle(holder, data);

                        ContentValues cv = new ContentValues();

                        // Checking stores done = 1 with the current time; unchecking stores done =
                        // 0 and a done timestamp of -1, which also lets buildRow show the bell
                        // again.
                        if (btn.isChecked()) {
                            cv.put(activity.getString(R.string.tc_todotask_done), 1);
                            cv.put(activity.getString(R.string.tc_todotask_done_ts), System.currentTimeMillis());
                        } else {
                            cv.put(activity.getString(R.string.tc_todotask_done), 0);
                            cv.put(activity.getString(R.string.tc_todotask_done_ts), -1L);
                        }

                        // The update is keyed by the task id of the position bound when the
                        // listener was created.
                        TodoTaskStore.updateTodoTask(rows.get(position).taskId, cv, activity, dataSource);
                        DbTriggers.markNtbcpUpdated(activity,dataSource);

                        // RECORD COMPLETION
                        if (btn.isChecked()) {
                            // copy data from reservation or task and add a history entry
                            if (rows.get(position).reservationId != -1) {
                                // Reservation rows copy the reservation into history; other rows
                                // pass -1 so only task fields are copied.
                                recordCompletion(rows.get(position).reservationId, rows.get(position).taskId);
                            }
                            else {
                                recordCompletion(-1, rows.get(position).taskId);
                            }

                            String msg;
                            if (rows.get(position).reservationId != -1 ) {
                                msg = activity.getString(R.string.text_DeleteRsvQ);
                            }
                            else {
                                msg = activity.getString(R.string.text_DeleteTaskQ);
                            }

                            // OK deletes the reservation (if any), then the task, removes the row
                            // from the model and triggers the activity's refresh button. Any other
                            // answer leaves the task marked done. The ticked row is kept here, as
                            // the list may be reloaded before the answer comes.
                            final TaskRowItem ticked = rows.get(position);
                            // The confirmation dialog is anchored to the checkbox, and the message
                            // depends on whether a reservation would also be deleted.
                            DeleteConfirmDialog.showDeleteDialog((CheckBox)holder.rowView.findViewById(R.id.row_cb), "?", msg, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {

                                    // The clicked button id arrives in arg1; only the OK button
                                    // acts.
                                    switch (message.arg1) {
                                        case R.id.ok_btn: {
                                            if (ticked.reservationId != -1 ) {
                                                ReservationDb.deleteById(ticked.reservationId, activity, dataSource);
                                            }
                                            TodoTaskStore.deleteTodoTask(ticked.taskId, activity, dataSource);
                                            // The refresh that follows rebinds the later rows
                                            // with their new positions.
                                            rows.remove(ticked); // remove from model
                                            activity.findViewById(R.id.refresh_btn).performClick();
                                            break;
                                        }
                                        default:
                                            break;
                                    }

                                    // Returning false marks the message as not consumed by this
                                    // callback.
                                    return false;
                                }
                            }, false);
                        }
                    }
                }
            });
        }

        // details
        {
            // A header click flips the row's expanded flag and records its position so the
            // following rebind knows which row to animate.
            holder.rowView.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    rows.get(position).setExpanded(!rows.get(position).isExpanded());
                    expandedPosition = position;
                    // Every row is rebound, so expanded flags and the animation target apply
                    // across the whole list.
                    notifyDataSetChanged();
                }
            });
        }

        // fill cells
        {
            // days offset from today
            String date_spr_str = "";
            // The offset is shown with a sign for future days, so 2 shows "+2", 0 shows "0" and -3
            // shows "-3".
            if (data.dayOffset > 0){
                date_spr_str = "";
                date_spr_str += "+";
            }
            date_spr_str += data.dayOffset;
            ((TextView)holder.rowView.findViewById(R.id.dys_tv)).setText(date_spr_str);

            // set Time Line
            if(!data.hasReservation) {
                holder.rowView.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
            }
            ((TextView)holder.rowView.findViewById(R.id.time_tv)).setText(data.timeText);
            ((TextView)holder.rowView.findViewById(R.id.resource_tv)).setText(data.resourceText);
            ((TextView)holder.rowView.findViewById(R.id.employee_tv)).setText(data.employeeText);
            ((TextView)holder.rowView.findViewById(R.id.title_tv)).setText(data.titleText);
        }

        // 5. If expanded
        {
            // Expanded task rows show the task details section with empty texts collapsed;
            // expanded reservation rows fill the shared details container through
            // SearchResultHelper.
            if( rows.get(position).isExpanded() ) {

                if(rows.get(position).reservationId == -1)
                {
                    holder.rowView.findViewById(R.id.fragment_td_details).setVisibility(View.VISIBLE);
                    holder.rowView.findViewById(R.id.fragment_rsv_details).setVisibility(View.GONE);

                    if (data.descText == null || data.descText.isEmpty()) {
                        holder.rowView.findViewById(R.id.row2_descr_tv).setVisibility(View.GONE);
                    } else {
                        ((TextView) holder.rowView.findViewById(R.id.row2_descr_tv)).setText(data.descText);
                        holder.rowView.findViewById(R.id.row2_descr_tv).setVisibility(View.VISIBLE);
                    }

                    if (data.descText == null || data.progressText == null || data.progressText.isEmpty()) {
                        holder.rowView.findViewById(R.id.row2_progress_tv).setVisibility(View.GONE);
                    } else {
                        ((TextView) holder.rowView.findViewById(R.id.row2_progress_tv)).setText(data.progressText);
                        holder.rowView.findViewById(R.id.row2_progress_tv).setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // The details container is filled anew on each bind of an expanded reservation
                    // row, using that row's reservation id.
                    new SearchResultHelper().bindDetails(activity,
                            dataSource, ((LinearLayout)holder.rowView.findViewById(R.id.item_details_container_ll)),
                            rows.get(position).reservationId, "");
                    holder.rowView.findViewById(R.id.fragment_td_details).setVisibility(View.GONE);
                    holder.rowView.findViewById(R.id.fragment_rsv_details).setVisibility(View.VISIBLE);
                }


                holder.rowView.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);
                holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);

                // The edit icon opens the appointment editor for reservation rows and the task
                // editor otherwise, each started with its own request code.
                holder.rowView.findViewById(R.id.row_edit_ico).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent addScheduleActivity;
                        if(data.hasReservation) {
                            addScheduleActivity = new Intent(activity, AddAppointmentActivity.class);
                            addScheduleActivity.putExtra("appointment_db_id", rows.get(position).reservationId);
                            activity.startActivityForResult(addScheduleActivity, 23047);
                        }
                        else {
                            addScheduleActivity = new Intent(activity, CreateTaskActivity.class);
                            addScheduleActivity.putExtra("td", rows.get(position).taskId);

                            addScheduleActivity.putExtra("rd", rows.get(position).reservationId);
                            addScheduleActivity.putExtra("sd", rows.get(position).startTs);

                            activity.startActivityForResult(addScheduleActivity, 23042);
                        }
                    }
                });

                // Only the clicked row fades in; other expanded rows appear without animation.
                if(position == expandedPosition)
                    animateDetails((LinearLayout)holder.rowView.findViewById(R.id.item_details_container_ll), true);
            }
            else {
                ((TextView)holder.rowView.findViewById(R.id.row2_descr_tv)).setText("");
                ((TextView)holder.rowView.findViewById(R.id.row2_progress_tv)).setText("");
                // Collapsed rows have their detail texts cleared and the edit icon hidden, so a
                // recycled view shows nothing from a previous row.
                holder.rowView.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);
                holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.GONE);

                // The row that was just collapsed fades out; any other collapsed row hides its
                // details at once.
                if(position == expandedPosition)
                    animateDetails((LinearLayout)holder.rowView.findViewById(R.id.item_details_container_ll), false);
                else
                    holder.rowView.findViewById(R.id.item_details_container_ll).setVisibility(View.GONE);
            }
        }

        // 6. set row colors
        applyRowStyle(holder, data);
    }

    @Override
    public int getItemCount() {

        // The count is the full model size, including rows that buildRow rejects and that bind as
        // hidden.
        if(rows == null)
            return 0;
        else
            return rows.size();
    }
    // ****** end adapter

    /**
     * Holds the inflated row layout.
     **/
    public static class RowViewHolder extends RecyclerView.ViewHolder{

        /**
         * The root LinearLayout of the inflated row; every cell is looked up from it with
         * findViewById on each bind.
         */
        public LinearLayout rowView;

        public RowViewHolder(LinearLayout passedView){
            super(passedView);
            rowView = passedView;
        }
    }
}
