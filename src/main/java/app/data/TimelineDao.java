/*
 * Reads and writes the timeline table, taking the table and column names from string resources and
 * working through the helper's writable database. queryEntries and getEntryValues read rows into
 * ContentValues, while insertEntry, updateEntry and the delete methods change rows. exportEntries
 * and importEntry turn rows into marked-up text and back. Both share one field numbering (0 parent
 * id, 1 timestamp, 2 title, 3 note), and each value passes through BackupManager2's Base64
 * helpers, so the two methods must change together.
 */
package app.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

@SuppressLint("Range")
public class TimelineDao {

    /**
     * A null where clause removes every row. The result is a check that the returned row count is
     * not negative, and database errors propagate as exceptions.
     */
    public static boolean clearTimeline(Activity activity, DbHelper dbHelper){
        String tableName = activity.getResources().getString(R.string.tbl_timeline);
        return (dbHelper.getWritableDatabase().delete(tableName,
                null,
                null)>=0);
    }

    /**
     * Matches on BaseColumns._ID and returns true whether or not a row matched.
     */
    public static boolean deleteTimelineEntry(long rowId, Activity activity, DbHelper dbHelper){
        String tableName = activity.getResources().getString(R.string.tbl_timeline);
        dbHelper.getWritableDatabase().delete(tableName, "" + BaseColumns._ID + " = ?", new String[] { "" + rowId });
        return true;
    }

