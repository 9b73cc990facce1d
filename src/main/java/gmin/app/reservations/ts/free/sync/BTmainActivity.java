/*
 * Runs a Bluetooth sync screen where the user opens a connection and, once connected, sends a
 * request packet to the peer. Pressing connect first makes sure location is on (Android Q and
 * later), then checks the permission group, then builds a BluetoothConnector from the shared
 * configuration store and database helper and starts it. Turning location on from the settings
 * screen restarts the activity with an "rsc" extra, and onStart then presses connect
 * automatically. A partial wake lock is taken in onCreate, and onStop stops the connector,
 * releases the lock and closes the database helper.
 */
package gmin.app.reservations.ts.free.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.core.location.LocationManagerCompat;

import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.OrientationHelper;
import app.data.PermissionHelper;
import app.data.UiUtils;

import codec.PacketCodec;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

public class BTmainActivity extends Activity
{

  final Activity activity = this;

  /**
   * The store and dbHelper are built in onCreate and handed to every BluetoothConnector this
   * screen creates.
   */
  ConfigDbSetup store = null;
  DbHelper dbHelper = null;

  BluetoothConnector connector;
  Handler            handler;
  private PowerManager.WakeLock wakeLock = null;

  /**
   * Ties the location settings launch in ensureLocationEnabled to its result in onActivityResult.
   */
  final int requestCode = 18932;

  private void startBluetoothConnection ()
  {
    // A connector without an adapter is dropped, so the next connect click builds a new one.
    if (connector == null || connector.getAdapter() == null)
    {
      UiUtils.showTimedMessage (activity, getString (R.string.text_BluetoothInitFailedEx));
      connector = null;
    }
    else
    {
      connector.start (activity);
    }
  }

  private boolean needsBluetoothPermission ()
  {
    // The click goes on only when the request for permission group 4 does not return true.
    return (true != PermissionHelper.requestPermissionGroup (activity, handler, 4));
  }

