/*
 * Opens the app's SQLite database under the name from resources at schema version 4. onCreate
 * makes no tables, and onUpgrade does no schema work of its own. Moving from version 3 to 4 only
 * schedules an alarm that, three seconds later, broadcasts to BootCompleteReceiver with a
 * DB-UPGRADE-ACTION extra.
 */
package app.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.rmd.BootCompleteReceiver;

import java.util.Calendar;

public class DbHelper extends SQLiteOpenHelper {
    private static String dbName;

    private static int dbVersion = 4;

    private Context context;

    public DbHelper(Context appContext){
         super(appContext, appContext.getResources().getString(R.string.db_name), null, dbVersion);
         dbName = appContext.getResources().getString(R.string.db_name);
         this.context = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * The myalarms URI built from alarmId makes the intent distinct per id, and alarmId is also
     * the request code. Scheduling the same id again therefore replaces the earlier alarm.
     * setExactAndAllowWhileIdle lets it fire even while the device idles.
     */
    private void scheduleUpgradeAlarm(Context context, int alarmId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent alarmIntent = new Intent(context, BootCompleteReceiver.class);
        alarmIntent.setAction("tsf938uk9fd5");
        final Uri data = Uri.parse("myalarms://" + alarmId);
        alarmIntent.setData(data);
        alarmIntent.putExtra("tmsg", "DB-UPGRADE-ACTION");

        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, alarmId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 3);
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager,
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                alarmPendingIntent);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a direct step from 3 to 4 schedules the alarm; any other version pair does nothing.
        if (oldVersion == 3 && newVersion == 4) {
            if (context != null) scheduleUpgradeAlarm(context, 0);
        }
    }
}