    /**
     * Produces one string per row, in cursor order. Returns null, not an empty list, when the
     * table has no rows or the cursor is null.
     */
    public static ArrayList<String> exportEntries(Context context, DbHelper dbHelper){
        ArrayList<String> arr = null;
        String item_separator = context.getResources().getString(R.string.a42f);
        String tableName = context.getResources().getString(R.string.tbl_timeline);
        String[] fieldsIDs = new String[]{
                context.getResources().getString(R.string.tc_id)
        };
        // Only ids are selected here; the full row for each id comes from a second query in
        // getEntryValues.
        Cursor c = dbHelper.getWritableDatabase().query(tableName,
                fieldsIDs,
                null,
                null,
                null,
                null,
                null,
                null);

        arr = new ArrayList<>();
        String line_lt = context.getResources().getString(R.string.lt);
        String line_nlt = context.getResources().getString(R.string.nlt);
        String line_gt = context.getResources().getString(R.string.gt);
        String line_dr = context.getResources().getString(R.string.dr);
        String line_ndr = context.getResources().getString(R.string.ndr);
        // the header is only prepended to the first exported entry
        String entryText = context.getResources().getString(R.string.ltt)
                + item_separator
                + context.getResources().getString(R.string.nltt);
        if (c != null && c.moveToFirst()) {
            int i = 0;
            do {
                Long entryId = new Long(c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_id))));
                // An entry opens with dr, the id and gt, so id 5 gives dr + "5" + gt. Then come
                // four fields, each written as lt N gt, the encoded value, nlt N gt, and ndr
                // closes the entry.
                entryText += "" + line_dr + entryId + line_gt;
                ContentRow row = new ContentRow(
                    entryId,
                    getEntryValues(entryId, context, dbHelper)
                );
                // A null column value is concatenated as the text "null" before encoding.
                entryText += line_lt + 0 + line_gt + BackupManager2.encodeBase64("" + row.getValues().getAsLong(context.getResources().getString(R.string.tc_tmln_parent_id))) + line_nlt + 0 + line_gt;
                entryText += line_lt + 1 + line_gt + BackupManager2.encodeBase64("" + row.getValues().getAsLong(context.getResources().getString(R.string.tc_tmln_ts))) + line_nlt + 1 + line_gt;
                entryText += line_lt + 2 + line_gt + BackupManager2.encodeBase64("" + row.getValues().getAsString(context.getResources().getString(R.string.tc_tmln_title))) + line_nlt + 2 + line_gt;
                entryText += line_lt + 3 + line_gt + BackupManager2.encodeBase64("" + row.getValues().getAsString(context.getResources().getString(R.string.tc_tmln_note))) + line_nlt + 3 + line_gt;
                entryText += line_ndr;
                arr.add(i, entryText);
                // Cleared so the next entry starts empty. i equals the list size, so add(i, ...)
                // appends.
                entryText = "";
                i++;
            }while (c.moveToNext());
        } else {
            arr = null;
        }
        if(c !=null)
            c.close();

        return arr;
    }
    /**
     * Returns the parent id, timestamp, title and note of the row whose tc_id equals entryId,
     * without the id itself. Returns null when no row matches.
     */
    public static ContentValues getEntryValues(long entryId, Context context, DbHelper dbHelper) {
        ContentValues row = null;
        String tableName = context.getResources().getString(R.string.tbl_timeline);

        Cursor c = dbHelper.getWritableDatabase().query(tableName,
                new String[]{"*"},
                ""+context.getResources().getString(R.string.tc_id)+" = ?",
                new String[]{entryId+""},
                null,
                null,
                null,
                null);

        if (c != null && c.moveToFirst()) {
            row = new ContentValues();
            row.put(context.getResources().getString(R.string.tc_tmln_parent_id), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_tmln_parent_id))));
            row.put(context.getResources().getString(R.string.tc_tmln_ts), c.getLong(c.getColumnIndex(context.getResources().getString(R.string.tc_tmln_ts))));
            row.put(context.getResources().getString(R.string.tc_tmln_title), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_tmln_title))));
            row.put(context.getResources().getString(R.string.tc_tmln_note), c.getString(c.getColumnIndex(context.getResources().getString(R.string.tc_tmln_note))));

        }
        if (c != null)
            c.close();
        return row;
    }

    public static ArrayList<ContentRow> queryEntries(Activity activity, DbHelper dbHelper, long parentId, long dateFrom, long dateTo, String searchStr) {
        ArrayList<ContentRow> arr = null;
        String tableName = activity.getResources().getString(R.string.tbl_timeline);
        arr = new ArrayList<>();

        String selection = "";
        String[] selectionArgs = null;
        String order = "";

        // The date filter applies only when both bounds are positive, and it excludes both ends.
        // If either bound is 0 or negative, only the parent id is matched.
        if(dateFrom>0 && dateTo>0){
            selection =   activity.getString(R.string.tc_tmln_parent_id) +
                    " = ? AND " +
                    activity.getString(R.string.tc_tmln_ts) +
                    " > ? AND " +
                    activity.getString(R.string.tc_tmln_ts) +
                    " < ?";
            selectionArgs = new String[]{parentId+"", dateFrom+"", dateTo+""};
        }else{
            selection =   activity.getString(R.string.tc_tmln_parent_id) +
                    " = ?";
            selectionArgs = new String[]{parentId+""};
        }

        // searchStr goes in as-is between the % wildcards. Any % or _ inside it still acts as a
        // wildcard, and a backslash escapes the character after it.
        if(searchStr!=null && !searchStr.isEmpty()){
            selection += " AND ( " +
                    activity.getString(R.string.tc_tmln_title) +
                    " LIKE ? ESCAPE \'\\\' " +
                    " OR " +
                    activity.getString(R.string.tc_tmln_note) +
                    " LIKE ? ESCAPE \'\\\' " +
                    ")";
            // search term is bound as an argument for both title and note
            String likeArg = "%" + searchStr + "%";
            // Example: parent 7, dates 1000 and 2000 and search "ab" give args {"7", "1000",
            // "2000", "%ab%", "%ab%"}, in the same order as the ? placeholders.
            String[] argsWithSearch = new String[selectionArgs.length + 2];
            System.arraycopy(selectionArgs, 0, argsWithSearch, 0, selectionArgs.length);
            argsWithSearch[selectionArgs.length] = likeArg;
            argsWithSearch[selectionArgs.length + 1] = likeArg;
            selectionArgs = argsWithSearch;
        }
        // Rows come back ordered by timestamp, earliest first.
        order = activity.getResources().getString(R.string.tc_tmln_ts)+" ASC" ;

        Cursor c = dbHelper.getWritableDatabase().query(tableName,
                new String[]{"*"},
                selection,
                selectionArgs,
                null,
                null,
                order,
                null);

        // Each row holds the id, timestamp, title and note but not the parent id. With no match
        // the list is empty rather than null.
        if (c != null && c.moveToFirst()) {
            int i = 0;
            do {
                Long entryId = new Long(c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
                ContentValues values = new ContentValues();
                values.put(activity.getResources().getString(R.string.tc_tmln_ts), c.getLong(c.getColumnIndex(activity.getResources().getString(R.string.tc_tmln_ts))));
                values.put(activity.getResources().getString(R.string.tc_tmln_title), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_tmln_title))));
                values.put(activity.getResources().getString(R.string.tc_tmln_note), c.getString(c.getColumnIndex(activity.getResources().getString(R.string.tc_tmln_note))));

                arr.add(
                        i,
                        new ContentRow(
                                entryId
                                , values
                        )
                );
                i++;
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
        return arr;
    }

    public static long insertEntry(ContentValues values, Activity activity, DbHelper dbHelper){
        String tableName = activity.getResources().getString(R.string.tbl_timeline);
        // insertOrThrow returns the new row id and throws SQLException on a failed insert instead
        // of returning -1.
        return dbHelper.getWritableDatabase().insertOrThrow(tableName,
            null,
            values);
    }

    /**
     * Builds one row from the lines of an exported entry and keeps entryId as its tc_id. Lines are
     * recognised by their lt N gt prefix, and lines with no known prefix are skipped. A field with
     * no line is left out of the insert.
     */
    public static void importEntry(Activity activity, DbHelper dbHelper, long entryId, String[] entryArr) {
        ContentValues values = new ContentValues();
        String line_lt = activity.getResources().getString(R.string.lt);
        String line_gt = activity.getResources().getString(R.string.gt);
        try {
            values.put(activity.getResources().getString(R.string.tc_id), entryId);
            for (String entryLine : entryArr) {
                if (entryLine.startsWith(line_lt + 0 + line_gt)) {
                    // Takes the text after the first '>' to the end of the line and decodes it.
                    // Fields 0 and 1 are parsed into Long, so non-numeric text throws.
                    values.put(activity.getResources().getString(R.string.tc_tmln_parent_id), new Long(BackupManager2.decodeBase64(entryLine.substring(entryLine.indexOf(">") + 1, entryLine.length()))));
                } else if (entryLine.startsWith(line_lt + 1 + line_gt)) {
                    values.put(activity.getResources().getString(R.string.tc_tmln_ts), new Long(BackupManager2.decodeBase64(entryLine.substring(entryLine.indexOf(">") + 1, entryLine.length()))));
                } else if (entryLine.startsWith(line_lt + 2 + line_gt)) {
                    values.put(activity.getResources().getString(R.string.tc_tmln_title), BackupManager2.decodeBase64(entryLine.substring(entryLine.indexOf(">") + 1, entryLine.length())));
                }else if (entryLine.startsWith(line_lt + 3 + line_gt)) {
                    values.put(activity.getResources().getString(R.string.tc_tmln_note), BackupManager2.decodeBase64(entryLine.substring(entryLine.indexOf(">") + 1, entryLine.length())));
                }
            }
            // Any exception from decoding, parsing or the insert is caught below and ignored. A
            // bad entry is then skipped with nothing inserted and no signal to the caller.
            insertEntry(values, activity, dbHelper);
        } catch (Exception e) {
        }
    }

    /**
     * Writes only the columns present in values to the row with the matching BaseColumns._ID.
     * Returns true even when no row matched.
     */
    public static boolean updateEntry(long entryId, ContentValues values, Activity activity, DbHelper dbHelper){
        String tableName = activity.getResources().getString(R.string.tbl_timeline);
        dbHelper.getWritableDatabase().update(tableName,
            values,
            "" + BaseColumns._ID + " = ?", new String[] { "" + entryId });

        return true;
    }
}
