/*
 * Keeps one Bluetooth RFCOMM sync link with a paired device running this app, either by dialing
 * out or by accepting an incoming call, and exchanges backup records over it. start opens a
 * listening server socket and starts a thread that tries each bonded device in turn; whichever
 * link forms gets its own reader thread. Readers answer a mirror request by sending this device's
 * records, and merge the records in a mirror answer into the database. stop closes every socket,
 * which makes the blocking accept and read calls throw and so ends their threads; start must run
 * again before a new link can form.
 */
package gmin.app.reservations.ts.free.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.UUID;

import app.data.BackupManager;
import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.UiUtils;
import codec.PacketCodec;
import gmin.app.reservations.ts.free.R;

/**
 * The sync screen's RFCOMM links with paired devices running this app: it connects to one and
 * listens for theirs. They carry the fixed-size packets built with codec.PacketCodec; a mirror
 * answer's packet holds the length of the backup record text that follows it. adapter is null on
 * a device without Bluetooth.
 */
public class BluetoothConnector {

    /** Service record the two devices share. */
    static final UUID SYNC_UUID = UUID.fromString("5e8153db-9554-604e-fce8-702c3927db51");

    /** Packet types: the mirror request BTmainActivity sends, and its answer. */
    static final byte MIRROR_REQUEST = 2, MIRROR_ANSWER = 3;

    BluetoothAdapter adapter;
    /**
     * Replaced by every start, so failure and merge messages go to the screen that started the
     * link last.
     */
    private Activity activity;
    private final DbHelper dbHelper;
    private final ConfigDbSetup store;
    /**
     * The outgoing link. It is set on the connect thread and read from the UI thread, hence
     * volatile; while it is non-null, start does nothing.
     */
    private volatile BluetoothSocket socket;
    /**
     * The latest link taken by the listener thread; stop closes it.
     */
    private volatile BluetoothSocket accepted;
    BluetoothServerSocket serverSocket;
    /**
     * Lets start tell whether a connect attempt is still running.
     */
    private Thread connectThread;

    /** dbHelper and store are the sync screen's database and config, which mirror requests read and answers change. */
    public BluetoothConnector(Activity activity, DbHelper dbHelper, ConfigDbSetup store) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.store = store;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Listens for paired devices and connects, off the UI thread, to the first paired device that
     * accepts the sync service. When none does, the screen shows text_BluetoothInitFailedEx.
     */
    public synchronized void start(Activity act) {
        activity = act;
        // Nothing starts without Bluetooth, with a link already held, or while a previous attempt
        // is still running, so a repeated start never dials twice.
        if (adapter == null || socket != null || (connectThread != null && connectThread.isAlive())) return;
        // The listener opens once per stop, because stop sets serverSocket back to null.
        if (serverSocket == null) listen();
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        BluetoothSocket s = null;
                        try {
                            s = device.createRfcommSocketToServiceRecord(SYNC_UUID);
                            // An active discovery slows RFCOMM connects, so it is cancelled before
                            // each attempt.
                            adapter.cancelDiscovery();
                            s.connect();
                            socket = s;
                            // read runs on its own thread, so this thread returns at once; the
                            // failure message is skipped only once a device has connected.
                            read(s);
                            return;
                        } catch (Exception e) {
                            // A device that refuses the connection or lacks the service is closed,
                            // and the next bonded device is tried.
                            close(s);
                        }
                    }
                } catch (Exception e) {
                }
                // Reached only when no bonded device connected or getBondedDevices failed; the
                // message has to go through the UI thread.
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

    /** Closes the links and stops listening; with restart true it connects again at once. */
    public synchronized void stop(Activity act, boolean restart) {
        // Closing the sockets makes pending connect, accept and read calls throw, which ends the
        // listener and reader threads.
        close(socket);
        socket = null;
        close(serverSocket);
        serverSocket = null;
        close(accepted);
        if (restart) start(act);
    }

    public boolean isConnected() {
        // Read once into a local, so the null check and isConnected see the same socket even if
        // stop clears the field in between.
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    public void reconnect() {
        stop(activity, true);
    }

    /** Sends one packet. A failed write closes the link, so the next request reconnects. */
    public void write(byte[] packet) {
        // Any failure, including a write made before any link exists, closes everything without a
        // restart.
        try {
            OutputStream out = socket.getOutputStream();
            out.write(packet);
            out.flush();
        } catch (Exception e) {
            stop(activity, false);
        }
    }

    /** Accepts one link at a time from a paired device, off the UI thread, and reads its packets. */
    private void listen() {
        try {
            // Registers the service under the app name with the shared UUID, so the peer's
            // createRfcommSocketToServiceRecord can find it.
            final BluetoothServerSocket server = adapter.listenUsingRfcommWithServiceRecord(activity.getString(R.string.app_name), SYNC_UUID);
            serverSocket = server;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            accepted = server.accept();
                            // join blocks until that link's reader ends, so only one accepted link
                            // is served at a time; closing serverSocket in stop makes accept throw
                            // and ends the loop.
                            read(accepted).join();
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the link's packets off the UI thread until it closes: a mirror request is answered
     * with this device's backup records, and a mirror answer's records are merged as the
     * settings' "restore and merge" does.
     */
    private Thread read(final BluetoothSocket s) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Every packet is nine bytes with the type in byte 0; readFully blocks until
                    // all nine arrive or the link ends.
                    byte[] packet = new byte[9];
                    while (true) {
                        in.readFully(packet);
                        // Packets of any other type are read and dropped.
                        if (packet[0] == MIRROR_REQUEST) {
                            ByteArrayOutputStream records = new ByteArrayOutputStream();
                            // The records are gathered in memory first, because their byte count
                            // has to go in the packet ahead of them.
                            BackupManager.writeRecords(records, activity, dbHelper);
                            // The request's own buffer is reused for the reply, overwriting its
                            // type and value.
                            PacketCodec.putType(MIRROR_ANSWER, packet);
                            PacketCodec.putValue(records.size(), packet);
                            OutputStream out = s.getOutputStream();
                            out.write(packet);
                            records.writeTo(out);
                            out.flush();
                        } else if (packet[0] == MIRROR_ANSWER) {
                            // The value is the byte count of the records that follow; reading
                            // exactly that many leaves the stream at the start of the next packet.
                            byte[] records = new byte[(int) PacketCodec.getValue(packet)];
                            in.readFully(records);
                            merge(records);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including the peer closing the link, ends the loop and closes
                    // this socket only.
                    close(s);
                }
            }
        });
        reader.start();
        return reader;
    }

    private void merge(byte[] records) {
        // Only a successful merge stamps the last sync time, stored as milliseconds since the
        // epoch in text form.
        final boolean merged = BackupManager.restoreRecords(true, BackupManager.MODE_RESTORE,
                new ByteArrayInputStream(records), activity, dbHelper);
        if (merged) store.setConfigValue(activity.getString(R.string.app_cfg_param_lastSyncTs), "" + System.currentTimeMillis());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiUtils.showTimedMessage(activity, activity.getString(merged ? R.string.text_RestoreDone : R.string.text_failed));
            }
        });
    }

    /**
     * Accepts null and ignores close errors, because stop passes sockets that may never have been
     * opened.
     */
    private static void close(Closeable s) {
        try {
            if (s != null) s.close();
        } catch (Exception e) {
        }
    }
}
