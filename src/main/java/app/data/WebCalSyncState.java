/*
 * Keeps four timestamps in the package-named private SharedPreferences: when Co data and grid data
 * last changed, and when each was last synced to the web calendar. A data type is pending when its
 * change time is later than its last successful sync. startWebCalSyncIfPending starts
 * ConnMonitorSrvc as a foreground service when the license and web calendar checks pass and either
 * type is pending. recordWebCalUpdate writes change times, and the setLastSuccessful methods write
 * sync times.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ts.free.ConnMonitorSrvc;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.webcal.SrvcWebCal;

public class WebCalSyncState {

    private static long getLastGridUpdate4WebCal(Context ctx) {
        SharedPreferences prefer = ctx.getSharedPreferences( ctx.getPackageName(), Activity.MODE_PRIVATE);
        // The -1 default makes a timestamp that was never written compare as earlier than any real
        // one.
        return prefer.getLong(  ctx.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), -1 );
    }
    private static long getLastCoUpdate4WebCal(Context ctx) {
        SharedPreferences prefer = ctx.getSharedPreferences( ctx.getPackageName(), Activity.MODE_PRIVATE);
        return prefer.getLong(  ctx.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), -1 );
    }

    private static long getLastSuccessfulCoWebUpdate(Context context) {
        SharedPreferences prefer = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
        return prefer.getLong(  context.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), -1 );
    }

    private static long getLastSuccessfulGridWebUpdate(Context context) {
        SharedPreferences prefer = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
        return prefer.getLong(  context.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), -1 );
    }

    public static boolean hasPendingCoUpdate(Context context) {
        // Example: change 1000 with success -1 is pending. Change 1000 with success 1000 is not.
        // With neither stored, -1 > -1 is false, so nothing is pending.
        return (getLastCoUpdate4WebCal(context) > getLastSuccessfulCoWebUpdate(context));
    }

    public static boolean hasPendingGridUpdate(Context context) {
        return (getLastGridUpdate4WebCal(context) > getLastSuccessfulGridWebUpdate(context));
    }

    /**
     * Returns without doing anything unless both the license and the web-calendar checks pass.
     */
    public static void startWebCalSyncIfPending(Context context) {

        if (!LicenseChecker.isWebcalActive(context))
            return;

        if (!SrvcWebCal.isEnabled(context)) {
            return;
        }

        if (hasPendingCoUpdate(context) || hasPendingGridUpdate(context)) {

            Intent si = new Intent(context, ConnMonitorSrvc.class);
            si.setAction("ConnMonitorSrvc:start");
            si.putExtra("db", true);
            // On API 26 and later, a service started this way must call startForeground within a
            // few seconds or the system stops it.
            ContextCompat.startForegroundService( context, si);

        }
    }

    /**
     * Type 1 stamps Co data and type 2 grid data, each also registering a change with SrvcWebCal.
     * Any other type commits an empty edit. commit writes synchronously, and its result is
     * ignored.
     */
    public void recordWebCalUpdate(Context ctx, long ts, int type) {
        SharedPreferences prefer = ctx.getSharedPreferences( ctx.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefer.edit();
        if (type==1) {
            SrvcWebCal.registerChange(ctx, "GDC");
            ed.putLong(ctx.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), ts);
        } else if (type==2) {
            SrvcWebCal.registerChange(ctx, "GDG");
            ed.putLong(ctx.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), ts);
        }
        ed.commit();
    }
    /**
     * Storing a time at or after the last recorded change clears the pending state for Co data;
     * setLastSuccessfulGridWebUpdate does the same for grid data.
     */
    public void setLastSuccessfulCoWebUpdate(Context context, long ts) {
        SharedPreferences prefer = context.getSharedPreferences( context.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefer.edit();
        ed.putLong(context.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), ts);
        ed.commit();
    }
    public void setLastSuccessfulGridWebUpdate(Context context, long ts) {
        SharedPreferences prefer = context.getSharedPreferences( context.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefer.edit();
        ed.putLong(context.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), ts);
        ed.commit();
    }

}
