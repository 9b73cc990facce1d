/*
 * Handles "AT" itself by firing the due reminders through ReminderScheduler and stops there; every
 * other action, "BE" included, goes unchanged to AlarmReceiver.onReceive.
 */
package gmin.app.reservations.ts.free.rmd;

import android.content.Context;
import android.content.Intent;

import app.reminder.AlarmReceiver;
import app.reminder.ReminderScheduler;

/**
 * Receives the reminder alarms set by ReminderScheduler ("AT") and fires the due reminders. "BE",
 * sent when a reminder notification is dismissed, silences the alarm as AlarmReceiver does.
 */
public class ReminderReceiver2 extends AlarmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("AT".equals(intent.getAction())) {
            new ReminderScheduler().fireDueReminders(context);
            return;
        }
        super.onReceive(context, intent);
    }
}
