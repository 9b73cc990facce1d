/*
 * Runs the form that creates or edits one reservation row, covering start and end time, employee,
 * customer group, customer, vehicle, services, notes and reminder modes. onCreate reads the intent
 * extras and wires every control, and onStart fills the fields from the stored row through
 * loadAppointment without overwriting values already chosen. onActivityResult merges the results
 * of picker and editor activities into the same fields. Sentinels mark unset state: -1 for group
 * and employee, -2 for customer, vehicle and not-yet-loaded reminder modes, and "?" for
 * not-yet-loaded service codes. handleButtonClick validates the form, checks reminder permissions,
 * writes the row and refreshes reminders before finishing.
 */
package gmin.app.reservations.ts.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.timeline.ActTimeLine;
import gmin.app.reservations.ts.free.vehicles.ActVehicle;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.power.WakeLockManager;

import app.data.AdBannerHelper;
import app.data.ConfigDbSetup;
import app.data.ConfirmDeleteDialog;
import app.data.ContentRow;
import app.data.CustomGroupDao;
import app.data.CustomerGroupDao;
import app.data.DbHelper;
import app.data.DbTriggers;
import app.data.DeleteConfirmDialog;
import app.data.DurationTimerDialog;
import app.data.EmployeeDialogHelper;
import app.data.EmployeeRepository;
import app.data.FooterAnimator;
import app.data.GroupDialogHelper;
import app.data.LicenseChecker;
import app.data.ListEntry;
import app.data.ListItemDialog;
import app.data.PermissionHelper;
import app.data.PhoneIntents;
import app.data.PopupHelper;
import app.data.ReminderPicker;
import app.data.ReservationDb;
import app.data.ReservationRepository;
import app.data.RtcTimer;
import app.data.ServiceListBuilder;
import app.data.TimeFormatter;
import app.data.TimelineActionPopup;
import app.data.UiUtils;
import app.data.UserDao;
import app.data.VehicleDao;
import app.data.WebCalSyncState;
import app.data.WhatsAppSupport;

import app.reminder.ReminderScheduler;
import app.reminder.ReservationSmsHook;
import app.reminder.ReservationSmsSender;
import app.reminder.SmsReminderSender;

/**
 * Suppresses the Range lint check, because the cursor reads in loadAppointment pass getColumnIndex
 * results straight to the getters, and getColumnIndex can return -1.
 */
@SuppressLint("Range")
public class AddAppointmentActivity extends Activity {
    
    /**
     * These fields are static, so every instance of the activity shares them and they outlive a
     * single launch. onCreate resets lastId to -1 and reloads tableName from resources;
     * loadAppointment queries tableName.
     */
    static long lastId = 0;
    static String tableName;
    /**
     * Static, with -1 meaning no employee. onCreate sets it from the "eid" extra, loadAppointment
     * only fills it from the row while it is still -1, and the employee selectors set it from the
     * chosen Long.
     */
    private static long employeeId = -1;
    /**
     * Set only when a date or time picker returns a changed value. It recolours the date and time
     * views, adds y/m/d to the result intent, resets the stored state to APPOINTMENT_STATE_OK on
     * save and, for editable existing rows, triggers the reservation SMS calls.
     */
    static boolean modified;
    private AdView adView;

    /**
     * Gives the anonymous listeners and callbacks below a reference to the activity, since inside
     * them "this" is the listener.
     */
    private final Activity activity = this;
    /**
     * Request code for ServiceSelectAct; the result comes back as the "svi" extra holding the new
     * service code string.
     */
    private final int serviceRequestCode = 43612;
    /**
     * Request code for the exact-alarm settings screen that ensureSchedulingPermissions opens
     * first.
     */
    private final int alarmRequestCode = 43613;


    private EditText titleEdit;

    /**
     * Date and time of the reservation as Calendar field values. month is passed to Calendar.set
     * unchanged, so it is zero-based. -1 means not yet known, and loadAppointment fills only
     * those. endHour can be 24 when durationCallback clamps an end that crosses midnight.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int endHour;
    private int endMinute;
    /**
     * Static, with -1 for a new reservation. deleteCallback, handleButtonClick (through the class
     * name) and onDestroy all branch on it, and onStart calls loadAppointment only when it is not
     * -1.
     */
    private static long appointmentId; //-1 if creating new one
    /**
     * Becomes true when the stored state equals APPOINTMENT_STATE_IN_CACHE. It then blocks
     * deletion and the reservation SMS calls on save, and its change since the first load counts
     * toward the calendar-sync check.
     */
    private boolean readOnly;
    /**
     * -1 until it is derived. onStart sets a configured default for new rows, loadAppointment
     * derives it from begin and end, the duration popup sets it directly, and the time-picker
     * branch recomputes it. It feeds the absence checks and the message duration text.
     */
    private int durationMinutes = -1;
    private DbHelper dbHelper;
    /**
     * Used both for picking a vehicle from ActVehiclesList and for editing the selected one in
     * ActVehicle, so both results go through the same onActivityResult branch that re-reads the
     * vehicle and its owner.
     */
    private final int vehicleRequestCode = 17982;
    /**
     * onActivityResult also compares this value as a request code and then only re-reads the
     * vehicle id.
     */
    private final int vehicleResultCode = 17903;
    EditText noteEdit;
    private final int customerRequestCode = 17904;
    private final int modeOne = 1;
    private final int modeTwo = 2;
    private int defaultMode = modeOne;
    /**
     * Drives the footer menu set up at the end of onCreate.
     */
    private FooterAnimator adLoader;


    /**
     * -2 means not yet loaded or defaulted, -1 means no reminder, and any other value is the code
     * passed as arg1 by ReminderPicker. loadAppointment only replaces -2, and onStart turns any
     * remaining -2 into -1.
     */
    int reminderMode = -2;
    int smsReminderMode = -2;
    /**
     * -1 means no group. updateGroupView assigns this field only after the group row is found, so
     * an unknown id leaves the previous group in place.
     */
    long groupId = -1;
    /**
     * Substituted for the date placeholder in SMS and email text. It starts empty and nothing
     * shown here assigns it.
     */
    String dateText = "";
    /**
     * -2 means no customer. On save a value of 0 or more is stored as the whole persons list;
     * otherwise an empty list is stored.
     */
    long customerId = -2;
    /**
     * -2 means no vehicle. On save any value below 0 is written as -1, and updateVehicleView
     * resets it to -2 when the vehicle row has vanished.
     */
    long vehicleId = -2;
    /**
     * "?" means not loaded yet, which differs from "" (no services). loadAppointment reads the
     * column only while the value is "?", onStart turns it into "" for new rows, and save skips
     * the column while it is still "?".
     */
    String serviceCodes = "?";
    /**
     * Created with the no-argument constructor while the activity is built, so posted work runs on
     * the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * If set, onRequestPermissionsResult clicks this view again after a successful permission
     * result.
     */
    private LinearLayout pendingPermissionView = null;
    /**
     * Set when the OK path stops at a permission or settings step. onResume then runs
     * ensureSchedulingPermissions again once; the user still has to press OK to save.
     */
    private boolean permissionsPending = false;

    /**
     * Row that holds the running-timer fields. For an existing reservation it is that
     * reservation's own row; for a new one it is the placeholder row made by ensureRtcRow.
     */
    long rtcRowId = 0;
    RtcTimer rtcDurationHelper;


    /**
     * manage modifications
     */
    private Integer originalYear = null;
    private Integer originalMonth = null;
    private Integer originalDay = null;
    private Integer originalHour = null;
    private Integer originalMinute = null;
    private Integer originalDuration = null;
    private Boolean originalReadOnly = null;
    private Long originalGroupId = null;
    private Long originalEmployeeId = null;

