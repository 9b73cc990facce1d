/*
 * Builds reservation confirmation SMS texts and hands them to an external SMS library service.
 * sendReservationSms covers one reservation by row id, and sendReservationsSms covers every
 * reservation on a given date for one employee. Both methods first check four gates: device SMS
 * capability, useGsm set to "Y", the SMS library being present, and the auto-SMS flag for the
 * operation set to "1". Each then fills a configured template for every person, collects captions,
 * numbers and texts into three parallel lists, and starts the library service once with action
 * "RUN". Reservations already in the past and persons without a usable phone number are skipped.
 */
package app.reminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.ContentRow;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.ConfigDbSetup;
import app.data.PhoneIntents;
import app.data.ReservationDb;
import app.data.TimeFormatter;
import app.data.UserDao;
import app.data.VehicleDao;

public class ReservationSmsSender {

    // _op: 1 = reservation created, 2 = reservation cancelled
    public static void sendReservationSms(long _rowIdn, int _op,
                                          Context _context,
                                          DbHelper _dbHelper){
        if (!PhoneIntents.isSmsCapable(_context)) {
            return; //not possible to do
        }
        // The configured value must be exactly "Y" after trimming; "y" or "Yes" disables sending.
        if (!ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")) {
            return; //not allowed by configuration
        }
        // The library is checked again just before dispatch.
        if (!(new SmsReminderSender()).isSmsLibAvailable(_context)) {
            return;
        }
        // The hook runs after the three gates but before the per-operation flag check, so it is
        // called even when auto-SMS is off for this operation.
        ReservationSmsHook.onReservationChanged(_rowIdn, _op, _context, _dbHelper);
        // Any _op other than 1 or 2 passes this gate but ends the method at the first person who
        // reaches template filling, so nothing is sent.
        if (_op == 1) {
            if (!ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.appCfg_autoSmsOnRsvCreated)).trim().equals("1"))
                return;
        } else if (_op == 2) {
            if (!ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.appCfg_autoSmsOnRsvCancelled)).trim().equals("1"))
                return;
        }
        // An unknown row id yields a null or empty result and ends the method without sending.
        ContentValues vsRsv = ReservationDb.getById(_rowIdn, _context, _dbHelper);
        if (vsRsv == null || vsRsv.size()==0) {
            return;
        }
        ArrayList<String> arCaptions = new ArrayList<>();
        ArrayList<String> arPhoneNs = new ArrayList<>();
        ArrayList<String> arMessages = new ArrayList<>();
        arCaptions.clear();
        arPhoneNs.clear();
        arMessages.clear();
        String sTmp, sTmp1, sTelNo;
        ContentValues vsTmp;
        // The calendar starts at the current instant with seconds cleared, so only the
        // milliseconds of "now" remain once date and time are set.
        Calendar cal1 = Calendar.getInstance();
        cal1.set(Calendar.SECOND, 0);
        // The stored month goes straight to Calendar, whose months count from 0 (January = 0).
        cal1.set(vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_year)),
                vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_month)),
                vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_day)),
                vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_hour)),
                vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_minute)));
        // Example: a 09:00 reservation today, handled at 09:30, is past and nothing is sent.
        if (cal1.getTimeInMillis() < System.currentTimeMillis()){
            return; //dt in the past
        }

        cal1.getTimeInMillis();

        // The persons list is parsed into user ids; an empty list ends the method without sending.
        ArrayList<Long> arPersonIds = ReservationDb.parseIds(vsRsv.getAsString(_context.getString(R.string.tc_rsv_persons_list)));
        if (arPersonIds.size() == 0){
            return;
        }
        // idxm is the index of the last collected message; -1 means none, and each add at idxm
        // appends because idxm always equals the current list size.
        int idxm=-1;
        for (long lPersonId : arPersonIds){
            vsTmp = UserDao.getUserValues(lPersonId, _context, _dbHelper);
            // Ids with no user record are skipped without ending the loop.
            if (vsTmp == null) continue;
            // The caption uses name format 2, while the template placeholders below use formats 0
            // and 1.
            sTmp1 = UserDao.formatUserName(_context, _dbHelper, lPersonId, 2);
            sTelNo = vsTmp.getAsString(_context.getString(R.string.tc_user_tel_no));
            // Numbers shorter than 4 characters after trimming are skipped, e.g. "123" is skipped
            // and " 1234 " is kept.
            if (sTelNo.trim().length()<4){
                continue;
            }
            if (_op == 1){
                sTmp=""+
                        ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
                // String.replace substitutes every occurrence of each placeholder; the placeholder
                // texts come from string resources.
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_date), TimeFormatter.formatDateTime(_context, cal1));
                // Duration is the value TimeFormatter.minutesBetween gives for start hour/minute
                // to end hour/minute, then formatted as text.
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_duration), TimeFormatter.formatDuration(_context, TimeFormatter.minutesBetween(
                        vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_hour)),
                        vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_minute)),
                        vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_end_hour)),
                        vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_end_minute))
                )));
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_fname), UserDao.formatUserName(_context, _dbHelper, lPersonId, 0));
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_name), UserDao.formatUserName(_context, _dbHelper, lPersonId, 1));
                // Employee name uses format 2, looked up by the reservation's employee id.
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_employee),
                        EmployeeRepository.formatEmployeeName(_context, _dbHelper, vsRsv.getAsLong(_context.getString(R.string.tc_rsv_emp_id)),2));
                // The vehicle placeholder is replaced only for a non-negative vehicle id whose row
                // exists; otherwise it stays in the text unchanged.
                if (vsRsv.getAsLong(_context.getString(R.string.tc_rsv_vehicle_id))>=0){
                    vsTmp = VehicleDao.readValues(vsRsv.getAsLong(_context.getString(R.string.tc_rsv_vehicle_id)), _context, _dbHelper);
                    if (vsTmp !=null && vsTmp.size() > 0)
                        sTmp = sTmp.replace(_context.getString(R.string.smsPattern_vehicle), vsTmp.getAsString(_context.getString(R.string.tc_veh_registration_no)));
                }
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_signature), ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.app_cfg_param_sms_sign)));
            }else if (_op == 2){
                // The cancellation template gets the same substitutions as the creation template.
                sTmp=""+
                        ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_date), TimeFormatter.formatDateTime(_context, cal1));
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_duration), TimeFormatter.formatDuration(_context, TimeFormatter.minutesBetween(
                        vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_hour)),
                        vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_minute)),
                        vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_end_hour)),
                        vsRsv.getAsInteger(_context.getString(R.string.tc_rsv_end_minute))
                )));
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_fname), UserDao.formatUserName(_context, _dbHelper, lPersonId, 0));
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_name), UserDao.formatUserName(_context, _dbHelper, lPersonId, 1));
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_employee),
                        EmployeeRepository.formatEmployeeName(_context, _dbHelper, vsRsv.getAsLong(_context.getString(R.string.tc_rsv_emp_id)),2));
                if (vsRsv.getAsLong(_context.getString(R.string.tc_rsv_vehicle_id))>=0){
                    vsTmp = VehicleDao.readValues(vsRsv.getAsLong(_context.getString(R.string.tc_rsv_vehicle_id)), _context, _dbHelper);
                    if (vsTmp !=null && vsTmp.size() > 0)
                        sTmp = sTmp.replace(_context.getString(R.string.smsPattern_vehicle), vsTmp.getAsString(_context.getString(R.string.tc_veh_registration_no)));
                }
                sTmp = sTmp.replace(_context.getString(R.string.smsPattern_signature), ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.app_cfg_param_sms_sign)));
            }else{
                // Because _op is the same for every person, this exit happens before anything is
                // collected.
                return;
            }
            // The three lists stay index-aligned: caption, number and text for one person share an
            // index.
            idxm++;
            arCaptions.add(idxm, sTmp1);
            arPhoneNs.add(idxm, sTelNo);
            arMessages.add(idxm, sTmp);
        }
        // The service is started only when at least one message was collected.
        if (idxm > -1) {
            if (SmsReminderSender.isSmsLibAvailable(_context)) {
                Intent msgIntent = new Intent();
                // The explicit component targets the external library's service directly.
                msgIntent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                // App name, captions, numbers and texts travel as extras; the ArrayLists go
                // through the Serializable putExtra overload.
                msgIntent.putExtra("an", _context.getString(R.string.app_name));
                msgIntent.putExtra("cn", arCaptions);
                msgIntent.putExtra("tn", arPhoneNs);
                msgIntent.putExtra("ts", arMessages);
                msgIntent.setAction("RUN");
                // From API 26 (Android 8.0) on, background service starts are restricted, so the
                // foreground-start variant is used there.
                if (Build.VERSION.SDK_INT < 26) {
                    _context.startService(msgIntent);
                } else {
                    ContextCompat.startForegroundService(_context, msgIntent);
                }
            }
        }
    }

    // _operation: 1 = reservation created, 2 = reservation cancelled
    public static void sendReservationsSms(int _year, int _month, int _day, int _operation,
                                          Context _context,
                                          DbHelper _dbHelper, long empId){
        // Same gates as sendReservationSms, except that ReservationSmsHook is not called here.
        if (!PhoneIntents.isSmsCapable(_context)) {
            return; //not possible to do
        }
        if (!ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")) {
            return; //not allowed by configuration
        }
        if (!(new SmsReminderSender()).isSmsLibAvailable(_context)) {
            return;
        }
        // As in the single-reservation method, an operation other than 1 or 2 passes here and ends
        // at the first person reaching template filling.
        if (_operation == 1) {
            if (!ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.appCfg_autoSmsOnRsvCreated)).trim().equals("1"))
                return;
        } else if (_operation == 2) {
            if (!ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.appCfg_autoSmsOnRsvCancelled)).trim().equals("1"))
                return;
        }

        ArrayList<String> arCaptions = new ArrayList<>();
        ArrayList<String> arPhoneNs = new ArrayList<>();
        ArrayList<String> arMessages = new ArrayList<>();
        arCaptions.clear();
        arPhoneNs.clear();
        arMessages.clear();
        String sTmp, sTmp1, sTelNo;
        ContentValues vsTmp;
        // One Calendar is reused for all reservations; each pass resets seconds and the date/time
        // fields before comparing.
        Calendar cal1 = Calendar.getInstance();

        int idxm = -1;
        // Reservations come from ReservationDb.getByDate for the given date and employee.
        for (ContentRow crRsv : ReservationDb.getByDate(_context, _dbHelper, _year, _month, _day, empId)){
            cal1.set(Calendar.SECOND, 0);
            cal1.set(crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_year)),
                    crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_month)),
                    crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_day)),
                    crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_hour)),
                    crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_minute)));
            // Past reservations are skipped while later ones on the same day are still processed.
            if (cal1.getTimeInMillis() < System.currentTimeMillis()) continue;

            cal1.getTimeInMillis();

            ArrayList<Long> arPersonIds = ReservationDb.parseIds(crRsv.getValues().getAsString(_context.getString(R.string.tc_rsv_persons_list)));
            // A reservation without persons moves on to the next reservation instead of ending the
            // method.
            if (arPersonIds.size() == 0){
                continue;
            }
            // Messages from all reservations go into the same lists, so a person booked twice that
            // day gets two entries in a single dispatch.
            for (long lPersonId : arPersonIds){
                vsTmp = UserDao.getUserValues(lPersonId, _context, _dbHelper);
                if (vsTmp == null) continue;
                sTmp1 = UserDao.formatUserName(_context, _dbHelper, lPersonId, 2);
                sTelNo = vsTmp.getAsString(_context.getString(R.string.tc_user_tel_no));
                if (sTelNo.trim().length()<4){
                    continue;
                }
                // Unlike the single-reservation method, the employee and vehicle placeholders are
                // not replaced here, so templates containing them keep the raw placeholder text.
                if (_operation == 1){
                    sTmp=""+
                            ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
                    sTmp = sTmp.replace(_context.getString(R.string.smsPattern_date), TimeFormatter.formatDateTime(_context, cal1));
                    sTmp = sTmp.replace(_context.getString(R.string.smsPattern_duration), TimeFormatter.formatDuration(_context, TimeFormatter.minutesBetween(
                            crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_hour)),
                            crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_minute)),
                            crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_end_hour)),
                            crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_end_minute))
                    )));
                    sTmp = sTmp.replace(_context.getString(R.string.smsPattern_fname), UserDao.formatUserName(_context, _dbHelper, lPersonId, 0));
                    sTmp = sTmp.replace(_context.getString(R.string.smsPattern_name), UserDao.formatUserName(_context, _dbHelper, lPersonId, 1));
                    sTmp = sTmp.replace(_context.getString(R.string.smsPattern_signature), ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.app_cfg_param_sms_sign)));
                }else if (_operation == 2){
                    sTmp=""+
                            ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
                    sTmp = sTmp.replace(_context.getString(R.string.smsPattern_date), TimeFormatter.formatDateTime(_context, cal1));
                    sTmp = sTmp.replace(_context.getString(R.string.smsPattern_duration), TimeFormatter.formatDuration(_context, TimeFormatter.minutesBetween(
                            crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_hour)),
                            crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_minute)),
                            crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_end_hour)),
                            crRsv.getValues().getAsInteger(_context.getString(R.string.tc_rsv_end_minute))
                    )));
                    sTmp = sTmp.replace(_context.getString(R.string.smsPattern_fname), UserDao.formatUserName(_context, _dbHelper, lPersonId, 0));
                    sTmp = sTmp.replace(_context.getString(R.string.smsPattern_name), UserDao.formatUserName(_context, _dbHelper, lPersonId, 1));
                    sTmp = sTmp.replace(_context.getString(R.string.smsPattern_signature), ConfigDbSetup.queryConfigValue(_context, _context.getString(R.string.app_cfg_param_sms_sign)));
                }else{
                    // The return discards nothing, since with an unknown operation no earlier
                    // person can have been collected.
                    return;
                }
                // idxm keeps counting across reservations, so indexes continue from the previous
                // reservation's entries.
                idxm++;
                arCaptions.add(idxm, sTmp1);
                arPhoneNs.add(idxm, sTelNo);
                arMessages.add(idxm, sTmp);
            }//for ids
        }//for crRsv
        // All collected messages for the day are handed to the library in one service start.
        if (idxm > -1) {
            if (SmsReminderSender.isSmsLibAvailable(_context)) {
                Intent msgIntent = new Intent();
                msgIntent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
                msgIntent.putExtra("an", _context.getString(R.string.app_name));
                msgIntent.putExtra("cn", arCaptions);
                msgIntent.putExtra("tn", arPhoneNs);
                msgIntent.putExtra("ts", arMessages);
                msgIntent.setAction("RUN");
                if (Build.VERSION.SDK_INT < 26) {
                    _context.startService(msgIntent);
                } else {
                    ContextCompat.startForegroundService(_context, msgIntent);
                }
            }
        }
    }
}
