/*
 * Returns at once for any broadcast other than boot completed or the app's own action. Otherwise
 * it opens a DbHelper just for ReminderScheduler.refreshReminders and closes it afterwards. The
 * work runs on the receiver's thread.
 */
package gmin.app.reservations.ts.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.DbHelper;
import app.reminder.ReminderScheduler;

/**
 * Rebuilds the reminders and their alarms after boot, on the daily alarm and after a database
 * upgrade (action "tsf938uk9fd5", the upgrade with extra "tmsg"). The rebuild re-arms the daily
 * alarm.
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && !"tsf938uk9fd5".equals(intent.getAction()))
            return;
        DbHelper dbHelper = new DbHelper(context);
        new ReminderScheduler().refreshReminders(context, dbHelper);
        dbHelper.close();
    }
}
