/*
 * Robolectric tests of the customer screens: the list and its filter, the customer form, call and
 * SMS actions, import from the phone book through FakeContacts, and a group's list position. setUp
 * makes the device voice and SMS capable, seeds the database, then deletes every customer, so
 * counts start at zero. Screens are opened by clicks, and each next one is built from the intent
 * the last one left queued. returnResult consumes that queued request when handing a result back,
 * so openNew and openFromMenu only peek at it. Import works off the main thread, so its tests poll
 * with idleAndWait.
 */
package gmin.app.reservations.ts.free;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.data.CustomGroupDao;
import app.data.CustomerGroupDao;
import app.data.DbHelper;
import app.data.UserDao;
import testsupport.AppFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the customer list, the customer form, contacts import and the group position screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DbHelper db;

    @Before
    public void setUp() throws Exception {
        // The call and SMS actions need a device that can place calls and send texts.
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setVoiceCapable(true);
        shadowOf(tm).setIsSmsCapable(true);
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        // Only customers are deleted; groups and the rest of the fixture stay.
        db.getWritableDatabase().delete(app.getString(R.string.db_tbl_user), null, null);
    }

    @Test
    public void customersAreAddedListedFilteredEditedGroupedAndDeleted() {
        CustomersActivity list = openCustomers();

        // The first customer is saved with surname, name and phone through the new-customer form.
        save(list, openNew(list), "Zed", "Anna", "+48111222333");
        CreateUserActivity empty = openNew(list);
        click(empty, R.id.ok_btn);                      // no name of two letters: not saved
        assertFalse(empty.isFinishing());
        // An empty surname is accepted when a name is given.
        save(list, openNew(list), "", "Bob", "+48444555666");
        // Two rows mean both filled forms were saved and the empty one was not.
        assertEquals(2, rows(list).size());

        ((EditText) list.findViewById(R.id.cu_filter_input)).setText("ann");
        // Lower-case text matches the capitalised name, so the filter ignores case.
        assertEquals(1, rows(list).size());
        // Row labels begin with surname, then name.
        assertTrue(label(rows(list).get(0)).startsWith("Zed Anna"));
        ((EditText) list.findViewById(R.id.cu_filter_input)).setText("");

        long annaId = userId("Zed");
        // get(4) is the fifth group in list order, so the fixture must hold at least five groups.
        long groupId = CustomGroupDao.getGroupRecords(app, db).get(4).getId();
        CreateUserActivity edit = openFromMenu(list, "Zed");
        assertEquals("Zed", ((EditText) edit.findViewById(R.id.first_name)).getText().toString());
        click(edit, R.id.customer_group_sel_btn);
        String groupName = CustomGroupDao.getGroupValuesById(groupId, app, db).getAsString(app.getString(R.string.tc_cugrp_name));
        // The group is picked in the popup by its shown name; popupButton fails the test if none
        // matches.
        popupButton(groupName).performClick();
        ShadowLooper.idleMainLooper();
        // Only the phone changes; the names stay as loaded into the form.
        save(list, edit, null, null, "+48999000111");
        ContentValues anna = UserDao.getUserValues(annaId, app, db);
        assertEquals("+48999000111", anna.getAsString(app.getString(R.string.tc_user_tel_no)));
        // The phone and the group id are both read back from the database.
        assertEquals(groupId, (long) anna.getAsLong(app.getString(R.string.tc_user_group_id)));

        CreateUserActivity bob = openFromMenu(list, "Bob");
        click(bob, R.id.delete_btn);
        // Deleting needs a confirmation dialog, whose OK is pressed here.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(bob.isFinishing());
        returnResult(list, bob);
        assertEquals(1, rows(list).size());
        // One row and one suggestion left show the deletion reached both the list and the
        // database.
        assertEquals(1, UserDao.loadUserSuggestions(app, db).length);
    }

    @Test
    public void callAndSmsActionsUseTheCustomersNumber() {
        // The empty e-mail makes the menu hide its e-mail entry.
        insertUser("Kowalski", "Jan", "+48123456789", "");
        // dial needs an app that takes tel: links
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        // An activity with that filter is registered so ACTION_DIAL has something to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        CustomersActivity list = openCustomers();

        rows(list).get(0).performClick();
        PopupWindow menu = latestPopup();
        assertEquals(View.GONE, menu.getContentView().findViewById(R.id.email_btn_ll).getVisibility());
        menu.getContentView().findViewById(R.id.call_btn).performClick();
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The number goes into a tel: URI unchanged.
        assertEquals("tel:+48123456789", call.getDataString());

        rows(list).get(0).performClick();
        latestPopup().getContentView().findViewById(R.id.sms_btn).performClick();
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // SMS uses SENDTO with an smsto: URI and a body that opens with a greeting by surname.
        assertEquals("smsto:+48123456789", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Hello Kowalski,"));

        // a granted permission (WhatsApp's contacts group) opens the customer's menu again
        PopupWindow before = latestPopup();
        // The request code and the granted READ_CONTACTS result go straight to the activity.
        list.onRequestPermissionsResult(3892, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        PopupWindow after = latestPopup();
        // Identity check: the popup shown afterwards must be a new instance, not the earlier one.
        assertNotSame(before, after);
        assertTrue(after.isShowing());
    }

    @Test
    public void importInsertsTheCheckedPhoneContactsIntoTheDefaultGroup() throws Exception {
        // Registered under the contacts authority, so the import's queries reach the fake.
        Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
        CustomersActivity list = openCustomers();
        click(list, R.id.import_btn);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(PhoneContactsListAct.class.getName(), next.getComponent().getClassName());
        PhoneContactsListAct imp = start(PhoneContactsListAct.class, next);
        ViewGroup contactRows = imp.findViewById(R.id.data_rows_ll);
        // Contacts load off the main thread: up to 100 rounds of 50 ms, about 5 s, until three
        // rows are there.
        for (int i = 0; i < 100 && contactRows.getChildCount() < 3; i++) idleAndWait();
        assertEquals(3, contactRows.getChildCount());   // select-all row and two contacts
        ((CheckBox) ((ViewGroup) contactRows.getChildAt(0)).getChildAt(0)).setChecked(true);
        // With the select-all box checked, OK imports both contacts.
        click(imp, R.id.ok_btn);
        // Saving also runs in the background; this waits until the screen finishes.
        for (int i = 0; i < 100 && !imp.isFinishing(); i++) idleAndWait();
        assertTrue(imp.isFinishing());

        // The display name is split at the space: the first word lands in the surname column,
        // where userId finds it, and the rest in the name column.
        ContentValues ann = UserDao.getUserValues(userId("Ann"), app, db);
        assertEquals("Lee", ann.getAsString(app.getString(R.string.tc_user_name)));
        assertEquals("+48500600700", ann.getAsString(app.getString(R.string.tc_user_tel_no)));
        assertEquals("ann@lee.example", ann.getAsString(app.getString(R.string.tc_user_email)));
        // The stored phone-book id is the contact's _id, 5.
        assertEquals(5, (int) ann.getAsInteger(app.getString(R.string.tc_user_phonebook_id)));
        assertEquals(CustomerGroupDao.getDefaultId(app), (long) ann.getAsLong(app.getString(R.string.tc_user_group_id)));
        // Both contacts become customers, including the one without an e-mail.
        assertEquals(2, UserDao.loadUserSuggestions(app, db).length);
    }

    @Test
    public void importShowsAnEmptyListWithoutAContactsProvider() {
        // No contacts provider is registered in this test.
        PhoneContactsListAct imp = start(PhoneContactsListAct.class, new Intent(app, PhoneContactsListAct.class));
        ViewGroup contactRows = imp.findViewById(R.id.data_rows_ll);
        // Waits while the progress view shows, at most 40 rounds, about 2 s.
        for (int i = 0; i < 40 && imp.findViewById(R.id.running_circle_progress_rl).getVisibility() == View.VISIBLE; i++)
            idleAndWait();
        assertEquals(1, contactRows.getChildCount());   // only the select-all row
    }

    @Test
    public void groupPositionScreenMovesTheGroupFromTheGroupEditor() {
        long userId = insertUser("Nowak", "Ewa", "+48101202303", "");
        Intent edit = new Intent(app, CreateUserActivity.class).putExtra("user_db_id", userId);
        CreateUserActivity form = start(CreateUserActivity.class, edit);
        click(form, R.id.edit_cu_group_btn);
        Intent groupEdit = shadowOf(form).getNextStartedActivity();
        long grpId = groupEdit.getLongExtra("servant_id", 0);
        // A customer from insertUser is in the default group, which arrives as servant_id.
        assertEquals(CustomerGroupDao.getDefaultId(app), grpId);
        UpdateServantActivity group = start(UpdateServantActivity.class, groupEdit);
        click(group, R.id.sort_groups_btn);
        ShadowActivity.IntentForResult next = shadowOf(group).getNextStartedActivityForResult();
        // The position screen gets the group id under id.
        assertEquals(grpId, next.intent.getLongExtra("id", 0));
        SetGrpListPositionAct pos = start(SetGrpListPositionAct.class, next.intent);
        ((ViewGroup) pos.findViewById(R.id.items_list_ll)).getChildAt(2).performClick();
        // Tapping the third entry, index 2, moves the group there and closes the screen.
        assertTrue(pos.isFinishing());

        ArrayList<Long> order = new ArrayList<>();
        for (app.data.ContentRow row : CustomGroupDao.getGroupRecords(app, db)) order.add(row.getId());
        // Both the order of getGroupRecords and the stored position say 2, counted from 0.
        assertEquals(2, order.indexOf(grpId));
        assertEquals(2, (int) CustomGroupDao.getGroupValuesById(grpId, app, db).getAsInteger(app.getString(R.string.tc_grp_list_position)));
        // The result carries no data; onStart is then called directly so the screen shows the new
        // position.
        shadowOf(group).receiveResult(next.intent, Activity.RESULT_OK, null);
        group.onStart();
        // The button shows the position counted from 1: a stored 2 reads as 3.
        assertEquals("3", ((Button) group.findViewById(R.id.dialog_position_btn)).getText().toString());
    }

    /** Two phone-book contacts, each with a name, phone and e-mail row in Data. */
    public static class FakeContacts extends ContentProvider {
        /**
         * Rows of contact id, MIME type and value; the second contact has no e-mail row.
         */
        private static final Object[][] DATA = {
                {5L, "vnd.android.cursor.item/name", "Ann Lee"}, {5L, "vnd.android.cursor.item/phone_v2", "+48500600700"},
                {5L, "vnd.android.cursor.item/email_v2", "ann@lee.example"},
                {6L, "vnd.android.cursor.item/name", "Tom"}, {6L, "vnd.android.cursor.item/phone_v2", "+48500600800"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // The contact listing returns both contacts with _id as text.
                MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name"});
                c.addRow(new Object[] {"5", "Ann Lee"});
                c.addRow(new Object[] {"6", "Tom"});
                return c;
            }
            // Data queries return rows whose contact id equals the first argument and whose MIME
            // type appears quoted in the selection; null args give an empty cursor. Each row fills
            // two values, so the projection must have exactly two columns, id then value.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : DATA)
                if (args != null && String.valueOf(row[0]).equals(args[0]) && selection.contains("'" + row[1] + "'"))
                    c.addRow(new Object[] {row[0], row[2]});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // --- helpers

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void idleAndWait() {
        // Runs queued main tasks, then gives background threads 50 ms; an interrupt fails the
        // test.
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Through the main screen's menu item app_opt_customers. */
    private CustomersActivity openCustomers() {
        // The main screen without date extras; its menu popup holds the customers entry.
        CsAppMl21Activity main = start(CsAppMl21Activity.class, new Intent(app, CsAppMl21Activity.class));
        click(main, R.id.menu_btn);
        latestPopup().getContentView().findViewById(R.id.app_opt_customers).performClick();
        ShadowLooper.idleMainLooper();
        return start(CustomersActivity.class, shadowOf(main).getNextStartedActivity());
    }

    private CreateUserActivity openNew(CustomersActivity list) {
        click(list, R.id.add_new_btn);
        // peek leaves the request queued so returnResult can take it once the form finishes.
        Intent next = shadowOf(list).peekNextStartedActivityForResult().intent;
        // user_db_id -1 marks a new customer.
        assertEquals(-1L, next.getLongExtra("user_db_id", 0));
        return start(CreateUserActivity.class, next);
    }

    /** Opens the customer's row menu and its edit entry, as a tap on the list does. */
    private CreateUserActivity openFromMenu(CustomersActivity list, String surname) {
        // Every row whose label contains the surname is clicked, and the popup of the last one is
        // used.
        for (View row : rows(list))
            if (label(row).contains(surname)) row.performClick();
        View menu = latestPopup().getContentView();
        menu.findViewById(R.id.edit_btn).performClick();
        Intent next = shadowOf(list).peekNextStartedActivityForResult().intent;
        // The edit request carries the customer's id as user_db_id.
        assertEquals(userId(surname), next.getLongExtra("user_db_id", 0));
        return start(CreateUserActivity.class, next);
    }

    /** Fills the given fields (null keeps one), presses OK and hands the result to the list. */
    private void save(CustomersActivity list, CreateUserActivity form, String surname, String name, String tel) {
        if (surname != null) ((EditText) form.findViewById(R.id.first_name)).setText(surname);
        if (name != null) ((EditText) form.findViewById(R.id.name)).setText(name);
        ((EditText) form.findViewById(R.id.tel_no)).setText(tel);
        click(form, R.id.ok_btn);
        assertTrue(form.isFinishing());
        returnResult(list, form);
    }

    private static void returnResult(CustomersActivity list, Activity child) {
        // Consumes the request left queued by openNew or openFromMenu and pairs it with the
        // child's code and data.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static List<View> rows(CustomersActivity list) {
        ViewGroup rowsLayout = list.findViewById(R.id.customerRows_layout);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rowsLayout.getChildCount(); i++) rows.add(rowsLayout.getChildAt(i));
        return rows;
    }

    private static String label(View row) {
        // Child 1 of a row is the label text, surname first.
        return ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString();
    }

    private PopupWindow latestPopup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    private View popupButton(String text) {
        // Entries are Buttons in items_list_ll, matched on exact text.
        ViewGroup items = latestPopup().getContentView().findViewById(R.id.items_list_ll);
        for (int i = 0; i < items.getChildCount(); i++)
            if (((Button) items.getChildAt(i)).getText().toString().equals(text)) return items.getChildAt(i);
        throw new AssertionError("no popup entry " + text);
    }

    /** The id of the customer with this surname or, failing that, name. */
    private long userId(String name) {
        // Surname or name may match; the first row wins, and a miss fails at the assert.
        Cursor c = db.getReadableDatabase().query(app.getString(R.string.db_tbl_user), new String[] {"_id"},
                app.getString(R.string.tc_user_surname) + " = ? OR " + app.getString(R.string.tc_user_name) + " = ?",
                new String[] {name, name}, null, null, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private long insertUser(String surname, String name, String tel, String email) {
        ContentValues v = new ContentValues();
        v.put(app.getString(R.string.tc_user_surname), surname);
        v.put(app.getString(R.string.tc_user_name), name);
        v.put(app.getString(R.string.tc_user_tel_no), tel);
        v.put(app.getString(R.string.tc_user_email), email);
        v.put(app.getString(R.string.tc_user_note), "");
        // Added customers go to the default group.
        v.put(app.getString(R.string.tc_user_group_id), CustomerGroupDao.getDefaultId(app));
        // -1 as the phone-book id, unlike an imported contact's id.
        v.put(app.getString(R.string.tc_user_phonebook_id), -1);
        // Returns the new row id, which the position test passes as user_db_id.
        return db.getWritableDatabase().insert(app.getString(R.string.db_tbl_user), null, v);
    }
}
