/*
 * Builds and shows a filtered list of to-do entries, some of them linked to reservation records,
 * and keeps those linked entries in step with the reservations. Three filter settings (which kind
 * of entry, how many days ahead, whether completed entries show) are read from shared preferences
 * in onCreate, changed through menuCallback and saved again by updateHeaderIcons. Each reload
 * computes dueLimit and the header icons on the UI thread, then runs ReloadTask. Its background
 * thread first calls syncTasks to update or insert linked tasks, then rebuildList to filter rows
 * and hand a new adapter back to the UI thread through uiHandler. onResume triggers the reload
 * unless onActivityResult set skipRefresh just before it.
 */
package gmin.app.reservations.ts.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.todolist.TodoListAdapter;
import app.todolist.TaskRowItem;
import app.todolist.OptionsMenuHelper;

import app.data.DbHelper;
import app.data.FooterAnimator;
import app.data.ReservationDb;
import app.data.TodoTaskStore;
import app.data.UiUtils;
import app.data.ContentRow;
import app.data.ActionPopup;
import app.data.ConfigDbSetup;

import backup.BackupShare;
import app.report.ReportExporter;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ToDoTasksActivity extends Activity{

            final private boolean loadingEnabled=false;
    
            int pendingRequest=-1;
    
            private RecyclerView recyclerView;
            private RecyclerView.LayoutManager layoutManager;
            private RecyclerView.Adapter adapter;
    
            private Activity activity=this;
            ConfigDbSetup prefsStore=null;
            DbHelper dbHelper=null;
            /**
             * Created in onCreate on the main thread, so every Runnable posted to it from
             * rebuildList and reload runs on the UI thread, where views may be touched.
             */
            Handler uiHandler=null;
            private FooterAnimator footerAnimator;
    
            // 1 = calendar items only, 2 = tasks only, 3 = both
            int showMode=3;
            // 1 = today, 2 = two days, 3 = seven days, 4 = month, 5 = all
            int limitMode=5;
            // 0 = open tasks only, 1 = including completed
            int doneFilter=1;
    
            /**
             * Upper bound in epoch milliseconds for a task's stored due time, set by
             * computeDueLimit; rows due later are dropped in rebuildList, and the same value goes
             * to the report export. It stays 0 until computeDueLimit runs with limitMode between 1
             * and 5.
             */
            long dueLimit;
    
            /**
             * SharedPreferences file and keys for the three filter settings; onCreate reads them
             * with defaults 3, 5 and 1, matching the field initialisers, and updateHeaderIcons
             * writes them back.
             */
            String prefsName="tdp";
            String keyShowMode="vm";
            String keyLimitMode="lm";
            String keyDoneFilter="vc";

            /**
             * Static, so one flag is shared by every instance. onActivityResult sets it before
             * onResume runs, and onResume skips one reload while it is true, then clears it.
             */
            static boolean skipRefresh =false;
    
    
            /**
             * Filled in onCreate from the current theme attributes; because the fields are static,
             * every reader sees the values from the most recently created instance.
             */
            static int textColorDark1;
            static int textColorDark2;
            static int textColorDark4;
            static int textColorRed7;
            static int textColorOrange;
            static int textColorLightPurple;
            static int textColorWhite;
            static int textColorOrangeAlt;
    
            static int textColorRed1;
            static int textColorRed2;
            static int textColorRed3;
            static int textColorRed4;
            static int textColorRed5;
            static int textColorRed6;
            static int textColorTrd;
    
    
    
            @Override
            protected void onCreate(Bundle savedInstanceState){
                super.onCreate(savedInstanceState);
    
    
                // The theme is applied before the colors are resolved, so getThemeColor reads the
                // attributes from that theme.
                UiUtils.applyActivityTheme(activity);
                textColorDark1 = UiUtils.getThemeColor(activity, R.attr.textColor_d1);
                textColorDark2 = UiUtils.getThemeColor(activity, R.attr.textColor_d2);
                textColorDark4 = UiUtils.getThemeColor(activity, R.attr.textColor_d4);
                textColorRed7 = UiUtils.getThemeColor(activity, R.attr.textColor_r7);
                textColorOrange = UiUtils.getThemeColor(activity,R.attr.textOrangeColor);
                textColorLightPurple = UiUtils.getThemeColor(activity, R.attr.textLightPurpleColor);
                textColorWhite = UiUtils.getThemeColor(activity, R.attr.textWhiteColor);
    
                textColorOrangeAlt = UiUtils.getThemeColor(activity,R.attr.textOrangeColor);
          
                 textColorRed1 = UiUtils.getThemeColor(activity, R.attr.textColor_r1);
                 textColorRed2 = UiUtils.getThemeColor(activity, R.attr.textColor_r2);
                 textColorRed3 = UiUtils.getThemeColor(activity, R.attr.textColor_r3);
                 textColorRed4 = UiUtils.getThemeColor(activity, R.attr.textColor_r4);
                 textColorRed5 = UiUtils.getThemeColor(activity, R.attr.textColor_r5);
                 textColorRed6 = UiUtils.getThemeColor(activity, R.attr.textColor_r6);
                 textColorTrd = UiUtils.getThemeColor(activity, R.attr.textColor_trd);
    
                // Android requires requestWindowFeature to run before setContentView; the opposite
                // order throws.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setContentView(R.layout.todo_tasks_act);



               
    
                prefsStore=new ConfigDbSetup(getApplicationContext());
                dbHelper=new DbHelper(getApplicationContext());
    
                uiHandler=new Handler();
    
                // Any failure while reading preferences is ignored, and the field defaults stay in
                // force. The list is not loaded here; the first load comes from onResume, since
                // skipRefresh starts false.
                try{
                    SharedPreferences prefs=getSharedPreferences(prefsName,Context.MODE_PRIVATE);
                    showMode=prefs.getInt(keyShowMode,3);
                    limitMode =prefs.getInt(keyLimitMode, 5);
                    doneFilter=prefs.getInt(keyDoneFilter,1);
                }catch(Exception e){ }
    
    
                findViewById(R.id.refresh_btn).setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Re-runs the whole pipeline with the current filters, including the
                        // reservation sync.
                        reload();
                    }
                });
    
                findViewById(R.id.back_btn).setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
    
                        // Same result as the hardware back key handled in onKeyDown.
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
    
                    }
                });
    
    
                findViewById(R.id.create_btn).setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
    
                        Intent intent=new Intent(activity, CreateTaskActivity.class);
                        // Request code 23042 makes onActivityResult clear skipRefresh on an OK
                        // result, so onResume reloads and the new task appears.
                        ToDoTasksActivity.this.startActivityForResult(intent,23042);
    
                    }
                });
    
    
                findViewById(R.id.menu_btn).setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
    
                        OptionsMenuHelper dlg=new OptionsMenuHelper();
                        // The menu reports the chosen id to menuCallback as message.arg1.
                        dlg.showMenu(activity,menuCallback);

                    }
                });
    
    
    
    
                // No adapter is set here; rebuildList attaches one after the first reload.
                layoutManager = new LinearLayoutManager(activity);
    
                recyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
                recyclerView.setLayoutManager(layoutManager);
    
    
                footerAnimator=new FooterAnimator();
                footerAnimator.setupFooterMenu(activity);
    
    
            }
    
    
            /**
             * Builds a label from the limit and what codes used by limitMode and showMode: the
             * text for the limit, a space, then the text for the kind of entry. A limit outside 1
             * to 5 returns an empty string, and a what outside 1 to 3 leaves only the limit text
             * with its trailing space.
             */
            public static String buildFilterLabel(int what,int limit,int doFilter,Activity activity) {
    
                String text = "";
    
                int resid=0;
                if(limit == 1 ) resid= R.string.text_Today;
                else if(limit == 2 ) resid= R.string.text_in2days;
                else if(limit == 3 ) resid= R.string.text_in7days;
                else if(limit == 4 ) resid= R.string.text_inMonth;
                else if(limit == 5 ) resid= R.string.text_All;
                else return text;
    
                text=activity.getString(resid)+" ";
    
                if(what==1){
                    text=text+activity.getString(R.string.text_CalendarItems);
                }else if(what==2){
                    text=text+activity.getString(R.string.text_TasksOnly);
                }else if(what==3){
                    text=text+activity.getString(R.string.text_CalendarItems)+" + "+activity.getString(R.string.text_TasksOnly);
                }
    
                return text;
            }
    
    
    
    
    
            ///// Async Call
    
            class ReloadTask extends AsyncTask<Void,Void,Integer> {
                public ReloadTask(){
                }
                protected void onPreExecute(){
    
                }
                //The code to be executed in a background thread.
                protected Integer doInBackground(Void... pars){

                    // syncTasks must come first, so the linked tasks it inserts or moves are
                    // already in the store when rebuildList reads it.
                    syncTasks();
                    rebuildList();

                    return 1;
                }
                protected void onPostExecute(Integer par){
                }
            }
    
    
            /**
             * Synchronized on the activity, so two overlapping ReloadTasks rebuild one after the
             * other instead of interleaving. It reads the filter fields as they are when it runs,
             * not as they were when the task started.
             */
            private synchronized void rebuildList(){
    
    
                ArrayList<TaskRowItem> items=new ArrayList<TaskRowItem>();
    
                Calendar cal=Calendar.getInstance();
                Calendar calTasks=Calendar.getInstance();
    
                // Builds yesterday 23:59:59 and today 23:59:59, keeping the millisecond part of
                // now; a time inside that window counts as day distance 0.
                calTasks.add(Calendar.DAY_OF_MONTH,-1);
                calTasks.set(Calendar.HOUR_OF_DAY, 23);
                calTasks.set(Calendar.MINUTE, 59);
                calTasks.set(Calendar.SECOND, 59);
                long timeStartDay=calTasks.getTimeInMillis();
                calTasks.add(Calendar.DAY_OF_MONTH,1);
                long timeEndDay=calTasks.getTimeInMillis();
    
    
                List<ContentRow> tasks=TodoTaskStore.getAllTodoTasks(activity, dbHelper );
    
                for(ContentRow item : tasks){
    
                    // Filters run in this order: stored due time past dueLimit, kind of entry
                    // against showMode (rsv_id -1 marks a stand-alone task), then completed
                    // entries when doneFilter is 0. The due check uses the task's stored due time,
                    // even for rows whose time below comes from the reservation.
                    if(item.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts))>dueLimit) continue;
                    if(showMode==2 && item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))!= -1) continue ;
                    if(showMode==1 && item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))== -1) continue ;
                    if(item.getValues().getAsInteger(activity.getString(R.string.tc_todotask_done))!=0 && doneFilter==0 ) continue ;
    
                    // Tasks linked to a reservation without a subitem take the reservation's
                    // current time; others use their own due time. If the reservation is gone,
                    // getReservationTime returns -1, which lies decades before today, so the day
                    // loop below passes the 5370 cap and the row is skipped.
                    if(item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))!= -1 && item.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id))== -1 ){
                        long timeCpl=getReservationTime(item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)),activity,dbHelper);
                        cal.setTimeInMillis(timeCpl);
                    }else{
                        cal.setTimeInMillis( item.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)));
                    }
    
    
                    // distance in days from today, positive for future items
                    int dTm=0;
                    // Counts whole day steps needed to move the time into today's window. Example:
                    // an item at 10:00 tomorrow is after timeEndDay, and one step back gives 10:00
                    // today, so dTm is 1; 10:00 yesterday is before timeStartDay, and one step
                    // forward gives dTm -1. Items more than 5370 steps away are dropped instead of
                    // looping further.
                    if(cal.getTimeInMillis()>timeEndDay){
                        while (cal.getTimeInMillis()>timeEndDay){
                            cal.add(Calendar.DAY_OF_MONTH,-1);
                            dTm++;
                            if(dTm>5370) break;
                        }
                        if(dTm>5370) continue ;
                    }else{
                        if(cal.getTimeInMillis()<timeStartDay){
                            while (cal.getTimeInMillis()<timeStartDay){
                                cal.add(Calendar.DAY_OF_MONTH,1);
                                dTm--;
                                if(dTm<-5370) break;
                            }
                            if(dTm<-5370) continue ;
                        }
                    }
    
    
    
                    // limitMode 1 keeps only today, 2 keeps yesterday to tomorrow, 3 and 4 keep up
                    // to 7 and 31 days either way, and 5 adds no day limit here, leaving only
                    // dueLimit.
                    if(limitMode==1){
                        if( dTm!=0 ) continue ;
                    }else if(limitMode==2){
                        if(dTm<-1 || dTm>1) continue ;
                    }else if(limitMode==3){
                        if(dTm<-7 || dTm>7) continue ;
                    }else if(limitMode==4){
                        if(dTm<-31 || dTm>31) continue ;
                    }
    
    
                    // Only the task id, subitem id and reservation id go into the row item; the
                    // adapter also receives dbHelper and the three filter values.
                    TaskRowItem ti=new TaskRowItem(item.getId(),item.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)),item.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)));
                    items.add(ti);
                }
    
                // Built on the background thread but attached only inside the posted Runnable,
                // since views must be changed on the UI thread.
                adapter = new TodoListAdapter(this, dbHelper, items, showMode, limitMode,doneFilter);
    
    
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setAdapter(adapter);
                    }
                });
    
                // Hides the spinner that reload showed; it is posted after the adapter Runnable,
                // and the handler runs them in that order.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout runningPg=(RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl);
                        runningPg.setVisibility(View.GONE);
                    }
                });
            }
    
    
    
    
            ///// Menu Actions
    
            private void reload(){
                // dueLimit and the saved preferences are updated on the calling thread before the
                // task starts, so the background pass sees the new limit. Callers are the refresh
                // button, menuCallback and onResume.
                computeDueLimit();
                updateHeaderIcons();
    
                // Posted rather than set directly, so it is queued behind Runnables posted
                // earlier, such as a previous rebuild hiding the spinner.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout runningPg=(RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl);
                        runningPg.setVisibility(View.VISIBLE);
                    }
                });
                new ReloadTask().execute();
            }
    
        /**
         * Builds a time from the reservation's stored year, month, day, hour and minute, with
         * seconds 0 and the millisecond part of now left in. The stored month goes straight into
         * Calendar.MONTH, which counts January as 0. Returns -1 when no reservation has that id.
         */
        public static long getReservationTime(long rsvId, Activity activity, DbHelper dbHelper){
            ContentValues rsvValues= ReservationDb.getById(rsvId,activity,dbHelper);
            if(rsvValues==null) return -1;
    
            Calendar cal=Calendar.getInstance();
            cal.set(Calendar.YEAR,rsvValues.getAsInteger(activity.getString(R.string.tc_rsv_year)));
            cal.set(Calendar.MONTH,rsvValues.getAsInteger(activity.getString(R.string.tc_rsv_month)));
            cal.set(Calendar.DAY_OF_MONTH,rsvValues.getAsInteger(activity.getString(R.string.tc_rsv_day)));
            cal.set(Calendar.HOUR_OF_DAY,rsvValues.getAsInteger(activity.getString(R.string.tc_rsv_hour)));
            cal.set(Calendar.MINUTE,rsvValues.getAsInteger(activity.getString(R.string.tc_rsv_minute)));
            cal.set(Calendar.SECOND,0);

            return cal.getTimeInMillis();
    
        }
    
            /**
             * For each reservation within 33 days of now, either moves its linked task to the
             * reservation time or inserts a new linked task. If the reservation list is null, the
             * method returns before resetRdbIds runs.
             */
            private void syncTasks(){
    
    
                // One ContentValues object is reused; it is cleared at the top of each loop pass,
                // so fields from the previous reservation are not written again.
                ContentValues values=new ContentValues();
                // Window of 33 days on either side of now. The long cast matters: 33*86400000 is
                // 2,851,200,000, more than an int can hold, so int arithmetic would overflow.
                ArrayList<ContentRow> activityItems=ReservationDb.getReservationsInRange(activity, dbHelper, System.currentTimeMillis()-((long )33 *86400000), ((long )33*86400000)+ System.currentTimeMillis());
                if(activityItems==null) return ;
    
    
                // Each reservation later overwrites year through minute and sets seconds to 0, so
                // only the millisecond part of now carries over into the stored due time.
                Calendar cal=Calendar.getInstance();
                cal.set(Calendar.SECOND,0);
                cal.set(Calendar.SECOND,1);
                cal.set(Calendar.MINUTE,0);
                cal.set(Calendar.HOUR_OF_DAY,0);
    
                // resetRdbIds runs before the id map is read and before any task in this pass is
                // marked with rdb id 9; deleteExpiredTasks runs only after every reservation has
                // been handled.
                TodoTaskStore.resetRdbIds(activity, dbHelper);
                // Maps a reservation id to a pair of task id and stored due time; a reservation
                // with no entry falls back to {-1,-1} below and gets a new task.
                final HashMap<Long,long[]> todoKeys= TodoTaskStore.getTaskIdMap(activity, dbHelper);
    
                for(ContentRow activityRsv : activityItems){
    
                    values.clear();
    
                    cal.set(Calendar.YEAR,activityRsv.getValues().getAsInteger(activity.getString(R.string.tc_rsv_year)));
                    cal.set(Calendar.MONTH,activityRsv.getValues().getAsInteger(activity.getString(R.string.tc_rsv_month)));
                    cal.set(Calendar.DAY_OF_MONTH,activityRsv.getValues().getAsInteger(activity.getString(R.string.tc_rsv_day)));
                    cal.set(Calendar.HOUR_OF_DAY,activityRsv.getValues().getAsInteger(activity.getString(R.string.tc_rsv_hour)));
                    cal.set(Calendar.MINUTE,activityRsv.getValues().getAsInteger(activity.getString(R.string.tc_rsv_minute)));
                    cal.set(Calendar.SECOND,0);
    
                    long[] keys=todoKeys.get(activityRsv.getId());
                    if(keys==null) keys=new long[]{-1,-1};
                    long todoTaskId = keys[0];
                    long todoTaskDueTs = keys[1];
    
                    // done is written as 0 only when the minute differs; otherwise it stays as it
                    // is, and only the rdb id and due time are rewritten. Example: a stored due
                    // time of 10:00:00.123 and a new one of 10:00:00.456 fall in the same minute,
                    // so done is kept.
                    if(todoTaskId  != -1){
    
                        if(cal.getTimeInMillis()/(60*1000)!=todoTaskDueTs/(60*1000)){ // Time ends with 0 sec, so should compare minutes
                            // reset DONE when anything has changed from original
                            values.put(activity.getString(R.string.tc_todotask_done),0);
                        }
    
                        values.put(activity.getString(R.string.tc_rdb_id),9);
                        values.put(activity.getString(R.string.tc_todotask_due_ts),cal.getTimeInMillis());
                        TodoTaskStore.updateTodoTask(todoTaskId,values, activity, dbHelper);
    
                    }
    
                    if(todoTaskId == -1){
                        values.clear();
                        // A new linked task starts with done time -1 and carries the reservation
                        // id, so rebuildList treats it as a calendar item rather than a
                        // stand-alone task.
                        values.put(activity.getString(R.string.tc_todotask_due_ts),cal.getTimeInMillis());
                        values.put(activity.getString(R.string.tc_todotask_done_ts),-1);
                        values.put(activity.getString(R.string.tc_todotask_rsv_id),activityRsv.getId());
                        values.put(activity.getString(R.string.tc_rdb_id),9);
                        TodoTaskStore.insertTodoTask(values, activity, dbHelper);
                    }
    
                }
    
    
                TodoTaskStore.deleteExpiredTasks(activity, dbHelper);
    
    
            }
    
    
    
            @Override
            protected void onActivityResult(int requestCode,int resultCode, Intent data){
                super.onActivityResult(requestCode, resultCode, data);
    
                // Any non-OK result skips the next reload, except for request 23037, which falls
                // through and sets the same flag further down. onActivityResult runs before
                // onResume, so this flag decides whether that onResume reloads.
                if(resultCode!= Activity.RESULT_OK && requestCode!=23037 ){
                    skipRefresh =true;
                    return ;
                }

    
    
                // Stores the folder access and writes the report only if the backup target exists
                // afterwards. The return leaves skipRefresh unchanged.
                if(requestCode==17032){
    
                        BackupShare bcp = new BackupShare();
                        bcp.saveFolderAccess(activity, data);
    
                        if (bcp.hasFolderAccess(getApplicationContext())) {
                            ConfigDbSetup.migrateBcpPath(getApplicationContext());
                            // Uses the same filter values and dueLimit that the last reload used.
                            ReportExporter.exportTasksReport(showMode,limitMode,doneFilter,dueLimit,activity,dbHelper);
                        }
    
                       return ;
                }

                // The history and timeline screens use 23037, so returning from them never
                // reloads; an OK result for 23042 or 23047 does reload.
                if(      requestCode==23037      ) skipRefresh =true;
                if(       requestCode==23042 || requestCode==23047       ) skipRefresh =false;
            }
    
    
            /**
             * Receives ids from the main options menu and from the three popup menus, which are
             * given this same callback, so a popup choice comes back here as a new message. Each
             * filter change calls reload, which also saves the settings. Every branch, including
             * an unknown id, returns true.
             */
            final Handler.Callback menuCallback=new Handler.Callback(){
                public boolean handleMessage(Message message){
                    int msg = message.arg1 ;
                    boolean res=true;
    
                    if( msg==R.id.limit_today  ){
                        limitMode =1;
                        reload();
                    }else if( msg==R.id.limit_in2days   ){
                        limitMode =2;
                        reload();
                    }else if( msg==R.id.limit_in7days   ){
                        limitMode =3;
                        reload();
                    }else if( msg==R.id.limit_inMonth   ){
                        limitMode =4;
                        reload();
                    }else if( msg==R.id.limit_all    ){
                        limitMode =5;
                        reload();
                        
                    }else if( msg==R.id.act_opt_what2show  ){
                        // The popups only offer choices; the state changes when their item ids
                        // arrive in the branches below.
                        ActionPopup.showPopupMenu(activity,menuCallback,R.layout.todo_what_dlg,new int[]{R.id.what_tasks_only,R.id.what_cal_only,R.id.what_booth},activity.getString(R.string.text_Data),findViewById(R.id.menu_btn));
                    }else if( msg==R.id.act_opt_listLength   ){
                        ActionPopup.showPopupMenu(activity,menuCallback,R.layout.todo_limit_dlg,new int[]{R.id.limit_today,R.id.limit_in2days,R.id.limit_in7days,R.id.limit_inMonth,R.id.limit_all},activity.getString(R.string.text_Limit),findViewById(R.id.menu_btn));
                    }else if( msg==R.id.act_opt_showDone  ){
                        ActionPopup.showPopupMenu(activity,menuCallback,R.layout.todo_show_done_dlg,new int[]{R.id.what_plus_completted,R.id.what_open_only},activity.getString(R.string.text_Data),findViewById(R.id.menu_btn));
    
                    }else if( msg==R.id.what_cal_only    ){
                        showMode=1;
                        reload();
                    }else if( msg==R.id.what_tasks_only    ){
                        showMode=2;
                        reload();
                    }else if( msg==R.id.what_booth  ){
                        showMode=3;
                        reload();
                    }else if( msg==R.id.what_plus_completted  ){
                        doneFilter=1;
                        reload();
                    }else if( msg==R.id.what_open_only  ){
                        doneFilter=0;
                        reload();
    
                    }
                    else if( msg==R.id.act_opt_save2file   ) {
                        BackupShare bcp = new BackupShare();
    
                        // When no backup target exists, this call only asks for it. The report is
                        // written when the target already exists, or after the folder result with request
                        // 17032.
                        if(!bcp.hasFolderAccess(activity)){
                            bcp.requestFolderAccess(activity);
                        }else{
                            ReportExporter.exportTasksReport(showMode,limitMode,doneFilter,dueLimit,activity,dbHelper);
                        }
                    }
    
                    else if( msg==R.id.act_opt_history  ){
                        Intent intent=new Intent(activity,gmin.app.reservations.ts.free.history.ActHistoryLog.class);
                        // The current showMode travels as extra md; request 23037 keeps the list
                        // from reloading when the user returns.
                        intent.putExtra("md",showMode);
                        ToDoTasksActivity.this.startActivityForResult(intent,23037);
                    }
                    else if( msg==R.id.act_opt_timeline  ){
                        Intent intent=new Intent(activity,ActTimeLineRsv.class);
                        intent.putExtra("md",showMode);
                        ToDoTasksActivity.this.startActivityForResult(intent,23037);
                    }
    
                    else res =  true;
                    return res;
                }
            } ;
    
    
    
            private void updateHeaderIcons(){
    
                // Settings are saved with commit, which writes synchronously, before the icons
                // change; a failure is ignored and the icons still update.
                try{
                    SharedPreferences prefs=getSharedPreferences(prefsName,Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putInt(keyShowMode,showMode);
                    editor.putInt(keyLimitMode, limitMode);
                    editor.putInt(keyDoneFilter,doneFilter);
                    editor.commit();
                }catch(Exception e){ }
    
                if(doneFilter==0){
                    ((ImageView)findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_notdoneonly) ;
                }else{
                    ((ImageView)findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_withdone) ;
                }
    
                // showMode 1 shows the calendar icon, 2 the task icon, 3 both, and any other value
                // hides both.
                if(showMode==2){
                    findViewById(R.id.hdr_ico_calitems).setVisibility(View.GONE);
                    findViewById(R.id.hdr_ico_taskitems).setVisibility(View.VISIBLE);
                }else if(showMode==1){
                    findViewById(R.id.hdr_ico_calitems).setVisibility(View.VISIBLE);
                    findViewById(R.id.hdr_ico_taskitems).setVisibility(View.GONE);
                }else if(showMode==3){
                    findViewById(R.id.hdr_ico_calitems).setVisibility(View.VISIBLE);
                    findViewById(R.id.hdr_ico_taskitems).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.hdr_ico_calitems).setVisibility(View.GONE);
                    findViewById(R.id.hdr_ico_taskitems).setVisibility(View.GONE);
                }
    
    
    
                // Limit icons 2 to 5 come from theme attributes, while the today icon is a fixed
                // drawable; an unknown limitMode leaves the old icon in place.
                if(limitMode ==1){
                    ((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(R.drawable.ic_listlen_0d) ;
                }else if(limitMode ==2){
                    ((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(UiUtils.getThemeResourceId(activity,R.attr.ic_listlen_2d_drawable)) ;
                }else if(limitMode ==3){
                    ((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(UiUtils.getThemeResourceId(activity,R.attr.ic_listlen_7d_drawable)) ;
                }else if(limitMode ==4){
                    ((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(UiUtils.getThemeResourceId(activity,R.attr.ic_listlen_30d_drawable)) ;
                }else if(limitMode ==5){
                    ((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(UiUtils.getThemeResourceId(activity,R.attr.ic_listlen_all_drawable)) ;
                }else{
                    return ;
                }
    
            }
    
    
    
    
    
    
    
            /**
             * Sets dueLimit to today at 23:58:00, with the millisecond part of now, moved forward
             * by the list length: nothing for 1, one day for 2, seven days for 3, one calendar
             * month for 4 and ten years for 5. Any other limitMode returns without touching
             * dueLimit.
             */
            private void computeDueLimit(){
                Calendar cal=Calendar.getInstance();
                cal.set(Calendar.SECOND,0);
                cal.set(Calendar.MINUTE,58);
                cal.set(Calendar.HOUR_OF_DAY,23);
    
                if(limitMode ==1){
    
                }else if(limitMode ==2){
                    cal.add(Calendar.DAY_OF_MONTH,1);
                }else if(limitMode ==3){
                    cal.add(Calendar.DAY_OF_MONTH,7);
                }else if(limitMode ==4){
                    cal.add(Calendar.MONTH,1);
                }else if(limitMode ==5){
                    cal.add(Calendar.YEAR,10);
                }else{
                    return ;
                }
                dueLimit=cal.getTimeInMillis();
            }
            
            
           
    
    
            @Override
            public boolean onCreateOptionsMenu(Menu menu) {
    
                // Shows the custom menu instead; returning false keeps the system options menu
                // from being displayed.
                OptionsMenuHelper dlg = new OptionsMenuHelper();
                dlg.showMenu(activity,menuCallback);
                return false;
            }
           
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Back ends the screen with RESULT_OK, the same as the back button; other keys get
                // the default handling.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        setResult(Activity.RESULT_OK);
                        finish();
                        return true;
                }
                return super.onKeyDown(keyCode, event);
            }
           
    
    
            @Override
            protected void onStart() {
                super.onStart();
            }
    
            @Override
            public void onConfigurationChanged (Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
            }
    
            @Override
            protected void onDestroy() {
    
                // Closed only here; the helper is created in onCreate.
                if(dbHelper!=null) dbHelper.close();
                super.onDestroy();
            }
    
            @Override
            protected void onPause() {
                super.onPause();
            }
    
            @Override
            protected void onResume() {
                super.onResume();
                // Reloads on every return to the foreground unless onActivityResult asked to skip;
                // the flag is then cleared, so only one resume is skipped.
                if(!skipRefresh) reload();
                skipRefresh =false;
            }
        }
