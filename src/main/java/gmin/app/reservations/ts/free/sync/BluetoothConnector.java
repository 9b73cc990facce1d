package gmin.app.reservations.ts.free.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.util.UUID;

import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.UiUtils;
import gmin.app.reservations.ts.free.R;

/**
 * The sync screen's RFCOMM link to a paired device running this app. It carries the fixed-size
 * packets built with codec.PacketCodec. adapter is null on a device without Bluetooth.
 */
public class BluetoothConnector {

    /** Service record the two devices share. */
    static final UUID SYNC_UUID = UUID.fromString("5e8153db-9554-604e-fce8-702c3927db51");

    BluetoothAdapter adapter;
    private Activity activity;
    private volatile BluetoothSocket socket;
    private Thread connectThread;

    /** dbHelper and store are the sync screen's database and config; the link itself needs neither. */
    public BluetoothConnector(Activity activity, DbHelper dbHelper, ConfigDbSetup store) {
        this.activity = activity;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Connects, off the UI thread, to the first paired device that accepts the sync service. When
     * none does, the screen shows text_BluetoothInitFailedEx.
     */
    public synchronized void start(Activity act) {
        activity = act;
        if (adapter == null || socket != null || (connectThread != null && connectThread.isAlive())) return;
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        BluetoothSocket s = null;
                        try {
                            s = device.createRfcommSocketToServiceRecord(SYNC_UUID);
                            adapter.cancelDiscovery();
                            s.connect();
                            socket = s;
                            return;
                        } catch (Exception e) {
                            close(s);
                        }
                    }
                } catch (Exception e) {
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiUtils.showTimedMessage(activity, activity.getString(R.string.text_BluetoothInitFailedEx));
                    }
                });
            }
        });
        connectThread.start();
    }

    /** Closes the link; with restart true it connects again at once. */
    public synchronized void stop(Activity act, boolean restart) {
        close(socket);
        socket = null;
        if (restart) start(act);
    }

    public boolean isConnected() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    public void reconnect() {
        stop(activity, true);
    }

    /** Sends one packet. A failed write closes the link, so the next request reconnects. */
    public void write(byte[] packet) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(packet);
            out.flush();
        } catch (Exception e) {
            stop(activity, false);
        }
    }

    private static void close(BluetoothSocket s) {
        try {
            if (s != null) s.close();
        } catch (Exception e) {
        }
    }
}
