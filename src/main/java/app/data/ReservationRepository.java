/*
 * Reads and writes reservation rows through DbHelper, taking table and column names from string
 * resources. Both write paths, add and update, then rebuild reminders and record a WebCal update
 * time with code 2. computeDayTimeRange merges the per-day hour spans from findTimeRange across
 * several days. overlapsWithAbsence tests a proposed slot against the employee's absences, and
 * deleteOldReservations prunes by date. The range query and the pruning both skip rows whose state
 * is APPOINTMENT_STATE_IN_CACHE.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import app.reminder.ReminderScheduler;
import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

/**
 * Suppresses the lint warning that getColumnIndex may return -1.
 */
@SuppressLint("Range")
public class ReservationRepository {
    
    /**
     * insertOrThrow throws on a failed insert, so reminders and the sync time are touched only
     * after a row has been added.
     */
    public static long addReservation(Context context, DbHelper dbHelper, ContentValues values) {
        String tableName = context.getResources().getString(R.string.db_tbl_reservation);
        long rowId = dbHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
        new ReminderScheduler().refreshReminders(context, dbHelper);
        new WebCalSyncState().recordWebCalUpdate(context, System.currentTimeMillis(), 2);
        return rowId;
    }

    // Returns {earliest start hour, latest end hour (rounded up)} of the reservations of one day, -1 where none.
    private static int[] findTimeRange(Context context, DbHelper dbHelper, int year, int month, int day, int dayCount) {
        int[] result = new int[]{-1, -1};
        String[] columns = new String[]{context.getString(R.string.tc_rsv_hour), context.getString(R.string.tc_rsv_minute), context.getString(R.string.tc_rsv_end_hour), context.getString(R.string.tc_rsv_end_minute), context.getString(R.string.tc_rsv_duration)};
        String tableName = context.getResources().getString(R.string.db_tbl_reservation);
        String selection = context.getString(R.string.tc_rsv_state) + " <> ? AND " + context.getString(R.string.tc_rsv_year) + " = ? AND " + context.getString(R.string.tc_rsv_month) + " = ? AND " + context.getString(R.string.tc_rsv_day) + " = ?";
        String[] selectionArgs = new String[]{"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "" + year, "" + month, "" + day};
        Cursor query = dbHelper.getWritableDatabase().query(tableName, columns, selection, selectionArgs, null, null, null, null);
        if (query != null && query.moveToFirst()) {
            do {
                // minutes is the start minute plus TimeFormatter.minutesBetween for start and end.
                // If that yields 45 for 9:45–10:30, minutes = 45 + 45 = 90, hour = 9 + 1 = 10, and
                // the remainder of 30 rounds it up to 11.
                int minutes = query.getInt(query.getColumnIndex(context.getString(R.string.tc_rsv_minute))) + TimeFormatter.minutesBetween(query.getInt(query.getColumnIndex(context.getString(R.string.tc_rsv_hour))), query.getInt(query.getColumnIndex(context.getString(R.string.tc_rsv_minute))), query.getInt(query.getColumnIndex(context.getString(R.string.tc_rsv_end_hour))), query.getInt(query.getColumnIndex(context.getString(R.string.tc_rsv_end_minute))));
                int hour = minutes / 60 + query.getInt(query.getColumnIndex(context.getString(R.string.tc_rsv_hour)));
                if ((minutes % 60) > 0) {
                    hour++;
                }
                // The start column is the hour of the booking's start; the earliest one on the day
                // is kept.
                if (result[0] == -1 || query.getInt(query.getColumnIndex(context.getString(R.string.tc_rsv_hour))) < result[0]) {
                    result[0] = query.getInt(query.getColumnIndex(context.getString(R.string.tc_rsv_hour)));
                }
                if (result[1] == -1 || hour > result[1]) {
                    result[1] = hour;
                }
            } while (query.moveToNext());
            query.close();
        }
        return result;
    }

    // Combines the time ranges of dayCount consecutive days starting at the given date.
    public static int[] computeDayTimeRange(Context context, DbHelper dbHelper, int year, int month, int day, int dayCount) {
    	int[] range;
        int i;

        range = new int[]{-1, -1};
    	Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Months are 0-based here and in the stored column, matching deleteOldReservations, which
        // adds 1 to the month when it builds a date.
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 1);
    	i = 0;
    	while (i < dayCount) {
    		int[] dayRange = findTimeRange(context, dbHelper, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), dayCount);
    		// Keeps the earliest start over the days and ignores days without bookings (-1).
    		if (range[0] != -1) {
    			if (dayRange[0] != -1 && dayRange[0] < range[0]) {
    				range[0] = dayRange[0];
    			}
    		} else {
    			range[0] = dayRange[0];
    		}
    		// Example: day 1 {9,17}, day 2 {-1,-1}, day 3 {8,19}. The first pass copies 9 and 17,
    		// the empty day changes nothing, and the third pass gives {8,19}. While no day has had
    		// bookings, range stays {-1,-1}.
    		if (range[0] == -1 || dayRange[0] != -1 && dayRange[1] > range[1]) {
    			range[1] = dayRange[1];
    		}
    		// Calendar rolls the month and year, so a span that crosses a month end continues on
    		// the 1st of the next month.
    		calendar.add(Calendar.DAY_OF_MONTH, 1);
    		i++;
    	}
    	
