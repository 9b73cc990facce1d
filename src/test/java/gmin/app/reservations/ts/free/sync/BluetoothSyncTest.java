/*
 * Tests the Bluetooth sync screen under Robolectric, using the shadow adapter's single bonded
 * device as the peer and the shadow sockets' feeders and sinks as that peer's side of the link.
 * Before every test, setUp grants permissions, seeds the database and turns location on. openSync
 * reaches the screen through the settings button, and connect clicks connect and waits for the
 * connector. The tests check the wire format in both directions: a 9-byte request (type byte 2,
 * then a long) and an answer made of type byte 3, a long byte count, then UTF-8 record lines that
 * each end in a newline.
 */
package gmin.app.reservations.ts.free.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import app.data.BackupManager;
import app.data.DbHelper;
import app.data.ReservationDb;
import app.data.UserDao;
import gmin.app.reservations.ts.free.AppConfigActivity;
import gmin.app.reservations.ts.free.CacheAppointmentButton;
import gmin.app.reservations.ts.free.CsAppMl21Activity;
import gmin.app.reservations.ts.free.CustomersActivity;
import gmin.app.reservations.ts.free.R;
import testsupport.AppFixture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issues 18 and 25: the Bluetooth sync screen, with Robolectric's adapter and sockets as the peer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The one bonded device. The tests reach its side of the link through
     * createRfcommSocketToServiceRecord with SYNC_UUID.
     */
    private BluetoothDevice peer;
    /**
     * Helper returned by AppFixture.initDatabase, used to read what this device exports and to
     * plant rows that only the peer's records carry.
     */
    private DbHelper db;

    @Before
    public void setUp() throws Exception {
        AppFixture.grantPermissions();
        db = AppFixture.initDatabase();
        // Set before any screen is built, so the sync screen finds location on when it starts.
        shadowOf(ctx.getSystemService(LocationManager.class)).setLocationEnabled(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        // With exactly this one device bonded, the connect button has a single paired device to
        // reach.
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    }

    /** Opens the sync screen from the settings screen's button. */
    private BTmainActivity openSync() {
        AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class,
                new Intent(ctx, AppConfigActivity.class)).setup().get();
        settings.findViewById(R.id.sync_btn).performClick();
        // Under Robolectric the settings click only records the Intent, so the sync screen is
        // built here from that recorded Intent.
        return Robolectric.buildActivity(BTmainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** Opens the sync screen and connects, with Bluetooth on. */
    private BTmainActivity connect() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BTmainActivity sync = openSync();
        sync.findViewById(R.id.connect_btn).performClick();
        // Polls for up to 100 × 20 ms, about 2 s, while the connection runs off the test thread;
        // the assertion below then fails instead of the test hanging.
        for (int i = 0; i < 100 && !sync.connector.isConnected(); i++) Thread.sleep(20);
        assertTrue(sync.connector.isConnected());
        return sync;
    }

    /**
     * 1 type byte + 8 bytes of long = 9. ByteBuffer writes big-endian, which is the order
     * DataInputStream reads, so the test can compare raw bytes.
     */
    private static final byte[] REQUEST = ByteBuffer.allocate(9).put((byte) 2).putLong(81139050L).array();

    @Test
    public void connectReachesThePairedDeviceAndMirrorSendsTheRequestPacket() throws Exception {
        BTmainActivity sync = connect();
        sync.findViewById(R.id.req_mirror_btn).performClick();
        byte[] packet = new byte[9];
        // Reads from the sink of the socket that this call returns for the peer and SYNC_UUID, so
        // the test relies on it being the socket the connector wrote to. readFully blocks until
        // all 9 bytes have arrived.
        new DataInputStream(shadowOf(peer.createRfcommSocketToServiceRecord(BluetoothConnector.SYNC_UUID))
                .getOutputStreamSink()).readFully(packet);
        assertArrayEquals(REQUEST, packet);
    }

    @Test
    public void aRequestOnTheListeningSideIsAnsweredWithThisDevicesRecords() throws Exception {
        BTmainActivity sync = connect();
        // Simulates the peer connecting to this device's listening socket and returns the accepted
        // link. Bytes written to its feeder are what the app reads.
        BluetoothSocket link = shadowOf(sync.connector.serverSocket).deviceConnected(peer);
        shadowOf(link).getInputStreamFeeder().write(REQUEST);
        InputStream sink = shadowOf(link).getOutputStreamSink();
        // Waits up to 250 × 20 ms, about 5 s, for the app's reply thread to write anything.
        for (int i = 0; i < 250 && sink.available() == 0; i++) Thread.sleep(20);
        assertTrue(sink.available() > 0);
        DataInputStream answer = new DataInputStream(sink);
        assertEquals(3, answer.readByte());
        // The long byte count is cast to int and must fit the array. readFully then takes exactly
        // that many bytes.
        byte[] records = new byte[(int) answer.readLong()];
        answer.readFully(records);
        String text = new String(records, "UTF-8");
        ArrayList<String> expected = UserDao.exportUsers(ctx, db);
        expected.addAll(ReservationDb.serializeAll(ctx, db));
        // Each exported user line and reservation line, followed by a newline, must appear
        // somewhere in the answer; their order is not checked.
        for (String line : expected) assertTrue(line, text.contains(line + "\n"));
    }

    /**
     * Depth-first search of the view tree. A CacheAppointmentButton is checked by its id and not
     * searched further. The loop condition ends the walk at views that are not groups.
     */
    private static boolean onBoard(View v, long id) {
        if (v instanceof CacheAppointmentButton) return ((CacheAppointmentButton) v).getAppointmentId() == id;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (onBoard(((ViewGroup) v).getChildAt(i), id)) return true;
        return false;
    }

    @Test
    public void anAnswerOnTheRequestingSideBringsThePeersCustomerAndAppointmentIntoTheApp() throws Exception {
        // the peer's records: this device's with a customer and an appointment, which this device then lacks
        ContentValues cu = UserDao.getUserValues(1, ctx, db);
        // Dropping _id lets the insert assign a fresh row id instead of clashing with user 1.
        cu.remove("_id");
        cu.put(ctx.getString(R.string.tc_user_surname), "Peerson");
        long cuId = db.getWritableDatabase().insert(ctx.getString(R.string.db_tbl_user), null, cu);
        // Copies the reservation with the highest _id, then moves it to a day the main screen
        // shows, so a restored copy would appear on the board.
        ContentValues rsv = ReservationDb.getById(DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "SELECT MAX(_id) FROM " + ctx.getString(R.string.db_tbl_reservation), null), ctx, db);
        Calendar day = AppFixture.shownDay(1);
        rsv.put(ctx.getString(R.string.tc_rsv_year), day.get(Calendar.YEAR));
        rsv.put(ctx.getString(R.string.tc_rsv_month), day.get(Calendar.MONTH));
        rsv.put(ctx.getString(R.string.tc_rsv_day), day.get(Calendar.DAY_OF_MONTH));
        long rsvId = ReservationDb.insert(rsv, ctx, db);
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        BackupManager.writeRecords(records, ctx, db);
        // The record stream written above already holds the new customer and appointment. Deleting
        // them here means only the peer's answer can bring them back.
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_user), "_id = ?", new String[] {"" + cuId});
        ReservationDb.deleteById(rsvId, ctx, db);

        BTmainActivity sync = connect();
        sync.findViewById(R.id.req_mirror_btn).performClick();
        shadowOf(peer.createRfcommSocketToServiceRecord(BluetoothConnector.SYNC_UUID)).getInputStreamFeeder()
                .write(ByteBuffer.allocate(9 + records.size()).put((byte) 3).putLong(records.size()).put(records.toByteArray()).array());
        // Each turn idles the main looper, so work posted from the receiving thread runs and the
        // result dialog can appear, for up to 250 × 20 ms.
        for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(ctx.getString(R.string.text_RestoreDone),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());

        // A fresh main screen reads the database again, so the restored appointment must be
        // stored, not only held in memory.
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        assertTrue(onBoard(main.findViewById(R.id.center_appointments_vs), rsvId));
        main.findViewById(R.id.menu_btn).performClick();
        // The menu button opens a popup window; its customers item records the Intent that starts
        // the customers list.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.app_opt_customers).performClick();
        shadowOf(getMainLooper()).idle();
        CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ArrayList<View> found = new ArrayList<>();
        list.getWindow().getDecorView().findViewsWithText(found, "Peerson", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one match, so the restored customer is listed once and not duplicated.
        assertEquals(1, found.size());
    }

    @Test
    public void connectWithBluetoothOffStartsNothingAndWithoutAdapterSaysSo() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BTmainActivity sync = openSync();
        sync.findViewById(R.id.connect_btn).performClick();
        // A fixed pause gives a connection that was started anyway time to show up before the
        // checks.
        Thread.sleep(100);
        assertFalse(sync.connector.isConnected());
        assertFalse(peer.createRfcommSocketToServiceRecord(BluetoothConnector.SYNC_UUID).isConnected());
        assertEquals(ctx.getString(R.string.text_enableBluetooth), ((TextView) sync.findViewById(R.id.connect_btn)).getText().toString());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        sync = openSync();
        sync.findViewById(R.id.connect_btn).performClick();
        // With no supported adapter the screen creates no connector and reports the failure in a
        // dialog instead.
        assertNull(sync.connector);
        assertEquals(ctx.getString(R.string.text_BluetoothInitFailedEx),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());
    }
}
