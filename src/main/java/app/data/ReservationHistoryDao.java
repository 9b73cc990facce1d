/*
 * Reads and writes rows of the customer-reservation history table through DbHelper, with table and
 * column names taken from string resources. loadHistoryLines turns every row into one text line of
 * tagged Base64 fields for backup, calling getValues for each row id. saveHistoryLines parses such
 * field lines back into one record and inserts it through insertHistory. The delete methods remove
 * all rows or the rows matching one history id.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

/**
 * Database object access
 */
@SuppressLint("Range")
public class ReservationHistoryDao {


    /**
     * insertOrThrow throws SQLException on a failed insert instead of returning -1, so the result
     * is the new row id whenever the method returns.
     */
    public static long insertHistory(ContentValues values, Context context, DbHelper dbHelper) {
        long newId = 0;
        String table_history = context.getString(R.string.tbl_history_cu_rsv);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        newId = db.insertOrThrow(table_history, null, values);
        return newId;
    }




    /**
     * Deletes every row; the delete count is never negative, so true is returned whenever no
     * exception occurs, including when the table was already empty.
     */
    public static boolean deleteAllHistory(Context context, DbHelper dbHelper) {
        boolean ret = false;
        String table = context.getString(R.string.tbl_history_cu_rsv);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Integer deleted = db.delete(table, null, null);
        ret = deleted >= 0;
        return ret;
    }


    /**
     * Matches on the history-id column, not the primary id, so every row sharing that history id
     * is removed.
     */
    public static void deleteByHistoryId(long historyId, Context context, DbHelper dbHelper) {
        String table = context.getString(R.string.tbl_history_cu_rsv);
        String selection = context.getString(R.string.tc_hcur_hist_id) + " = ?";
        String[] selectionArgs = {"" + historyId};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(table, selection, selectionArgs);
    }




    // to see + restore
    public static ArrayList<String> loadHistoryLines(Context context, DbHelper dbHelper) {
        // Produces one backup line per table row, with the header text only on the first line, or
        // null (not an empty list) when the table has no rows.
        ArrayList<String> ret = new ArrayList<String>();
        String table = context.getString(R.string.tbl_history_cu_rsv);
        String AN = context.getString(R.string.a45f);

        // Only the primary id is fetched here; each row's fields are then loaded by a separate
        // getValues query.
        String[] projection = {
            context.getString(R.string.tc_id)
        };

        String selection = null;
        String[] selectionArgs = null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query(
                table,     // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null,               // The sort order
                null
        );

        String lt = context.getString(R.string.lt);
        String nlt = context.getString(R.string.nlt);
        String gt = context.getString(R.string.gt);
        String dr = context.getString(R.string.dr);
        String ndr = context.getString(R.string.ndr);

        String line = context.getString(R.string.ltt)
                + AN
                + context.getString(R.string.nltt);

        if (cursor != null && cursor.moveToFirst()) {
            int lineCounter = 0;
            Long rowId;
            String row;
            ContentValues values;
            ContentRow contentRow;
            do {
                // Each row starts with the header (first row only) and a record marker built from
                // dr, the row id and gt.
                rowId = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id))));
                row = line + dr + rowId + gt;

                // store all values of the item in a ContentValues:
                values = ReservationHistoryDao.getValues(rowId, context, dbHelper);

                // Set all values into ContentRow object
                contentRow = new ContentRow(rowId, values);
                // Each field is written as its index wrapped by the lt and gt tags, then the
                // Base64 of its text form, then the closing nlt tag; for example, history id 42 is
                // encoded from the text "42". Fields 0, 1 and 2 are the history id, the customer
                // id and the customer name, and saveHistoryLines expects the same indexes.
                row += lt + "0" + gt
                            + BackupManager2.encodeBase64("" + contentRow.getValues().getAsLong(
                                context.getString(R.string.tc_hcur_hist_id)))
                       + nlt + "0" + gt;

                row += lt + "1" + gt
                        + BackupManager2.encodeBase64("" + contentRow.getValues().getAsLong(
                            context.getString(R.string.tc_hcur_cu_id)))
                        + nlt + "1" + gt;

                row += lt + "2" + gt
                        + BackupManager2.encodeBase64("" + contentRow.getValues().getAsString(
                        context.getString(R.string.tc_hcur_cu_name)))
                        + nlt + "2" + gt;

                row += ndr;

                // Inserting at lineCounter, which equals the current size, appends in cursor
                // order.
                ret.add(lineCounter++, row);

                // only the first line carries the header
                line = "";

            } while (cursor.moveToNext());

        } else {
            ret = null;
        }

        // WICHTIG
        if (cursor != null) {
            cursor.close();
        }

        return ret;
    }


    /**
     * Loads the row with this primary id and copies only the history id, customer id and customer
     * name columns; returns null when no row matches.
     */
    public static ContentValues getValues(long id, Context context, DbHelper dbHelper) {
        ContentValues ret = new ContentValues();
        String table_sync = context.getString(R.string.tbl_history_cu_rsv);
        String[] projection = {
            "*"
        };

        String selection = context.getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = {"" + id};
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query(
                table_sync,     // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null,               // The sort order
                null
        );

        if (cursor != null && cursor.moveToFirst()) {
            ret.put(
                context.getString(R.string.tc_hcur_hist_id),
                new Long(cursor.getLong(cursor.getColumnIndex(
                        context.getString(R.string.tc_hcur_hist_id))))
            );
            ret.put(
                context.getString(R.string.tc_hcur_cu_id),
                new Long(cursor.getLong(cursor.getColumnIndex(
                        context.getString(R.string.tc_hcur_cu_id))))
            );
            ret.put(
                context.getString(R.string.tc_hcur_cu_name),
                cursor.getString(cursor.getColumnIndex(
                        context.getString(R.string.tc_hcur_cu_name)))
            );

        } else {
            ret = null;
        }


        // WICHTIG
        if (cursor != null) {
            cursor.close();
        }

        return ret;
    }



    // Restore
    public static void saveHistoryLines(Context context, DbHelper dbHelper,
                                        long startId, String[] lines) {

        // The restored record takes startId as its primary id instead of any id in the backup.
        // Each line is matched by its tag prefix, and only the text after the first ">" character
        // is decoded; lines with other prefixes are ignored.
        ContentValues idt = new ContentValues();
        Long sid = new Long(startId);

        String lt = context.getString(R.string.lt);
        String gt = context.getString(R.string.gt);

        try {
            idt.put(context.getString(R.string.tc_id), sid);

            for (String line: lines) {
                if (line.startsWith(lt + "0" + gt)) {
                    idt.put(context.getString(R.string.tc_hcur_hist_id), new Long(BackupManager2.decodeBase64(line.substring(
                            line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(lt + "1" + gt)) {
                    idt.put(context.getString(R.string.tc_hcur_cu_id), new Long(BackupManager2.decodeBase64(line.substring(
                            line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(lt + "2" + gt)) {
                    idt.put(context.getString(R.string.tc_hcur_cu_name), BackupManager2.decodeBase64(line.substring(
                            line.indexOf(">") + 1, line.length())));
                }
            }

        } catch(Exception ex) {
            // Any exception, such as a failed decode or a non-numeric id, discards the whole
            // record, so nothing is inserted for it.
            idt = null;
        }

        // The insert goes through insertOrThrow, so a database failure here is thrown to the
        // caller rather than caught.
        if (idt != null) {
            // add to database
            insertHistory(idt, context, dbHelper);
        }
    } // saveHistoryLines

} // class ReservationHistoryDao
