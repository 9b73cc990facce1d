/*
 * Static callback that ReservationSmsSender calls with a reservation row id and operation code;
 * its body does no work.
 */
package app.reminder;

import android.content.Context;

import app.data.DbHelper;

public class ReservationSmsHook {

    public static void onReservationChanged(long rowIdn, int op, Context ctx, DbHelper dbHelper) {
    }
}
