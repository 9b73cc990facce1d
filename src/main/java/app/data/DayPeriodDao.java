/*
 * Reads and writes rows of the day-period table through the database that DbHelper supplies,
 * taking the table and its period columns from string resources. Each row ties an employee id and
 * a calendar day to an enabled flag and a from/to hour and minute. getDayPeriodStrings turns each
 * row into tagged, Base64-encoded fields numbered 0 to 6, and importDayPeriods parses those same
 * numbered fields back and inserts a row under an id the caller gives. resetRdbIds sets tc_rdb_id
 * to -1 on every row, and deleteUnsyncedDayPeriods later removes the rows still holding -1.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

public class DayPeriodDao {

    /**
     * Primary key column name, used as a literal rather than through a string resource like the
     * other columns; the id lookup, the export query and the import all rely on it.
     */
    static String idColumn = "_id";

    /**
     * Clears tc_rdb_id to -1 on every row, because the where clause is null.
     * deleteUnsyncedDayPeriods then deletes any row that is not given another value in between.
     */
    public static void resetRdbIds(Activity act, DbHelper dbHelper) {
        String tname = act.getResources().getString(R.string.tbl_day_periods);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues content = new ContentValues();
        content.put(act.getResources().getString(R.string.tc_rdb_id), Integer.valueOf(-1));
        db.update(tname, content, null, null);
    }

    /**
     * Removes every row and returns true.
     */
    public static boolean deleteAllDayPeriods(Activity act, DbHelper dbHelper) {
        String tname = act.getResources().getString(R.string.tbl_day_periods);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = db.delete(tname, null, null);
        return ret >= 0;
    }

    /**
     * Deletes every period of one employee, with the id bound as a string argument. Returns true
     * however many rows matched, zero included.
     */
    public static boolean deleteDayPeriodsByEmployee(long employeeId, Context context, DbHelper dbHelper) {
        String dpTable = context.getResources().getString(R.string.tbl_day_periods);
        String whereClause = context.getResources().getString(R.string.tc_dp_employee_id) + " = ?";
        String[] whereArgs = new String[]{""+employeeId};
        dbHelper.getWritableDatabase().delete(dpTable, whereClause, whereArgs);
        return true;
    }

    /**
     * Builds one export string per row: the dr tag, the row id and the gt tag, then seven fields
     * each wrapped as lt N gt, value, nlt N gt, then the ndr tag. Returns null, not an empty list,
     * when the query gives no cursor or no rows. Each row is read again through getDayPeriodById,
     * so a table of n rows costs n+1 queries.
     */
    public static ArrayList<String> getDayPeriodStrings(Context context, DbHelper dbHelper) {
        ArrayList<String> retaas = new ArrayList<String>();
        String tname = context.getResources().getString(R.string.tbl_day_periods);
        String f19 = context.getResources().getString(R.string.a19f);
        // Only ids are selected here; the field values come from the per-id lookup inside the
        // loop.
        String[] cols = new String[] {idColumn};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tname, cols, null, null, null, null, null, null);

        String stagLT = context.getResources().getString(R.string.lt);
        String stagNLT = context.getResources().getString(R.string.nlt);
        String stagGT = context.getResources().getString(R.string.gt);
        String stagDR = context.getResources().getString(R.string.dr);
        String stagNDR = context.getResources().getString(R.string.ndr);

        // Header text made of the ltt resource, then f19, then the nltt resource.
        String pref1 = "" + context.getResources().getString(R.string.ltt) +f19
                + context.getResources().getString(R.string.nltt);

        if (cursor != null && cursor.moveToFirst()) {
            // The header prefix is written only before the first record
            String resval = pref1 ;
            int pos = 0;
            do {
                long id = (new Long(cursor.getLong(cursor.getColumnIndex(idColumn)))).longValue();
                // Example: for id 12 this appends the dr tag, then "12", then the gt tag, with
                // each tag's text taken from resources.
                resval += stagDR +id + stagGT;

                // getDayPeriodById returns null for an id with no row, and its result is used here
                // without a check, so each id must still exist when it is read again.
                ContentValues vals = getDayPeriodById(id, context, dbHelper);
                ContentRow row = new ContentRow(id, vals);
                // These field numbers must match the ones importDayPeriods tests for: 0 employee
                // id (a Long), 1 calendar day, 2 enabled flag, 3 and 4 start hour and minute, 5
                // and 6 end hour and minute. Each value is turned into decimal text before Base64
                // encoding.
                resval += stagLT + "0" + stagGT + BackupManager2.encodeBase64(""+row.getValues().getAsLong(context.getResources().getString(R.string.tc_dp_employee_id))) + stagNLT + "0"+ stagGT;
                resval += stagLT + "1" + stagGT + BackupManager2.encodeBase64(""+row.getValues().getAsInteger(context.getResources().getString(R.string.tc_dp_calendar_day))) + stagNLT + "1"+ stagGT;
                resval += stagLT + "2" + stagGT + BackupManager2.encodeBase64(""+row.getValues().getAsInteger(context.getResources().getString(R.string.tc_dp_day_enabled))) + stagNLT + "2"+ stagGT;
                resval += stagLT + "3" + stagGT + BackupManager2.encodeBase64(""+row.getValues().getAsInteger(context.getResources().getString(R.string.tc_dp_from_hour24))) + stagNLT + "3"+ stagGT;
                resval += stagLT + "4" + stagGT + BackupManager2.encodeBase64(""+row.getValues().getAsInteger(context.getResources().getString(R.string.tc_dp_from_mins))) + stagNLT + "4"+ stagGT;
                resval += stagLT + "5" + stagGT + BackupManager2.encodeBase64(""+row.getValues().getAsInteger(context.getResources().getString(R.string.tc_dp_to_hour24))) + stagNLT + "5"+ stagGT;
                resval += stagLT + "6" + stagGT + BackupManager2.encodeBase64(""+row.getValues().getAsInteger(context.getResources().getString(R.string.tc_dp_to_mins))) + stagNLT + "6"+ stagGT;

                resval += stagNDR ;
                // pos always equals the list size here, so each record is appended in cursor
                // order, which no ORDER BY fixes.
                retaas.add(pos, resval);
                pos++;
                // Reset so that later records start empty and carry no header.
                resval="";
            } while (cursor.moveToNext());
        } else {
            // Callers must test for null, because an empty table gives no list at all.
            retaas = null;
        }
        if (cursor != null)
            cursor.close();

        return retaas;
    }

    /**
     * Returns the seven period fields of the row with the given _id, without the id itself, or
     * null when no row matches. Only the first matching row is read.
     */
    public static ContentValues getDayPeriodById(long id, Context context, DbHelper dbHelper) {
        ContentValues vals = new ContentValues();

        String tname = context.getResources().getString(R.string.tbl_day_periods);
        String[] cols = new String[] {"*"};

        String whereClause = idColumn + " = ?";
        String[] whereArgs = new String[]{""+id};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tname, cols, whereClause, whereArgs, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            vals.put(context.getResources().getString(R.string.tc_dp_employee_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_employee_id))));
            vals.put(context.getResources().getString(R.string.tc_dp_calendar_day), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_calendar_day))));
            vals.put(context.getResources().getString(R.string.tc_dp_day_enabled), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_day_enabled))));

            vals.put(context.getResources().getString(R.string.tc_dp_from_hour24), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_from_hour24))));
            vals.put(context.getResources().getString(R.string.tc_dp_from_mins), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_from_mins))));

            vals.put(context.getResources().getString(R.string.tc_dp_to_hour24), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_to_hour24))));

            vals.put(context.getResources().getString(R.string.tc_dp_to_mins), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_to_mins))));
        } else {
            vals = null;
        }
        if (cursor != null)
            cursor.close();

        return vals;
    }

    /**
     * Finds the period for one employee and calendar day. If several rows share that pair, the
     * first row the unordered cursor returns is used. Returns null when none match.
     */
    public static ContentValues getDayPeriod(long employeeId, int calendarDay, Context context, DbHelper dbHelper) {
        ContentValues vals = new ContentValues();

        String tname = context.getResources().getString(R.string.tbl_day_periods);
        String[] cols = new String[] {"*"};

        String emplIdSel = context.getResources().getString(R.string.tc_dp_employee_id) + " = ?";
        String calDaySel = context.getResources().getString(R.string.tc_dp_calendar_day) + " = ?";
        String whereClause = emplIdSel+ " AND " + calDaySel;
        String[] selArgs = new String[]{""+employeeId, ""+calendarDay};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tname, cols, whereClause, selArgs, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            vals.put(context.getResources().getString(R.string.tc_dp_employee_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_employee_id))));
            vals.put(context.getResources().getString(R.string.tc_dp_calendar_day), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_calendar_day))));
            vals.put(context.getResources().getString(R.string.tc_dp_day_enabled), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_day_enabled))));

            vals.put(context.getResources().getString(R.string.tc_dp_from_hour24), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_from_hour24))));
            vals.put(context.getResources().getString(R.string.tc_dp_from_mins), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_from_mins))));

            vals.put(context.getResources().getString(R.string.tc_dp_to_hour24), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_to_hour24))));

            vals.put(context.getResources().getString(R.string.tc_dp_to_mins), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_to_mins))));
        } else {
            vals = null;
        }
        if (cursor != null)
            cursor.close();

        return vals;
    }

    /**
     * With a real employee id, returns that employee's periods ordered by employee id and then
     * calendar day. With -9999 it returns every row ordered by calendar day alone. The values
     * leave out _id, and no match gives an empty list rather than null.
     */
    public static ArrayList<ContentValues> getDayPeriodsForEmployee(long employeeId, Context context, DbHelper dbHelper) {
        ArrayList<ContentValues> dps = new ArrayList<ContentValues>();

        String tname = context.getResources().getString(R.string.tbl_day_periods);
        String[] cols = new String[] {"*"};

        String whereClause = null;
        String[] whereArgs = null;
        String orderBy = context.getResources().getString(R.string.tc_dp_calendar_day);
        // -9999 selects the periods of all employees
        if (employeeId != -9999L) {
            whereClause = context.getResources().getString(R.string.tc_dp_employee_id) + " = ?";
            whereArgs = new String[]{""+employeeId};
            orderBy = context.getResources().getString(R.string.tc_dp_employee_id) +
                    "," + context.getResources().getString(R.string.tc_dp_calendar_day);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tname, cols, whereClause, whereArgs, null, null, orderBy, null);

        if (cursor != null && cursor.moveToFirst()) {
            int pos = 0;
            do {
                long dpid = (new Long(cursor.getLong(cursor.getColumnIndex(idColumn)))).longValue();
                ContentValues vals = new ContentValues();
                vals.put(context.getResources().getString(R.string.tc_dp_employee_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_employee_id))));
                vals.put(context.getResources().getString(R.string.tc_dp_calendar_day), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_calendar_day))));
                vals.put(context.getResources().getString(R.string.tc_dp_day_enabled), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_day_enabled))));

                vals.put(context.getResources().getString(R.string.tc_dp_from_hour24), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_from_hour24))));
                vals.put(context.getResources().getString(R.string.tc_dp_from_mins), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_from_mins))));

                vals.put(context.getResources().getString(R.string.tc_dp_to_hour24), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_to_hour24))));

                vals.put(context.getResources().getString(R.string.tc_dp_to_mins), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_dp_to_mins))));
                dps.add(pos, vals);
                pos++;
            } while (cursor.moveToNext());
        } else {
            // No rows or no cursor gives an empty list here, unlike getDayPeriodStrings, which
            // returns null.
            dps = new ArrayList<ContentValues>();
        }
        if (cursor != null)
            cursor.close();

        return dps;
    }

    /**
     * Inserts vals as they are and returns the new row id. insertOrThrow throws SQLException on
     * failure instead of returning -1.
     */
    public static long insertDayPeriod(ContentValues vals, Context context, DbHelper dbHelper)
    {
        String tname = context.getResources().getString(R.string.tbl_day_periods);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.insertOrThrow(tname, null, vals);
    }

    /**
     * Rebuilds one row from the lines of an exported record. Each line is matched by its leading
     * lt N gt tag. Its value is the text after the first '>' character, whatever the gt resource
     * holds, and it is Base64-decoded, then parsed as a Long for field 0 or an Integer for fields
     * 1 to 6. Lines with no known tag are ignored, and a field whose line is missing is simply not
     * put.
     */
    public static void importDayPeriods(Activity activity, DbHelper dbHelper, long dpid, String[] superLines, boolean forYear) {
        ContentValues value = new ContentValues();

        String stagLT = activity.getResources().getString(R.string.lt);
        String stagGT = activity.getResources().getString(R.string.gt);

        try {
            // The row id is not read from the lines; the caller's dpid is stored as _id.
            value.put(idColumn, dpid);

            for (String superLine : superLines) {
                if (superLine.startsWith(stagLT + "0" + stagGT)) {
                    value.put(activity.getResources().getString(R.string.tc_dp_employee_id), new Long(BackupManager2.decodeBase64(superLine.substring(superLine.indexOf(">") + 1, superLine.length()))));
                } else if (superLine.startsWith(stagLT + "1" + stagGT)) {
                    value.put(activity.getResources().getString(R.string.tc_dp_calendar_day), new Integer(BackupManager2.decodeBase64(superLine.substring(superLine.indexOf(">") + 1, superLine.length()))));
                } else if (superLine.startsWith(stagLT + "2" + stagGT)) {
                    value.put(activity.getResources().getString(R.string.tc_dp_day_enabled), new Integer(BackupManager2.decodeBase64(superLine.substring(superLine.indexOf(">") + 1, superLine.length()))));
                } else if (superLine.startsWith(stagLT + "3" + stagGT)) {
                    value.put(activity.getResources().getString(R.string.tc_dp_from_hour24), new Integer(BackupManager2.decodeBase64(superLine.substring(superLine.indexOf(">") + 1, superLine.length()))));
                } else if (superLine.startsWith(stagLT + "4" + stagGT)) {
                    value.put(activity.getResources().getString(R.string.tc_dp_from_mins), new Integer(BackupManager2.decodeBase64(superLine.substring(superLine.indexOf(">") + 1, superLine.length()))));
                } else if (superLine.startsWith(stagLT + "5" + stagGT)) {
                    value.put(activity.getResources().getString(R.string.tc_dp_to_hour24), new Integer(BackupManager2.decodeBase64(superLine.substring(superLine.indexOf(">") + 1, superLine.length()))));
                } else if (superLine.startsWith(stagLT + "6" + stagGT)) {
                    value.put(activity.getResources().getString(R.string.tc_dp_to_mins), new Integer(BackupManager2.decodeBase64(superLine.substring(superLine.indexOf(">") + 1, superLine.length()))));
                }
            }
        } catch (Exception exc) {
            // Any decode or number-parse failure drops the whole record, so nothing is inserted
            // for it.
            value = null;
        }
        if (value != null) {
            // This call is outside the try, so a SQLException from insertOrThrow reaches the
            // caller.
            DayPeriodDao.insertDayPeriod(value, activity, dbHelper);
        }
    }

    /**
     * Deletes the rows whose tc_rdb_id still equals -1, the value resetRdbIds writes.
     */
    public static void deleteUnsyncedDayPeriods(Activity act, DbHelper dbHelper) {
        String tname = act.getResources().getString(R.string.tbl_day_periods);
        String whereClause = act.getResources().getString(R.string.tc_rdb_id) +" = ?";
        String[] whereArgs = new String[]{"-1"};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tname, whereClause, whereArgs);
    }

    /**
     * Applies vals to every row matching the employee and calendar day. Returns true whether or
     * not any row matched.
     */
    public static boolean updateDayPeriod(long employeeId, int calendarDay, ContentValues vals, Context context, DbHelper dbHelper) {
        String tname = context.getResources().getString(R.string.tbl_day_periods);
        String whereClause = context.getResources().getString(R.string.tc_dp_employee_id) + " = ? AND " + context.getResources().getString(R.string.tc_dp_calendar_day) + " = ?";
        String[] whereArgs = new String[]{""+employeeId, ""+calendarDay};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(tname, vals, whereClause, whereArgs);
        return true;
    }


}