  /**
   * Returns true when location is off on Android Q or later, which stops the connect click. On
   * older versions it always returns false.
   */
  private boolean ensureLocationEnabled ()
  {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
    {
      LocationManager manager = (LocationManager) getSystemService (LOCATION_SERVICE);
      if (false == LocationManagerCompat.isLocationEnabled (manager))
      {
        UiUtils.showUsageHint (activity, null, getString (R.string.text_BtSyncLocationHint), new Handler.Callback() {
          @Override
          public boolean handleMessage (Message msg)
          {
            // Opens the location settings only when the hint reports arg1 == 1, and the result
            // comes back in onActivityResult.
            if (msg.arg1 == 1) {
              startActivityForResult (new Intent (Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
            }
            return false;
          }
        });
        return true;
      }
    }
    return false;
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult (requestCode, resultCode, data);
    if (requestCode == this.requestCode)
    {
      LocationManager manager = (LocationManager) getSystemService (LOCATION_SERVICE);
      // If location is still off, the screen ends as cancelled. Otherwise, after 400 ms it
      // finishes and starts a fresh copy of itself with "rsc" set to 1.
      if (false == LocationManagerCompat.isLocationEnabled (manager))
      {
        setResult (RESULT_CANCELED);
        finish();
      }
      else
      {
        // restart this activity with "rsc" set so that it connects right away
        new Handler().postDelayed (new Runnable() {

          @Override
          public void run()
          {
            Intent intent = new Intent (activity, activity.getClass());
            intent.putExtra ("rsc", 1);
            activity.setResult (RESULT_OK);
            activity.finish();
            activity.startActivity (intent);
            activity.overridePendingTransition (android.R.anim.fade_in, android.R.anim.fade_out);
          }

        }, 400);
      }
    }
  }


  /** Called when the activity is first created. */
  @Override
  protected void onCreate (Bundle bundle)
  {
    super.onCreate (bundle);
    UiUtils.applyActivityTheme (activity);
    requestWindowFeature (Window.FEATURE_NO_TITLE);
    setContentView (R.layout.sync_activity);
    OrientationHelper.lockToCurrentRotation (activity);

    // create a new store
    store = new ConfigDbSetup (getApplicationContext());
    dbHelper = new DbHelper (getApplicationContext());

    handler = new Handler();

    // Without this permission onCreate returns here, so neither button gets a click listener.
    if (checkSelfPermission (android.Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) { return; }

    PowerManager pm = (PowerManager) getSystemService (Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "ts:lt:WL7A43k93aBT");
    if (wakeLock != null)
    {
      try
      {
        // Errors from acquire are ignored so that the buttons are still set up.
        wakeLock.acquire();
      }
      catch (Exception e)
      {
      }
    }

    // On a fresh instance the connector has not been created yet, so the button starts with the
    // enable-Bluetooth label.
    if (connector == null || null == connector.adapter)
    {
      ((Button) findViewById (R.id.connect_btn)).setText (getString (R.string.text_enableBluetooth));
    }

    findViewById (R.id.connect_btn).setOnClickListener (new View.OnClickListener() {

      @Override
      public void onClick (View view)
      {
        // Each click runs the location check, then the permission check, then the connector setup,
        // in that order.
        if (true == ensureLocationEnabled()) return;

        if (needsBluetoothPermission())
        {
          if (connector == null || null == connector.adapter)
            connector = new BluetoothConnector (activity, dbHelper, store);

          // The connection starts only if the adapter is already enabled; a disabled adapter ends
          // the click without any message, and a missing one shows the failure message.
          if (connector.adapter == null || connector.adapter.isEnabled())
            startBluetoothConnection ();
        }
      }
    });

    findViewById (R.id.req_mirror_btn).setOnClickListener (new View.OnClickListener() {

      @Override
      public void onClick (View view)
      {
        // With no connector the click does nothing. A connector that has lost its link gets
        // reconnect instead of a packet.
        if (connector != null)
        {
          if (true == connector.isConnected())
          {
            // Sends only when the request for permission group 1 does not return true.
            if (true != PermissionHelper.requestPermissionGroup (activity, handler, 1))
            {
              Calendar from = Calendar.getInstance();

              // one type byte followed by a long value
              byte[] buffer = new byte[9];

              byte type = 2;
              // PacketCodec fills the 9-byte buffer with the type first and then the long value.
              PacketCodec.putType (type, buffer);

              long der = 81139050;
              PacketCodec.putValue (der, buffer);

              connector.write (buffer);
            }
          }
          else
            connector.reconnect();
        }
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onPostResume()
  {
    super.onPostResume();

    // Without the scan permission it asks for group 4 again. The answer lands in
    // onRequestPermissionsResult, which presses connect once the result is zero.
    if (PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission (this, "android.permission.BLUETOOTH_SCAN"))
    {
      // need permission
      PermissionHelper.requestPermissionGroup (activity, handler, 4);
    }
    else
    {
      // The connect label is set only when the adapter exists, is enabled and reports scan mode
      // 23.
      if (null != connector && null != connector.getAdapter())
        if (connector.adapter.isEnabled())
          if (connector.adapter.getScanMode() == 23)
            ((Button) findViewById (R.id.connect_btn)).setText (getString (R.string.text_connect));
    }
  }

  @Override
  public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
  {
    // A zero result presses connect again, which re-runs the location and permission checks before
    // connecting.
    if (0 != PermissionHelper.onPermissionsResult (this, new Handler(),
                                                   requestCode, permissions, grantResults))
    {
      UiUtils.showTimedMessage (activity, getString (R.string.text_PermissionRequired));
    }
    else
    {
      // we got what we need => do what we wanted
      findViewById (R.id.connect_btn).callOnClick();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Called when the Activity becomes visible.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // getIntExtra falls back to -1, so only an intent carrying "rsc" (set to 1 by
    // onActivityResult) triggers the automatic connect.
    if (getIntent().getIntExtra ("rsc", -1) > -1)
      findViewById (R.id.connect_btn).callOnClick();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Stops the connector before the wake lock and database helper go, so no sync work runs on a
    // closed helper.
    if (connector != null)
      connector.stop (activity, false);

    if (wakeLock != null)
    {
      try
      {
        // Errors from release are ignored so the rest of the cleanup still runs.
        wakeLock.release();
      }
      catch (Exception e)
      {
      }
    }

    if (dbHelper != null)
    {
      dbHelper.close();
    }

    OrientationHelper.unlockOrientation (activity);
  }
}
