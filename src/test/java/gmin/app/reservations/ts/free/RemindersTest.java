/*
 * Tests the reminder chain. Saving an appointment schedules an exact alarm on ReminderReceiver2,
 * plus one on BootCompleteReceiver. Firing it posts a notification, starts the alarm-sound service
 * and hands an SMS to the SMS library service, and a boot broadcast rebuilds the alarms from
 * stored reservations. setUp grants exact alarms and the battery-optimisation exemption so
 * scheduling goes ahead; one test withdraws the exact-alarm grant to follow the settings path. The
 * first test shifts the default time zone, and tearDown restores the zone saved when the instance
 * was made.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.ReservationDb;
import app.data.TimeFormatter;
import app.data.UserDao;
import gmin.app.reservations.ts.free.rmd.AlarmAudioService;
import gmin.app.reservations.ts.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.ts.free.rmd.ReminderReceiver2;
import testsupport.AppFixture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 14: reminders of appointments are scheduled, fired (notification, SMS, alarm sound) and rebuilt. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Class name of the SMS library service that reminder SMS are sent through.
     */
    private static final String LIB_SERVICE = "gmin.app.libsms.CsLibSmsSrvc";

    private Context ctx;
    private DbHelper db;
    private long employeeId;
    private long customerId;
    /**
     * Captured when the instance is made, before any test changes the default zone, so tearDown
     * can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        employeeId = EmployeeRepository.getEmployees(ctx, db).get(0).getId();
        // The customer is the seeded user with the lowest _id; the tests insert no customer of
        // their own.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM " + ctx.getString(R.string.db_tbl_user) + " ORDER BY _id LIMIT 1", null)) {
            c.moveToFirst();
            customerId = c.getLong(0);
        }
        // Both grants let AddAppointmentActivity schedule at once. Without the exact-alarm grant
        // it sends the user to the settings instead, as the third test shows.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        // installSmsApp makes the library package present, so reminder SMS can go to LIB_SERVICE.
        AppFixture.installSmsApp();
        // Labels by the customers' names.
        ConfigDbSetup.updateConfigValue(ctx, ctx.getString(R.string.app_cfg_param_use_as_label), "1");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        // Advances the paused main looper by 100 ms and runs the posted tasks due in that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void tapInPopup(int id) {
        // Taps an item in the latest popup, then idles so the work its handler posts has run.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    /** The scheduled alarms for the receiver class. */
    private ArrayList<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
        ArrayList<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) found.add(a);
        return found;
    }

    /**
     * Takes started services in order until one for className appears. Services passed over are
     * used up, and null means none was left.
     */
    private Intent nextStartedService(String className) {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (className.equals(i.getComponent().getClassName())) return i;
        return null;
    }

    @Test
    public void savedAppointmentRemindsByNotificationSmsAndAlarmSound() throws Exception {
        // The appointment starts 20 minutes from now, on a whole minute of the wall clock.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Adding 21 minutes and then zeroing seconds and milliseconds gives a start on a whole
        // minute, between 20 and 21 minutes ahead, in UTC fields.
        start.setTimeInMillis(System.currentTimeMillis() + 20 * 60000L + 60000L);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Intent add = new Intent(ctx, AddAppointmentActivity.class).putExtra("year", start.get(Calendar.YEAR))
                .putExtra("month", start.get(Calendar.MONTH)).putExtra("day", start.get(Calendar.DAY_OF_MONTH))
                .putExtra("hour", start.get(Calendar.HOUR_OF_DAY)).putExtra("minute", start.get(Calendar.MINUTE))
                .putExtra("eid", employeeId);
        AddAppointmentActivity act = Robolectric.buildActivity(AddAppointmentActivity.class, add).setup().get();
        act.findViewById(R.id.vehicle_owner_edit_ll).performClick();
        // Tapping the customer field starts a picker; its result is fed back with the seeded
        // customer's id in "pid".
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("pid", customerId));
        act.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        // The same 15-minute choice is made for the notification reminder here and for the SMS
        // reminder below.
        tapInPopup(R.id.rmd_15m);
        act.findViewById(R.id.rsv_sms_rmdmins_btn_ll).performClick();
        tapInPopup(R.id.rmd_15m);

        // A device clock zone that puts the reminder (15 minutes before) 5 s from now, so the test
        // can wait for it.
        long reminderAt = System.currentTimeMillis() + 5000;
        // The form receives the start as UTC wall-clock fields. Taken in a zone with raw offset O,
        // they mean start − O, so the 15-minute reminder lands at start − O − 15 min; choosing O =
        // start − 15 min − reminderAt makes that exactly reminderAt. Example: with the start 20
        // min 40 s ahead, O = 20:40 − 15:00 − 0:05 = 5 min 35 s.
        TimeZone.setDefault(new SimpleTimeZone((int) (start.getTimeInMillis() - 15 * 60000L - reminderAt), "Test"));
        act.findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(act.isFinishing());

        ArrayList<ShadowAlarmManager.ScheduledAlarm> set = alarmsFor(ReminderReceiver2.class);
        // Only one reminder alarm is expected, although both the notification and the SMS reminder
        // are set.
        assertEquals(1, set.size());
        ShadowAlarmManager.ScheduledAlarm alarm = set.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(reminderAt, alarm.triggerAtTime);
        // allowWhileIdle means the alarm is set to fire while the device idles too.
        assertTrue(alarm.allowWhileIdle);
        assertEquals("AT", shadowOf(alarm.operation).getSavedIntent().getAction());
        // Saving also schedules one alarm for BootCompleteReceiver.
        assertEquals(1, alarmsFor(BootCompleteReceiver.class).size());

        // The test sleeps in real time until 900 ms before the trigger, so the alarm fires close
        // to its scheduled time. Services started earlier are then drained, so only those the
        // alarm starts are checked.
        Thread.sleep(Math.max(0, reminderAt - 900 - System.currentTimeMillis()));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        // fireAlarm sends the alarm's PendingIntent at once, without moving the clock.
        alarms().fireAlarm(alarm);
        idle();

        ContentValues customer = UserDao.getUserValues(customerId, ctx, db);
        String when = TimeFormatter.formatDateTime(ctx, start);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        String title = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // The title begins with the appointment's formatted date and time, and names the customer
        // by surname, following the label setting made in setUp.
        assertTrue(title, title.startsWith(when));
        assertTrue(title, title.contains(customer.getAsString(ctx.getString(R.string.tc_user_surname))));

        // Each lookup uses up the started-service queue, so this order of checks expects the audio
        // service to have been started before the SMS service.
        assertNotNull(nextStartedService(AlarmAudioService.class.getName()));
        Intent sms = nextStartedService(LIB_SERVICE);
        assertNotNull(sms);
        assertEquals("RUN", sms.getAction());
        assertEquals(customer.getAsString(ctx.getString(R.string.tc_user_tel_no)), sms.getStringArrayListExtra("tn").get(0));
        String text = sms.getStringArrayListExtra("ts").get(0);
        // The SMS text begins with the reminder sentence, built from the customer's formatted name
        // and the appointment time.
        assertTrue(text, text.startsWith("Reminder: " + UserDao.formatUserName(ctx, db, customerId, 0) + ", your appointment is on " + when));
        assertFalse(text, text.contains("["));
        // After firing, no reminder alarm is left scheduled.
        assertTrue(alarmsFor(ReminderReceiver2.class).isEmpty());

        // Swiping the notification away silences the alarm.
        n.deleteIntent.send();
        idle();
        // The delete intent clears the "alen" flag in the shared preferences named after the
        // package, and stops AlarmAudioService.
        assertFalse(ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", true));
        assertEquals(AlarmAudioService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bootRebuildsTheAlarmsAndDeletingTheAppointmentRemovesIt() {
        ContentValues v = new ContentValues();
        // A year far ahead, so the reminder is always later than the clock.
        v.put(ctx.getString(R.string.tc_rsv_year), 2031);
        v.put(ctx.getString(R.string.tc_rsv_month), 5);
        v.put(ctx.getString(R.string.tc_rsv_day), 12);
        v.put(ctx.getString(R.string.tc_rsv_hour), 9);
        v.put(ctx.getString(R.string.tc_rsv_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_end_hour), 10);
        v.put(ctx.getString(R.string.tc_rsv_end_minute), 0);
        v.put(ctx.getString(R.string.tc_rsv_emp_id), employeeId);
        v.put(ctx.getString(R.string.tc_rsv_state), ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        v.put(ctx.getString(R.string.tc_rsv_persons_list), "" + customerId);
        // The test expects reminder mode 4 to put the reminder one hour before the 9:00 start, at
        // 8:00.
        v.put(ctx.getString(R.string.tc_rsv_reminder_mode), 4);
        // Inserting through ReservationDb schedules no alarm; only the boot broadcast below does.
        long id = ReservationDb.insert(v, ctx, db);
        assertTrue(alarmsFor(ReminderReceiver2.class).isEmpty());

        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        ArrayList<ShadowAlarmManager.ScheduledAlarm> set = alarmsFor(ReminderReceiver2.class);
        assertEquals(1, set.size());
        Calendar at = Calendar.getInstance();
        at.clear();
        // clear() zeroes seconds and milliseconds, and month 5 is June because Calendar months
        // start at 0. The expected trigger is therefore that day at 8:00 local time.
        at.set(2031, 5, 12, 8, 0);
        assertEquals(at.getTimeInMillis(), set.get(0).triggerAtTime);
        assertEquals(1, alarmsFor(BootCompleteReceiver.class).size());

        AddAppointmentActivity act = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent(ctx, AddAppointmentActivity.class).putExtra("appointment_db_id", id)).setup().get();
        act.findViewById(R.id.delete_btn).performClick();
        // Deleting needs the confirmation dialog's OK. Afterwards the reminder alarm is gone, but
        // the boot receiver's alarm stays.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertTrue(act.isFinishing());
        assertTrue(alarmsFor(ReminderReceiver2.class).isEmpty());
        assertEquals(1, alarmsFor(BootCompleteReceiver.class).size());
    }
    @Test
    public void refusedExactAlarmsHideTheProgressAndOpenTheSettingsOnlyOnceMoreOnReturn() {
        // Refused for this test only; setUp grants exact alarms again before every test.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Calendar start = Calendar.getInstance();
        // Two days ahead at 10:00, so a 15-minute reminder lies in the future.
        start.add(Calendar.DATE, 2);
        ActivityController<AddAppointmentActivity> screen = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent(ctx, AddAppointmentActivity.class).putExtra("year", start.get(Calendar.YEAR))
                        .putExtra("month", start.get(Calendar.MONTH)).putExtra("day", start.get(Calendar.DAY_OF_MONTH))
                        .putExtra("hour", 10).putExtra("minute", 0).putExtra("eid", employeeId)).setup();
        AddAppointmentActivity act = screen.get();
        act.findViewById(R.id.rsv_rmdmins_btn_ll).performClick();
        tapInPopup(R.id.rmd_15m);
        // Clearing the activities started so far leaves only what OK and the returns start.
        shadowOf(act).clearNextStartedActivities();

        act.findViewById(R.id.ok_btn).performClick();
        idle();
        // The progress spinner is hidden again rather than left waiting, and the exact-alarm
        // settings screen is requested.
        assertEquals(View.GONE, act.findViewById(R.id.running_circle_progress_rl).getVisibility());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(act).getNextStartedActivity().getAction());

        // Back from the settings without granting: checked once more, then left alone.
        screen.pause().resume();
        // The first return without the grant requests the settings once more. The second return
        // requests nothing, and the screen stays open.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(act).getNextStartedActivity().getAction());
        screen.pause().resume();
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(act.isFinishing());
    }
    @Test
    public void alarmSoundPlaysTheToneAtItsVolumeUntilSilenced() throws Exception {
        // Only the URI's string form is stored in the config. It is also registered with
        // ShadowMediaPlayer as 60 s of media, so a player can prepare it.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        ConfigDbSetup.updateConfigValue(ctx, ctx.getString(R.string.appCfg_rmdToneUriStr), tone.toString());
        // A volume setting of 3, taken on the music stream's scale.
        ConfigDbSetup.updateConfigValue(ctx, ctx.getString(R.string.appCfg_rmdVolume), "3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final MediaPlayer[] created = new MediaPlayer[1];
        // The listener captures the MediaPlayer the service creates, so the test can inspect it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        // "alen" is set to true before the service starts; turning it false later is what stops
        // the service.
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("alen", true).commit();
        AlarmAudioService service = Robolectric.buildService(AlarmAudioService.class).create().startCommand(0, 1).get();

        // The player is polled for up to 100 × 20 ms = 2 s, so the test does not rely on it having
        // started when startCommand returns.
        for (int i = 0; i < 100 && (created[0] == null || shadowOf(created[0]).getState() != ShadowMediaPlayer.State.STARTED); i++)
            Thread.sleep(20);
        ShadowMediaPlayer playing = shadowOf(created[0]);
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
        assertTrue(created[0].isLooping());
        int max = ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The player's volume is the setting divided by the stream maximum: with a maximum of 15,
        // a setting of 3 gives 0.2 on each side.
        assertEquals(3f / max, playing.getLeftVolume(), 0.001);

        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("alen", false).commit();
        // The service notices on its own that "alen" is off. It stops itself and releases the
        // player, leaving it in END.
        for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++)
            Thread.sleep(20);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, playing.getState());
    }
}
