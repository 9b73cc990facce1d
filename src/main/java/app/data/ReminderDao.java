/*
 * Reads and writes rows of the reminder table; every table and column name comes from string
 * resources. Each row holds a parent id, a type, a due timestamp ts and the time it last fired,
 * and the queries treat a row as pending while lastfired_ts is below ts. getReminders lists rows
 * as ContentRows, and insertReminder replaces an earlier row with the same parent and type.
 * prepareReminders and deleteExpiredReminders prune rows.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

@SuppressLint("Range")
public class ReminderDao {

    public static ArrayList<ContentRow> getReminders(Context c, DbHelper dbh, int typeList) {
        ArrayList<ContentRow> allRemd = new ArrayList<>();
        SQLiteDatabase db = dbh.getWritableDatabase();
        String tbl = c.getString(R.string.tbl_reminder);
        String[] allFields = {"*"};
        String where, orderBy;

        String[] whereArgs;

        // typeList 0 lists pending rows due by now plus one second, typeList 1 lists pending rows
        // due later, and any other value lists every row; all are sorted by ts ascending. Example:
        // at now 10000 the bound is 11000, so a row with ts 10500 and lastfired 0 falls in list 0,
        // and one with ts 12000 falls in list 1.
        if (typeList == 0) {
            where = c.getString(R.string.tc_rmd_ts) + " > " + 0 + " and " + c.getString(R.string.tc_rmd_ts) + " <= ? and " + c.getString(R.string.tc_rmd_lastfired_ts) + " < " + c.getString(R.string.tc_rmd_ts);
            whereArgs = new String[]{String.valueOf(System.currentTimeMillis() + 1000)}; //traeme reminders con timestamp menores a fecha actual
        } else if (typeList == 1) {
            where = c.getString(R.string.tc_rmd_ts) + " > ? and " + c.getString(R.string.tc_rmd_lastfired_ts) + " < " + c.getString(R.string.tc_rmd_ts);
            whereArgs = new String[]{String.valueOf(System.currentTimeMillis() + 1000)};
        } else {
            where = null;
            whereArgs = null;
        }
        orderBy = c.getString(R.string.tc_rmd_ts) + " ASC";
        Cursor cursor = db.query(tbl, allFields, where, whereArgs, null, null, orderBy, null);
        int i = 0;
        // When nothing matches, the list comes back empty rather than null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(c.getString(R.string.tc_id))));
                ContentValues cv = new ContentValues();
                cv.put(c.getString(R.string.tc_rmd_parent_id), cursor.getLong(cursor.getColumnIndex(c.getString(R.string.tc_rmd_parent_id))));
                cv.put(c.getString(R.string.tc_rmd_type), cursor.getInt(cursor.getColumnIndex(c.getString(R.string.tc_rmd_type))));
                cv.put(c.getString(R.string.tc_rmd_ts), cursor.getLong(cursor.getColumnIndex(c.getString(R.string.tc_rmd_ts))));
                cv.put(c.getString(R.string.tc_rmd_lastfired_ts), cursor.getLong(cursor.getColumnIndex(c.getString(R.string.tc_rmd_lastfired_ts))));
                allRemd.add(i++, new ContentRow(id, cv));
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return allRemd;
    }

    public static long insertReminder(ContentValues values, Context c, DbHelper dbh) {
        String tbl = c.getString(R.string.tbl_reminder);
        // replace an existing reminder of the same parent and type
        if (values.containsKey(c.getString(R.string.tc_rmd_parent_id)) && values.containsKey(c.getString(R.string.tc_rmd_type))) {
            String where = c.getString(R.string.tc_rmd_parent_id) + " = ? and " + c.getString(R.string.tc_rmd_type) + " = ?";
            String[] whereArgs = {"" + values.getAsLong(c.getString(R.string.tc_rmd_parent_id)), "" + values.getAsInteger(c.getString(R.string.tc_rmd_type))};
            dbh.getWritableDatabase().delete(tbl, where, whereArgs);
        }
        // insertOrThrow returns the new row id and throws SQLException if the insert fails.
        return dbh.getWritableDatabase().insertOrThrow(tbl, null, values);
    }

    public static boolean updateReminder(long id, ContentValues values, Context c, DbHelper dbh) {
        String tbl = c.getString(R.string.tbl_reminder);
        String where = "_id = ?";
        String[] whereArgs = {id + ""};
        // The affected row count is ignored, so the method returns true even when no row has _id
        // equal to id.
        dbh.getWritableDatabase().update(tbl, values, where, whereArgs);
        return true;
    }

    public static void deleteExpiredReminders(Context c, DbHelper dbh) {
        String tbl = c.getString(R.string.tbl_reminder);
        // A row is kept only while its ts is earlier than now and its lastfired_ts is below ts;
        // every other row is deleted.
        String where = "NOT( " + c.getString(R.string.tc_rmd_ts) + " < ? and (" + c.getString(R.string.tc_rmd_lastfired_ts) + " < " + c.getString(R.string.tc_rmd_ts) + " " + "))";
        String[] whereArgs = {"" + System.currentTimeMillis()};

        dbh.getWritableDatabase().delete(tbl, where, whereArgs);
    }

    public static void clearAllReminders(Context c, DbHelper dbh) {
    }

    /**
     * Before the due reminders are read: drops the reminders whose reservation (types 0 to 2) or
     * task (type 3) is gone. Those never fire, and deleteExpiredReminders keeps them while due.
     */
    public static void prepareReminders(Context c, DbHelper dbh) {
        String parent = c.getString(R.string.tc_rmd_parent_id);
        String type = c.getString(R.string.tc_rmd_type);
        String where = "(" + type + " IN (?, ?, ?) AND " + parent + " NOT IN (SELECT _id FROM " + c.getString(R.string.db_tbl_reservation) + "))"
                + " OR (" + type + " = ? AND " + parent + " NOT IN (SELECT _id FROM " + c.getString(R.string.db_tbl_todotask) + "))";
        // The arguments bind in order: "0", "1" and "2" fill the IN list and "3" fills the type
        // test. Table names are concatenated because SQL cannot bind identifiers. Example: a type
        // 1 row with parent 42 is removed once no reservation has _id 42.
        dbh.getWritableDatabase().delete(c.getString(R.string.tbl_reminder), where, new String[]{"0", "1", "2", "3"});
    }
}
