/*
 * Schedules, cancels and fires reservation reminders. The static scheduleAlarms and cancelAlarms
 * read one reservation row, derive each reminder's trigger minute with
 * ReminderPicker.computeReminderTime, and register or cancel an exact AlarmManager broadcast to
 * AlarmReceiver, identified by a request code built from that minute. onHandleIntent sends "ST"
 * and "RM" intents to dispatchAction, which applies one of those two methods to every reservation
 * getDueReminders returns. It sends "AT" intents to a ReminderThread that runs under a static wake
 * lock. The thread matches reservations whose reminder minute equals the alarm's minute, queues
 * SMS texts for a separate SMS service, posts status-bar notifications, broadcasts alert lists
 * in-process and starts AlarmAudioService.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.LinearLayout;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.rmd.AlarmAudioService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.data.ConfigDbSetup;
import app.data.ContentRow;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.NotificationHelper;
import app.data.ReminderPicker;
import app.data.ReservationDb;
import app.data.TimeFormatter;
import app.data.UserDao;
import app.data.VehicleDao;
import app.power.WakeLockManager;

/**
 * IntentService hands intents one at a time to onHandleIntent on a single worker thread, so an
 * "AT" intent that waits on its ReminderThread delays any queued "ST" or "RM" intent.
 */
public class ReminderService extends IntentService {

    Context appContext;
    /**
     * Filled in the constructor with "ST" and "RM"; onHandleIntent tests each incoming action
     * against it to decide whether the intent goes to dispatchAction.
     */
    private IntentFilter actionFilter = new IntentFilter();

    public ReminderService() {
        // The string passed to super names the IntentService worker thread.
        super("XTRH");
        String ACTION_SCHEDULE = "ST";
        actionFilter.addAction(ACTION_SCHEDULE);
        String ACTION_REMOVE = "RM";
        actionFilter.addAction(ACTION_REMOVE);
    }

    /**
     * Static so that onDestroy, onHandleIntent and the static helpers all see the same lock; null
     * means no lock has been acquired or the last one was released.
     */
    private static PowerManager.WakeLock wakeLock = null;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // Covers a lock still held when the service is torn down; clearing the field afterwards
        // lets a later acquireWakeLock take a fresh lock.
        if (wakeLock!=null) if (wakeLock.isHeld()) {
            WakeLockManager wlm = new WakeLockManager();
            wlm.release(getApplicationContext(), wakeLock);
            wakeLock = null;
        }

