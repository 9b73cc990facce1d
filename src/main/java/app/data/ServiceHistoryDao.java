/*
 * Stores the services attached to history entries and turns them to and from a text form used with
 * BackupManager2. getServiceHistoryList reads every row id, fetches each row through
 * getServiceHistoryValues and writes one tagged string per row with Base64-encoded fields.
 * updateServiceHistory takes such fields apart again and inserts the row. All tag strings come
 * from string resources, and both methods number the five fields 0 to 4 in the same order, so that
 * order must stay in step on both sides.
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
public class ServiceHistoryDao {

    public static ArrayList<String> getServiceHistoryList(Context c, DbHelper dbh)
    {

        ArrayList<String> allHrst = new ArrayList<>();
        SQLiteDatabase db = dbh.getWritableDatabase();
        String tbl = c.getString(R.string.tbl_history_rsv_service);
        String del = c.getString(R.string.a44f);
        String[] allFields = {c.getString(R.string.tc_id)};
        // Only ids are read here, and each row is then queried again by id, one query per row.
        Cursor cursor = db.query(tbl, allFields, null, null, null, null, null, null);
        String lt = c.getString(R.string.lt);
        String nlt = c.getString(R.string.nlt);
        String gt = c.getString(R.string.gt);
        String dr = c.getString(R.string.dr);
        String ndr = c.getString(R.string.ndr);
        String lttag = c.getString(R.string.ltt) + del + c.getString(R.string.nltt);
        String sftr;
        int i = 0;

        ContentRow hrs;
        ContentValues hrsVal;
        // An empty table returns null rather than an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(c.getString(R.string.tc_id))));
                // Each string opens with dr, the row id and gt. Each field follows as lt, index,
                // gt, encoded value, nlt, index, gt, and ndr closes the string. Example: an amount
                // of 2 becomes lt+"3"+gt+encodeBase64("2")+nlt+"3"+gt.
                sftr = lttag + dr + id + gt;
                hrsVal = getServiceHistoryValues(id,c,dbh);
                hrs = new ContentRow(id, hrsVal);
                sftr = sftr + lt + "0" + gt + BackupManager2.encodeBase64("" + hrs.getValues().getAsLong(c.getString(R.string.tc_hrs_hist_id))) + nlt + "0" + gt;
                sftr = sftr + lt + "1" + gt + BackupManager2.encodeBase64("" + hrs.getValues().getAsLong(c.getString(R.string.tc_hrs_srvc_id))) + nlt + "1" + gt;
                sftr = sftr + lt + "2" + gt + BackupManager2.encodeBase64("" + hrs.getValues().getAsString(c.getString(R.string.tc_hrs_srvc_name))) + nlt + "2" + gt;
                sftr = sftr + lt + "3" + gt + BackupManager2.encodeBase64("" + hrs.getValues().getAsInteger(c.getString(R.string.tc_hrs_rsv_srvc_amount))) + nlt + "3" + gt;
                sftr = sftr + lt + "4" + gt + BackupManager2.encodeBase64("" + hrs.getValues().getAsDouble(c.getString(R.string.tc_hrs_rsv_srvc_cost))) + nlt + "4" + gt;
                sftr = sftr + ndr;
                allHrst.add(i++, sftr);
                // only the first entry carries the table tag
                lttag = "";
            } while (cursor.moveToNext());
        } else
            allHrst = null;
        if (cursor != null)
            cursor.close();

        return allHrst;
    }

    public static ContentValues getServiceHistoryValues(long id, Context c, DbHelper dbh)
    {
        ContentValues values = new ContentValues();
        SQLiteDatabase db = dbh.getWritableDatabase();
        String tbl = c.getString(R.string.tbl_history_rsv_service);
        String[] allFields = {"*"};
        String where = c.getString(R.string.tc_id) + " = ?";
        String[] whereArgs = {String.valueOf(id)};
        Cursor cursor = db.query(tbl, allFields, where, whereArgs, null, null, null, null);

        // Returns null when no row has that id; otherwise it returns the five service columns,
        // without the id itself.
        if (cursor != null && cursor.moveToFirst()) {
            values.put(c.getString(R.string.tc_hrs_hist_id), cursor.getLong(cursor.getColumnIndex(c.getString(R.string.tc_hrs_hist_id))));
            values.put(c.getString(R.string.tc_hrs_srvc_id), cursor.getLong(cursor.getColumnIndex(c.getString(R.string.tc_hrs_srvc_id))));
            values.put(c.getString(R.string.tc_hrs_srvc_name), cursor.getString(cursor.getColumnIndex(c.getString(R.string.tc_hrs_srvc_name))));
            values.put(c.getString(R.string.tc_hrs_rsv_srvc_amount), cursor.getInt(cursor.getColumnIndex(c.getString(R.string.tc_hrs_rsv_srvc_amount))));
            values.put(c.getString(R.string.tc_hrs_rsv_srvc_cost), cursor.getDouble(cursor.getColumnIndex(c.getString(R.string.tc_hrs_rsv_srvc_cost))));
        } else
            values = null;

        if (cursor != null)
            cursor.close();

        return values;
    }

    public static long insertServiceHistory(ContentValues values, Context c, DbHelper dbh)
    {
        String tbl = c.getString(R.string.tbl_history_rsv_service);
        return dbh.getWritableDatabase().insertOrThrow(tbl, null, values);
    }

    /**
     * flds holds one row's field strings as written by getServiceHistoryList. Each value is the
     * text after the first '>' character, Base64-decoded and parsed to its column's type. Example:
     * lt+"4"+gt+encodeBase64("12.5") sets the cost to 12.5.
     */
    public static void updateServiceHistory(Context c, DbHelper dbh, long id, String flds[]) {
        ContentValues values = new ContentValues();
        String lt = c.getString(R.string.lt);
        String gt = c.getString(R.string.gt);
        String fld;


        // Any exception while decoding or parsing, such as a non-numeric amount, drops the whole
        // row; elements with no known index are ignored.
        try {
            // The given id is written as the row's own id, so the restored row keeps it.
            values.put(c.getString(R.string.tc_id), id);
            for (String sfld : flds) {
                if (sfld.startsWith(lt + "0" + gt)) {
                    fld = c.getString(R.string.tc_hrs_hist_id);
                    values.put(fld, new Long(BackupManager2.decodeBase64(sfld.substring(sfld.indexOf(">") + 1, sfld.length()))));
                } else if (sfld.startsWith(lt + "1" + gt)) {
                    fld = c.getString(R.string.tc_hrs_srvc_id);
                    values.put(fld, new Long(BackupManager2.decodeBase64(sfld.substring(sfld.indexOf(">") + 1, sfld.length()))));
                } else if (sfld.startsWith(lt + "2" + gt)) {
                    fld = c.getString(R.string.tc_hrs_srvc_name);
                    values.put(fld, BackupManager2.decodeBase64(sfld.substring(sfld.indexOf(">") + 1, sfld.length())));
                } else if (sfld.startsWith(lt + "3" + gt)) {
                    fld = c.getString(R.string.tc_hrs_rsv_srvc_amount);
                    values.put(fld, new Integer(BackupManager2.decodeBase64(sfld.substring(sfld.indexOf(">") + 1, sfld.length()))));
                } else if (sfld.startsWith(lt + "4" + gt)) {
                    fld = c.getString(R.string.tc_hrs_rsv_srvc_cost);
                    values.put(fld, new Double(BackupManager2.decodeBase64(sfld.substring(sfld.indexOf(">") + 1, sfld.length()))));
                }
            }
        } catch (Exception ignored)
        {
            values = null;
        }

        // The row is inserted, not updated, through insertServiceHistory, and an insertOrThrow
        // failure there is thrown outside this try.
        if (values != null)
            insertServiceHistory(values, c, dbh);
    }

    public static boolean deleteAllServiceHistory(Context c, DbHelper dbh)
    {

        String tbl = c.getString(R.string.tbl_history_rsv_service);
        // delete returns the affected row count, so this is true for any count.
        return (dbh.getWritableDatabase().delete(tbl, null, null) >= 0);
    }

    public static void deleteServiceHistory(long id, Context c, DbHelper dbh)
    {
        SQLiteDatabase db = dbh.getWritableDatabase();
        String tbl = c.getString(R.string.tbl_history_rsv_service);
        // This matches on tc_hrs_hist_id, not tc_id, so id is a history id and every service row
        // of that history entry is removed.
        String where = c.getString(R.string.tc_hrs_hist_id) + " = ?";
        String[] whereArgs = {"" + id};
        db.delete(tbl, where, whereArgs);
    }
}