    /**
     * Receives the chosen button id from the duration popup in arg1 and maps it to minutes. Ids
     * not listed return at once, leaving duration, end time and the OK button untouched.
     */
    Handler.Callback durationCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.arg1) {

                case R.id.btn_rsvDur_5min:
                    durationMinutes = 5;
                    break;
                case R.id.btn_rsvDur_10min:
                    durationMinutes = 10;
                    break;
                case R.id.btn_rsvDur_15min:
                    durationMinutes = 15;
                    break;
                case R.id.btn_rsvDur_20min:
                    durationMinutes = 20;
                    break;
                case R.id.btn_rsvDur_30min:
                    durationMinutes = 30;
                    break;
                case R.id.btn_rsvDur_45min:
                    durationMinutes = 45;
                    break;
                case R.id.btn_rsvDur_1h:
                    durationMinutes = 60;
                    break;
                case R.id.btn_rsvDur_1h5:
                    durationMinutes = 90;
                    break;
                case R.id.btn_rsvDur_2h:
                    durationMinutes = 120;
                    break;
                case R.id.btn_rsvDur_2h5:
                    durationMinutes = 150;
                    break;
                case R.id.btn_rsvDur_3h:
                    durationMinutes = 180;
                    break;
                case R.id.btn_rsvDur_3h5:
                    durationMinutes = 210;
                    break;
                case R.id.btn_rsvDur_4h:
                    durationMinutes = 240;
                    break;
                case R.id.btn_rsvDur_4h5:
                    durationMinutes = 270;
                    break;
                case R.id.btn_rsvDur_5h:
                    durationMinutes = 300;
                    break;
                case R.id.btn_rsvDur_6h:
                    durationMinutes = 360;
                    break;
                case R.id.btn_rsvDur_7h:
                    durationMinutes = 420;
                    break;
                case R.id.btn_rsvDur_8h:
                    durationMinutes = 480;
                    break;
                case R.id.btn_rsvDur_10h:
                    durationMinutes = 600;
                    break;
                case R.id.btn_rsvDur_12h:
                    durationMinutes = 720;
                    break;
                default:
                    return true;

            } // case

            // Rebuilds the start time, adds the duration, and compares the day of month before and
            // after. For example, a start of 10:15 plus 45 gives an end of 11:00. A start of 23:30
            // plus 60 moves to the next day, so the end is clamped to 24:00 instead of 00:30.
            Calendar c1 =  Calendar.getInstance();
            c1.set(Calendar.SECOND, 0);
            c1.set(Calendar.YEAR, year);
            c1.set(Calendar.MONTH, month);
            c1.set(Calendar.DAY_OF_MONTH, day);
            c1.set(Calendar.HOUR_OF_DAY, hour);
            c1.set(Calendar.MINUTE, minute);
            int day1 = c1.get(Calendar.DAY_OF_MONTH);
            c1.add(Calendar.MINUTE, durationMinutes);
            int day2 = c1.get(Calendar.DAY_OF_MONTH);
            if (day1 == day2) {
                endHour = c1.get(Calendar.HOUR_OF_DAY);
                endMinute = c1.get(Calendar.MINUTE);
            }
            else{
                endHour = 24;
                endMinute = 0;
            }
            updateDateTimeViews();
            updateDurationView();

        // Availability check, repeated after every date, time, duration or employee change.
        // overlapsWithAbsence gets the employee, start, duration, group and this reservation's own
        // id. When it reports an overlap, OK stops taking clicks and is dimmed to 0.7 alpha until
        // a later check passes; handleButtonClick does not run this check itself.
        new ConfigDbSetup(activity);
        ContentValues appConfig = ConfigDbSetup.loadConfigValues(activity);
        // check employee availability
        if (ReservationRepository.overlapsWithAbsence(activity, dbHelper, employeeId, year, month, day, hour, minute, durationMinutes,
                groupId, appointmentId, appConfig))
        {
            findViewById(R.id.ok_btn).setClickable(false);
            findViewById(R.id.ok_btn).setAlpha(0.7f);
        }
        else {
            findViewById(R.id.ok_btn).setClickable(true);
            findViewById(R.id.ok_btn).setAlpha(1f);
        }

        return true;

        }
    };



    /**
     * The group selector sends the group id as a boxed Long in obj; the unboxing cast needs a
     * non-null value.
     */
    Handler.Callback groupCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            long grId = (long) msg.obj;
            updateGroupView(grId);

            return true;

        }


    };

    /**
     * Handles the action buttons of the customer dialog opened from setupCustomerEdit. obj carries
     * the customer id and arg1 the tapped button. If the user row cannot be read, it returns false
     * before any action.
     */
    Handler.Callback customerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            long pId = (long) msg.obj;

            ContentValues vals = UserDao.getUserValues(pId, activity, dbHelper);
            if (vals == null )
                return false;

            String customerTelNo = vals.getAsString(activity.getString( R.string.tc_user_tel_no));


            switch (msg.arg1) {
                case R.id.call_btn:
                case R.id.call_btn_ll:
                    // Numbers shorter than four characters after trimming are ignored without
                    // feedback; the same rule applies to SMS below.
                    if (customerTelNo.trim().length() < 4)
                        return true;
                    PhoneIntents.dialNumber(activity, customerTelNo);
                    break;

                case R.id.sms_btn:
                case R.id.sms_btn_ll:
                case R.id.email_btn:
                case R.id.email_btn_ll:
                    boolean sendSMS = false;
                    boolean sendEmail = false;
                    // Builds the text from the configured template by replacing each placeholder:
                    // date, duration, first name (format mode 0), name (mode 1), then the vehicle
                    // registration and employee name only when those ids are set, and finally the
                    // configured signature. String.replace changes every occurrence, and
                    // placeholders whose value is skipped stay in the text.
                    String switchConStr = ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.appCfg_msgExtTemplate));
                    String customerName = UserDao.formatUserName(activity, dbHelper, pId, 0);
                    String customerSurname = UserDao.formatUserName(activity, dbHelper, pId, 1);

                    String message = switchConStr.replace( getApplicationContext().getString(R.string.smsPattern_date), dateText);
                    String durationText = TimeFormatter.formatDuration(activity, durationMinutes);
                    message = message.replace( activity.getString( R.string.smsPattern_duration), durationText);
                    message = message.replace( activity.getString( R.string.smsPattern_fname), customerName);
                    message = message.replace( activity.getString( R.string.smsPattern_name), customerSurname);

                    if(vehicleId >= 0){
                        ContentValues vehVals = VehicleDao.readValues(vehicleId, activity, dbHelper);
                        if ( vehVals != null  &&  vehVals.size() > 0)
                            message = message.replace( activity.getString( R.string.smsPattern_vehicle), vehVals.getAsString(getString( R.string.tc_veh_registration_no)));
                    }

                    if(employeeId >= 0) {
                        message = message.replace( getApplicationContext().getString(R.string.smsPattern_employee),  EmployeeRepository.formatEmployeeName(getApplicationContext(), dbHelper, employeeId, 2));

                    }
                    String sign = ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_sms_sign));
                    message = message.replace( activity.getString( R.string.smsPattern_signature), sign);



                    // The tapped button decides the channel. SMS needs a phone number of at least
                    // four characters. Email needs an address of at least four characters and
                    // opens a chooser for a message/rfc822 send with the same text as body.
                    if (msg.arg1 == R.id.sms_btn || msg.arg1 == R.id.sms_btn_ll) {
                        sendSMS = true;
                    } else if (msg.arg1 == R.id.email_btn || msg.arg1 == R.id.email_btn_ll) {
                        sendEmail = true;
                    }
                    if (sendSMS)
                    {
                        if (customerTelNo.trim().length() < 4)
                            return true;
                        PhoneIntents.sendSms(activity, customerTelNo, message);
                        
                    }
                    else if (sendEmail)
                    {
                        String customerEmail = vals.getAsString(activity.getString( R.string.tc_user_email));
                        if (customerEmail.trim().length() < 4)
                            return true;
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{customerEmail});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        emailIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.text_email)));
                        
                    }


                    break;

                case R.id.whatsapp_btn:
                case R.id.whatsapp_ll:
                    //to get WhatsApp name
                    String customerName1 = "" + vals.getAsString(getString(R.string.tc_user_surname));
                    // The label is the surname followed by a space and the name; when the surname
                    // string is empty, the name is not appended and the empty label is passed.
                    customerName1 = customerName1.isEmpty() ? customerName1 : customerName1 + " " + vals.getAsString(getString(R.string.tc_user_name));
                    WhatsAppSupport.showWhatsAppDialog(activity, customerTelNo, customerName1);
                    break;


                case R.id.delete_btn:
                case R.id.delete_btn_ll:
                    // a customer who owns the selected vehicle cannot be removed
                    if ( vehicleId >= 0)
                    {
                        ContentValues  vehVals = VehicleDao.readValues(vehicleId, activity, dbHelper);
                        if (vehVals != null  &&  vehVals.size() > 0)
                        {
                            boolean hasOwner = customerId == vehVals.getAsLong(getString(R.string.tc_veh_owner_id)) ;
                            if ( hasOwner )
                            {
                                UiUtils.showUsageHint( activity, "",  getString(R.string.text_VehicleHasOwnerEx),
                                        new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(@NonNull Message msg) {
                                                // OK
                                                return false;
                                            }
                                        });
                                return true;
                            }
                        }
                    }
                    // Confirming here only detaches the customer from this form by setting
                    // customerId back to -2 and hiding the name; no user row is deleted.
                    ConfirmDeleteDialog.showConfirmDelete(findViewById(R.id.delete_btn), "?" ,
                            new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    if (msg.arg1 != R.id.ok_btn)
                                        return false;
                                        customerId = -2;
                                    updateCustomerView();
                                    return false;
                                }
                            }) ;
                    break;


                case R.id.edit_btn:
                case R.id.edit_btn_ll:
                    // Opens the user editor for this customer. When it returns, onStart runs again
                    // and updateCustomerView reloads the displayed name.
                    Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", pId);


                    // wait for user ...
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
                    break;


            }
            return true;

        }

    };



    /**
     * obj is null when the picker is dismissed without a choice, which keeps the current mode.
     * Otherwise arg1 is the new mode and obj the label shown on the button.
     */
    Handler.Callback reminderCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.obj == null)
                return true;

            reminderMode = msg.arg1;
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText((String) msg.obj);
            updateReminderIcon();

            return true;
        }
    };

    Handler.Callback smsReminderCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (msg.obj == null)
                return true;

            smsReminderMode = msg.arg1;
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText((String) msg.obj);
            updateSmsReminderIcon();

            return true;
        }
    };


    /**
     * Runs only after the delete confirmation returns the OK button, and only for an existing,
     * editable reservation. The SMS call with 2 runs while the row still exists, the row is then
     * deleted, and reminders are rebuilt from the database before returning RESULT_OK.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 != R.id.ok_btn)
                return false;

            if (appointmentId == -1 || readOnly)
                return false;
            ReservationSmsSender.sendReservationSms(appointmentId, 2, activity, dbHelper);
            ReservationDb.deleteById(appointmentId, activity, dbHelper);
            new ReminderScheduler().refreshReminders(getApplicationContext(), dbHelper);
            setResult(Activity.RESULT_OK);
            finish();

            return false;

        }
    };

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {

        super.onActivityResult (requestCode, resultCode, data);

        // Any result other than RESULT_OK is dropped, so cancelled pickers and editors leave every
        // field as it was.
        if (resultCode != Activity.RESULT_OK)
            return;

        // date picker
        if (requestCode == 13926)
        {
            // Results missing y, m or d are ignored, and so are years outside 1971 to 2100. "svi"
            // echoes the source view id that was sent when the picker opened.
            if (data.getIntExtra("y", -1) == -1 || data.getIntExtra("m", -1) == -1 || data.getIntExtra("d", -1) == -1)
                return;

            if ( data.getIntExtra("y", -1) < 1971 || data.getIntExtra("y", -1) > 2100)
                return;

            if ( data.getIntExtra("svi", -1) == R.id.date_btn)
            {
                year = data.getIntExtra("y", -1);
                month = data.getIntExtra("m", -1);
                day = data.getIntExtra("d", -1);
                // fy, fm and fd are compared with the picked date. When they match, the date is
                // kept without setting modified or rechecking availability.
                if ( year == data.getIntExtra("fy", -1) && month == data.getIntExtra("fm", -1)  && day == data.getIntExtra("fd", -1))
                {
                    // no change - do nothing
                }
                else {
                    modified = true;
                    updateDateTimeViews();
                    new ConfigDbSetup(activity);
                    ContentValues appConfig = ConfigDbSetup.loadConfigValues(activity);
                    // check employee availability
                    if (ReservationRepository.overlapsWithAbsence(activity, dbHelper, employeeId, year, month, day,
                            hour, minute, durationMinutes, groupId, appointmentId, appConfig)) {
                        findViewById(R.id.ok_btn).setClickable(false);
                        findViewById(R.id.ok_btn).setAlpha(0.7f);
                    } else {
                        findViewById(R.id.ok_btn).setClickable(true);
                        findViewById(R.id.ok_btn).setAlpha(1f);
                    }
                }
            }
        }

        // time picker
        if (requestCode == 12763)
        {
            if (data.getIntExtra("h", -1) == -1 || data.getIntExtra("m", -1) == -1)
                return;

            if ( data.getIntExtra("svi", -1) == R.id.begin_time_btn)
            {
                // For a begin-time change, the old span is measured before hour and minute are
                // overwritten, so the end moves with the begin. For example, if the old span
                // computes to 60 minutes and the begin moves from 10:00 to 10:30, the end becomes
                // 11:30.
                int beginHour1 = data.getIntExtra("h", -1);
                int beginMinute1 = data.getIntExtra("m", -1);
                int duration1 = TimeFormatter.minutesBetween(hour, minute, endHour, endMinute);
                hour = beginHour1;
                minute = beginMinute1;
                if ( hour == data.getIntExtra("fh", -1) && minute == data.getIntExtra("fm", -1))
                {
                    // no change - do nothing
                }
                else {
                    // The span is added on a Calendar holding the picked date, so an end past
                    // midnight wraps to the next day's clock time and is not clamped to 24:00. For
                    // example, a 23:00 begin with a 120-minute span ends at 01:00.
                    Calendar c2 = Calendar.getInstance();
                    c2.set(Calendar.SECOND, 0);
                    c2.set(year, month, day, hour, minute);
                    c2.add(Calendar.MINUTE, duration1);
                    endHour = c2.get(Calendar.HOUR_OF_DAY);
                    endMinute = c2.get(Calendar.MINUTE);
                    modified = true;
                    updateDateTimeViews();
                    updateDurationView();
                }
            }
            else if ( data.getIntExtra("svi", -1) == R.id.end_time_btn)
            {
                // An end-time result is stored as picked; the span check in handleButtonClick
                // later rejects an end that does not come after the begin.
                endHour = data.getIntExtra("h", -1);
                endMinute = data.getIntExtra("m", -1);

                if ( endHour == data.getIntExtra("fh", -1) && endMinute == data.getIntExtra("fm", -1))
                {
                    // no change - do nothing
                }
                else {
                    modified = true;
                    updateDateTimeViews();
                    updateDurationView();
                }
            }

        // This conflict check sits inside the time-picker branch. It runs for every accepted time
        // result, including unchanged ones, with the length the picked times now give.
        durationMinutes = TimeFormatter.minutesBetween(hour, minute, endHour, endMinute);
        new ConfigDbSetup(activity);
        ContentValues appConfig = ConfigDbSetup.loadConfigValues(activity);
        // check employee availability
        if (ReservationRepository.overlapsWithAbsence(activity, dbHelper, employeeId, year, month, day, hour, minute, durationMinutes,
                groupId, appointmentId, appConfig))
        {
            findViewById(R.id.ok_btn).setClickable(false);
            findViewById(R.id.ok_btn).setAlpha(0.7f);
        }
        else {
            findViewById(R.id.ok_btn).setClickable(true);
            findViewById(R.id.ok_btn).setAlpha(1f);
        }
        }

        if (requestCode == vehicleRequestCode)
        {
            // A missing "id" extra, or a value of -2, keeps the current vehicle.
            if (data == null || ! data.hasExtra("id"))
                return;
            vehicleId = data.getLongExtra("id", -2);
            if (vehicleId == -2)
                return;
            updateVehicleView();
            // updateVehicleView sets vehicleId to -2 when the row cannot be read, so it is checked
            // again before the owner lookup.
            if (vehicleId == -2)
                return;
            // The vehicle's owner becomes the customer; an owner id below 0 leaves the customer
            // view unrefreshed and returns.
            customerId = VehicleDao.readValues(vehicleId, activity, dbHelper).getAsLong( getString( R.string.tc_veh_owner_id));
            if(customerId < 0)
                return;

            updateCustomerView();
        }

        if (requestCode == vehicleResultCode)
        {
            // Reads the id without checking that the extra exists; a missing extra gives -2 and
            // clears the vehicle view.
            vehicleId = data.getLongExtra("id", -2);
            updateVehicleView();
        }

        if (requestCode == getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID))
        {
            // in case no group selected
            if (groupId == -1)
                groupId = data.getLongExtra("servant_db_id", -1);

            updateGroupView(groupId);
            return;
        }

        if (requestCode == getResources().getInteger(R.integer.EDIT_TEXT_ACTIVITY_ID))
        {
            // "dcn" names the column the text editor worked on and selects the target field. The
            // text is set in a posted task, on a later pass of the main thread, rather than inside
            // this callback.
            if (data.getStringExtra("dcn").equals(getString(R.string.tc_rsv_note))) {
                handler.post(() -> ((EditText) findViewById(R.id.appt_note))
                        .setText(data.getStringExtra("t")));

            } else if (data.getStringExtra("dcn").equals(getString(R.string.tc_rsv_progress_note))) {
                handler.post(() -> ((EditText) findViewById(R.id.progress_edit))
                        .setText(data.getStringExtra("t")));

            }
        }

        if (requestCode == customerRequestCode)
        {

            // Results without "pid" are ignored, and so is a customer whose name values cannot be
            // read, which keeps the earlier vehicle and group.
            if ( !data.hasExtra("pid"))
                return;
            customerId = data.getLongExtra("pid", -2);

            ContentValues vals = UserDao.getUserNameValues(customerId, activity, dbHelper);
            if ( vals == null || vals.size() == 0)
                return;
            updateCustomerView();
            // Suggest the only vehicle of that customer
            ArrayList<ContentRow> vehicleRows = VehicleDao.listByOwner(activity, dbHelper, customerId);
            // Suggests a vehicle only when the customer owns exactly one. With zero or several
            // vehicles the selection is cleared to -2.
            vehicleId = vehicleRows != null && vehicleRows.size() == 1 ? vehicleRows.get(0).getId() : -2;
            updateVehicleView();
            // The customer's own group replaces the current group, provided updateGroupView finds
            // that group.
            groupId = vals.getAsLong(activity.getString( R.string.tc_user_group_id));

            updateGroupView(groupId);
        }

        // Stores the new service code string and redraws the service list at once.
        if (requestCode == serviceRequestCode){
            if(data != null && data.hasExtra("svi")){
                serviceCodes = data.getStringExtra("svi");
                showServices();
            }
        }

    }

    /**
     * shows the services associated with the current appointment
     */
    private void showServices() {
        // Clears the service container and rebuilds it from the entries ServiceListBuilder derives
        // from serviceCodes, so repeated calls never stack duplicate rows.
        ServiceListBuilder srvListBuilder = new ServiceListBuilder();
        ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).removeAllViews();
        for(ListEntry listEntry : srvListBuilder.buildServiceItems(activity, dbHelper, serviceCodes)){
            // The entry with this marker name is drawn as a single sum line, prefixed with the sum
            // label and coloured with textColor_r2, and then skipped.
            if(listEntry.getName().equals("S00R00U00N")) {
                TextView priceTv = new TextView(activity);
                UiUtils.applyTextStyle(activity, priceTv, R.style.dataForm_labelStyle);
                priceTv.setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r2));
                priceTv.setSingleLine();
                priceTv.setPadding(
                        /* Left   */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                        /* Top    */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                        /* Right  */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                        /* Bottom */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2
                );
                priceTv.setText( getString(R.string.text_SumC) + "  " + listEntry.getLabel());
                ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(priceTv);
                continue;
            }
            listEntry.getPrice();
            // Each other service adds two rows: a single-line name, then its price label indented
            // four paddings instead of two. getPrice is called but its value is not used.
            TextView srvNameTv = new TextView(activity);
            UiUtils.applyTextStyle(activity, srvNameTv, R.style.dataForm_labelStyle);
            srvNameTv.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
            srvNameTv.setSingleLine();
            srvNameTv.setPadding(
                    /* Left   */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2,
                    /* Top    */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                    /* Right  */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    /* Bottom */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2
            );
            srvNameTv.setText( listEntry.getName());


            TextView srvPriceTv = new TextView(activity);
            UiUtils.applyTextStyle(activity, srvPriceTv, R.style.dataForm_labelStyle);
            srvPriceTv.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));

            srvPriceTv.setPadding(
                    /* Left   */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 4,
                    /* Top    */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2,
                    /* Right  */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    /* Bottom */  activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) / 2
            );
            srvPriceTv.setText( listEntry.getLabel());

            ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(srvNameTv);
            ((LinearLayout) findViewById(R.id.rsv_srvcs_ll)).addView(srvPriceTv);

        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns 0 when reminders can be scheduled, and 1 after sending the user to a settings
     * screen, permission request or hint. Each path that returns 1 first hides the progress
     * spinner so the form is usable again. The checks run in this order: exact alarms,
     * notification permission, notifications enabled, battery optimisation, exact alarms again.
     */
    private int ensureSchedulingPermissions() {
        // With no alarm reminder and no SMS reminder (both -1) there is nothing to schedule.
        if (reminderMode == -1 && smsReminderMode == -1) {
            return 0;
        }

        // From Android 12 (API level 31), exact alarms need the user's grant. The settings screen
        // for this package opens with alarmRequestCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, alarmRequestCode);
                return 1;
            }
        }

        // The notification checks apply only to the alarm reminder; an SMS-only reminder skips
        // them.
        if (reminderMode != -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 (API level 33), PermissionHelper may start a runtime request for
                // permission group 6. A true return means the request is pending, so this call
                // stops with 1.
                if (PermissionHelper.requestPermissionGroup(this, handler, 6)) {
                    try {
                        findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                    } catch (Exception ignore) {
                        //
                    }
                    return 1;
                }
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
            // If notifications are switched off for the app, the app notification settings page
            // opens with request code 9999.
            if (!notificationManager.areNotificationsEnabled()) {
                try {
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                } catch (Exception e) {
                    //
                }
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intent, 9999);
                return 1;
            }
        }

        final WakeLockManager pm = new WakeLockManager();

        // If the app is still under battery optimisation, a hint is shown, and tapping it asks the
        // system to exempt the app.
        if (!pm.isIgnoringBatteryOptimizations(activity)) {
            UiUtils.showUsageHint(activity, activity.getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
                @Override
                public boolean handleMessage(@NonNull Message msg) {
                    pm.requestIgnoreBatteryOptimizations(activity);
                    return false;
                }
            });
            try {
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
            } catch (Exception e) {
                //
            }
            return 1;
        }

        // Same exact-alarm test as above, but the settings screen opens with startActivity, so no
        // result comes back here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                try {
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                } catch (Exception e) {
                    //
                }
                activity.startActivity(intent);
                return 1;
            }
        }

        return 0;
    }


    /**
     * Resets the timer start and duration on the placeholder row to 0. It does nothing for
     * existing reservations, whose timer lives in their own row. Triggers are switched off around
     * the update so the reset does not run the database triggers.
     */
    private void updateRtcPlaceholder(){
        if(appointmentId >= 0)
            return;
        ContentValues vals = new ContentValues();
        vals.put(getString(R.string.tc_rsv_rtc_start_ts), 0);
        vals.put(getString(R.string.tc_rsv_rtc_duration_ms), 0);
        DbTriggers.setTriggersEnabled(activity, dbHelper , 0);
        ReservationDb.update(rtcRowId, vals, activity, dbHelper);
        DbTriggers.setTriggersEnabled(activity, dbHelper , 1);
    }

    /**
     * Looks for the placeholder row with id 0. If it is missing, inserts one with _id 0 while
     * triggers are off, and keeps the id returned by the insert as rtcRowId.
     */
    private void ensureRtcRow(){
        rtcRowId = 0;
        ContentValues rtcValues = ReservationDb.getById(rtcRowId, activity, dbHelper);
        if (rtcValues == null || rtcValues.size() == 0){
            if (rtcValues == null)
                rtcValues = new ContentValues();
            rtcValues.clear();
            rtcValues.put("_id", 0);
            DbTriggers.setTriggersEnabled(activity, dbHelper , 0);
            rtcRowId = ReservationDb.insert(rtcValues, activity, dbHelper);
            DbTriggers.setTriggersEnabled(activity, dbHelper , 1);
        }
    }

    /**
     * Called from every onStart for an existing reservation, which includes each return from a
     * child activity. Each field is read from the row only while it still holds its sentinel, so
     * picks made in this session survive the reload.
     */
    private void loadAppointment(long appointmentId) {
        // Only getting year, month, day, hour from db if they have not been passed in ....

        String[] dbFields = new String[]{
                getResources().getString(R.string.tc_rsv_year),
                getResources().getString(R.string.tc_rsv_month),
                getResources().getString(R.string.tc_rsv_day),
                getResources().getString(R.string.tc_rsv_hour),
                getResources().getString(R.string.tc_rsv_minute),
                getResources().getString(R.string.tc_rsv_end_hour),
                getResources().getString(R.string.tc_rsv_end_minute),
                getResources().getString(R.string.tc_rsv_duration),
                getResources().getString( R.string.tc_rsv_title),
                getResources().getString(R.string.tc_rsv_note),
                getResources().getString(R.string.tc_rsv_grp_id),
                getResources().getString(R.string.tc_rsv_state),
                getResources().getString(R.string.tc_rsv_reminder_mode),
                getResources().getString(R.string.tc_rsv_sms_reminder_mode),
                getResources().getString(R.string.tc_rsv_progress_note),
                getResources().getString(R.string.tc_rsv_vehicle_id),
                getResources().getString(R.string.tc_rsv_persons_list),
                getResources().getString(R.string.tc_rsv_emp_id),
                getResources().getString(R.string.tc_rsv_srvcs)
        };
        String whereCondition = "_id = ?";
        String[] selectionArgs = new String[]{appointmentId + ""};
        // Reads only the listed columns of the single row whose _id matches; if there is no row,
        // the fields keep their values and only the snapshot below is taken.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor dbCursor = db.query(tableName, dbFields, whereCondition,
                selectionArgs, null, null, null, null);
        if(dbCursor != null && dbCursor.moveToFirst()){

            if (year == -1){
                year = dbCursor.getInt(dbCursor.getColumnIndex(getString(R.string.tc_rsv_year)));
            }
            if (month == -1){
                month = dbCursor.getInt(dbCursor.getColumnIndex(getString(R.string.tc_rsv_month)));
            }
            if (day == -1){
                day = dbCursor.getInt(dbCursor.getColumnIndex(getString(R.string.tc_rsv_day)));
            }
            if (hour == -1){
                hour = dbCursor.getInt(dbCursor.getColumnIndex(getString(R.string.tc_rsv_hour)));
            }

            if (minute == -1){
                minute = dbCursor.getInt(dbCursor.getColumnIndex(getString(R.string.tc_rsv_minute)));
            }
            // if we are returning from selection of the group - skip
            if (endHour == -1) {
                endHour = dbCursor.getInt(dbCursor.getColumnIndex(getString(R.string.tc_rsv_end_hour)));
            }
            if (endMinute == -1) {
                endMinute = dbCursor.getInt(dbCursor.getColumnIndex(getString(R.string.tc_rsv_end_minute)));
            }
            // The stored duration column is -1; the begin and end times carry the length.
            if (durationMinutes == -1) {
                durationMinutes = TimeFormatter.minutesBetween(hour, minute, endHour, endMinute);
            }
            if (employeeId == -1) {
                employeeId = dbCursor.getLong(dbCursor.getColumnIndex(getString(R.string.tc_rsv_emp_id)));
            }
            if ( serviceCodes.equals("?") )
                serviceCodes    = dbCursor.getString(dbCursor.getColumnIndex(getResources().getString(R.string.tc_rsv_srvcs)));
            if (reminderMode == -2) {
                reminderMode = dbCursor.getInt(dbCursor.getColumnIndex( getResources().getString( R.string.tc_rsv_reminder_mode)));
            }
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderPicker.reminderText(activity, reminderMode));
            updateReminderIcon();
            if (smsReminderMode == -2) {
                smsReminderMode = dbCursor.getInt(dbCursor.getColumnIndex( getResources().getString( R.string.tc_rsv_sms_reminder_mode)));
            }
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderPicker.reminderText(activity, smsReminderMode));
            updateSmsReminderIcon();

            String note = dbCursor.getString(dbCursor.getColumnIndex( getResources().getString( R.string.tc_rsv_note)));

            // if we are returning from selection of the group - skip
            if (titleEdit.getText().toString().trim().length() == 0) {
                titleEdit.setText(dbCursor.getString(dbCursor.getColumnIndex( getResources().getString( R.string.tc_rsv_title))));
            }
            // if we are returning from selection of the group - skip
            if (noteEdit.getText().toString().trim().length() == 0)
                noteEdit.setText(note);


            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day, hour, minute, 0);
            int appointmentState = dbCursor.getInt(dbCursor.getColumnIndex( getApplicationContext().getResources().getString( R.string.tc_rsv_state)));
            // For the cached state the form is read-only: the date and time are greyed and the
            // header is yellow and wrapped in "**" markers, which updateDateTimeViews checks later
            // to keep the markers.
            if ( appointmentState == getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE))
            {
                readOnly = true;
                ((Button) findViewById(R.id.date_btn)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textGrayColor));
                ((TextView) findViewById(R.id.begin_time_btn)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textGrayColor));
                ((TextView) findViewById(R.id.end_time_btn)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textGrayColor));
                ((TextView) findViewById(R.id.hdr_label)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textYellowColor));
                ((TextView) findViewById(R.id.hdr_label)).setText("** " + TimeFormatter.formatWeekday(getApplicationContext(), cal)
                        + " - " + TimeFormatter.formatDayMonthYear(getApplicationContext(), cal)
                        + " - " + TimeFormatter.formatTime(getApplicationContext(), cal) + " **");

            }
            else{
                ((Button) findViewById(R.id.date_btn)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
                ((TextView) findViewById(R.id.begin_time_btn)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
                ((TextView) findViewById(R.id.end_time_btn)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
                ((TextView) findViewById(R.id.hdr_label)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
                ((TextView) findViewById(R.id.hdr_label)).setText(TimeFormatter.formatWeekday(getApplicationContext(), cal)
                        + " - " + TimeFormatter.formatDayMonthYear(getApplicationContext(), cal)
                        + " - " + TimeFormatter.formatTime(getApplicationContext(), cal));
            }

            // Stored vehicle ids below 0, or of a deleted vehicle, mean no vehicle. A stored vehicle
            // also fills the customer from its owner when that owner id is 0 or more.
            if ( vehicleId == -2  && VehicleDao.readValues(dbCursor.getLong(dbCursor.getColumnIndex( activity.getString( R.string.tc_rsv_vehicle_id))), activity, dbHelper) != null )
            {
                // Reached only when no vehicle is chosen yet and the stored id reads back as a
                // vehicle. Its registration is shown, and an owner id of 0 or more also sets and
                // shows the customer.
                vehicleId = dbCursor.getLong(dbCursor.getColumnIndex( activity.getString( R.string.tc_rsv_vehicle_id)));
                ContentValues  vals = VehicleDao.readValues(vehicleId, activity, dbHelper);
                ((TextView) findViewById(R.id.vehicle_reg_no_tv)).setText(vals.getAsString( getString( R.string.tc_veh_registration_no)));
                if (vals.getAsLong(getString( R.string.tc_veh_owner_id)) >= 0)
                {
                    customerId = vals.getAsLong(getString( R.string.tc_veh_owner_id));
                    ((TextView) findViewById(R.id.customer_tv)).setText(UserDao.formatUserName(activity, dbHelper, customerId, 2));

                }
            }

            if ( customerId == -2) {
                String customerIdsString = dbCursor.getString(dbCursor.getColumnIndex( activity.getString( R.string.tc_rsv_persons_list)));
                // If no vehicle owner set the customer, the first id of the stored persons list is
                // used; an empty or unparsable list leaves -2.
                ArrayList<Long> customerIds = ReservationDb.parseIds(customerIdsString);
                if (customerIds != null  &&  customerIds.size() > 0) {
                    customerId = customerIds.get(0);
                    ((TextView) findViewById(R.id.customer_tv)).setText(UserDao.formatUserName(activity, dbHelper, customerId, 2));
                }
            }

            if ( groupId == -1) {
                // The stored group is applied only while no group is chosen; updateGroupView sets
                // groupId only if the group still exists.
                updateGroupView(dbCursor.getLong(dbCursor.getColumnIndex(activity.getString(R.string.tc_rsv_grp_id))));
            }



            if (((EditText) findViewById(R.id.progress_edit)).getText().toString().trim().length() == 0)
                ((EditText) findViewById(R.id.progress_edit)).setText(dbCursor.getString(dbCursor.getColumnIndex( getResources().getString( R.string.tc_rsv_progress_note))));




        }

        if (dbCursor != null)
            dbCursor.close();


        // manage modifications
        if (originalYear == null)
            originalYear = new Integer(year);
        if (originalMonth == null)
            originalMonth = new Integer(month);
        if (originalDay == null)
            originalDay = new Integer(day);
        if (originalHour == null)
            originalHour = new Integer(hour);
        if (originalMinute == null)
            originalMinute = new Integer(minute);
        if (originalDuration == null)
            originalDuration = new Integer(durationMinutes);
        if (originalGroupId == null)
            originalGroupId = new Long(groupId);
        if (originalReadOnly == null)
            originalReadOnly = new Boolean(readOnly);
        if (originalEmployeeId == null)
            originalEmployeeId = new Long(employeeId);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_appointment_layout);

        // Without an active licence, a non-personalised ad banner fills the container; with one,
        // the container is hidden.
        if ( !LicenseChecker.hasActiveLicense(activity) ) {
            findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);

        new AdBannerHelper().showNonPersonalizedAdBanner(activity, (LinearLayout) findViewById(R.id.adViewContainer));
        }
        else {
            findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        }

        dbHelper = new DbHelper(getApplicationContext());

        tableName = getApplicationContext().getResources().getString(R.string.db_tbl_reservation);
        lastId = -1;
        groupId = -1;

        // Reads the reservation id and any date and time passed by the caller. End time starts at
        // -1, so loadAppointment or onStart supplies it, and modified and readOnly are reset for
        // this launch.
        appointmentId = getIntent().getLongExtra("appointment_db_id", -1);
        Intent intent = getIntent();
        year = intent.getIntExtra("year", -1);
        month = intent.getIntExtra("month", -1);
        day = intent.getIntExtra("day", -1);
        hour = intent.getIntExtra("hour", -1);
        minute = intent.getIntExtra("minute", -1);
        endHour = -1;
        endMinute = -1;
        employeeId = intent.getLongExtra("eid", -1);
        modified = false;
        readOnly = false;


        // default values ?
        if ( appointmentId == -1 &&  (hour == -1 || minute == -1 || day == -1 || month == -1 || year == -1) )
        {

            // A new reservation missing any date or time part starts now, with the minute rounded
            // down to the configured slot. For example, 47 minutes with a 15-minute slot gives 45,
            // since 47/15 is 3. parseInt throws if the slot value is not a number.
            int timeInterval = Integer.parseInt(ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_time_slot_size) ));
            year = Calendar.getInstance().get(Calendar.YEAR);
            month = Calendar.getInstance().get(Calendar.MONTH);
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            minute = (Calendar.getInstance().get(Calendar.MINUTE) / timeInterval) * timeInterval;

        }


        // set button delete visibility
        if (appointmentId == -1)
        {
            ((ImageButton) findViewById(R.id.delete_btn)).setVisibility(View.GONE);
        }
        else{
            ((ImageButton) findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteConfirmDialog.showDeleteDialog(v, "",
                            getString(R.string.text_DeleteRsvQ) , deleteCallback, false);
                }
            });
        }



        String dayOfWeek, dayOfMonthYear, time;

        // The header is drawn from the values known so far; onStart later redraws it through
        // updateDateTimeViews and loadAppointment.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, minute, 0);

        dayOfWeek = TimeFormatter.formatWeekday(getApplicationContext(), cal);
        dayOfMonthYear = TimeFormatter.formatDayMonthYear(getApplicationContext(), cal);
        time = TimeFormatter.formatTime(getApplicationContext(), cal);
        ((TextView) findViewById(R.id.hdr_label)).setText( dayOfWeek + " - " + dayOfMonthYear + " - " + time);

        // DATE
        findViewById(R.id.date_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the date picker at the current date, with "svi" identifying the date
                // button so the result branch accepts it.
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.date_btn);
                intent.putExtra("y", year);
                intent.putExtra("m", month);
                intent.putExtra("d", day);
                startActivityForResult(intent,  13926);


            }
        });

        // BEGIN TIME
        findViewById(R.id.begin_time_btn_rl).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Integer.parseInt(ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_time_slot_size) ));
                // The begin-time picker starts at the current begin and the end-time picker at the
                // current end. Both use request code 12763, so onActivityResult tells them apart
                // through "svi".
                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", hour);
                intent.putExtra("m", minute);
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.begin_time_btn);
                intent.putExtra("tt", "");
                startActivityForResult(intent,  12763);

            }
        });

        // END TIME
        findViewById(R.id.end_time_btn_rl).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Integer.parseInt(ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_time_slot_size) ));
                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", endHour);
                intent.putExtra("m", endMinute);
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.end_time_btn);
                intent.putExtra("tt", "");
                startActivityForResult(intent,  12763);

            }
        });

        setupVehicleEdit();

        setupCustomerEdit();

        titleEdit = (EditText) findViewById(R.id.title_edit);
        noteEdit = (EditText) findViewById(R.id.appt_note);

        findViewById(R.id.employee_btn_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean forceOnline = false;
                // Picking an employee stores the id and runs updateEmployeeView, which also
                // repeats the availability check.
                EmployeeDialogHelper.showEmployeeSelectDialog(activity, dbHelper,
                        activity.findViewById(R.id.employee_btn),
                        activity.getString(R.string.text_WorkStations),
                        forceOnline,
                        new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message msg) {

                                if (msg.obj == null)
                                    return false;

                                employeeId = (Long) msg.obj;

                                updateEmployeeView();

                                return true;

                            }
                        });

            }
        });


        ((Button) findViewById(R.id.customer_group_sel_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The group selector reports the chosen id to groupCallback.
                GroupDialogHelper.showGroupSelectDialog(activity, v, dbHelper, groupCallback);

            }
        });

        ((ImageButton) findViewById(R.id.edit_cu_group_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // edit the currently selected group
                Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                // Opens the group editor for the selected group; the result branch keeps this
                // group unless none was chosen.
                intent.putExtra("servant_id", groupId);
                startActivityForResult(intent,  getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));

            }
        });


        findViewById(R.id.rsv_duration_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The duration popup reports the tapped button id to durationCallback, which
                // derives the end time.
                PopupHelper.showOptionsDialog(activity, v, activity.getString(R.string.text_reserv_duration),
                        PopupHelper.MODE_DUR_AUTO, durationCallback);
            }
        });

        // Existing reservations keep their timer in their own row; new ones use the placeholder
        // row, which is created here if missing.
        if (appointmentId >= 0){
            rtcRowId = appointmentId;
        }
        else{
            ensureRtcRow();
        }

        findViewById(R.id.rsv_rtc_duration_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the timer dialog reports back, the timer view is refreshed from the row so
                // the shown time matches the stored values.
                new DurationTimerDialog().show(activity, v, dbHelper, handler, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(@NonNull Message msg) {
                        if (rtcDurationHelper != null){
                            rtcDurationHelper.refresh(activity, dbHelper, handler,
                                    null, (TextView) findViewById(R.id.rsv_rtc_duration_btn), rtcRowId, true);
                        }
                        return false;
                    }
                }, rtcRowId);

            }
        });

        // Binds the running timer to the timer button text; onDestroy stops it.
        rtcDurationHelper =  new RtcTimer(activity, dbHelper, handler, null , (TextView) findViewById(R.id.rsv_rtc_duration_btn), rtcRowId, true);



        findViewById(R.id.rsv_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alarm picker offers a fixed set of buttons, and reminderCallback receives
                // the mode and its label.
                ReminderPicker.showReminderPicker(activity, v, activity.getString( R.string.text_Remind),
                        R.layout.sel_rmd_dlg, new int[]{R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h,
                                R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19}, reminderCallback);

            }
        });

        findViewById(R.id.rsv_sms_rmdmins_btn_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens on devices that cannot send SMS. If the SMS library is missing,
                // a hint is posted instead of the picker, and the SMS picker offers no five-minute
                // option.
                if (!PhoneIntents.isSmsCapable(activity))
                    return;
                SmsReminderSender smsReminderSender = new SmsReminderSender();
                if (!SmsReminderSender.isSmsLibAvailable(activity)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmsReminderSender.showSmsLibRequired(activity);
                        }
                    });
                } else {
                    ReminderPicker.showReminderPicker(activity, v, activity.getString( R.string.text_SmsRemind),
                            R.layout.sel_sms_rmd_dlg, new int[]{R.id.btn_normd, R.id.rmd_15m, R.id.rmd_30m,
                                    R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16,
                                    R.id.rmd_1d19}, smsReminderCallback);
                }

            }
        });

        // A new reservation takes its reminder modes from configuration, and a missing or
        // non-numeric value leaves -1 (no reminder).
        if (appointmentId == -1) {
            reminderMode = -1;
            try {
                reminderMode = Integer.parseInt(ConfigDbSetup.queryConfigValue(activity, getString( R.string.appCfg_defaultRsvRmd)));
            }
            catch (Exception e){
                // ignore
            }
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderPicker.reminderText(activity, reminderMode));
            updateReminderIcon();
            smsReminderMode = -1;
            try {
                smsReminderMode = Integer.parseInt(ConfigDbSetup.queryConfigValue(activity, getString( R.string.appCfg_defaultRsvSmsRmd)));
            }
            catch (Exception e){
                // ignore
            }
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderPicker.reminderText(activity, smsReminderMode));
            updateSmsReminderIcon();
        }
        // The SMS reminder row is hidden when the device cannot send SMS or the useGsm setting is
        // "N".
        if ( !PhoneIntents.isSmsCapable( activity)
                || ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim()
                .equals("N")) {
            findViewById(R.id.rsv_sms_rmd_lbl).setVisibility(View.GONE);
            findViewById(R.id.rsv_sms_rmdmins_btn_ll).setVisibility(View.GONE);
        }

        ((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById( R.id.appt_note)).append( "\n------\n");
            }
        });

        ((ImageView) findViewById(R.id.ico_dt)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends the current date and time, in the device's date and time formats,
                // between asterisks to the note.
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

                ((EditText) findViewById( R.id.appt_note)).append( " * " + dateFormat.format(new Date())
                        + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });

        ((ImageView) findViewById(R.id.ico_hrsep2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById( R.id.progress_edit)).append( "\n------\n");
            }
        });

        ((ImageView) findViewById(R.id.ico_dt2)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());

                ((EditText) findViewById( R.id.progress_edit)).append( " * " + dateFormat.format(new Date())
                        + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });

        ((ImageView) findViewById(R.id.add_srvc_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service picker receives the current codes in "svi" and returns the new ones
                // under the same key.
                Intent intent = new Intent(getApplicationContext(), ServiceSelectAct.class);
                intent.putExtra("svi", serviceCodes);
                startActivityForResult(intent, serviceRequestCode);
            }
        });

        (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
        // OK BUTTON
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);

                // OK shows the spinner first and runs the save 20 ms later, so the spinner can
                // appear before the save blocks the main thread. Any exception from the save is
                // swallowed, which leaves the spinner visible.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            handleButtonClick(view);
                        } catch (Exception e) {
                            //
                        }
                    }
                }, 20);


            }
        });

        // CANCEL BUTTON
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancel runs handleButtonClick directly, since it does no database work.
                handleButtonClick(view);
            }
        });

        adLoader = new FooterAnimator();
        adLoader.setupFooterMenu(activity);

    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on the first start and again after every child activity returns, so reloading and
        // view refreshes happen each time.
        setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_appointment));


        // If you want to retrieve data for an existing appointment
        if (appointmentId != -1){
            loadAppointment(appointmentId);
        }
        else{

            // Set default duration in minutes, if we are creating a new appointment

            if (durationMinutes == -1) {
                // If the configured default duration is "0", the slot size is used instead. For
                // example, a default of "0" with a 30-minute slot gives 30 minutes, so a 09:00
                // begin ends at 09:30. Both values are parsed as integers.
                int slotSize = Integer.parseInt(ConfigDbSetup.queryConfigValue(activity,
                        ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.appCfg_defaultRsvDur)).equals("0")
                               ? activity.getString(R.string.app_cfg_param_time_slot_size ) : activity.getString(R.string.appCfg_defaultRsvDur)));
                durationMinutes = slotSize;
                endHour = TimeFormatter.addMinutes(hour, minute, durationMinutes)[0];
                endMinute = TimeFormatter.addMinutes(hour, minute, durationMinutes)[1];
            }

            if (serviceCodes.equals("?"))
                serviceCodes = "";
            // default group - if still not set
            if(groupId == -1)
                groupId = CustomerGroupDao.getDefaultId(getApplicationContext());

            if(vehicleId == -2)
                ((TextView) findViewById(R.id.vehicle_reg_no_tv)).setText("");

            if(customerId == -2)
                ((TextView) findViewById(R.id.customer_tv)).setText("");
        }

        // Redraws every section from the current fields; this covers values changed by pickers
        // while the activity was stopped.
        updateGroupView(groupId);
        showServices();
        updateDurationView();
        // A mode still at -2 after loading becomes -1, so every later path sees either no reminder
        // or a real mode.
        if (reminderMode == -2) {
            reminderMode = -1;
            ((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderPicker.reminderText(activity, reminderMode));
            updateReminderIcon();
        }
        if (smsReminderMode == -2) {
            smsReminderMode = -1;
            ((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderPicker.reminderText(activity, smsReminderMode));
            updateSmsReminderIcon();
        }
        updateDateTimeViews();
        updateEmployeeView();
        updateVehicleView();
        updateCustomerView();

    }

    /**
     * Shows the selected date and time
     */
    private void updateDateTimeViews() {
        // Shows the date with day, abbreviated month and year in the default locale, and the begin
        // time through formatClock.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        ((Button) findViewById(R.id.date_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));
        ((TextView) findViewById(R.id.begin_time_btn)).setText(TimeFormatter.formatClock(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        if ( modified ){
            ((Button) findViewById(R.id.date_btn)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.begin_time_btn)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.end_time_btn)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
            ((TextView) findViewById(R.id.hdr_label)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
        }
        // When unmodified, a header that already carries the "**" cached-state markers keeps them;
        // otherwise it is redrawn without them.
        if ( !modified && ((TextView) findViewById(R.id.hdr_label)).getText().toString().contains("**")) {
            ((TextView) findViewById(R.id.hdr_label)).setText("** " + TimeFormatter.formatWeekday(getApplicationContext(), cal)
                    + " - " + TimeFormatter.formatDayMonthYear(getApplicationContext(), cal)
                    + " - " + TimeFormatter.formatTime(getApplicationContext(), cal) + " **");
        }
        else {
            ((TextView) findViewById(R.id.hdr_label)).setText(TimeFormatter.formatWeekday(getApplicationContext(), cal)
                    + " - " + TimeFormatter.formatDayMonthYear(getApplicationContext(), cal)
                    + " - " + TimeFormatter.formatTime(getApplicationContext(), cal));
        }

        // Reuses the same Calendar for the end. An endHour of 24 rolls over leniently to hour 0,
        // so the clamped end displays as midnight.
        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMinute);

        ((TextView) findViewById(R.id.end_time_btn)).setText( TimeFormatter.formatClock(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));

    }

  /**
     * Shows the selected customer
     */
    private void updateCustomerView() {
        // -2 hides the name and dims the icon. A customer whose formatted name is null or empty
        // leaves the view as it was.
        if (  customerId == -2){
            ((TextView)  findViewById(R.id.customer_tv)).setVisibility(View.GONE );
            findViewById(R.id.customer_ico).setAlpha(0.6f);
        }
        else{

            String pName = UserDao.formatUserName(activity, dbHelper, customerId, 2);
            if ( pName == null || pName.isEmpty())
                return;

            ((TextView)  findViewById(R.id.customer_tv)).setText( pName );
            ((TextView)  findViewById(R.id.customer_tv)).setVisibility(View.VISIBLE );
            findViewById(R.id.customer_ico).setAlpha(1f);
        }


    }

    private void setupCustomerEdit() {


        findViewById(R.id.vehicle_owner_edit_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPickMode = true;
                // With no customer, the customers list opens in pick mode. Otherwise the action
                // dialog opens with the name, number and the GSM setting, and customerCallback
                // handles its buttons.
                if (customerId == -2) {

                    Intent intentUsers = new Intent(getApplicationContext(), CustomersActivity.class);
                    intentUsers.putExtra("ppm", Boolean.valueOf(isPickMode));
                    startActivityForResult(intentUsers, customerRequestCode);

                }
                else{
                    ContentValues vals = UserDao.getUserValues(customerId, activity, dbHelper);
                    if ( vals == null || vals.size() == 0)
                        return;

                    String customerName = vals.getAsString(activity.getString( R.string.tc_user_surname));
                    customerName = (customerName.isEmpty() ? customerName : customerName + " ") +
                            vals.getAsString(activity.getString( R.string.tc_user_name));

                    boolean useGSM = ! ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("N");

                    ListItemDialog.showListItemDialog(activity, dbHelper, customerName, vals.getAsString( activity.getString( R.string.tc_user_tel_no)),
                            customerId, useGSM, customerCallback, ((TextView)  findViewById(R.id.customer_tv)) );
                }

            }
        });

    }

    /**
     * Shows the selected duration
     *
     */
    private void updateDurationView() {

        // The shown duration is derived from begin and end, not from durationMinutes, so both
        // paths that move the end time update it.
        String durStr = TimeFormatter.formatDuration(activity, TimeFormatter.minutesBetween(hour, minute, endHour, endMinute));
        ((TextView) activity.findViewById(R.id.rsv_duration_btn)).setText(durStr);

    }

    /**
     * Shows the selected employee name
     *
     */
    private void updateEmployeeView() {
        // -1 shows "-". An employee id with no row leaves the label unchanged and skips the
        // availability check, which runs only after a found employee is shown.
        if ( employeeId == -1){
            ((TextView)  findViewById(R.id.employee_btn)).setText( "-");
        }
        else{
            ContentValues values = EmployeeRepository.getEmployeeValues(employeeId, activity, dbHelper);
            if (values == null || values.size() == 0)
                return;
            ((TextView)  findViewById(R.id.employee_btn)).setText(EmployeeRepository.getEmployeeName(employeeId, activity, dbHelper));

        new ConfigDbSetup(activity);
        ContentValues appConfig = ConfigDbSetup.loadConfigValues(activity);
        // check employee availability
        if (ReservationRepository.overlapsWithAbsence(activity, dbHelper, employeeId, year, month, day, hour, minute, durationMinutes,
                groupId, appointmentId, appConfig))
        {
            findViewById(R.id.ok_btn).setClickable(false);
            findViewById(R.id.ok_btn).setAlpha(0.7f);
        }
        else {
            findViewById(R.id.ok_btn).setClickable(true);
            findViewById(R.id.ok_btn).setAlpha(1f);
        }
        }

    }

    private void updateReminderIcon() {
        ((ImageView) findViewById( R.id.rsv_rmdmins_btn_ico)).setImageResource(ReminderPicker.reminderIcon(activity, reminderMode));
    }

    private void updateSmsReminderIcon() {
        ((ImageView) findViewById( R.id.rsv_sms_rmdmins_btn_ico)).setImageResource(ReminderPicker.reminderIcon(activity, smsReminderMode));
    }


    /**
     * Shows the selected vehicle reg no for the current appointment
     */
    private void updateVehicleView() {
        // A vehicle whose row cannot be read resets the selection to -2, which dims and shows both
        // type icons and hides the registration.
        ContentValues  vals = VehicleDao.readValues(vehicleId, activity, dbHelper);
        // A vehicle deleted meanwhile (e.g. in ActVehicle) shows as none.
        if (vals == null)
            vehicleId = -2;
        if (  vehicleId == -2){
            findViewById(R.id.car_ico).setAlpha(0.4f);
            findViewById(R.id.motorbike_ico).setAlpha(0.4f);
            findViewById(R.id.car_ico).setVisibility(View.VISIBLE );
            findViewById(R.id.motorbike_ico).setVisibility(View.VISIBLE );
            findViewById(R.id.vehicle_reg_no_tv).setVisibility(View.GONE );
        }
        else{
            findViewById(R.id.car_ico).setAlpha(1f);
            findViewById(R.id.motorbike_ico).setAlpha(1f);
            ((TextView)  findViewById(R.id.vehicle_reg_no_tv)).setText(vals.getAsString( getString( R.string.tc_veh_registration_no)) );
            findViewById(R.id.vehicle_reg_no_tv).setVisibility(View.VISIBLE );
            // A type equal to VehicleDao.rowCount hides the motorbike icon, and one equal to
            // VehicleDao.version hides the car icon; other values keep both icons.
            if (vals.getAsInteger(getString( R.string.tc_veh_type)) == VehicleDao.rowCount )
            {
                findViewById(R.id.motorbike_ico).setVisibility(View.GONE );
            }
            else if (vals.getAsInteger(getString( R.string.tc_veh_type)) == VehicleDao.version )
            {
                findViewById(R.id.car_ico).setVisibility(View.GONE );
            }
            // The owner becomes the customer only if the owner id is 0 or more and has a non-empty
            // formatted name. The customer view is not redrawn here, so callers call
            // updateCustomerView afterwards.
            long ownerId = vals.getAsLong(getString( R.string.tc_veh_owner_id));
            if (ownerId < 0)
                return;

            String customerName1 = UserDao.formatUserName(activity, dbHelper, vals.getAsLong( getString( R.string.tc_veh_owner_id)), 2);

            if ( customerName1 == null ||  customerName1.isEmpty())
                return;

            customerId = ownerId;

        }


    }

    private void setupVehicleEdit() {


        findViewById(R.id.vehicle_edit_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a vehicle, the vehicle list opens in the mode sent as "md", with the
                // current customer as "oid", even when that is -2.
                if (vehicleId == -2) {

                    Intent intentVehicles;
                    if (customerId == -2) {
                        intentVehicles = new Intent(getApplicationContext(), ActVehiclesList.class);
                    }
                    else {
                        intentVehicles = new Intent(getApplicationContext(), ActVehiclesList.class);
                    }

                    intentVehicles.putExtra("md", 1);
                    intentVehicles.putExtra("oid", customerId);
                    startActivityForResult(intentVehicles, vehicleRequestCode);
                } else {
                    TimelineActionPopup.showItemActionsPopup(activity, vehicleId, 5, v,
                            ((TextView) findViewById(R.id.vehicle_reg_no_tv)).getText().toString(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message m) {
                            Intent intent1;
                            switch (m.arg1) {
                                case R.id.delete_btn:
                                    // Confirming delete detaches both the vehicle and the customer
                                    // from the form; no vehicle row is removed.
                                    ConfirmDeleteDialog.showConfirmDelete(v, "?", new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(@NonNull Message m) {
                                            if (m.arg1 != R.id.ok_btn)
                                                return false;
                                                vehicleId = -2;
                                                customerId = -2;
                                            updateVehicleView();
                                            updateCustomerView();
                                            return false;
                                        }
                                    }) ;
                                    break;
                                case R.id.edit_btn:
                                    // Editing returns through vehicleRequestCode, so the vehicle
                                    // and its owner are read again after the edit.
                                    intent1 = new Intent(AddAppointmentActivity.this, ActVehicle.class);
                                    intent1.putExtra("id", vehicleId);
                                    // wait for returning to validate changes
                                    startActivityForResult(intent1, vehicleRequestCode);
                                    break;
                                case R.id.timeline_btn:
                                    intent1 = new Intent(activity, ActTimeLine.class);
                                    intent1.putExtra("pi", new Long( vehicleId));
                                    startActivityForResult(intent1, 19495);
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }
                    }
                    );
                }
            }
        });


    }

    /**
     * Shows the currently selected group
     *
     * @param groupId
     */
    private void updateGroupView(long groupId) {
        // A group id with no row changes nothing, including groupId. A found group sets the button
        // icon, white text and name before the field is updated.
        ContentValues values = CustomGroupDao.getGroupValuesById(groupId, activity, dbHelper);
        if (values == null)
            return;

        ((Button) activity.findViewById(R.id.customer_group_sel_btn)).setBackgroundResource(CustomGroupDao.getServantIconRes(activity, values.getAsInteger(activity.getString(R.string.tc_cugrp_const_id))));
        ((Button) activity.findViewById(R.id.customer_group_sel_btn)).setTextColor(Color.WHITE);
        ((Button) activity.findViewById(R.id.customer_group_sel_btn)).setText(values.getAsString(activity.getString(R.string.tc_cugrp_name)));
        this.groupId = groupId;

    }


    /**
     * Returns false when saving stops for something the user must fix or allow, and true
     * otherwise. The OK path runs: positive span, group chosen and available, reminder
     * permissions, employee chosen, SMS library ready. Only then does it write the row.
     */
    public boolean handleButtonClick(View src) {

        Intent in = new Intent();
        // ok button clicked ...
        if (src.getId() == R.id.ok_btn) {

            // check selected duration
            if (TimeFormatter.minutesBetween(hour, minute, endHour, endMinute) <= 0) {
                ((TextView) findViewById(R.id.end_time_btn)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_d1));
                (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                return false;
            }

            if (groupId == -1) {
                (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                return false;
            }

            ContentValues groupValues = CustomGroupDao.getGroupValuesById(groupId, activity, dbHelper);
            // A group that cannot be read, or whose available flag is 0, shows a timed message and
            // stops the save.
            if (groupValues == null || groupValues.getAsInteger(getString(R.string.tc_cugrp_available)) == 0) {
                UiUtils.showTimedMessage(activity, getString(R.string.text_SelectedGroupIsDisabled));
                (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                return true;
            }

            boolean didSetupPermissions = false;

            if (reminderMode != -1 || smsReminderMode != -1) {
                // When a permission step opens, the save stops and onResume re-checks; the user
                // must press OK again.
                didSetupPermissions = (1 == ensureSchedulingPermissions());
                if (didSetupPermissions) {
                    permissionsPending = true;
                    return false;
                }
            }

            // Without an employee, the selector opens and the save stops; choosing one does not
            // resume it.
            if (employeeId == -1) {
                (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                boolean forceOnline = false;
                EmployeeDialogHelper.showEmployeeSelectDialog(activity, dbHelper,
                        activity.findViewById(R.id.employee_btn),
                        activity.getString(R.string.text_WorkStations),
                        forceOnline,
                        new Handler.Callback() {

                            @Override
                            public boolean handleMessage(Message msg) {

                                if (msg.obj == null)
                                    return false;

                                employeeId = (Long) msg.obj;

                                updateEmployeeView();

                                return true;

                            }
                        });
                return false;
            }

            // SMS reminders need the SMS library installed and permitted. When it is not
            // permitted, the library's list screen opens in a new task with the saved theme.
            if (PhoneIntents.isSmsCapable(activity)
                    && smsReminderMode != -1) {
                SmsReminderSender smsReminderSender = new SmsReminderSender();
                if (!SmsReminderSender.isSmsLibAvailable(activity)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmsReminderSender.showSmsLibRequired(activity);
                        }
                    });
                    (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                    return true;
                }
                if (!SmsReminderSender.isSmsLibPermitted(activity)) {

                    Intent piIntent = new Intent();
                    piIntent.setClassName(activity.getString(R.string.libsms_pkg), activity.getString(R.string.libsms_pkg) + ".ItemsListAct");
                    piIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    piIntent.putExtra("po", true);
                    piIntent.putExtra("thi", UiUtils.getSavedTheme(activity));
                    activity.startActivity(piIntent);

                    (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                    return true;
                }
            }

            // A duration below 5 minutes is replaced by the slot size before saving.
            if (durationMinutes < 5) {
                durationMinutes = Integer.parseInt(ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_time_slot_size)));
            }

            getApplicationContext().getResources().getString(R.string.db_tbl_reservation);
            ContentValues values = new ContentValues();

            // The result carries the new date only when it was changed here.
            if (modified){
                in.putExtra("y", year);
                in.putExtra("m", month);
                in.putExtra("d", day);
            }

            values.clear();
            // Stores the vehicle id, or -1 when no vehicle is chosen.
            values.put( vehicleId  >= 0 ? activity.getString(R.string.tc_rsv_vehicle_id) : activity.getString(R.string.tc_rsv_vehicle_id), vehicleId  >= 0 ? vehicleId : -1);
            values.put( getResources().getString(R.string.tc_rsv_emp_id), employeeId);
            values.put( getResources().getString( R.string.tc_rsv_year), year);
            values.put(getResources().getString( R.string.tc_rsv_month), month);
            values.put(getResources().getString( R.string.tc_rsv_day), day);
            values.put(getResources().getString( R.string.tc_rsv_hour), hour);
            values.put(getResources().getString(R.string.tc_rsv_minute), minute);
            values.put(getResources().getString(R.string.tc_rsv_end_hour), endHour);
            values.put(getResources().getString(R.string.tc_rsv_end_minute), endMinute);
            // Duration is stored as -1, and the length is carried by the begin and end columns.
            values.put(getResources().getString(R.string.tc_rsv_duration), -1);
            values.put(getResources().getString(R.string.tc_rsv_title), titleEdit.getText().toString().trim());
            values.put(getResources().getString(R.string.tc_rsv_note), noteEdit.getText().toString().trim());
            values.put(getResources().getString( R.string.tc_rsv_grp_id), groupId);
            values.put(getResources().getString( R.string.tc_rsv_reminder_mode), reminderMode);
            values.put(getResources().getString( R.string.tc_rsv_sms_reminder_mode), smsReminderMode);
            values.put(getResources().getString( R.string.tc_rsv_progress_note), ((EditText) findViewById(R.id.progress_edit)).getText().toString().trim());

            if ( customerId >= 0  )
                values.put(getResources().getString( R.string.tc_rsv_persons_list), "" + customerId );
            else
                values.put(getResources().getString( R.string.tc_rsv_persons_list), "");
            if(!serviceCodes.equals("?"))
                values.put(getResources().getString( R.string.tc_rsv_srvcs), serviceCodes);

            // A date or time change resets the state to OK, which also takes a cached reservation
            // out of the read-only state on its next load.
            if ( modified ){
                values.put(getApplicationContext().getResources().getString( R.string.tc_rsv_state), getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
            }

            // if editing an existing reservation
            if (AddAppointmentActivity.appointmentId != -1)
            {
                // For editable rows, each SMS call with 2 runs while the row still has its old
                // values, and each call with 1 runs after the update.
                if (modified && !readOnly)
                    ReservationSmsSender.sendReservationSms(AddAppointmentActivity.appointmentId, 2, activity, dbHelper);
                if (originalEmployeeId.longValue() != employeeId && !readOnly)
                    ReservationSmsHook.onReservationChanged(AddAppointmentActivity.appointmentId, 2, activity, dbHelper);

                ReservationDb.update(AddAppointmentActivity.appointmentId, values, activity, dbHelper);

                if (modified && !readOnly)
                    ReservationSmsSender.sendReservationSms(AddAppointmentActivity.appointmentId, 1, activity, dbHelper);
                if (originalEmployeeId.longValue() != employeeId && !readOnly)
                    ReservationSmsHook.onReservationChanged(AddAppointmentActivity.appointmentId, 1, activity, dbHelper);
            }
            // if creating a new reservation
            else {
                // A new reservation copies the timer fields from the placeholder row and then
                // resets the placeholder, so the next new form starts from zero.
                ContentValues rtcValues = ReservationDb.getById(rtcRowId, activity, dbHelper);
                if (rtcValues != null && rtcValues.size() > 0){
                    values.put( getString( R.string.tc_rsv_rtc_start_ts), rtcValues.getAsLong (getString( R.string.tc_rsv_rtc_start_ts)));
                    values.put( getString( R.string.tc_rsv_rtc_duration_ms), rtcValues.getAsLong (getString( R.string.tc_rsv_rtc_duration_ms)));
                    updateRtcPlaceholder();
                }

                values.put(getApplicationContext().getResources().getString( R.string.tc_rsv_state), getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
                if (employeeId == -1){
                    setResult(RESULT_CANCELED, in);
                    finish();
                }
                long tableId = ReservationDb.insert(values, activity, dbHelper);

                // The backup and calendar change stamps are set after the insert, then a calendar
                // sync update is recorded for the new row.
                DbTriggers.markNtbcpUpdated(activity, dbHelper);
                DbTriggers.markWebcalUpdated(activity, dbHelper);
                new WebCalSyncState().recordWebCalUpdate(activity, System.currentTimeMillis(), 2);
                ReservationSmsSender.sendReservationSms(tableId, 1, activity, dbHelper);

            }
            // If the chosen vehicle has no owner yet (owner id below 0), the current customer is
            // written as its owner.
            if ( vehicleId >= 0 && customerId >= 0  ) {
                values.clear();
                ContentValues vehVals = VehicleDao.readValues(vehicleId, activity, dbHelper);
                if ( vehVals != null  &&  vehVals.size() > 0){
                    long  customerId1 = vehVals.getAsLong(getString( R.string.tc_veh_owner_id));
                    if( customerId1 < 0  ){
                        vehVals.clear();
                        vehVals.put(getString( R.string.tc_veh_owner_id), customerId);
                        VehicleDao.updateById(vehicleId, vehVals, activity, dbHelper);
                    }
                }
            }

            // webcal update
            if ( AddAppointmentActivity.appointmentId >= 0
                    && ((originalYear != null && originalYear.intValue() != year)
                    || (originalMonth != null && originalMonth.intValue() != month)
                    || (originalDay != null && originalDay.intValue() != day)
                    || (originalHour != null && originalHour.intValue() != hour)
                    || (originalMinute != null && originalMinute.intValue() != minute)
                    || (originalDuration != null && originalDuration.intValue() != durationMinutes)
                    || (originalGroupId != null && originalGroupId.longValue() != groupId)
                    || (originalReadOnly != null && originalReadOnly.booleanValue() != readOnly)))
            {
                new WebCalSyncState().recordWebCalUpdate(activity, System.currentTimeMillis(),  2);
            }

            // Reminders are rebuilt from the database after the write, so alarms follow the saved
            // modes.
            new ReminderScheduler().refreshReminders(getApplicationContext(), dbHelper);

            setResult(Activity.RESULT_OK, in);
            finish();
        }

        // cancel button clicked ...
        if (src.getId() == R.id.cancel_btn) {
            // Cancel returns RESULT_CANCELED with -1 ids so callers can tell that nothing was
            // saved.
            in.putExtra("appointment_db_id", -1L);
            in.putExtra("user_id", -1L);
            setResult(RESULT_CANCELED, in);
            finish();
        }


        return true;
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Re-runs the permission checks once after returning from a settings screen, while a
        // reminder is still set.
        if ( permissionsPending  &&  (reminderMode != -1  ||  smsReminderMode != -1)) {
            permissionsPending = false;
            ensureSchedulingPermissions();
        }

        if (adView != null)
            adView.resume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // A result of 0 means the permissions were granted. Code 3894 then ends handling, and
        // otherwise a stored view is clicked again. A denial for 3894 on API 33 or later opens the
        // app notification settings.
        int result = PermissionHelper.onPermissionsResult(this, new Handler(), requestCode, permissions, grantResults);
        if (result == 0) {
            if (requestCode == 3894)
                return;
            if (pendingPermissionView != null) {
                pendingPermissionView.performClick();
                pendingPermissionView = null;
            }
        } else {
            if (requestCode == 3894) {
                if (Build.VERSION.SDK_INT >= 33) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivityForResult(intent, 9999);

                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer before the database closes. For a new reservation, it also resets the
        // placeholder row so a leftover timer does not carry over to the next form.
        if (rtcDurationHelper != null)
            rtcDurationHelper.stop();
        if (appointmentId == -1)
            updateRtcPlaceholder();
        if (adView != null)
            adView.destroy();
        if ( dbHelper != null )
            dbHelper.close();
        super.onDestroy();
    }
}
