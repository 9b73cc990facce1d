/*
 * Hands reservation reminders to a separate SMS library app that runs as a service.
 * isSmsLibAvailable checks that the library's service resolves, and isSmsLibPermitted checks that
 * the library holds its sending permissions. ReminderScheduler checks both before calling
 * sendReminders. sendReminders fills the configured template for each person on a reservation and
 * sends names, numbers and texts as three parallel lists in one intent.
 */
package app.reminder;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.ReservationDb;
import app.data.TimeFormatter;
import app.data.UserDao;
import app.data.VehicleDao;

import app.util.AnalyticsTracker;
import app.util.AppDialogs;

public class SmsReminderSender {
    /**
     * Resolves an explicit intent for the library's service component, and an empty result counts
     * as unavailable.
     */
    public static boolean isSmsLibAvailable(Context aContext){
        Intent tstIntent = new Intent();
        tstIntent.setClassName(aContext.getString(R.string.libsms_pkg), aContext.getString(R.string.libsms_sms_srvcD));
        List<ResolveInfo> services = aContext.getPackageManager().queryIntentServices(tstIntent, 0);
        boolean libAvailable = services.size() > 0;
        return libAvailable;
    }

    /**
     * Starts true and ANDs in the granted flag of each of READ_PHONE_STATE, SEND_SMS and WAKE_LOCK
     * the library requests; permissions it does not request are ignored.
     */
    public static boolean isSmsLibPermitted(Context aContext) {
        boolean libPermited = false;
        try {
            PackageInfo pI = aContext.getPackageManager().getPackageInfo(aContext.getString(R.string.libsms_pkg), PackageManager.GET_PERMISSIONS);
            // check the permissions needed for sending
            libPermited = true;
            // A package that requests no permissions is reported as permitted.
            if (pI.requestedPermissions==null) return libPermited;
            for (int Rpi = 0; Rpi < pI.requestedPermissions.length ; Rpi++) {
                if (pI.requestedPermissions[Rpi] == null || pI.requestedPermissions[Rpi].isEmpty()) continue;
                if (pI.requestedPermissions[Rpi].equals(Manifest.permission.READ_PHONE_STATE) || pI.requestedPermissions[Rpi].equals(Manifest.permission.SEND_SMS) || pI.requestedPermissions[Rpi].equals(Manifest.permission.WAKE_LOCK) )
                     libPermited = libPermited & ( (pI.requestedPermissionsFlags[Rpi] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0);
            } // all permissions
        } catch (Exception exc) {
            // A missing library package throws NameNotFoundException, which lands here and yields
            // false.
            libPermited = false;
        }
        return libPermited;
    }

    public static void showSmsLibRequired(Activity aContext) {
        String smsSourceUrl = "http://www.vendor.example/apps/SMSlib";
        AppDialogs.showLinkDialog(aContext, "!", aContext.getString(R.string.text_SmsLibRequired), smsSourceUrl);
    }

    public void sendReminders(Context aContext, DbHelper aDb, long aRrsRef) {
        //use SMSlib as a service
        ContentValues rInfo = null;
        ContentValues rUserInfo = null;

        rInfo = ReservationDb.getById(aRrsRef, aContext, aDb);
        if (rInfo == null || rInfo.size() == 0) return;
        ArrayList<Long> rPersons;
        ArrayList<String> contactPhone = new ArrayList<>();
        ArrayList<String> msgText = new ArrayList<>();
        ArrayList<String> alternativeTxt = new ArrayList<>();
        alternativeTxt.clear();
        contactPhone.clear();
        msgText.clear();
        String personName;
        String phone;
        String txt;
        // Holds the index of the last queued recipient, and -1 means nobody has been queued.
        int totalCount = -1;

        Calendar tCal = Calendar.getInstance();


        rPersons = ReservationDb.parseIds(rInfo.getAsString(aContext.getString(R.string.tc_rsv_persons_list)));
        // for each person
        for (Long pRow : rPersons) {
            rUserInfo = UserDao.getUserValues(pRow, aContext, aDb);
            if (rUserInfo == null || rUserInfo.size() == 0) continue;
            personName = UserDao.formatUserName(aContext, aDb, pRow, 2);
            phone = rUserInfo.getAsString(aContext.getString(R.string.tc_user_tel_no));
            // Numbers shorter than four characters after trimming skip the person entirely.
            if (phone.trim().length() < 4) continue; // invalid format or empty string
            //message text from the reference
            tCal.set(Calendar.YEAR, rInfo.getAsInteger(aContext.getString(R.string.tc_rsv_year)));
            tCal.set(Calendar.MONTH, rInfo.getAsInteger(aContext.getString(R.string.tc_rsv_month)));
            tCal.set(Calendar.DAY_OF_MONTH, rInfo.getAsInteger(aContext.getString(R.string.tc_rsv_day)));
            tCal.set(Calendar.HOUR_OF_DAY, rInfo.getAsInteger(aContext.getString(R.string.tc_rsv_hour)));
            tCal.set(Calendar.MINUTE, rInfo.getAsInteger(aContext.getString(R.string.tc_rsv_minute)));
            tCal.set(Calendar.SECOND, 0);
            // String.replace swaps every occurrence of each placeholder, and template text without
            // a placeholder is left as is.
            txt = ConfigDbSetup.queryConfigValue(aContext, aContext.getString(R.string.appCfg_msgRmdTemplate)).replace(aContext.getString(R.string.smsPattern_date), TimeFormatter.formatDateTime(aContext, tCal));
            txt = txt.replace(aContext.getString(R.string.smsPattern_duration), TimeFormatter.formatDuration(aContext, TimeFormatter.minutesBetween(rInfo.getAsInteger(aContext.getString(R.string.tc_rsv_hour)), rInfo.getAsInteger(aContext.getString(R.string.tc_rsv_minute)), rInfo.getAsInteger(aContext.getString(R.string.tc_rsv_end_hour)), rInfo.getAsInteger(aContext.getString(R.string.tc_rsv_end_minute)))));
            txt = txt.replace(aContext.getString(R.string.smsPattern_fname), UserDao.formatUserName(aContext, aDb, pRow, 0));
            txt = txt.replace(aContext.getString(R.string.smsPattern_name), UserDao.formatUserName(aContext, aDb, pRow, 1));
            txt = txt.replace(aContext.getString(R.string.smsPattern_employee), EmployeeRepository.formatEmployeeName(aContext, aDb, rInfo.getAsLong(aContext.getString(R.string.tc_rsv_emp_id)), 2));
            // The vehicle placeholder stays in the text when there is no vehicle id or no vehicle
            // row.
            if (rInfo.getAsLong(aContext.getString(R.string.tc_rsv_vehicle_id)) >= 0) {
                ContentValues vT = VehicleDao.readValues(rInfo.getAsLong(aContext.getString(R.string.tc_rsv_vehicle_id)), aContext, aDb);
                if (vT != null && vT.size() > 0)
                    txt = txt.replace(aContext.getString(R.string.smsPattern_vehicle), vT.getAsString(aContext.getString(R.string.tc_veh_registration_no)));
            }
            txt = txt.replace(aContext.getString(R.string.smsPattern_signature), ConfigDbSetup.queryConfigValue(aContext, aContext.getString(R.string.app_cfg_param_sms_sign)));
            totalCount = totalCount + 1;
            // Inserting at totalCount equals appending, because it always equals the list size, so
            // the three lists stay index-aligned.
            alternativeTxt.add(totalCount, personName);
            contactPhone.add(totalCount, phone);
            msgText.add(totalCount, txt);
        }

        // Nothing is sent when no person had a usable phone number.
        if (totalCount > -1)  {
            SmsReminderSender smsReminderSender = new SmsReminderSender();
            if (smsReminderSender.isSmsLibAvailable(aContext)) {
                // The analytics event is logged only if allowed, and any failure is ignored so
                // sending still goes ahead.
                if (AnalyticsTracker.isAnalyticsAllowed(aContext)) {
                    try {
                        FirebaseAnalytics mFirebaseS = FirebaseAnalytics.getInstance(aContext);
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-R-hr2-free");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_r_hr2_free");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_r_cnt");
                        mFirebaseS.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                    } catch (Exception exc) {
                    }
                }
                Intent smsIntent = new Intent();
                smsIntent.setClassName(aContext.getString(R.string.libsms_pkg), aContext.getString(R.string.libsms_sms_srvcR));
                smsIntent.putExtra("an", aContext.getString(R.string.app_name));
                smsIntent.putExtra("cn", alternativeTxt);
                smsIntent.putExtra("tn", contactPhone);
                smsIntent.putExtra("ts", msgText);
                smsIntent.setAction("RUN");
                // From Android O, background startService is restricted, so the library service is
                // started as a foreground service instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    aContext.startService(smsIntent);
                else
                    ContextCompat.startForegroundService(aContext, smsIntent);
            }
        }
    }

}
