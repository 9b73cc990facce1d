package gmin.app.reservations.ts.free.sync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

import gmin.app.reservations.ts.free.AppConfigActivity;
import gmin.app.reservations.ts.free.R;
import testsupport.AppFixture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 18: the Bluetooth sync screen, with Robolectric's adapter and socket as the peer. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private BluetoothDevice peer;

    @Before
    public void setUp() throws Exception {
        AppFixture.grantPermissions();
        AppFixture.initDatabase();
        shadowOf(ctx.getSystemService(LocationManager.class)).setLocationEnabled(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        peer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    }

    /** Opens the sync screen from the settings screen's button. */
    private BTmainActivity openSync() {
        AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class,
                new Intent(ctx, AppConfigActivity.class)).setup().get();
        settings.findViewById(R.id.sync_btn).performClick();
        return Robolectric.buildActivity(BTmainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    @Test
    public void connectReachesThePairedDeviceAndMirrorSendsTheRequestPacket() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BTmainActivity sync = openSync();
        sync.findViewById(R.id.connect_btn).performClick();
        for (int i = 0; i < 100 && !sync.connector.isConnected(); i++) Thread.sleep(20);
        assertTrue(sync.connector.isConnected());

        sync.findViewById(R.id.req_mirror_btn).performClick();
        byte[] packet = new byte[9];
        new DataInputStream(shadowOf(peer.createRfcommSocketToServiceRecord(BluetoothConnector.SYNC_UUID))
                .getOutputStreamSink()).readFully(packet);
        assertArrayEquals(ByteBuffer.allocate(9).put((byte) 2).putLong(81139050L).array(), packet);
    }

    @Test
    public void connectWithBluetoothOffStartsNothingAndWithoutAdapterSaysSo() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BTmainActivity sync = openSync();
        sync.findViewById(R.id.connect_btn).performClick();
        Thread.sleep(100);
        assertFalse(sync.connector.isConnected());
        assertFalse(peer.createRfcommSocketToServiceRecord(BluetoothConnector.SYNC_UUID).isConnected());
        assertEquals(ctx.getString(R.string.text_enableBluetooth), ((TextView) sync.findViewById(R.id.connect_btn)).getText().toString());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        sync = openSync();
        sync.findViewById(R.id.connect_btn).performClick();
        assertNull(sync.connector);
        assertEquals(ctx.getString(R.string.text_BluetoothInitFailedEx),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());
    }
}
