/*
 * Static helpers that read and write the customer photo table and convert its rows to and from
 * tagged, Base64-encoded backup strings; the table and column names come from string resources.
 * Rows tie to a customer through the cuId column, where claimOrphanPhotos reassigns rows holding
 * -1. A separate rdb id column set to -1 marks rows that deleteUnlinkedPhotos removes. Delete
 * methods that also remove files call PhotoFileManager first, because it finds the file names
 * through the rows about to be deleted. buildPhotoRecords writes the record format that
 * restorePhotoRecord reads back, one field per numbered tag.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

public class PhotoDatabase {

    /**
     * Primary key column; the literal "_id" is also written directly in several where clauses, so
     * both must agree.
     */
    static String idColumn = "_id";

    /**
     * Marks every row with -1 in the rdb id column; rows still holding -1 when
     * deleteUnlinkedPhotos runs are deleted, so any row that should survive must get a new value
     * between the two calls.
     */
    public static void resetRdbIds(Activity host, DbHelper dbHelper) {
        String tableName = host.getResources().getString(R.string.db_tbl_cuphoto);
        ContentValues values = new ContentValues();
        values.put(host.getResources().getString(R.string.tc_rdb_id), -1);
        dbHelper.getWritableDatabase().update(tableName, values, null, null);
    }

    /**
     * Returns true for any number of deleted rows.
     */
    public static boolean deleteAllPhotos(Activity activity, DbHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);
        // Removes rows only; unlike deletePhotosForEmployee it leaves the image files in place.
        int rows = dbHelper.getWritableDatabase().delete(tableName, null, null);
        return rows >= 0;
    }

    public static void deletePhotosForEmployee(long id, Activity activity, DbHelper dbHelper) {
        // Files go first: deleteAllPhotoFiles looks up file names through getPhotoRows, which
        // would find nothing once the rows below are gone. An id of -9999 makes that lookup cover
        // all customers, while the delete here matches only rows with that exact cuId.
        PhotoFileManager.deleteAllPhotoFiles(id, activity, dbHelper);
        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String where = activity.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        String[] whereArgs = {"" + id};
        dbHelper.getWritableDatabase().delete(tableName, where, whereArgs);
    }

    public static boolean deletePhoto(long id, Activity activity, DbHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String[] whereArgs = {"" + id};
        // As above, the file is removed while its row still exists so getPhotoValues can supply
        // the name. The result is true whether or not a row matched.
        PhotoFileManager.deletePhotoFile(id, activity, dbHelper);
        dbHelper.getWritableDatabase().delete(tableName, "_id = ?", whereArgs);
        return true;
    }

    public static ArrayList<String> buildPhotoRecords(Context activityContext, DbHelper dbHelper) {
        ArrayList<String> photoRecords = new ArrayList<String>();

        // Each row becomes one record string made up of tagged, encoded field values.

        String tableName = activityContext.getResources().getString(R.string.db_tbl_cuphoto);
        String mid = activityContext.getResources().getString(R.string.a16f);
        String[] columns = {idColumn};
        Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, null, null, null, null, null, null);

        String lt = activityContext.getResources().getString(R.string.lt);
        String nlt = activityContext.getResources().getString(R.string.nlt);
        String gt = activityContext.getResources().getString(R.string.gt);
        String dr = activityContext.getResources().getString(R.string.dr);
        String ndr = activityContext.getResources().getString(R.string.ndr);
        String ltt = activityContext.getResources().getString(R.string.ltt);
        String nltt = activityContext.getResources().getString(R.string.nltt);
        int cn;
        String p;
        // The header goes in front of the first record only, because p is reset to an empty string
        // after each row is added.
        p = ltt + mid + nltt;
        cn = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Only ids come from this cursor; each row's fields come from a second query in
                // getPhotoValues.
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));
                p = p + dr + id + gt;
                ContentValues values = getPhotoValues(id, activityContext, dbHelper);
                ContentRow contentRow = new ContentRow(id, values);
                // Each field is written as lt, its index, gt, the Base64 of its text, then nlt,
                // the same index, gt; index 0 is cuId, 1 file name, 2 title, 3 description. A null
                // value is concatenated as the text "null" before encoding.
                p = p + lt + "0" + gt + BackupManager2.encodeBase64("" + contentRow.getValues().getAsLong(activityContext.getResources().getString(R.string.tc_cuphoto_cuId))) + nlt + "0" + gt;
                p = p + lt + "1" + gt + BackupManager2.encodeBase64("" + contentRow.getValues().getAsString(activityContext.getResources().getString(R.string.tc_cuphoto_fname))) + nlt + "1" + gt;
                p = p + lt + "2" + gt + BackupManager2.encodeBase64("" + contentRow.getValues().getAsString(activityContext.getResources().getString(R.string.tc_cuphoto_title))) + nlt + "2" + gt;
                p = p + lt + "3" + gt + BackupManager2.encodeBase64("" + contentRow.getValues().getAsString(activityContext.getResources().getString(R.string.tc_cuphoto_descr))) + nlt + "3" + gt;
                p = p + ndr;
                photoRecords.add(cn++, p);
                p = "";
            } while (cursor.moveToNext());
        } else {
            // No rows gives null, not an empty list, so callers must check for null.
            photoRecords = null;
        }
        if (cursor != null)
            cursor.close();

        return photoRecords;
    }

    /**
     * Copies the four photo columns of the row with the given _id, leaving out the id itself;
     * returns null if no such row exists.
     */
    public static ContentValues getPhotoValues(long id, Context activity, DbHelper dbHelper) {
        ContentValues values = new ContentValues();
        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String[] columns = {"*"};
        String[] whereArgs = {"" + id};
        Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, "_id = ?", whereArgs, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            values.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_cuphoto_cuId))));
            values.put(activity.getResources().getString(R.string.tc_cuphoto_fname), cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_cuphoto_fname))));
            values.put(activity.getResources().getString(R.string.tc_cuphoto_title), cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_cuphoto_title))));
            values.put(activity.getResources().getString(R.string.tc_cuphoto_descr), cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_cuphoto_descr))));
        } else {
            values = null;
        }
        if (cursor != null)
            cursor.close();
        return values;
    }

    public static ArrayList<ContentRow> getPhotoRows(long id, Activity activity, DbHelper dbHelper) {
        ArrayList<ContentRow> photoRows = new ArrayList<ContentRow>();
        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String[] columns = {idColumn, activity.getResources().getString(R.string.tc_cuphoto_cuId)};
        String select = activity.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        String[] selectArgs = {"" + id};
        // -9999 selects the photos of all customers
        if (id == -9999L) {
            select = null;
            selectArgs = null;
        }
        // For example id 7 selects rows whose cuId is 7, while -9999 has dropped the where clause
        // and every row comes back.
        Cursor cursor = dbHelper.getWritableDatabase().query(tableName, columns, select, selectArgs, null, null, null, null);
        int cn = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));
                // Each row's fields are loaded through getPhotoValues by id, one extra query per
                // row.
                ContentValues values = getPhotoValues(rowId, activity, dbHelper);
                ContentRow contentRow = new ContentRow(rowId, values);
                photoRows.add(cn++, contentRow);
            } while (cursor.moveToNext());
        } else {
            // Returns null rather than an empty list when nothing matches; the PhotoFileManager
            // callers return early on null.
            photoRows = null;
        }
        if (cursor != null)
            cursor.close();
        return photoRows;
    }

    public static long insertPhoto(ContentValues values, Activity activity, DbHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);
        // insertOrThrow raises an SQLException on failure instead of returning -1, so the returned
        // value is the new row id.
        long rowId = dbHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
        return rowId;
    }

    /**
     * Rebuilds one row from the tagged entries of a backup record and inserts it under the given
     * id. Entries whose tag matches none of indices 0 to 3 are skipped, and fields with no entry
     * are left out of the insert.
     */
    public static void restorePhotoRecord(Activity activity, DbHelper dbHelper, long id, String[] dataArrays, boolean serverSourced) {
        String unescapedVal;
        String field, fieldData;
        ContentValues values = new ContentValues();
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);
        try {
            // Putting the id in _id keeps the row id it had in the backup instead of letting the
            // table assign one.
            values.put(idColumn, id);
            for (String dataArray : dataArrays) {
                if (dataArray.startsWith(lt + "0" + gt)) {
                    // The value is the text after the first '>' character of the entry, decoded
                    // from Base64; cuId is then parsed as a Long.
                    unescapedVal = BackupManager2.decodeBase64(dataArray.substring(dataArray.indexOf(">") + 1, dataArray.length()));
                    values.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), new Long(unescapedVal));
                } else if (dataArray.startsWith(lt + "1" + gt)) {
                    field = activity.getResources().getString(R.string.tc_cuphoto_fname);
                    fieldData = dataArray.substring(dataArray.indexOf(">") + 1, dataArray.length());
                    unescapedVal = BackupManager2.decodeBase64(fieldData);
                    values.put(field, unescapedVal);
                } else if (dataArray.startsWith(lt + "2" + gt)) {
                    field = activity.getResources().getString(R.string.tc_cuphoto_title);
                    fieldData = dataArray.substring(dataArray.indexOf(">") + 1, dataArray.length());
                    unescapedVal = BackupManager2.decodeBase64(fieldData);
                    values.put(field, unescapedVal);
                } else if (dataArray.startsWith(lt + "3" + gt)) {
                    field = activity.getResources().getString(R.string.tc_cuphoto_descr);
                    fieldData = dataArray.substring(dataArray.indexOf(">") + 1, dataArray.length());
                    unescapedVal = BackupManager2.decodeBase64(fieldData);
                    values.put(field, unescapedVal);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a cuId that is not a number, drops the whole record and
            // nothing is inserted.
            values = null;
        }
        if (values != null) {
            // This insert is outside the try, so a failure here, for example an _id already
            // present, reaches the caller.
            PhotoDatabase.insertPhoto(values, activity, dbHelper);
        }
    }

    /**
     * Deletes rows whose rdb id column is -1, the value resetRdbIds gives every row; files on disk
     * are not touched.
     */
    public static void deleteUnlinkedPhotos(Activity activity, DbHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String where = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
        String[] whereArgs = {"" + -1};
        dbHelper.getWritableDatabase().delete(tableName, where, whereArgs);
    }

    public static boolean updatePhoto(long id, ContentValues values, Activity activity, DbHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String[] whereArgs = {"" + id};
        // Returns true even when no row has this id.
        dbHelper.getWritableDatabase().update(tableName, values, "_id = ?", whereArgs);
        return true;
    }

    /**
     * Reassigns every photo whose cuId is -1 to customerId in one update; rows already linked to a
     * customer are left alone.
     */
    public static void claimOrphanPhotos(long customerId, Activity activity, DbHelper dbHelper) {
        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String where = activity.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        String[] whereArgs = {"-1"};
        ContentValues values = new ContentValues();
        values.clear();
        values.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), customerId);
        dbHelper.getWritableDatabase().update(tableName, values, where, whereArgs);
    }
}
