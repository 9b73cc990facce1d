/*
 * Drives the vehicle list ActVehiclesList and the vehicle editor ActVehicle under Robolectric,
 * against the seeded database. The list is opened as the appointment's vehicle picker ("md" 1) or
 * from the main menu ("md" 0). The tests add a car and a motorbike with owner and service date,
 * filter by search, edit with cancel and OK, and refuse a missing registration number. They also
 * return a tapped vehicle to AddAppointmentActivity, limit the picker to one customer, and delete
 * the seeded "A-11111" vehicle so its appointment shows none. Activity results are passed by hand:
 * the started intent is read from the shadow and the answer fed back with receiveResult.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.data.ContentRow;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.UserDao;
import app.data.VehicleDao;
import gmin.app.reservations.ts.free.vehicles.ActVehicle;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;
import testsupport.AppFixture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issues 13 and 24: the vehicle list (from the main menu and as the appointment's vehicle picker) and the editor. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {

    private Context ctx;
    private DbHelper db;

    /**
     * Runs before every test, granting permissions and taking db from AppFixture.initDatabase
     * before ctx is set.
     */
    @Before
    public void setUp() throws Exception {
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** The intent AddAppointmentActivity's vehicle picker starts; -2 means no customer yet. */
    private static ActivityController<ActVehiclesList> openPicker(long customerId) {
        // "md" 1 opens the list as a picker. Any "oid" other than -2 names a customer; the list
        // then shows only that customer's vehicles, and its search field is disabled and shows the
        // customer's name.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActVehiclesList.class)
                .putExtra("md", 1).putExtra("oid", customerId);
        return Robolectric.buildActivity(ActVehiclesList.class, i).setup();
    }

    /**
     * Measures and lays out the RecyclerView at 1000 x 30000 so its rows are bound. It then
     * matches regist_number_tv exactly, returning null when no row has that number.
     */
    private static View row(Activity list, String regNo) {
        RecyclerView rv = list.findViewById(R.id.rows_recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 30000);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.regist_number_tv)).getText().toString().equals(regNo))
                return rv.getChildAt(i);
        return null;
    }

    /**
     * Dispatches DOWN and then UP at (5, 5) with the same down time and the UP 50 ms later, which
     * makes a short tap inside the row.
     */
    private static void tap(View row) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The first seeded appointment that uses the vehicle with this registration number. */
    private long appointmentOf(String regNo) {
        // Joins reservations to vehicles on the vehicle id and takes the lowest reservation id for
        // that registration number, passed as a bound argument.
        return DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT MIN(r._id) FROM " + ctx.getString(R.string.db_tbl_reservation)
                + " r JOIN " + ctx.getString(R.string.tbl_vehicle) + " v ON r." + ctx.getString(R.string.tc_rsv_vehicle_id)
                + " = v._id WHERE v." + ctx.getString(R.string.tc_veh_registration_no) + " = ?", new String[] {regNo});
    }

    /** Opens an appointment as the grid and the to-do rows do. */
    private ActivityController<AddAppointmentActivity> openAppointment(long id) {
        // The id is boxed as a Long so the "appointment_db_id" extra is stored as a long.
        return Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent(ctx, AddAppointmentActivity.class).putExtra("appointment_db_id", Long.valueOf(id))).setup();
    }

    /** The editor's Delete, then OK in the confirm dialog. */
    private static void delete(ActVehicle v) {
        v.findViewById(R.id.delete_btn).performClick();
        // Delete first asks for confirmation. Only OK in the latest dialog removes the vehicle,
        // and the idle runs the posted work before the editor is checked as finishing.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(v.isFinishing());
    }

    /**
     * Every test user is named "Jan", so list rows show the owner as surname then name, for
     * example "Nowak Jan".
     */
    private long addUser(Activity act, String surname) {
        ContentValues u = new ContentValues();
        u.put(ctx.getString(R.string.tc_user_surname), surname);
        u.put(ctx.getString(R.string.tc_user_name), "Jan");
        return UserDao.insertUser(u, act, db);
    }

    private static void pickDate(ActVehicle v, int buttonId, Calendar day) {
        v.findViewById(buttonId).performClick();
        Intent picker = shadowOf(v).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), picker.getComponent().getClassName());
        // The answer echoes the request's "svi" extra and passes year, zero-based month and day.
        shadowOf(v).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("svi", picker.getIntExtra("svi", -1))
                .putExtra("y", day.get(Calendar.YEAR)).putExtra("m", day.get(Calendar.MONTH))
                .putExtra("d", day.get(Calendar.DAY_OF_MONTH)));
    }

    /** Adds a vehicle through the list's + button, the customer picker and the date picker. */
    private ActVehicle addVehicle(ActivityController<ActVehiclesList> list, long ownerId, boolean motorbike,
                                  String regNo, Calendar service) {
        // The + button starts ActVehicle. The owner button starts CustomersActivity, whose answer
        // gives the owner id in "pid".
        list.get().findViewById(R.id.main_add_round_btn).performClick();
        ActVehicle v = Robolectric.buildActivity(ActVehicle.class, shadowOf(list.get()).getNextStartedActivity())
                .setup().get();
        v.findViewById(R.id.owner_btn).performClick();
        Intent pick = shadowOf(v).getNextStartedActivity();
        assertEquals(CustomersActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(v).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("pid", ownerId));
        // One click on the type button switches the new vehicle to a motorbike. A car is stored
        // with type VehicleDao.rowCount and a motorbike with VehicleDao.version.
        if (motorbike) v.findViewById(R.id.vehicle_type_btn).performClick();
        ((EditText) v.findViewById(R.id.reg_no_et)).setText(regNo);
        pickDate(v, R.id.oil_change_date_btn, service);
        v.findViewById(R.id.ok_btn).performClick();
        // Pausing and resuming the list after the editor's OK lets it reload with the new vehicle.
        list.pause().resume();
        return v;
    }

    private ContentValues stored(String regNo) {
        // A bare Activity serves only as the context for listByOilChange. The method returns the
        // full stored values of the first vehicle with that number, or null.
        Activity a = Robolectric.buildActivity(Activity.class).get();
        for (ContentRow r : VehicleDao.listByOilChange(a, db))
            if (regNo.equals(r.getValues().getAsString(ctx.getString(R.string.tc_veh_registration_no))))
                return VehicleDao.readValues(r.getId(), ctx, db);
        return null;
    }

    @Test
    public void carAndMotorbikeAreAddedListedFilteredAndEdited() {
        ActivityController<ActVehiclesList> list = openPicker(-2);
        long owner = addUser(list.get(), "Nowak");
        Calendar service = Calendar.getInstance();
        // Service date 15 March 2031. It is read back from oil_change_ts through a Calendar in the
        // same default time zone, so day and year must match.
        service.set(2031, Calendar.MARCH, 15);

        ActVehicle car = addVehicle(list, owner, false, "KR 1234", service);
        assertTrue(car.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(car).getResultCode());
        addVehicle(list, owner, true, "KR 77M", service);

        ContentValues c = stored("KR 1234");
        assertEquals(VehicleDao.rowCount, (int) c.getAsInteger(ctx.getString(R.string.tc_veh_type)));
        assertEquals(owner, (long) c.getAsLong(ctx.getString(R.string.tc_veh_owner_id)));
        Calendar back = Calendar.getInstance();
        back.setTimeInMillis(c.getAsLong(ctx.getString(R.string.tc_veh_oil_change_ts)));
        assertEquals(15, back.get(Calendar.DAY_OF_MONTH));
        assertEquals(2031, back.get(Calendar.YEAR));
        assertEquals(VehicleDao.version, (int) stored("KR 77M").getAsInteger(ctx.getString(R.string.tc_veh_type)));

        View carRow = row(list.get(), "KR 1234");
        assertNotNull(carRow);
        assertEquals("Nowak Jan", ((TextView) carRow.findViewById(R.id.owner_tv)).getText().toString());
        assertNotNull(row(list.get(), "KR 77M"));

        ((EditText) list.get().findViewById(R.id.search_etv)).setText("77");
        assertNull(row(list.get(), "KR 1234"));
        assertNotNull(row(list.get(), "KR 77M"));

        // Edited as the appointment screen's vehicle action opens it ("id"): cancel keeps the row,
        // OK writes the change.
        long id = VehicleDao.listByOwner(list.get(), db, owner).get(0).getId();
        ActVehicle edit = Robolectric.buildActivity(ActVehicle.class, new Intent(ctx, ActVehicle.class)
                .putExtra("id", id)).setup().get();
        ((EditText) edit.findViewById(R.id.make_model_et)).setText("Skoda");
        edit.findViewById(R.id.cancel_btn).performClick();
        // Cancel writes nothing, so the make typed before cancelling is not stored and brand_type
        // is still "".
        assertEquals("", VehicleDao.readValues(id, ctx, db).getAsString(ctx.getString(R.string.tc_veh_brand_type)));
        edit = Robolectric.buildActivity(ActVehicle.class, new Intent(ctx, ActVehicle.class)
                .putExtra("id", id)).setup().get();
        ((EditText) edit.findViewById(R.id.make_model_et)).setText("Skoda");
        ((EditText) edit.findViewById(R.id.note_et)).setText("winter tyres");
        edit.findViewById(R.id.ok_btn).performClick();
        ContentValues e = VehicleDao.readValues(id, ctx, db);
        assertEquals("Skoda", e.getAsString(ctx.getString(R.string.tc_veh_brand_type)));
        assertEquals("winter tyres", e.getAsString(ctx.getString(R.string.tc_veh_note)));
        // Saving an edit keeps the owner set when the vehicle was added.
        assertEquals(owner, (long) e.getAsLong(ctx.getString(R.string.tc_veh_owner_id)));
    }

    @Test
    public void vehicleWithoutRegistrationIsRefusedAndWithoutOwnerIsStoredAsNone() {
        ActivityController<ActVehiclesList> list = openPicker(-2);
        list.get().findViewById(R.id.main_add_round_btn).performClick();
        ActVehicle v = Robolectric.buildActivity(ActVehicle.class, shadowOf(list.get()).getNextStartedActivity())
                .setup().get();
        int before = VehicleDao.listByOilChange(v, db).size();

        // OK with no registration number keeps the editor open, stores no row and shows
        // text_carRegistrNoMustBeSet.
        v.findViewById(R.id.ok_btn).performClick();
        assertFalse(v.isFinishing());
        assertEquals(before, VehicleDao.listByOilChange(v, db).size());
        assertEquals(ctx.getString(R.string.text_carRegistrNoMustBeSet),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());

        ((EditText) v.findViewById(R.id.reg_no_et)).setText("WA 1");
        v.findViewById(R.id.ok_btn).performClick();
        assertTrue(v.isFinishing());
        // With a number but no owner picked, the vehicle is stored with owner id -1.
        assertEquals(-1L, (long) stored("WA 1").getAsLong(ctx.getString(R.string.tc_veh_owner_id)));
    }

    @Test
    public void appointmentPickerReturnsTappedVehicleAndCustomerPickerListsOnlyTheirs() {
        ActivityController<ActVehiclesList> seed = openPicker(-2);
        long owner = addUser(seed.get(), "Kowalski");
        addVehicle(seed, owner, false, "PO 555", Calendar.getInstance());

        // For this owner the list holds exactly one row, the owner's single vehicle, and the
        // search field is disabled and shows "Kowalski Jan".
        ActVehiclesList own = openPicker(owner).get();
        EditText search = own.findViewById(R.id.search_etv);
        assertFalse(search.isEnabled());
        assertEquals("Kowalski Jan", search.getText().toString());
        assertNotNull(row(own, "PO 555"));
        assertEquals(1, ((RecyclerView) own.findViewById(R.id.rows_recycler_view)).getChildCount());

        // A new appointment is built from date, time and employee extras, with no vehicle yet.
        AddAppointmentActivity add = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent(ctx, AddAppointmentActivity.class).putExtra("year", 2031).putExtra("month", 5)
                        .putExtra("day", 12).putExtra("hour", 9).putExtra("minute", 0)
                        .putExtra("eid", EmployeeRepository.getEmployees(ctx, db).get(0).getId())).setup().get();
        add.findViewById(R.id.vehicle_edit_ll).performClick();
        Intent request = shadowOf(add).getNextStartedActivity();
        // The appointment's vehicle action opens the list with "md" 1, so a tap returns the
        // vehicle instead of opening the editor.
        assertEquals(1, request.getIntExtra("md", -1));
        ActVehiclesList picker = Robolectric.buildActivity(ActVehiclesList.class, request).setup().get();
        tap(row(picker, "PO 555"));
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are fed back to the appointment screen, and the idle
        // lets it show the chosen registration number.
        shadowOf(add).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertEquals("PO 555", ((TextView) add.findViewById(R.id.vehicle_reg_no_tv)).getText().toString());
    }

    @Test
    public void mainMenuListOpensTheTappedVehicleWhoseDeletionLeavesItsAppointmentWithNone() {
        // The appointment id is read before the vehicle is deleted, because after deletion the
        // join finds no row.
        long appointment = appointmentOf("A-11111");
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        main.findViewById(R.id.menu_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.app_opt_vehicles).performClick();
        shadowOf(getMainLooper()).idle();
        Intent request = shadowOf(main).getNextStartedActivity();
        // The main menu opens the list with "md" 0, so a tap opens the editor for that vehicle.
        assertEquals(0, request.getIntExtra("md", -1));
        ActVehiclesList list = Robolectric.buildActivity(ActVehiclesList.class, request).setup().get();
        tap(row(list, "A-11111"));
        ActVehicle v = Robolectric.buildActivity(ActVehicle.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("A-11111", ((EditText) v.findViewById(R.id.reg_no_et)).getText().toString());
        assertEquals("Mileage( x1000 miles ):", ((TextView) v.findViewById(R.id.mileage_label_tv)).getText().toString());

        delete(v);
        TextView regNo = openAppointment(appointment).get().findViewById(R.id.vehicle_reg_no_tv);
        // Opened after the deletion, the appointment hides its registration number view instead of
        // showing a stale number.
        assertEquals(View.GONE, regNo.getVisibility());
    }

    @Test
    public void vehicleDeletedFromTheAppointmentEditorLeavesTheEditorWithNone() {
        ActivityController<AddAppointmentActivity> add = openAppointment(appointmentOf("A-11111"));
        TextView regNo = add.get().findViewById(R.id.vehicle_reg_no_tv);
        assertEquals("A-11111", regNo.getText().toString());
        add.get().findViewById(R.id.vehicle_edit_ll).performClick();
        // On an appointment that has a vehicle, the vehicle action opens a popup whose edit item
        // starts the editor.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.edit_btn).performClick();
        shadowOf(getMainLooper()).idle();
        Intent edit = shadowOf(add.get()).getNextStartedActivity();
        // The appointment screen is paused and stopped while the editor runs, and is restarted,
        // given the result and resumed in the order of a real return.
        add.pause().stop();
        ActVehicle v = Robolectric.buildActivity(ActVehicle.class, edit).setup().get();
        delete(v);

        add.restart();
        shadowOf(add.get()).receiveResult(edit, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        add.resume();
        // regNo was taken before the editor opened, so the same view the user saw is now hidden.
        assertEquals(View.GONE, regNo.getVisibility());
    }
}