    	return range;
    }
    
    /**
     * The slot runs from the given start for durationInMinutes. It counts as overlapping when
     * start+3 min or end−3 min falls strictly inside an absence, or when the slot covers an
     * absence completely. For example, slot 10:00–11:00 with absence 10:58–12:00 gives 10:57 <
     * 10:58, so no overlap: touching by up to 3 minutes is tolerated.
     */
    public static boolean overlapsWithAbsence(Context context, DbHelper dbHelper, long employeeId, int year, int month, int day, int hour, int minute, int durationInMinutes, long xtralCardId, long xtralGroupId, ContentValues con) {
        long startMillis;
        long endMillis;
        boolean overlaps = false;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        startMillis = calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, durationInMinutes);
        endMillis = calendar.getTimeInMillis();
        for (ContentValues absence : AbsenceBackup.getByEmployee(employeeId, context, dbHelper)) {
            long absenceFrom = absence.getAsLong(context.getResources().getString(R.string.tc_absence_from_ts)).longValue();
            long absenceTo = absence.getAsLong(context.getResources().getString(R.string.tc_absence_to_ts)).longValue();
            long startWithMargin = startMillis + 180000;
            if ((absenceFrom < startWithMargin && startWithMargin < absenceTo) || ((absenceFrom < endMillis - 180000 && endMillis - 180000 < absenceTo) || (startMillis <= absenceFrom && endMillis >= absenceTo))) {
                overlaps = true;
                break;
            }
        }
        return overlaps;
    }

    
    /**
     * Does nothing for days <= 0. The date string joins year, month+1 and day, each zero-padded by
     * substr('0'||x,-2): month 2 and day 7 give "-03-07". Rows dated on or before SQLite's
     * DATE('now') (UTC) minus days are deleted unless their state is the cache state. The helper's
     * connection is closed afterwards.
     */
    public static void deleteOldReservations(Context context, DbHelper dbHelper, int days) {
        if (days <= 0) {
            return;
        }
        Resources resources = context.getResources();
        String tableName = context.getResources().getString(R.string.db_tbl_reservation);
        String selection = resources.getString(R.string.tc_rsv_state) + " <> ? " + " AND " + "( " + "strftime('%Y-%m-%d', " + resources.getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + resources.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + resources.getString(R.string.tc_rsv_day) + "), -2), " + " '-0 day' )" + " <= " + " DATE('now', '-" + days + " day')" + "  )";
        String[] selectionArgs = new String[]{"" + resources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)};
        dbHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
        dbHelper.close();
    }

    
    /**
     * Returns false when no row has this id, and true after the update otherwise.
     */
    public static boolean updateReservation(Context context, DbHelper dbHelper, long reservationId, Integer state, long employeeId, int year, int month, int day, int hour, int minute) {
        String tableName = context.getResources().getString(R.string.db_tbl_reservation);
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{"" + reservationId};
        ContentValues contentValues = new ContentValues();

        // Ambil data reservasi lama dari database
        ContentValues existingData = ReservationDb.getById(reservationId, context, dbHelper);
        if (existingData == null) {
            return false;
        }
        
        // Hitung ulang Jam Selesai hanya jika status BUKAN 'cache'
        if (state != context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
            
            // Hitung durasi lama berdasarkan Jam Mulai dan Jam Selesai lama (dari existingData)
            int originalDuration = TimeFormatter.minutesBetween(
                    existingData.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    existingData.getAsInteger(context.getString(R.string.tc_rsv_minute)),
                    existingData.getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                    existingData.getAsInteger(context.getString(R.string.tc_rsv_end_minute))
            );
            
            // The new end is the new start (the given hour and minute when valid, else the old
            // ones) plus the old duration. If the duration is 90 minutes and the new start is
            // 14:15, the end becomes 15:45.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            // Gunakan Tanggal lama dari existingData untuk mendapatkan Timestamp Mulai baru
            calendar.set(existingData.getAsInteger(context.getString(R.string.tc_rsv_year)),
                    existingData.getAsInteger(context.getString(R.string.tc_rsv_month)),
                    existingData.getAsInteger(context.getString(R.string.tc_rsv_day)),
                    (hour >= 0 && hour < 25) ? hour : existingData.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                    (minute >= 0 && minute < 60) ? minute : existingData.getAsInteger(context.getString(R.string.tc_rsv_minute)));
            calendar.add(Calendar.MINUTE, originalDuration);
            
            contentValues.put(context.getString(R.string.tc_rsv_end_hour), calendar.get(Calendar.HOUR_OF_DAY));
            contentValues.put(context.getString(R.string.tc_rsv_end_minute), calendar.get(Calendar.MINUTE));
        }

        contentValues.put(context.getResources().getString(R.string.tc_rsv_state), state);
        contentValues.put(context.getResources().getString(R.string.tc_rsv_emp_id), employeeId);
        
        // Masukkan data tanggal/waktu YANG BARU (dari parameter)
        if (year > 0) {
            contentValues.put(context.getResources().getString(R.string.tc_rsv_year), year);
        }
        if (month >= 0) {
            contentValues.put(context.getResources().getString(R.string.tc_rsv_month), month);
        }
        if (day > 0) {
            contentValues.put(context.getResources().getString(R.string.tc_rsv_day), day);
        }
        if (hour >= 0 && hour < 25) {
            contentValues.put(context.getResources().getString(R.string.tc_rsv_hour), hour);
        }
        if (minute >= 0 && minute < 60) {
            contentValues.put(context.getResources().getString(R.string.tc_rsv_minute), minute);
        }
        
        // The update matches the row by _id. State and employee id are always written, even when
        // they are unchanged.
        dbHelper.getWritableDatabase().update(tableName, contentValues, selection, selectionArgs);
        new ReminderScheduler().refreshReminders(context, dbHelper);
        new WebCalSyncState().recordWebCalUpdate(context, System.currentTimeMillis(), 2);
        return true;
    }
}
