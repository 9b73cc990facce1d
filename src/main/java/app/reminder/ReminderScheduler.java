/*
 * Turns stored reminder rows into system alarms and handles the reminders that come due.
 * refreshReminders rebuilds the reminder rows from reservations and to-do tasks. It then calls
 * scheduleAlarms, which cancels the alarms recorded under the "rmdal" preference key, installs
 * exact wake-up alarms for the earliest reminders, records their request codes and sets a daily
 * alarm for just after midnight. fireDueReminders shows notifications, starts the alarm sound or
 * hands SMS reminders to SmsReminderSender, and stamps each handled row. It ends by calling
 * refreshReminders, so each pass also reschedules. Database triggers stay disabled for that whole
 * pass.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.rmd.AlarmAudioService;
import gmin.app.reservations.ts.free.rmd.BgWorkerAudio;
import gmin.app.reservations.ts.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.ts.free.rmd.ReminderReceiver2;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.ConfigDbSetup;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.DbTriggers;
import app.data.ContentRow;
import app.data.ReminderDao;
import app.data.ReservationDb;
import app.data.TimeFormatter;
import app.data.TodoTaskStore;
import app.data.UserDao;
import app.data.VehicleDao;
import app.data.NotificationHelper;

public class ReminderScheduler {

    //schedule all reminders to alarm
    public void scheduleAlarms(Context aContext, DbHelper aDb) {
        long timeNow = System.currentTimeMillis();
        Calendar rmdCal = Calendar.getInstance();

        ArrayList<ReminderAlarm> listAlarms = new ArrayList<>();
        // This package-named preferences file is shared with cancelAlarms, which reads back the
        // "rmdal" key written at the end of this method.
        SharedPreferences shPref = aContext.getSharedPreferences(aContext.getPackageName(), Context.MODE_PRIVATE);

        //first: cancel all scheduled alarms
        cancelAlarms(aContext);
        // Collects request codes as a comma-separated list such as "5,17,", and cancelAlarms skips
        // the empty piece after the trailing comma.
        StringBuilder installedIDs = new StringBuilder();

        rmdCal = Calendar.getInstance();

        //get reminders for alarm service
        // Reminders are read with flag 1 here and with flag 0 in fireDueReminders. For types 0 to
        // 3, a reminder is queued only while its reservation or task still exists.
        for (ContentRow cRow : ReminderDao.getReminders(aContext, aDb, 1)) {
            // For types 0 to 2 the parent id is looked up as a reservation, and for type 3 as a
            // to-do task.
            long parentId = cRow.getValues().getAsLong(aContext.getString(R.string.tc_rmd_parent_id));
            int rtcReminderType = cRow.getValues().getAsInteger(aContext.getString(R.string.tc_rmd_type));
            ContentValues currReservation;
            if (rtcReminderType == 0 || rtcReminderType == 1 || rtcReminderType == 2) {
                // skip missing reservations
                currReservation = ReservationDb.getById(parentId, aContext, aDb);
                if (currReservation == null || currReservation.size() == 0) continue;
                rmdCal.setTimeInMillis(cRow.getValues().getAsLong(aContext.getString(R.string.tc_rmd_ts)));  // set alarm time  stored in the DB
            } else if (rtcReminderType == 3) { // to-do task
                // skip missing tasks
                currReservation = TodoTaskStore.getTodoTaskValues(parentId, aContext, aDb);
                if (currReservation == null || currReservation.size() == 0) continue;
            }

            // The alarm time is always the stored reminder timestamp, and rmdCal does not feed
            // into it.
            ReminderAlarm tAlarm = new ReminderAlarm(cRow.getId(), parentId, cRow.getValues().getAsLong(aContext.getString(R.string.tc_rmd_ts)), rtcReminderType);
            listAlarms.add(tAlarm);
        }


        if (listAlarms.size() > 0) {
            // make sure alarms are sorted
            listAlarms.sort((a1, a2) -> compareAlarms(a1, a2));


            int maxAlarmsToInstall = 10;
            int alarmID = 0;
            // install the earliest alarms
            for (int i = 0; i < listAlarms.size(); i++) {
                // request code: minutes since 2023-01-01 00:00:01
                alarmID = (int) (((listAlarms.get(i).getTimestamp() - 1672531201000L) / 60000) % Integer.MAX_VALUE);
                scheduleAlarm(aContext, listAlarms.get(i), alarmID, false);
                installedIDs.append(alarmID).append(',');
                // The cap is checked only after the alarm at index i has been installed.
                if (i >= maxAlarmsToInstall) break;
            }
        }
        // remembered, so that the next call can cancel them
        shPref.edit().putString("rmdal", installedIDs.toString()).commit();

        // schedule the daily alarm
        scheduleDailyAlarm(aContext, 2);
    }

    /**
     * Sends types 0 to 3 to ReminderReceiver2 with the same action "AT", and the receiver tells
     * them apart by the "at" extra.
     */
    private void scheduleAlarm(Context aContext, ReminderAlarm aAlarm, int aAlarmID, boolean once) {
        AlarmManager rMgr = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        Intent rmdIntent = null;
        switch (aAlarm.getAlarmType()) {
            case 0:
            case 1:
            case 2:
            case 3:
                rmdIntent = new Intent(aContext, ReminderReceiver2.class);
                rmdIntent.setAction("AT");
                break;
        }

        //put a unique URI (dependent of alarm id) so that intent will be something different to others
        Uri myUri = Uri.parse("myalarms://" + aAlarmID);
        rmdIntent.setData(myUri);
        //add reminder type to be able to be handled differently
        rmdIntent.putExtra("at", aAlarm.getAlarmType());

        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so a rescheduled
        // reminder carries its current type. FLAG_IMMUTABLE satisfies the mutability flag required
        // when targeting Android 12 and later.
        PendingIntent rmdPend = PendingIntent.getBroadcast(aContext, aAlarmID, rmdIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        //  set WAKEUP alarm
        long syncAtTime = aAlarm.getTimestamp();
        // The alarm fires at the exact time even in Doze, and a time already past fires at once.
        AlarmManagerCompat.setExactAndAllowWhileIdle(rMgr, AlarmManager.RTC_WAKEUP, syncAtTime, rmdPend);
    }

    /**
     * Builds PendingIntents with the receivers and actions used when setting alarms and passes them
     * to cancel: the reminder alarms by the IDs (request code and data URI) the last call
     * installed, the daily alarm with request code 0 and no data URI. Any exception from cancel is
     * swallowed, so rescheduling goes on.
     */
    private void cancelAlarms(Context aContext) {
        AlarmManager rMgr = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent rmdPend;
        Intent rmdIntent;
        String installedIDs = aContext.getSharedPreferences(aContext.getPackageName(), Context.MODE_PRIVATE).getString("rmdal", "");
        // Each Intent is rebuilt with the same component, action and data URI as in scheduleAlarm,
        // so it matches the installed PendingIntent; extras play no part in that match.
        for (String alarmID : installedIDs.split(",")) {
            // An empty preference or the trailing comma produces empty pieces, which are skipped
            // before parseInt.
            if (alarmID.isEmpty()) continue;
            rmdIntent = new Intent(aContext, ReminderReceiver2.class);
            rmdIntent.setAction("AT");
            rmdIntent.setData(Uri.parse("myalarms://" + alarmID));
            rmdPend = PendingIntent.getBroadcast(aContext, Integer.parseInt(alarmID), rmdIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                rMgr.cancel(rmdPend);
            } catch (Exception ignored) {
            }
        }

        // cancel the daily alarm
        rmdIntent = new Intent(aContext, BootCompleteReceiver.class);
        rmdIntent.setAction("tsf938uk9fd5");
        rmdPend = PendingIntent.getBroadcast(aContext, 0, rmdIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (rmdPend != null) {
            try {
                rMgr.cancel(rmdPend);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets an inexact wake-up alarm for BootCompleteReceiver at 00:00:12 local time on the
     * following day.
     */
    private void scheduleDailyAlarm(Context aContext, int aAlarmID) {
        AlarmManager rMgr = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        Intent rmdIntent = new Intent(aContext, BootCompleteReceiver.class);
        rmdIntent.setAction("tsf938uk9fd5");
        //put a unique URI (dependent of alarm id) so that intent will be something different to others
        Uri myUri = Uri.parse("myalarms://" + aAlarmID);
        rmdIntent.setData(myUri);
        PendingIntent rmdPend = PendingIntent.getBroadcast(aContext, aAlarmID, rmdIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final Calendar rCal = Calendar.getInstance();

        // For example, a call at 15:30 resets the time to 00:00:12 of the same day, and add then
        // moves it to the next day. Calendar.add also rolls over month and year ends.
        rCal.set(Calendar.MILLISECOND, 0);
        rCal.set(Calendar.SECOND, 12);
        rCal.set(Calendar.MINUTE, 0);
        rCal.set(Calendar.HOUR_OF_DAY, 0);
        rCal.add(Calendar.DAY_OF_YEAR, 1);
        // set  time
        AlarmManagerCompat.setAndAllowWhileIdle(rMgr, AlarmManager.RTC_WAKEUP, rCal.getTimeInMillis(), rmdPend);
    }

    // compare by alarm time
    // reminders must be ordered by alarm time
    private static int compareAlarms(ReminderAlarm a1, ReminderAlarm a2) {
        return a1.compareTo(a2);
    }

    /**
     * One reminder's row id, parent id, alarm time and type, ordered by timestamp only. Equal
     * times compare as 0, and ArrayList.sort is stable, so such alarms keep their read order.
     */
    class ReminderAlarm implements Comparable<ReminderAlarm> {
        long dbId;
        long parentId;
        long timestamp;
        int alarmType;

        public ReminderAlarm(long aDbId, long aParent, long aTimestamp,  int aAlarmType) {
            dbId = aDbId;
            parentId = aParent;
            timestamp = aTimestamp;
            alarmType = aAlarmType;
        }

        @Override
        public int compareTo(ReminderAlarm rRow) {
            // Comparing with < and > avoids the overflow that casting a long difference to int
            // could cause.
            if (timestamp < rRow.timestamp) return -1;
            else if (timestamp > rRow.timestamp) return 1;
            else return 0;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public int getAlarmType() {
            return alarmType;
        }

        @Override
        public String toString() {
            return "rmd_ts: " + timestamp + " rtcAlarmType: " + alarmType + "  dbID: " + dbId;
        }
    }



    // fire reminders that are due right now:
    // show a notification or send an autoSMS
    public void fireDueReminders(Context aContext) {
        long timeNow = System.currentTimeMillis();
        Calendar rTs = Calendar.getInstance();
        // Uses its own DbHelper, which is closed at the end of this method.
        DbHelper dbHlp = new DbHelper(aContext);
        //lock trigger
        DbTriggers.setTriggersEnabled(aContext, dbHlp, 0);

        long rmdTs;
        long parentID;
        int reminderType;
        String reminderText;

        SharedPreferences shPref = aContext.getSharedPreferences(aContext.getPackageName(), Context.MODE_PRIVATE);
        // Notification IDs cycle from 10 to 200 and persist across runs, starting at 10 on first
        // use.
        int idNoty = shPref.getInt(aContext.getString(R.string.shPref_lastUsedRsvNotyficationID), 10);

        ContentValues currRemValues = new ContentValues();
        ContentValues currRsrvValues;
        boolean setOK;
        ReminderDao.prepareReminders(aContext, dbHlp);
        //walk through reminders  and fire notifications
        ArrayList<ContentRow> filteredRemindersList = ReminderDao.getReminders(aContext, dbHlp, 0);
        // These flags gather SMS failures over the whole loop, so only one error notification
        // follows however many SMS reminders failed.
        boolean smsServiceNotInstalled = false;
        boolean smsServiceNotPermited = false;
        boolean alarmStarted = false;
        for (ContentRow refCursor : filteredRemindersList) {
            parentID = refCursor.getValues().getAsLong(aContext.getString(R.string.tc_rmd_parent_id));
            reminderType = refCursor.getValues().getAsInteger(aContext.getString(R.string.tc_rmd_type));
            if (reminderType == 0 || reminderType == 1 || reminderType == 2) {
                currRsrvValues = ReservationDb.getById(parentID, aContext, dbHlp);
                if (currRsrvValues == null || currRsrvValues.size() == 0) continue;
                // Only reservations in the APPOINTMENT_STATE_OK state are handled. Others are
                // skipped and their lastfired timestamp stays unchanged.
                if (currRsrvValues.getAsInteger(aContext.getString(R.string.tc_rsv_state))!= aContext.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) )
                    continue;
                // for the sake of formatting date/time
                rTs.set(Calendar.MILLISECOND,0);
                rTs.set(Calendar.SECOND,0);
                // rmdTs becomes the reservation start built from the stored fields, which are
                // passed straight to Calendar.set.
                rTs.set(currRsrvValues.getAsInteger(aContext.getString(R.string.tc_rsv_year)),
                        currRsrvValues.getAsInteger(aContext.getString(R.string.tc_rsv_month)),
                        currRsrvValues.getAsInteger(aContext.getString(R.string.tc_rsv_day)),
                        currRsrvValues.getAsInteger(aContext.getString(R.string.tc_rsv_hour)),
                        currRsrvValues.getAsInteger(aContext.getString(R.string.tc_rsv_minute)));
                rmdTs = rTs.getTimeInMillis();
                reminderText = TimeFormatter.formatDateTime(aContext, rTs);
            } else if (reminderType == 3) {
                // to-do task
                currRsrvValues = TodoTaskStore.getTodoTaskValues(parentID, aContext, dbHlp);
                if (currRsrvValues == null || currRsrvValues.size() == 0) continue;
                // skip done tasks
                if (currRsrvValues.getAsInteger(aContext.getString(R.string.tc_todotask_done_ts))!=-1)
                    continue;
                // for the sake of formatting time
                rTs.setTimeInMillis(currRsrvValues.getAsLong(aContext.getString(R.string.tc_todotask_due_ts)));
                rmdTs = rTs.getTimeInMillis();
                reminderText = TimeFormatter.formatDateTime(aContext, rTs);
            } else {
                // For any other type, neither branch below sets setOK, so the reminder is never
                // stamped.
                rmdTs = 0;
                reminderText = "";
            }

            // an SMS reminder is sent only while the reservation is at least 1 minute ahead
            if (reminderType != 1 || rmdTs - timeNow >= 60000) {
                SmsReminderSender smsSend = new SmsReminderSender();
                setOK = false;
                // If the library is missing or lacks permissions, setOK stays false and the
                // reminder stays unstamped.
                if (reminderType == 1) {
                    if (!smsSend.isSmsLibAvailable(aContext)) {
                        smsServiceNotInstalled = true;
                    } else if (!smsSend.isSmsLibPermitted(aContext)) {
                        smsServiceNotPermited = true;
                    } else {       // use autoSMS
                        smsSend.sendReminders(aContext, dbHlp, parentID);
                        setOK = true;
                    }
                } else if (reminderType == 0 || reminderType == 2 || reminderType == 3) {
                    // The current id is passed and then incremented, so after 200 is used it
                    // becomes 201 and is reset to 10.
                    showNotification(aContext, dbHlp, parentID, reminderText, reminderType, idNoty++);
                    //prepare for next notification id to be used
                    if (idNoty > 200) idNoty = 10;
                    // start the alarm sound once, at the first notification
                    if (!alarmStarted) {
                        startAlarmAudio(aContext);
                        alarmStarted = true;
                    }
                    setOK = true;
                }

                // Only reminders that were sent or shown get a new lastfired timestamp.
                if (setOK) {// update timestamp for last change
                    currRemValues.clear();
                    currRemValues.put(aContext.getString(R.string.tc_rmd_lastfired_ts), System.currentTimeMillis());
                    ReminderDao.updateReminder(refCursor.getId(), currRemValues, aContext, dbHlp);
                }
            }
        }// while reminders


        //IF no sms library was found
        if (smsServiceNotInstalled || smsServiceNotPermited) {
            String rmdTxt = "";
            if (smsServiceNotInstalled)
                rmdTxt = "" + aContext.getString(R.string.text_Err_SmsLibNotInstalled);
            boolean askAgain = false;
            if (smsServiceNotPermited) {
                askAgain = true;
                rmdTxt = "" + aContext.getString(R.string.text_Err_SmsLibNotPermited);
            }
            NotificationHelper.showReservationNotification(aContext,
                    aContext.getString(R.string.text_NC_ID_Notifications_stbar),
                    aContext.getString(R.string.text_NCname_Notifications_stbar),
                    idNoty, rmdTxt, R.drawable.ic_stbar_autosms_error, askAgain);
        }
        // refresh the notifications ID
        SharedPreferences.Editor shPrefEd = shPref.edit();
        // Stores the next id to use, not the last one shown.
        shPrefEd.putInt(aContext.getString(R.string.shPref_lastUsedRsvNotyficationID), idNoty);
        shPrefEd.commit();

        // also refresh data in reminders
        refreshReminders(aContext, dbHlp);
        //unlock trigger
        DbTriggers.setTriggersEnabled(aContext, dbHlp, 1);
        dbHlp.close();
    }

    // remove ALL , add ALL
    public void refreshReminders(Context aContext, DbHelper aDb) {
        // Only expired rows are deleted. Rows are then inserted from current reservations and
        // tasks, and scheduleAlarms reinstalls alarms from the result.
        ReminderDao.deleteExpiredReminders(aContext, aDb);
        ArrayList<ContentValues> activeReminders = ReservationDb.getReminderValues(aContext, aDb);
        for (ContentValues cRow : activeReminders) {
            ReminderDao.insertReminder(cRow, aContext, aDb);
        }
        // todo list reminders
        activeReminders = TodoTaskStore.getActiveReminders(aContext, aDb);
        for (ContentValues cRow : activeReminders) {
            ReminderDao.insertReminder(cRow, aContext, aDb);
        }
        scheduleAlarms(aContext, aDb);
    }

    /**
     * Builds the text from the parent row and returns early if that row is missing. Type 0 uses
     * buildLabel and type 3 the task title, with " ..." used when the text is blank. Only types 0
     * and 3 post a notification here.
     */
    private void showNotification(Context aContext, DbHelper aDb, long aReminderParent, String aReminderText, int aReminderType, int aNotyID) {
        String noteText;
        String emptyLabel = " ...";

        ContentValues referedRsrv = null;
        ContentValues referedTask = null;

        if (aReminderType == 0 || aReminderType == 1 || aReminderType == 2) {
            referedRsrv = ReservationDb.getById(aReminderParent, aContext, aDb);
            if (referedRsrv == null || referedRsrv.size() == 0)
                return;
        }else if(aReminderType == 3) {
            referedTask = TodoTaskStore.getTodoTaskValues(aReminderParent, aContext, aDb);
            if (referedTask == null || referedTask.size() == 0)
                return;
        }
        if (aReminderType == 0) {
            String labelTxt = buildLabel(aReminderParent, aContext, aDb); //registration, clients' names, group of vehicles
            noteText = aReminderText + "  " + (labelTxt.trim().length() != 0 ? labelTxt : emptyLabel);
            //now show a notification
            NotificationHelper.showReminderNotification(aContext,
                    aContext.getString(R.string.text_NC_ID_Notifications_stbar),
                    aContext.getString(R.string.text_NCname_Notifications_stbar),
                    aNotyID,
                    noteText,
                    R.drawable.notify_ico_rsv);
        } else if (aReminderType == 3 && referedTask != null && referedTask.size() != 0) { //Task
            String taskTitle = referedTask.getAsString(aContext.getString(R.string.tc_todotask_title));
            noteText = aReminderText + "  " + (taskTitle.trim().length() != 0 ? taskTitle : emptyLabel);
            //now show a notification
            NotificationHelper.showReminderNotification(aContext,
                    aContext.getString(R.string.text_NC_ID_Notifications_stbar),
                    aContext.getString(R.string.text_NCname_Notifications_stbar),
                    aNotyID,
                    noteText,
                    R.drawable.task_noty_ico);
        }
    }

    /**
     * The "alen" flag is stored before the service is reset and started.
     */
    private void startAlarmAudio(Context aContext) {
        //remember this
        SharedPreferences.Editor shPrEd = aContext.getSharedPreferences(aContext.getPackageName(), Context.MODE_PRIVATE).edit();
        shPrEd.putBoolean("alen", true);
        shPrEd.commit();

        AlarmAudioService.reset(aContext);

        Intent startServiceIntent = new Intent(aContext, AlarmAudioService.class);

        try {
            // startService can throw when the app is in the background on newer Android. In that
            // case a WorkManager job with "act" set to "BB" is enqueued instead.
            aContext.startService(startServiceIntent);
        } catch (Exception exc) {
            // fall back to a background worker
            Data.Builder dta = new Data.Builder();
            dta.putString("act", "BB");
            Data inDta = dta.build();
            WorkRequest wkRqst = new OneTimeWorkRequest.Builder(BgWorkerAudio.class)
                    .setInputData(inDta)
                    .build();
            WorkManager mgr = WorkManager.getInstance(aContext);
            mgr.enqueue(wkRqst);
        }
    }

    /**
     * Returns an empty string for a negative id or a null context, and "" when the reservation is
     * missing. Otherwise it follows the configured label option: title, then people, then vehicle
     * registration. The group name is the fallback, and " ..." is used last.
     */
    private String buildLabel(long aReservation, Context aContext, DbHelper aDb) {
        String r = "";
        if (aReservation < 0 )  return r;
        if ( aContext == null ) return r;
        ContentValues refRow = ReservationDb.getById(aReservation, aContext, aDb);
        if (refRow == null) return "";
        ContentValues refGroupValues = CustomGroupDao.getGroupValuesById(refRow.getAsLong(aContext.getResources().getString(R.string.tc_rsv_grp_id)), aContext, aDb);
        String refVehicleValues = VehicleDao.getRegistrationNo(refRow.getAsLong(aContext.getString(R.string.tc_rsv_vehicle_id)), aContext, aDb);

        int labelType2;
        // The config value is parsed as an int, so a non-numeric value throws
        // NumberFormatException.
        labelType2 = Integer.parseInt(ConfigDbSetup.queryConfigValue(aContext, aContext.getResources().getString(R.string.app_cfg_param_use_as_label)));

        //get by priority  Title >> Name
        if (labelType2 == aContext.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            String rsvTitle = refRow.getAsString(aContext.getString(R.string.tc_rsv_title));
            if (rsvTitle.trim().length() == 0) {
                ArrayList<Long> tPeople = ReservationDb.parseIds(refRow.getAsString(aContext.getString(R.string.tc_rsv_persons_list)));
                // If the title is blank and nobody is listed, r is the blank title, and the
                // group-name fallback below replaces it.
                if (tPeople.size() > 0)
                    for (Long pRow : tPeople) {
                        ContentValues uValues = UserDao.getUserNameValues(pRow, aContext, aDb);
                        if (uValues == null) continue;
                        if (r.length() > 0) r += ", ";
                        // A surname S and a name N give "S N", with just one of them when the
                        // other is empty; several people are joined with ", ".
                        if (uValues.getAsString(aContext.getString(R.string.tc_user_surname)).length() > 0) {
                            r += uValues.getAsString(aContext.getString(R.string.tc_user_surname));
                            if (!uValues.getAsString(aContext.getString(R.string.tc_user_name)).isEmpty())
                                r += " ";
                        }
                        r += uValues.getAsString(aContext.getString(R.string.tc_user_name));
                    }
                else
                    r = rsvTitle;
            } else
                r = rsvTitle;
        } else if (labelType2 == aContext.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
            ArrayList<Long> tPeople = ReservationDb.parseIds(refRow.getAsString(aContext.getString(R.string.tc_rsv_persons_list)));
            if (tPeople.size() > 0)
                for (Long pRow : tPeople) {
                    ContentValues uValues = UserDao.getUserNameValues(pRow, aContext, aDb);
                    if (uValues == null) continue;
                    if (r.length() > 0) r += ", ";
                    if (uValues.getAsString(aContext.getString(R.string.tc_user_surname)).length() > 0) {
                        r += uValues.getAsString(aContext.getString(R.string.tc_user_surname));
                        if (!uValues.getAsString(aContext.getString(R.string.tc_user_name)).isEmpty())
                            r += " ";
                    }
                    r += uValues.getAsString(aContext.getString(R.string.tc_user_name));
                }
        } else if (labelType2 == aContext.getResources().getInteger(R.integer.OPT_LABEL_USE_VEHICLE) && !refVehicleValues.isEmpty()) {
            r = refVehicleValues;
        } else if (refGroupValues != null)
            r = refGroupValues.getAsString(aContext.getResources().getString(R.string.tc_cugrp_name));

        // Any label that is still blank, for example people whose name lookups all failed, falls
        // back to the group name.
        if (r.trim().length() == 0 && refGroupValues != null)
            r = refGroupValues.getAsString(aContext.getResources().getString(R.string.tc_cugrp_name));

        if (r.trim().length() == 0) r = " ...";
        return r;
    }

}