        super.onDestroy();
    }

    public static final String WAKE_LOCK_TAG = "hr3:lt:WL7A43k93aU";
    public static String getWakeLockTag() {
        return WAKE_LOCK_TAG;
    }

    public static boolean hasSmsService(Context context) {
        boolean ver_ok = false;
        // -- check if service is present
        Intent srv = new Intent();
        // The service is looked up by explicit package and class name, both read from string
        // resources, not by an action.
        srv.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcD));

        // With an explicit component the query lists the service only if it is installed and
        // resolvable; an empty list makes the method return false.
        List<ResolveInfo> list = context.getPackageManager().queryIntentServices(srv, 0);
        if (list.size() > 0) {
            ver_ok = true;
            for (ResolveInfo info : list) {
                // ... info is not used
            }
        }

        return ver_ok;
    }

    public static void acquireWakeLock(Context context) {
        // Acquires only when no lock is held, so repeated calls do not stack locks, while a lock
        // that was released or has timed out is replaced.
        if (wakeLock==null || !wakeLock.isHeld()) {
            WakeLockManager wlm = new WakeLockManager();
            wakeLock = wlm.acquire(context, getWakeLockTag());
        }
    }

    public static void releaseWakeLock(Context context) {
        // Both checks together make a second call with nothing held a no-op; nulling the field
        // lets the next acquireWakeLock start fresh.
        if (wakeLock!=null) if (wakeLock.isHeld()) {
            WakeLockManager wlm = new WakeLockManager();
            wlm.release(context, wakeLock);
            wakeLock = null;
        }
    }

    public static void cancelDailyAlarms(Context context) {
        // The arrays pair up into two times of day, 00:00:16 and 00:03:16, each moved to the
        // following date below. PendingIntent matching ignores extras, so the date only fills
        // extras; what identifies the cancelled alarm is the AlarmReceiver component, action "AT",
        // no data URI and request code 0.
        int[] HOUR = {0, 0};
        int[] MINUTE = {0, 3};
        int[] SECOND = {16, 16};

        for ( int i=0; i<HOUR.length; i++) {
            try {
                AlarmManager alarmMgr;
                PendingIntent alarmIntent;
                Intent intent;

                alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                intent = new Intent(context, AlarmReceiver.class);

                Calendar t = Calendar.getInstance();
                t.setTimeInMillis(System.currentTimeMillis());
                t.set(Calendar.HOUR_OF_DAY, HOUR[i]);
                t.set(Calendar.MINUTE, MINUTE[i]);
                t.set(Calendar.SECOND, SECOND[i]);

                // -- ensure it's the next day ...
                t.add(Calendar.DATE, 1);

                intent.setAction("AT");
                intent.putExtra("ry", t.get(Calendar.YEAR));
                intent.putExtra("rm", t.get(Calendar.MONTH));
                intent.putExtra("rd", t.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("rh", t.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", t.get(Calendar.MINUTE));

                // FLAG_UPDATE_CURRENT returns the existing PendingIntent when one matches; cancel
                // then removes any alarm registered with it and does nothing when none exists.
                alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                alarmMgr.cancel(alarmIntent);
            }
            catch (Exception e) {
                // A failure is printed and the loop goes on to the next time.
                e.printStackTrace();

            }
        }
    }

    public static void cancelAlarms(Context context, long cal_rsv_id) {
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;
        Intent intent;

        // Rebuilds exactly the PendingIntent scheduleAlarms created for the same reservation (same
        // component, action, request code and data URI) so that AlarmManager.cancel finds it.
        alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService( Context.ALARM_SERVICE );
        DbHelper dbHelper = new DbHelper(context);
        ContentValues row = ReservationDb.getById(cal_rsv_id, context, dbHelper);
        // With no row there is nothing to cancel, so the method returns before touching the alarm
        // manager.
        if (row==null) return;

        Calendar t = Calendar.getInstance();

        intent = new Intent( context, AlarmReceiver.class );
        // A mode of -1 means no reminder of this kind; any larger value is passed to
        // computeReminderTime to get the trigger time.
        if (row.getAsInteger(context.getString(R.string.tc_rsv_reminder_mode)) > -1) {
            // Cancel the alarm of the reminder
            // set a definitive second value
            t.set(Calendar.SECOND, 0);

            // Seconds were pinned to 0 just before, and this five-field set leaves them untouched,
            // so the event time lands on a whole minute; milliseconds keep the value from
            // getInstance.
            t.set(row.getAsInteger(context.getString(R.string.tc_rsv_year)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_month)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_day)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_minute)));
            // computeReminderTime maps the mode and the event's epoch millis to the reminder's
            // epoch millis; every extra and the request code below derive from that minute.
            t.setTimeInMillis(ReminderPicker.computeReminderTime(row.getAsInteger(context.getString(R.string.tc_rsv_reminder_mode)), t.getTimeInMillis()));

            intent.setAction("AT");
            intent.putExtra("id", cal_rsv_id);
            intent.putExtra("ry", t.get(Calendar.YEAR));
            intent.putExtra("rm", t.get(Calendar.MONTH));
            intent.putExtra("rd", t.get(Calendar.DAY_OF_MONTH));
            intent.putExtra("rh", t.get(Calendar.HOUR_OF_DAY));
            intent.putExtra("rhm", t.get(Calendar.MINUTE));

            // One code per minute of the year: day of year times 3600 plus hour times 60 plus
            // minute. Hour and minute add at most 1439, below 3600, so minutes on different days
            // never share a code. Example: day 32 at 14:05 gives 115200 + 840 + 5 = 116045. The
            // same minute in another year gives the same code.
            int requestCode = t.get(Calendar.DAY_OF_YEAR) * 60 * 60 + t.get(Calendar.HOUR_OF_DAY) * 60 + t.get(Calendar.MINUTE);
            // The data URI carries the same number, so intents for different minutes also differ
            // under Intent.filterEquals, not only by request code.
            intent.setData(Uri.parse("myalarms://"+requestCode));

            alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.cancel(alarmIntent);
        }
        // The SMS reminder has its own mode but reuses t and intent, overwriting the extras; if
        // both modes yield the same minute, both blocks target the same PendingIntent.
        if (row.getAsInteger(context.getString(R.string.tc_rsv_sms_reminder_mode)) > -1) {
            // Cancel the alarm of the SMS reminder
            // set a definitive second value
            t.set(Calendar.SECOND, 0);

            t.set(row.getAsInteger(context.getString(R.string.tc_rsv_year)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_month)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_day)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_minute)));

            t.setTimeInMillis(ReminderPicker.computeReminderTime(row.getAsInteger(context.getString(R.string.tc_rsv_sms_reminder_mode)), t.getTimeInMillis()));

            intent.setAction("AT");
            intent.putExtra("id", cal_rsv_id);
            intent.putExtra("ry", t.get(Calendar.YEAR));
            intent.putExtra("rm", t.get(Calendar.MONTH));
            intent.putExtra("rd", t.get(Calendar.DAY_OF_MONTH));
            intent.putExtra("rh", t.get(Calendar.HOUR_OF_DAY));
            intent.putExtra("rhm", t.get(Calendar.MINUTE));

            int requestCode = t.get(Calendar.DAY_OF_YEAR) * 60 * 60 + t.get(Calendar.HOUR_OF_DAY) * 60 + t.get(Calendar.MINUTE);
            intent.setData(Uri.parse("myalarms://"+requestCode));

            alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.cancel(alarmIntent);
        }

        dbHelper.close();
    }

    /**
     * Schedule reminders related to a reservation's date-time
     */
    public static void scheduleAlarms(Context context, long cal_rsv_id) {
        // Registers one exact wake-up alarm per active reminder kind of the reservation, and only
        // when its computed time is still in the future.
        AlarmManager alarmMgr;
        PendingIntent alarmIntent;
        Intent intent;

        alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService( Context.ALARM_SERVICE );
        DbHelper dbHelper = new DbHelper(context);
        ContentValues row = ReservationDb.getById(cal_rsv_id, context, dbHelper);
        if (row==null) return;

        Calendar t = Calendar.getInstance();
        // now is captured before t is moved to the reservation's date and gives the future test
        // below its reference point.
        long now = t.getTimeInMillis();

        intent = new Intent( context, AlarmReceiver.class );
        if (row.getAsInteger(context.getString(R.string.tc_rsv_reminder_mode)) > -1) {
            // Schedule alarm from Reminder
            // set a definitive second value
            t.set(Calendar.SECOND, 0);

            t.set(row.getAsInteger(context.getString(R.string.tc_rsv_year)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_month)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_day)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_minute)));

            long millis = ReminderPicker.computeReminderTime(row.getAsInteger(context.getString(R.string.tc_rsv_reminder_mode)), t.getTimeInMillis());

            // Reminder times at or before now are skipped, so rescheduling after a reminder has
            // passed registers nothing for it.
            if ( millis > now) {
                t.setTimeInMillis(millis);

                intent.setAction( "AT" );
                intent.putExtra("id", cal_rsv_id);
                intent.putExtra("ry", t.get(Calendar.YEAR));
                intent.putExtra("rm", t.get(Calendar.MONTH));
                intent.putExtra("rd", t.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("rh", t.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", t.get(Calendar.MINUTE));

                int requestCode = t.get(Calendar.DAY_OF_YEAR) * 60 * 60 + t.get(Calendar.HOUR_OF_DAY) * 60 + t.get(Calendar.MINUTE);
                intent.setData(Uri.parse("myalarms://"+requestCode));

                // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, and
                // setting an alarm with an equal PendingIntent replaces the earlier one, so
                // scheduling the same reservation twice leaves one alarm per minute.
                alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, millis, alarmIntent);
            }
        }
        // Same rules as the block above; because both kinds use the same request-code formula,
        // equal reminder minutes collapse into one alarm, and the thread that alarm starts handles
        // both kinds for that minute.
        if (row.getAsInteger(context.getString(R.string.tc_rsv_sms_reminder_mode)) > -1) {
            // Schedule the alarm of the SMS reminder
            // set a definitive second value
            t.set(Calendar.SECOND, 0);

            t.set(row.getAsInteger(context.getString(R.string.tc_rsv_year)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_month)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_day)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    row.getAsInteger(context.getString(R.string.tc_rsv_minute)));

            long millis = ReminderPicker.computeReminderTime(row.getAsInteger(context.getString(R.string.tc_rsv_sms_reminder_mode)), t.getTimeInMillis());

            if ( millis > now) {
                t.setTimeInMillis(millis);

                intent.setAction( "AT" );
                intent.putExtra("id", cal_rsv_id);
                intent.putExtra("ry", t.get(Calendar.YEAR));
                intent.putExtra("rm", t.get(Calendar.MONTH));
                intent.putExtra("rd", t.get(Calendar.DAY_OF_MONTH));
                intent.putExtra("rh", t.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("rhm", t.get(Calendar.MINUTE));

                int requestCode = t.get(Calendar.DAY_OF_YEAR) * 60 * 60 + t.get(Calendar.HOUR_OF_DAY) * 60 + t.get(Calendar.MINUTE);
                intent.setData(Uri.parse("myalarms://"+requestCode));

                alarmIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmMgr, AlarmManager.RTC_WAKEUP, millis, alarmIntent);
            }
        }

        dbHelper.close();
    }

    /**
     * Handles scheduling and cancelling of reminder calls
     */
    public static void dispatchAction(Context context, String action, String tmp) {
        // -- remove any daily alarm
        cancelDailyAlarms(context);

        // reschedule reminders for reservations which have time and need for reminder
        ArrayList<ContentRow> list;

        // Before this, the two daily alarms are cleared; then ACTION_SCHEDULE or ACTION_REMOVE is
        // applied to each reservation getDueReminders returns for the current time. Any other
        // action string changes no reservation alarm.
        DbHelper dbHelper = new DbHelper(context);

        try {
            // A failed query is printed and treated like an empty list, so only the daily alarms
            // get cancelled.
            list = ReservationDb.getDueReminders(context, dbHelper, System.currentTimeMillis());
        }
        catch (Exception e0) { e0.printStackTrace(); list=null; }

        if (list!=null && list.size()!=0) {
            for (ContentRow row : list) {
                // scheduleAlarms and cancelAlarms each reload the row by id through their own
                // DbHelper.
                if (ACTION_SCHEDULE.equals(action)) scheduleAlarms(context, row.getId());
                else if (ACTION_REMOVE.equals(action)) cancelAlarms(context, row.getId());
            }
        }

        dbHelper.close();
    }

    /**
     * Sets the "alen" flag in the preferences file named after the package, then resets and starts
     * AlarmAudioService; commit writes synchronously, so the flag is stored before the service
     * starts.
     */
    private void enableAlarmAudio () {
        String PREFS_NAME = getApplicationContext().getPackageName();
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putBoolean("alen", true);
        prefsEditor.commit();

        AlarmAudioService.reset(getApplicationContext());
        Intent intent1 = new Intent(getApplicationContext(), AlarmAudioService.class);
        startService(intent1);
    }

    /**
     * Builds the text shown next to a reminder's date. The configured label option picks the
     * source: the title (or the persons' names when the title is blank), the persons' names, the
     * vehicle registration, or else the group name. Returns an empty string for a negative id, a
     * null context or config, or a missing reservation; otherwise the result is never blank.
     */
    private String buildReminderLabel (long reservation_id, Context context, DbHelper dbHelper, ConfigDbSetup configDbSetup) {
        String text = "";

        if (reservation_id<0) return text;
        if (context == null || configDbSetup == null) return text;

        // -- get the reservation
        ContentValues r = ReservationDb.getById(reservation_id, context, dbHelper);
        if (r == null) return text;

        ContentValues g = CustomGroupDao.getGroupValuesById(r.getAsLong(context.getResources().getString(R.string.tc_rsv_grp_id)), context, dbHelper);
        String vehicle;
        vehicle = VehicleDao.getRegistrationNo(r.getAsLong(context.getString(R.string.tc_rsv_vehicle_id)), context, dbHelper);

        ContentValues ctv;
        // parseInt throws NumberFormatException when the stored config value is not a number.
        int label_code = Integer.parseInt(configDbSetup.getConfigValue(context.getResources().getString(R.string.app_cfg_param_use_as_label)));
        if (label_code == context.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            // -- the title/topic
            ArrayList<Long> ids;
            text = r.getAsString(context.getString(R.string.tc_rsv_title));
            if (text.trim().length()==0) {
                // get the person(s)
                ids = ReservationDb.parseIds(r.getAsString(context.getString(R.string.tc_rsv_persons_list)));
                if (ids.size() > 0) {
                    text="";
                    // Each person is written as surname, a space only when a first name follows,
                    // then first name, with persons joined by ", ". Example: surname "A" with name
                    // "B", then a person with no surname and name "C", gives "A B, C". Persons
                    // whose values are not found are skipped without a separator.
                    for (Long id : ids) {
                        ctv = UserDao.getUserNameValues(id, context, dbHelper);
                        if (ctv == null) continue;
                        if (text.length()>0) text = text + ", ";
                        if (ctv.getAsString(context.getString(R.string.tc_user_surname)).length()>0) {
                            text = text + ctv.getAsString(context.getString(R.string.tc_user_surname));
                            // -- only fname and lname separared by space
                            if (!ctv.getAsString(context.getString(R.string.tc_user_name)).isEmpty()) text = text + " ";
                        }
                        text =  text + ctv.getAsString(context.getString(R.string.tc_user_name));
                    }
                }
            }
        }
        else if (label_code == context.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
            // -- the name(s) from userslist
            text = "";
            // Same name rule as the title fallback; if no person resolves, text stays empty and
            // the group fallback further down applies.
            ArrayList<Long> ids = ReservationDb.parseIds(r.getAsString(context.getString(R.string.tc_rsv_persons_list)));
            if (ids.size() > 0) {
                for (Long id : ids) {
                    ctv = UserDao.getUserNameValues(id, context, dbHelper);
                    if (ctv == null) continue;
                    if (text.length()>0) text = text + ", ";
                    if (ctv.getAsString(context.getString(R.string.tc_user_surname)).length()>0) {
                        text = text + ctv.getAsString(context.getString(R.string.tc_user_surname));
                        // -- only fname and lname separared by space
                        if (!ctv.getAsString(context.getString(R.string.tc_user_name)).isEmpty()) text = text + " ";
                    }
                    text =  text + ctv.getAsString(context.getString(R.string.tc_user_name));
                }

            }
        }
        else if (label_code==context.getResources().getInteger(R.integer.OPT_LABEL_USE_VEHICLE) &&
                !vehicle.isEmpty()) {
            // -- the vehicle
            text = vehicle;
        }
        else if (g!=null) {
            // -- the group name ..or nothing
            text = g.getAsString(context.getResources().getString(R.string.tc_cugrp_name));
        }

        // - if the text is empty, try something anyway....
        if (text.trim().length()==0 && g!=null) {
            // -- the group name ..or nothing
            text = g.getAsString(context.getResources().getString(R.string.tc_cugrp_name));
        }

        // something ... avoid a totally empty string
        if (text.trim().length()==0) {
            // Reached after the group fallback: vehicle mode with an empty registration drops to
            // the group branch, and any blank result takes the group name when a group exists.
            // Only when that is also blank does the label become " ...".
            text = " ...";
        }

        return text;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action, stuff;

        action = intent.getAction();
        stuff = intent.getStringExtra("notificationId");

        String strNtfChannelId = getString(R.string.text_NC_ID_BgProcessing);
        // On API 26+ a silent, importance-none channel is created and startForeground is called
        // with a minimal notification (id 100). A service started through startForegroundService
        // must call startForeground shortly after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(strNtfChannelId, getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_NONE);
            nc.setShowBadge(false);
            nc.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            NotificationManagerCompat notifManager = NotificationManagerCompat.from(getApplicationContext());
            notifManager.createNotificationChannel(nc);

            startForeground(
                    100,
                    new NotificationCompat.Builder(getApplicationContext(), strNtfChannelId)
                            .setContentTitle(getString(R.string.app_name))
                            .setSmallIcon(R.drawable.stbar_bgtask)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher))
                            .setSound(null, AudioManager.STREAM_NOTIFICATION)
                            .setPriority(NotificationCompat.PRIORITY_MIN)
                            .setAutoCancel(true)
                            .setContentText(getString(R.string.text_dataPreparation).replace(":",""))
                            .build());
        }

        // "ST" and "RM" match the filter and go to dispatchAction with their action; of the
        // remaining actions only "AT" does anything.
        if (actionFilter.matchAction(action)) {
            // schedule the reminders and SMS messages
            dispatchAction(appContext, action, stuff);
        }
        else if (!action.equals("BT") && action.equals("AT")) {
            // keep the device awake 5 minutes, as long as the thread of this service is running
            acquireWakeLock(getApplicationContext());

            // The wake lock is taken before the thread starts. Each date field defaults to -1 when
            // its extra is missing.
            alarmThread = new ReminderThread (appContext,
                    intent.getIntExtra("ry", -1),
                    intent.getIntExtra("rm", -1),
                    intent.getIntExtra("rd", -1),
                    intent.getIntExtra("rh", -1),
                    intent.getIntExtra("rhm", -1));
            alarmThread.start();

            boolean b;
            long threshold = System.currentTimeMillis();
            int delay_timeout_millis = 300000; // if the thread stalls for this many milliseconds release the lock after

            // Polls until the thread ends or 300000 ms (five minutes) pass, keeping the service
            // and its wake lock alive for the thread's work; if the thread runs longer, the lock
            // is released while it continues.
            do {
                b = alarmThread.isAlive();
            } while ( b && (System.currentTimeMillis() - threshold < delay_timeout_millis));

            releaseWakeLock(getApplicationContext());
        }
    }

    ReminderThread alarmThread;
    /**
     * Handles one alarm minute. It compares each due reservation's SMS and alert reminder minute
     * with the minute given to the constructor, collects SMS jobs and alert entries, then hands
     * them on. As an inner class it uses the outer service for strings, preferences and
     * enableAlarmAudio.
     */
    class ReminderThread extends Thread {
        Context context;
        int year;
        int month;
        int date;
        int hour;
        int minute;

        DbHelper dbHelper = null;
        Handler handler = null;

        public ReminderThread (Context context, int y, int m, int d, int h, int min) {
            this.context = context;

            dbHelper = new DbHelper(this.context);

            this.year = y;
            this.month = m;
            this.date = d;
            this.hour = h;
            this.minute = min;
        }

        @Override
        public void run() {
            super.run();

            String descr;

            // Only year, month, day, hour and minute come from the alarm; seconds and milliseconds
            // stay those of the current moment.
            Calendar t = Calendar.getInstance();
            t.set(Calendar.YEAR, year);
            t.set(Calendar.MONTH, month);
            t.set(Calendar.DAY_OF_MONTH, date);
            t.set(Calendar.HOUR_OF_DAY, hour);
            t.set(Calendar.MINUTE, minute);

            ConfigDbSetup configDbSetup = new ConfigDbSetup(context);

            String label, item_label;

            // -- Alert Mode List
            ArrayList<String> dta = new ArrayList<>();
            ArrayList<String> ita = new ArrayList<>();

            dta.clear();
            ita.clear();

            // -- SMS Mode list
            ArrayList<String> cta = new ArrayList<>();
            ArrayList<String> tta = new ArrayList<>();
            ArrayList<String> sta = new ArrayList<>();

            cta.clear(); tta.clear(); sta.clear();

            ContentValues
                    user=null,
                    tcv = null;

            // - read all reservations to schedule-sms those that need that
            ArrayList<ContentRow> list = ReservationDb.getDueReminders(context, dbHelper, t.getTimeInMillis());
            // Reservations are queried as of the alarm's minute, and the whole body below runs
            // only when that query returns rows.
            if (list!=null && list.size()!=0) {
                // schedule next for all -- we don't erase
                dispatchAction(context, ACTION_SCHEDULE, "");

                // c starts at today's midnight with seconds 0; the five-field sets below replace
                // year through minute but leave seconds at 0.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);

                LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.leftMargin = 5;

                long tmp;
                int k, m;
                // k and m are the last used indexes into the SMS and alert lists; -1 means nothing
                // collected, which the blocks after the loop test.
                k = -1; // -- sms
                m = -1; // -- alert


                int back_y, back_d;
                for (ContentRow row : list) {
                    ContentValues r = row.getValues();
                    // Rows in the cached state are skipped, as are rows whose reminder and SMS
                    // modes are both -1.
                    if (r.getAsInteger(context.getString(R.string.tc_rsv_state)) == context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE))
                        continue;
                    if (r.getAsInteger(context.getString(R.string.tc_rsv_reminder_mode)) == -1 && r.getAsInteger(context.getString(R.string.tc_rsv_sms_reminder_mode)) == -1)
                        continue;

                    // - do for sms send
                    if (r.getAsInteger(context.getString(R.string.tc_rsv_sms_reminder_mode)) > -1) {
                        c.set(r.getAsInteger(context.getString(R.string.tc_rsv_year)),
                                r.getAsInteger(context.getString(R.string.tc_rsv_month)),
                                r.getAsInteger(context.getString(R.string.tc_rsv_day)),
                                r.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                                r.getAsInteger(context.getString(R.string.tc_rsv_minute)));
                        tmp = c.getTimeInMillis();
                        c.setTimeInMillis(ReminderPicker.computeReminderTime(r.getAsInteger(context.getString(R.string.tc_rsv_sms_reminder_mode)), tmp));

                        // Matching is per minute: a reservation is handled only when its computed
                        // reminder time falls in the same year, month, day, hour and minute as the
                        // alarm, so reminders for other minutes wait for their own alarms.
                        if (year == c.get(Calendar.YEAR) && month == c.get(Calendar.MONTH) && date == c.get(Calendar.DAY_OF_MONTH) &&
                                hour == c.get(Calendar.HOUR_OF_DAY) && minute == c.get(Calendar.MINUTE)) {

                            ArrayList<Long> pp = ReservationDb.parseIds(r.getAsString(context.getString(R.string.tc_rsv_persons_list)));
                            for (Long p : pp) {
                                // One SMS per listed person. Persons not found, or whose phone
                                // number trims to fewer than 4 characters, are skipped.
                                user = UserDao.getUserValues(p, context, dbHelper);

                                // -- abort if the user was not found
                                if (user == null) continue;

                                // -- get a formatted name from here
                                label = UserDao.formatUserName(context, dbHelper, p, 2);

                                // -- get the person's tel numb
                                descr = user.getAsString(context.getString(R.string.tc_user_tel_no));

                                // - The telephone no. must have a minimum length
                                if (descr.trim().length() < 4) continue;

                                // - build the message
                                c.setTimeInMillis(tmp);
                                // - strict retreival of elements
                                String text = configDbSetup.getConfigValue(context.getString(R.string.appCfg_msgRmdTemplate));
                                // c was reset to the event time just above, so the date
                                // placeholder shows the reservation's start, not the reminder
                                // time. Each replace substitutes every literal occurrence of its
                                // placeholder.
                                text = text.replace(context.getString(R.string.smsPattern_date), TimeFormatter.formatDateTime(context, c));

                                // - append messages for schedule
                                text = text.replace(context.getString(R.string.smsPattern_duration), TimeFormatter.formatDuration(context,
                                        r.getAsInteger(context.getString(R.string.tc_rsv_duration))));

                                // The last argument of formatUserName selects the name form; form
                                // 2, used above, gives the label stored in cta.
                                text = text.replace(context.getString(R.string.smsPattern_fname), UserDao.formatUserName(context, dbHelper, p, 0));
                                text = text.replace(context.getString(R.string.smsPattern_name), UserDao.formatUserName(context, dbHelper, p, 1));

                                text = text.replace(context.getString(R.string.smsPattern_employee), EmployeeRepository.formatEmployeeName(context, dbHelper, r.getAsLong(context.getString(R.string.tc_rsv_emp_id)), 2));

                                // The vehicle placeholder is replaced only when the vehicle id is
                                // 0 or more and its values are found and non-empty; otherwise the
                                // placeholder stays in the text.
                                if (r.getAsLong(context.getString(R.string.tc_rsv_vehicle_id)) >= 0L) {
                                    tcv = VehicleDao.readValues(r.getAsLong(context.getString(R.string.tc_rsv_vehicle_id)), context, dbHelper);
                                    if (tcv != null) {
                                        if (tcv.size() > 0)
                                            text = text.replace(context.getString(R.string.smsPattern_vehicle), tcv.getAsString(context.getString(R.string.tc_veh_registration_no)));
                                        tcv = null;
                                    }
                                }

                                text = text.replace(context.getString(R.string.smsPattern_signature), configDbSetup.getConfigValue(context.getString(R.string.app_cfg_param_sms_sign)));

                                // The three lists grow in step, so index k of cta, tta and sta
                                // holds the label, phone number and text of the same message.
                                k++;
                                cta.add(k, label);
                                tta.add(k, descr);
                                sta.add(k, text);
                            }
                        }
                    } // -- sms need in schedule

                    // -- do for alert display, where it applies
                    if (r.getAsInteger(context.getString(R.string.tc_rsv_reminder_mode)) > -1) {
                        c.set(r.getAsInteger(context.getString(R.string.tc_rsv_year)),
                                r.getAsInteger(context.getString(R.string.tc_rsv_month)),
                                r.getAsInteger(context.getString(R.string.tc_rsv_day)),
                                r.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                                r.getAsInteger(context.getString(R.string.tc_rsv_minute)));
                        tmp = c.getTimeInMillis();
                        c.setTimeInMillis(ReminderPicker.computeReminderTime(r.getAsInteger(context.getString(R.string.tc_rsv_reminder_mode)), tmp));

                        if (year == c.get(Calendar.YEAR) && month == c.get(Calendar.MONTH) && date == c.get(Calendar.DAY_OF_MONTH) &&
                                hour == c.get(Calendar.HOUR_OF_DAY) && minute == c.get(Calendar.MINUTE)) {
                            // m counts matched alert reminders starting from 0.
                            ++m;
                            if (m == 0) {
                                back_y = c.get(Calendar.YEAR);
                                back_d = c.get(Calendar.MONTH);
                                back_d = c.get(Calendar.DAY_OF_MONTH);
                            }

                            // -- read out the label, done as the code indicated & as the available data allows it
                            label = buildReminderLabel(row.getId(), context, dbHelper, configDbSetup);
                            // - avoid empty line(s)
                            if (label.trim().length() == 0) label = " ...";

                            // buildReminderLabel returns "" when the reservation cannot be read,
                            // hence the " ..." guard above. c is set back to the event time so the
                            // formatted date is the reservation's start.
                            c.setTimeInMillis(tmp);
                            // - get a label in the date-time scheme of app's locale to be displayed with the notification's text
                            item_label = TimeFormatter.formatDateTime(context, c);
                            c.setTimeInMillis(tmp);

                            // dta and ita stay parallel: index m holds the date-time text and the
                            // label of the same reminder.
                            dta.add(m, item_label);
                            ita.add(m, label);

                            // The notification id below is the reservation id modulo
                            // Integer.MAX_VALUE, cast to int, which keeps non-negative ids in int
                            // range; id 2147483650 becomes 3.
                            item_label = item_label + "  " + label;
                            // -- show a notification on the status bar
                            NotificationHelper.showReminderNotification(context,
                                    ReminderService.this.getString(R.string.text_NC_ID_Notifications_stbar),
                                    ReminderService.this.getString(R.string.text_NCname_Notifications_stbar),
                                    (int) (row.getId() % (long) (Integer.MAX_VALUE)),
                                    item_label, R.drawable.notify_ico_rsv);
                        }
                    } // end "do for alert mode"
                } // -- end for records reading

                // -- send sms messages
                if (k>-1) {
                    // Messages are sent only when at least one was collected and the SMS service
                    // resolves; otherwise they are dropped. The lists travel as Serializable
                    // extras "cn", "tn" and "ts", and on API 26+ the service is started as a
                    // foreground service.
                    if (hasSmsService(context)) {
                        Intent intent = new Intent();
                        intent.setClassName(context.getString(R.string.libsms_pkg), context.getString(R.string.libsms_sms_srvcR));
                        intent.putExtra("an", context.getString(R.string.app_name));
                        intent.putExtra("cn", cta);
                        intent.putExtra("tn", tta);
                        intent.putExtra("ts", sta);

                        intent.setAction("RUN");

                        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O)  context.startService(intent);
                        else ContextCompat.startForegroundService(context, intent);
                    }
                }

                if (m > -1) {
                    String
                            PREFS_NAME = getApplicationContext().getPackageName(),
                            PREF_VALUE = "alen";
                    SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    // The flag is read before enableAlarmAudio sets it to true below, so the
                    // broadcast depends on the value stored before this alarm.
                    if (true == sharedPrefs.getBoolean(PREF_VALUE, false)) {
                        // -- pass the reminders on to the app's UI
                        Intent bcIntent = new Intent(context.getPackageName() + ".adu");
                        bcIntent.putExtra("dta", dta);
                        bcIntent.putExtra("ita", ita);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(bcIntent);
                    }
                    // Runs for every alarm minute with at least one matched alert, whether or not
                    // the broadcast was sent.
                    enableAlarmAudio();
                }

                if (dbHelper!=null) dbHelper.close();
            } // -- end there is any record to be scanned
        } // -- end inner thread definition
    } // -- end inner thread type

    // ... constants & vars
    public static final String ACTION_SCHEDULE = "ST";
    /**
     * These hold the same strings the constructor adds to actionFilter, so intents carrying them
     * reach dispatchAction, which compares the action against these constants.
     */
    public static final String ACTION_REMOVE = "RM";

}
