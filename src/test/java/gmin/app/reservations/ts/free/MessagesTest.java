/*
 * Exercises the messaging features end to end under Robolectric. Each test puts customers and
 * reservations straight into the database, drives real screens through their buttons and popups,
 * and checks what comes out: the SMS or e-mail intent, or the call to the SMS library service.
 * Robolectric does not launch the activities a screen starts. Helpers such as openGroupSms
 * therefore take the started intent and build the next screen from it, idling the main looper
 * wherever rows are posted. setUp empties the user and reservation tables, so the only customers
 * and reservations are the ones a test inserts.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import app.data.ConfigDbSetup;
import app.data.ContactDialogs;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.ReservationDb;
import app.data.TimeFormatter;
import testsupport.AppFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: group SMS, SMS to a day's customers, the template editor and the person picker. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DbHelper db;
    /**
     * Ids of the first two groups the fixture database already holds; tests file customers and
     * reservations under them.
     */
    private long g1, g2;

    @Before
    public void setUp() throws Exception {
        // Voice and SMS capability are set on the shadow telephony service before any activity is
        // built, so every screen in the test sees a phone-capable device.
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setVoiceCapable(true);
        shadowOf(tm).setIsSmsCapable(true);
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        // Only user and reservation rows are cleared. Groups and employees from initDatabase stay,
        // and the group lookups below and insertReservation depend on them.
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_user), null, null);
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_reservation), null, null);
        // getGroupRecords must return at least two groups, otherwise get(1) throws before any test
        // runs.
        g1 = CustomGroupDao.getGroupRecords(app, db).get(0).getId();
        g2 = CustomGroupDao.getGroupRecords(app, db).get(1).getId();
    }

    @Test
    public void groupSmsGoesToTheCheckedGroupsNumbersOnly() {
        insertUser("Adams", "+48100000001", "", g1);
        insertUser("Brown", "+48100000002", "", g1);
        insertUser("Clark", "+48100000003", "", g2);
        MassMessageActivity2 msg = openGroupSms();

        // Checking the first group's row selects both of its customers, so the counter shows 2 and
        // the second group's customer stays out.
        rowBox(msg, g1).setChecked(true);
        assertEquals("2", count(msg));
        msg.findViewById(R.id.send_btn).performClick();
        Intent sms = shadowOf(msg).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recipients form one smsto URI, with the numbers comma-joined in the order the
        // customers were inserted.
        assertEquals("smsto:+48100000001,+48100000002", sms.getDataString());
        // The sms_body extra carries the message field's text, trimmed.
        assertEquals(((EditText) msg.findViewById(R.id.msg_text)).getText().toString().trim(), sms.getStringExtra("sms_body"));
    }

    @Test
    public void dateRangeTargetPicksTheReservationsCustomers() {
        // The first customer is entered through the form, so its name fields are filled as a user
        // would fill them; the others are raw rows.
        long a = enterByLabels("Jan", "Kowalski", "+48100000001");
        insertUser("Brown", "+48100000002", "", g1);
        long c = insertUser("Clark", "+48100000003", "", g2);
        // no note and a group that has no icon: the row is still listed
        long rsv = insertReservation(a + "," + c, 9999);
        MassMessageActivity2 msg = openGroupSms();

        // The target-mode popup switches the rows from groups to reservations of the date. The
        // looper is idled because the new rows are posted.
        msg.findViewById(R.id.to_mode_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_grpmsg_mode_rsvdate).performClick();
        ShadowLooper.idleMainLooper();
        // The row is found by reservation id. Checking it selects the two persons in its persons
        // list and leaves out the customer who is only in a group.
        rowBox(msg, rsv).setChecked(true);
        assertEquals("2", count(msg));
        msg.findViewById(R.id.send_btn).performClick();
        // The numbers follow the order of the reservation's persons list, "a,c".
        assertEquals("smsto:+48100000001,+48100000003", shadowOf(msg).getNextStartedActivity().getDataString());
    }

    @Test
    public void sendWithNoRecipientsOnlyAsksForThem() {
        insertUser("Adams", "+48100000001", "", g1);
        MassMessageActivity2 msg = openGroupSms();
        // With no row checked, send starts no activity and shows an alert asking for a message and
        // targets instead.
        msg.findViewById(R.id.send_btn).performClick();
        assertNull(shadowOf(msg).getNextStartedActivity());
        assertEquals(app.getString(R.string.text_setMsgAndTargets),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());
    }

    @Test
    public void smsToAllOfADayHandsTheTextToTheSmsApp() {
        long a = enterByLabels("Jan", "Kowalski", "+48100000001");
        long c = insertUser("Clark", "+48100000003", "", g2);
        // Both customers share one reservation on the first shown day, so "SMS to all" on that day
        // reaches both of them.
        insertReservation(a + "," + c, g1);
        // installSmsApp makes the SMS library package present, and the day's bulk SMS goes to its
        // service rather than to an smsto activity.
        AppFixture.installSmsApp();
        Calendar day = AppFixture.shownDay(0);
        CsAppMl21Activity main = openMain(day);
        ArrayList<View> labels = new ArrayList<>();
        // The day header is found by its visible text, the weekday and the day-month joined by one
        // space, and a long press on it opens the day's popup.
        main.getWindow().getDecorView().findViewsWithText(labels,
                TimeFormatter.formatWeekday(null, day) + " " + TimeFormatter.formatDayMonth(null, day), View.FIND_VIEWS_WITH_TEXT);
        labels.get(0).performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sms_all_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.msg_text_et)).setText("Closed tomorrow");
        dialog.findViewById(R.id.send_msg_btn).performClick();
        // Idling lets the posted send run before the started service is read.
        ShadowLooper.idleMainLooper();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc"), service.getComponent());
        // The service receives two parallel lists: "tn" holds one number per customer in
        // reservation order, and "ts" holds the same text once per number.
        assertEquals(Arrays.asList("+48100000001", "+48100000003"), service.getStringArrayListExtra("tn"));
        assertEquals(Arrays.asList("Closed tomorrow", "Closed tomorrow"), service.getStringArrayListExtra("ts"));
    }

    @Test
    public void savedExtendedTemplateIsUsedByAReservationSms() {
        long a = enterByLabels("Jan", "Kowalski", "+48100000001");
        long rsv = insertReservation("" + a, g1);
        // as the settings screen opens the extended template
        Intent edit = new Intent(app, EditMessageTemplatesAct.class).putExtra("md", 1);
        // The editor is built directly, with the extra the settings screen would pass.
        EditMessageTemplatesAct editor = Robolectric.buildActivity(EditMessageTemplatesAct.class, edit).setup().get();
        EditText text = editor.findViewById(R.id.sms_text);
        text.setText("Dear ");
        // The cursor is moved to the end, so the first-name placeholder button inserts its pattern
        // after "Dear ".
        text.setSelection(text.length());
        editor.findViewById(R.id.pattern_fname_btn).performClick();
        text.append("see you");
        editor.findViewById(R.id.ok_btn).performClick();
        // OK saves the template and returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // the main screen's reservation menu: SMS to the reservation's customer
        Activity host = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        // The contact dialog is opened for the reservation with the send-SMS menu id. Its items
        // appear in a popup anchored on a view of the host screen.
        ContactDialogs.showContactDialog(host, db, new ConfigDbSetup(app), 1, 4, rsv, null,
                R.id.hour_item_menu_send_sms, host.findViewById(R.id.add_new_btn));
        ViewGroup items = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.items_list_ll);
        // The second item in the popup list is tapped, and it yields an smsto intent to the
        // customer's number.
        items.getChildAt(1).performClick();
        Intent sms = shadowOf(host).getNextStartedActivity();
        assertEquals("smsto:+48100000001", sms.getDataString());
        // The saved template is expanded with the customer's first name in place of the
        // placeholder. The typed words stay around it, including the doubled space after "Dear".
        assertEquals("Dear  Jan see you", sms.getStringExtra("sms_body"));

        // e-mail to a customer who has no phone number
        long c = insertUser("Clark", "", "c@x.example", g2);
        ContactDialogs.showContactDialog(host, db, new ConfigDbSetup(app), 1, 3, insertReservation("" + c, g2), null,
                R.id.hour_item_menu_send_email, host.findViewById(R.id.add_new_btn));
        items = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.items_list_ll);
        // The e-mail item stays enabled even though the customer has no phone number.
        assertTrue(items.getChildAt(1).isEnabled());
        items.getChildAt(1).performClick();
        // The started activity is a chooser, so the mail intent is taken out of its EXTRA_INTENT.
        Intent mail = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("c@x.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With an empty first name, the same placeholder is filled with the surname, as the body
        // shows.
        assertEquals("Dear  Clark see you", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void personPickerReturnsTheCheckedEmailsOrCancels() {
        long a = insertUser("Adams", "+48100000001", "a@x.example", g1);
        insertUser("Brown", "+48100000002", "", g1);
        long c = insertUser("Clark", "", "c@x.example", g2);
        // "idss" lists the ids that open already checked, here the first customer, so only the
        // last row's box has to be ticked.
        Intent pick = new Intent(app, SelPersonsAct.class).putExtra("ct", 2).putExtra("idss", "" + a);
        SelPersonsAct sel = Robolectric.buildActivity(SelPersonsAct.class, pick).setup().get();
        ViewGroup rows = sel.findViewById(R.id.data_rows_ll);
        assertEquals(3, rows.getChildCount());     // select-all row, Adams and Clark (Brown has no e-mail)
        ((CheckBox) ((ViewGroup) rows.getChildAt(2)).getChildAt(0)).setChecked(true);
        sel.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
        // The result joins the checked customers' addresses with commas, in row order.
        assertEquals("a@x.example,c@x.example", shadowOf(sel).getResultIntent().getStringExtra("iss"));

        // A fresh picker is built from the same intent. Cancel finishes it with RESULT_CANCELED.
        SelPersonsAct cancelled = Robolectric.buildActivity(SelPersonsAct.class, pick).setup().get();
        cancelled.findViewById(R.id.cancel_btn).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // With every customer row deleted, the picker still shows its select-all row and nothing
        // else.
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_user), null, null);
        SelPersonsAct none = Robolectric.buildActivity(SelPersonsAct.class, pick).setup().get();
        assertEquals(1, ((ViewGroup) none.findViewById(R.id.data_rows_ll)).getChildCount());
    }

    // --- helpers

    /** Opens the main screen on the given day (null: today). */
    private CsAppMl21Activity openMain(Calendar day) {
        // The month is passed as Calendar's zero-based value; with no day given, no extras are
        // sent.
        Intent i = new Intent(app, CsAppMl21Activity.class);
        if (day != null)
            i.putExtra("y", day.get(Calendar.YEAR)).putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DAY_OF_MONTH));
        return Robolectric.buildActivity(CsAppMl21Activity.class, i).setup().get();
    }

    /** Through the main menu's app_opt_grpmsg; the group rows are posted, so the looper runs. */
    private MassMessageActivity2 openGroupSms() {
        // The menu item's intent is taken from the main screen and built here. The second idle
        // lets the posted group rows appear before the caller looks for them.
        CsAppMl21Activity main = openMain(null);
        main.findViewById(R.id.menu_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.app_opt_grpmsg).performClick();
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(main).getNextStartedActivity();
        MassMessageActivity2 msg = Robolectric.buildActivity(MassMessageActivity2.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        return msg;
    }

    /**
     * Each child of cb_rows_ll is a row container whose first child is a CheckableRowView. The
     * first one whose row id matches is returned; a missing id fails the test with an
     * AssertionError.
     */
    private static CheckableRowView rowBox(Activity msg, long rowId) {
        ViewGroup boxes = msg.findViewById(R.id.cb_rows_ll);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            View box = ((ViewGroup) boxes.getChildAt(i)).getChildAt(0);
            if (((CheckableRowView) box).getRowId() == rowId) return (CheckableRowView) box;
        }
        throw new AssertionError("no row " + rowId);
    }

    private static String count(Activity msg) {
        // Reads the recipient counter as the text it shows.
        return ((TextView) msg.findViewById(R.id.msgsnum_tv)).getText().toString();
    }

    /** Enters a new customer in the customer form, each name in the field its label asks for. */
    private long enterByLabels(String firstName, String surname, String tel) {
        // A "user_db_id" of -1 opens the form for a new customer.
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(app, CreateUserActivity.class).putExtra("user_db_id", -1L)).setup().get();
        for (int id : new int[] {R.id.first_name, R.id.name}) {
            EditText field = form.findViewById(id);
            // The hint decides which field gets the first name, so the helper works whichever of
            // the two ids holds it.
            field.setText("First name".contentEquals(field.getHint()) ? firstName : surname);
        }
        ((EditText) form.findViewById(R.id.tel_no)).setText(tel);
        form.findViewById(R.id.ok_btn).performClick();
        // The new customer's id comes back in the result intent, or -1 if it is missing.
        return shadowOf(form).getResultIntent().getLongExtra("user_db_id", -1);
    }

    private long insertUser(String surname, String tel, String email, long group) {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_user_surname), surname);
        // The first name is left empty, so these customers are known by surname only.
        v.put(app.getString(R.string.tc_user_name), "");
        v.put(app.getString(R.string.tc_user_tel_no), tel);
        v.put(app.getString(R.string.tc_user_email), email);
        v.put(app.getString(R.string.tc_user_group_id), group);
        return db.getWritableDatabase().insert(app.getString(R.string.db_tbl_user), null, v);
    }

    /** 10:00-11:00 on the main screen's first day (today, or Monday on a Sunday), no note. */
    private long insertReservation(String persons, long group) {
        // shownDay(0) is the main screen's first day, so the reservation is visible there.
        Calendar day = AppFixture.shownDay(0);
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_rsv_year), day.get(Calendar.YEAR));
        v.put(app.getString(R.string.tc_rsv_month), day.get(Calendar.MONTH));
        v.put(app.getString(R.string.tc_rsv_day), day.get(Calendar.DAY_OF_MONTH));
        v.put(app.getString(R.string.tc_rsv_hour), 10);
        v.put(app.getString(R.string.tc_rsv_minute), 0);
        v.put(app.getString(R.string.tc_rsv_end_hour), 11);
        v.put(app.getString(R.string.tc_rsv_end_minute), 0);
        v.put(app.getString(R.string.tc_rsv_grp_id), group);
        v.put(app.getString(R.string.tc_rsv_persons_list), persons);
        // The reservation is booked on the first employee the repository returns.
        v.put(app.getString(R.string.tc_rsv_emp_id), EmployeeRepository.getEmployees(app, db).get(0).getId());
        // Returns the id from ReservationDb.insert, which tests use to find the reservation's row.
        return ReservationDb.insert(v, app, db);
    }
}
