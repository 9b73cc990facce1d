package app.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Silences lint's warning that getColumnIndex can return -1; every getColumnIndex call below
 * assumes the column exists, so a missing column makes the following cursor getter fail rather
 * than yield a default.
 */
@SuppressLint("Range")
public class TodoTaskStore {

    // |-----------|
    // | Interface |
    // |-----------|

    public static ArrayList<ContentRow> getAllTodoTasks(Activity iContext, DbHelper iDbHelper) {
        // This methods retrieves all data from the TODOTASK table

        ArrayList<ContentRow> c_rows = new ArrayList<>();

        // activity resources
        Resources resources = iContext.getResources();

        // DB and TABLE names
        String db_tbl_name = resources.getString(R.string.db_tbl_todotask);

        //SELECT * FROM <tbl> ORDER BY <tc_todotask_due_ts> ASC
        String db_columns[] = new String[]{"*"};
        // A null selection with null arguments selects every row of the table.
        String db_cond = null;
        // Backticks quote the column name inside ORDER BY; ascending order puts the earliest due
        // timestamp first, and rows with equal timestamps come back in no defined order.
        String db_sort = "`" + resources.getString(R.string.tc_todotask_due_ts) + "` ASC";

        // The null group-by, having and limit arguments mean plain rows with no cap on how many
        // are returned.
        Cursor db_cursor = iDbHelper.getWritableDatabase().query(db_tbl_name,
                db_columns,
                db_cond,
                null,
                null,
                null,
                db_sort,
                null);

        // On an empty table moveToFirst is false, the loop is skipped and an empty list, not null,
        // is returned.
        if (db_cursor != null && db_cursor.moveToFirst()) {
            // iterate through rows of returned cursor
            int i = 0;
            // A do-while is used because moveToFirst has already placed the cursor on the first
            // row, so that row must be read before moveToNext is called.
            do {
                // The row id is kept outside the ContentValues and paired with them in ContentRow;
                // the rdb id column is not copied into the row at all.
                Long c_id = new Long(db_cursor.getLong(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_id))));

                // A fresh ContentValues per row keeps each ContentRow independent of the others.
                ContentValues c_contentValues = new ContentValues();

                // Timestamps and ids are read as long, mode, type and done flag as int, and text
                // columns as String; a new column must be added here and in getTodoTaskValues to
                // appear in both results.
                c_contentValues.put(resources.getString(R.string.tc_todotask_due_ts), db_cursor.getLong(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_todotask_due_ts))));

                c_contentValues.put(resources.getString(R.string.tc_todotask_reminder_mode), db_cursor.getInt(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_todotask_reminder_mode))));

                c_contentValues.put(resources.getString(R.string.tc_todotask_rsv_id), db_cursor.getLong(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_todotask_rsv_id))));

                c_contentValues.put(resources.getString(R.string.tc_todotask_subitem_id), db_cursor.getLong(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_todotask_subitem_id))));

                c_contentValues.put(resources.getString(R.string.tc_todotask_subitem_type), db_cursor.getInt(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_todotask_subitem_type))));

                c_contentValues.put(resources.getString(R.string.tc_todotask_done), db_cursor.getInt(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_todotask_done))));

                c_contentValues.put(resources.getString(R.string.tc_todotask_done_ts), db_cursor.getLong(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_todotask_done_ts))));

                c_contentValues.put(resources.getString(R.string.tc_todotask_title), db_cursor.getString(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_todotask_title))));

                c_contentValues.put(resources.getString(R.string.tc_todotask_desc), db_cursor.getString(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_todotask_desc))));

                c_contentValues.put(resources.getString(R.string.tc_todotask_progress), db_cursor.getString(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_todotask_progress))));

                c_contentValues.put(resources.getString(R.string.tc_create_ts), db_cursor.getLong(db_cursor.getColumnIndex(
                        resources.getString(R.string.tc_create_ts))));

                // The ContentRow pairs the id read above with the column values, in the same shape
                // exportTasks builds from getTodoTaskValues.
                ContentRow c_row = new ContentRow(c_id, c_contentValues);

                // add data row to data list
                c_rows.add(i++, c_row);

            } while (db_cursor.moveToNext());
        }

        // finally close cursor
        if (db_cursor != null) {
            // Closing the cursor releases its window; it happens after the loop so every row has
            // already been copied.
            db_cursor.close();
        }

        // Rows come back in due-timestamp order because the list index i grows with the cursor
        // position.
        return c_rows;
    }

    /**
     * Takes a Context rather than an Activity so exportTasks, which only has a Context, can call
     * it for each id.
     */
    public static ContentValues getTodoTaskValues(long iTodotaskId, Context iContext, DbHelper iDbHelper) {
        // Retrieves data for the given todo task id

        ContentValues c_contentValues = new ContentValues();

        // activity resources
        Resources resources = iContext.getResources();

        // DB and TABLE names
        String db_tbl_name = resources.getString(R.string.db_tbl_todotask);

        //SELECT * FROM <tbl> WHERE <tc_id> = <id>
        String db_columns[] = new String[]{"*"};
        // The id is bound through a ? placeholder instead of being concatenated into the condition
        // text.
        String db_cond = resources.getString(R.string.tc_id) + " = ?";
        // The long id is turned into its decimal string for the bound argument, for example 42
        // becomes "42".
        String db_cond_args[] = new String[]{"" + iTodotaskId};
        String db_sort = null;

        // Null sort order, since at most one row is expected for a given id.
        Cursor db_cursor = iDbHelper.getWritableDatabase().query(db_tbl_name, db_columns, db_cond, db_cond_args, null, null, db_sort, null);

        // Only the first matching row is read; the column set and types are the same as in
        // getAllTodoTasks.
        if (db_cursor != null && db_cursor.moveToFirst()) {
            c_contentValues.put(resources.getString(R.string.tc_todotask_due_ts), db_cursor.getLong(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_todotask_due_ts))));

            c_contentValues.put(resources.getString(R.string.tc_todotask_reminder_mode), db_cursor.getInt(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_todotask_reminder_mode))));

            c_contentValues.put(resources.getString(R.string.tc_todotask_rsv_id), db_cursor.getLong(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_todotask_rsv_id))));

            c_contentValues.put(resources.getString(R.string.tc_todotask_subitem_id), db_cursor.getLong(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_todotask_subitem_id))));

            c_contentValues.put(resources.getString(R.string.tc_todotask_subitem_type), db_cursor.getInt(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_todotask_subitem_type))));

            c_contentValues.put(resources.getString(R.string.tc_todotask_done), db_cursor.getInt(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_todotask_done))));

            c_contentValues.put(resources.getString(R.string.tc_todotask_done_ts), db_cursor.getLong(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_todotask_done_ts))));

            c_contentValues.put(resources.getString(R.string.tc_todotask_title), db_cursor.getString(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_todotask_title))));

            c_contentValues.put(resources.getString(R.string.tc_todotask_desc), db_cursor.getString(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_todotask_desc))));

            c_contentValues.put(resources.getString(R.string.tc_todotask_progress), db_cursor.getString(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_todotask_progress))));

            c_contentValues.put(resources.getString(R.string.tc_create_ts), db_cursor.getLong(db_cursor.getColumnIndex(
                    resources.getString(R.string.tc_create_ts))));
        } else {
            // A missing id yields null rather than an empty ContentValues, so callers must check
            // before reading keys.
            c_contentValues = null;
        }

        // finally close cursor
        if (db_cursor != null) {
            db_cursor.close();
        }
        // Either the filled values of the matching row or null is returned; the cursor has been
        // closed in both cases.
        return c_contentValues;
    }

    /**
     * Requires an Activity only to reach its resources for the table name.
     */
    public static long insertTodoTask(ContentValues iContentValues, Activity iContext, DbHelper iDbHelper) {
        // This method insert the given data into a todo task db table

        // activity resources
        Resources resources = iContext.getResources();

        // DB and TABLE names
        String db_tbl_name = resources.getString(R.string.db_tbl_todotask);

        // insertOrThrow raises SQLException on failure instead of returning -1; on success it
        // returns the new row id, and columns absent from the values take the table defaults.
        long c_rowid = iDbHelper.getWritableDatabase().insertOrThrow(db_tbl_name, null, iContentValues);

        return c_rowid;
    }

    /**
     * Only the keys present in iContentValues are written; other columns of the row keep their
     * stored values.
     */
    public static boolean updateTodoTask(long iTodotaskId, ContentValues iContentValues, Activity iContext,
                                         DbHelper iDbHelper) {
        // This method updates the values for the given TODO id

        // activity resources
        Resources resources = iContext.getResources();

        // TABLE name
        String table = resources.getString(R.string.db_tbl_todotask);

        //UPDATE <tbl> WHERE <_id>=iTodotaskId;

        String c_clause_args[] = new String[]{"" + iTodotaskId};

        // The row is matched on the literal column name _id rather than the tc_id resource; when
        // no row has that id nothing is changed and no error is raised.
        iDbHelper.getWritableDatabase().update(table, iContentValues, "_id = ?", c_clause_args);

        return true;
    }

    /**
     * Rows whose rdb id is -1 are removed regardless of done state, due date or reservation.
     */
    public static void deleteUnlinkedTasks(Activity iContext, DbHelper iDbHelper) {
        // This method deletes the todo tasks with rdb_id=-1

        // activity resources
        Resources resources = iContext.getResources();

        // DB and TABLE names
        String table = resources.getString(R.string.db_tbl_todotask);

        //DELETE FROM <tbl> WHERE <rdb_id>=-1;
        String w_clause = resources.getString(R.string.tc_rdb_id) + " = ?";
        // The -1 marker is passed as a bound string argument.
        String w_clause_args[] = new String[]{"-1"};

        // After resetRdbIds has marked every row with -1, calling this without setting rdb ids
        // again first would empty the table.
        iDbHelper.getWritableDatabase().delete(table, w_clause, w_clause_args);
    }

    /**
     * The two OR branches are independent, so a task linked to a reservation is removed as soon as
     * its rdb id is -1, whatever its due date.
     */
    public static boolean deleteExpiredTasks(Activity iContext, DbHelper iDbHelper) {
        // This method deletes the todo tasks that have become expired:
        // A done task without reservation that was due more than two years ago,
        // or a task associated with a reservation whose rdb id is -1

        // activity resources
        Resources resources = iContext.getResources();

        // TABLE name
        String table = resources.getString(R.string.db_tbl_todotask);

        // Cutoff is built from the current local time, so it depends on the device time zone.
        Calendar iniTime = Calendar.getInstance();
        iniTime.set(Calendar.HOUR_OF_DAY, 0);
        iniTime.set(Calendar.MINUTE, 0);
        // Seconds are set to 5 and milliseconds are kept from now; at 15:42:17.250 the cutoff
        // becomes 00:00:05.250 on the same calendar day two years earlier.
        iniTime.set(Calendar.SECOND, 5);
        // The year is subtracted after the time is cleared, so the cutoff is an early-morning
        // instant exactly two calendar years back.
        iniTime.add(Calendar.YEAR, -2);

        //DELETE FROM <tbl> WHERE (<tc_todotask_rsv_id> == -1 AND <tc_todotask_due_ts> < <time_two_year_ago> AND <tc_todotask_done> = 1)
        // OR (<tc_todotask_rsv_id> <> -1 AND <tc_rdb_id> = -1)

        String w_clause = "( " + resources.getString(R.string.tc_todotask_rsv_id) +
                " == ? AND " + resources.getString(R.string.tc_todotask_due_ts) +
                " < ? AND " + resources.getString(R.string.tc_todotask_done) + " = ? ) OR ( " +
                resources.getString(R.string.tc_todotask_rsv_id) +
                " <> ? AND " + resources.getString(R.string.tc_rdb_id) + " = ? )";
        // The argument order must match the five placeholders: rsv id -1, cutoff millis, done flag
        // 1, rsv id -1 for the <> test, and rdb id -1.
        String w_clause_args[] = new String[]{"-1", iniTime.getTimeInMillis() + "", "1", "-1", "-1"};

        // delete returns the number of rows removed, which can be zero or many in a single call.
        int c_nrows = iDbHelper.getWritableDatabase().delete(table, w_clause, w_clause_args);

        if (c_nrows == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes all rows without touching any other table.
     */
    public static boolean deleteAllTodoTasks(Activity iContext, DbHelper iDbHelper) {
        // This method deletes all entries of TODOTASK's table

        // activity resources
        Resources resources = iContext.getResources();

        // DB and TABLE names
        String table = resources.getString(R.string.db_tbl_todotask);

        //DELETE FROM <tbl>
        String w_clause = null;
        // A null where clause with null arguments makes SQLiteDatabase.delete remove every row.
        String w_clause_args[] = null;

        // delete returns the count of rows removed.
        int c_nrows = iDbHelper.getWritableDatabase().delete(table, w_clause, w_clause_args);

        if (c_nrows >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletes at most the single row whose _id equals iRowId.
     */
    public static boolean deleteTodoTask(long iRowId, Activity iContext, DbHelper iDbHelper) {
        // This method deletes the data for the given todo task id

        String w_clause = null;
        String w_clause_args[] = null;

        // TABLE name
        Resources resources = iContext.getResources();
        // The table name comes from resources, while the id column below is the literal _id.
        String table = resources.getString(R.string.db_tbl_todotask);

        //DELETE FROM <tbl> WHERE <rowid> = iRowId
        w_clause = "_id" + " = ?";
        // The id is bound as a decimal string argument.
        w_clause_args = new String[]{"" + iRowId};

        // The number of deleted rows is not checked, so a missing id is silently ignored.
        iDbHelper.getWritableDatabase().delete(table, w_clause, w_clause_args);

        return true;
    }

    /**
     * Marks every row as unlinked by setting its rdb id to -1.
     */
    public static void resetRdbIds(Activity iContext, DbHelper iDbHelper) {
        // This method resets the rdb ids for all todotask items

        // DB and TABLE names
        Resources resources = iContext.getResources();
        String db_tbl_name = resources.getString(R.string.db_tbl_todotask);

        // set new values
        ContentValues values = new ContentValues();

        // The resources are fetched again here; the key is the same tc_rdb_id column used by the
        // delete methods.
        values.put(iContext.getResources().getString(R.string.tc_rdb_id), -1);
        // Null where and arguments apply the update to every row; afterwards deleteUnlinkedTasks
        // would remove all rows and deleteExpiredTasks all rows linked to a reservation, unless
        // rdb ids are set again in between.
        iDbHelper.getWritableDatabase().update(db_tbl_name, values, null, null);
    }

    /**
     * Returns reminder rows for unfinished tasks due today or later whose computed reminder time
     * is still in the future; the list is empty, not null, when none qualify.
     */
    public static ArrayList<ContentValues> getActiveReminders(Context iContext, DbHelper iDbHelper) {
        // This methods retrieves all todotask items with active reminders.

        ArrayList<ContentValues> c_rmd_lst = new ArrayList<>();

        // DB and TABLE names
        String db_tbl_name = iContext.getResources().getString(R.string.db_tbl_todotask);

        // SELECT <id>, <rdate>, <donts>, <remindermode> FROM TODOTASK
        // WHERE <donts> == -1 AND <remindermode> <> -1 AND
        // DATETIME(taskrdate/1000, 'unixepoch', 'localtime') >= DATETIME('now', 'start of day')
        // ORDER BY <rdate>
        String[] db_columns = {iContext.getResources().getString(R.string.tc_id),
                iContext.getResources().getString(R.string.tc_todotask_due_ts),
                iContext.getResources().getString(R.string.tc_todotask_done_ts),
                iContext.getResources().getString(R.string.tc_todotask_reminder_mode)};

        // Keeps tasks whose done timestamp is -1 and whose reminder mode is not -1, and whose due
        // time, converted from milliseconds to seconds and read as local time, falls at or after
        // local midnight today.
        String db_cond = iContext.getResources().getString(R.string.tc_todotask_done_ts) + " == ? " +
                " AND ( " + iContext.getResources().getString(R.string.tc_todotask_reminder_mode) + " <> ?  ) AND (" +
                "   DATETIME(" + iContext.getResources().getString(R.string.tc_todotask_due_ts) + "/1000," + "'unixepoch'" + ",'localtime')  >= DATETIME('now', 'start of day')" +
                " )";

        // The two -1 arguments bind, in order, to the done-timestamp test and to the reminder-mode
        // test.
        String[] db_cond_args = new String[]{
                "-1",
                "-1",
        };

        // Sorting by due timestamp makes the resulting reminders come out earliest first.
        String db_sort = iContext.getResources().getString(R.string.tc_todotask_due_ts);

        Cursor db_cursor = iDbHelper.getWritableDatabase().query(db_tbl_name,
                db_columns,
                db_cond,
                db_cond_args,
                null,
                null,
                db_sort,
                null);

        // The list stays empty when the query returns no rows.
        if (db_cursor != null && db_cursor.moveToFirst()) {
            // A reminder can still be active based on the current time and the
            // <remindermode> value
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // The current time is taken once before the loop, so every row is compared against the
            // same instant.
            long c_cRmdTimeMillis = System.currentTimeMillis();

            int count = 0;

            do {
                // The task id becomes the parent id of the reminder row.
                long c_todotask_id = new Long(db_cursor.getLong(db_cursor.getColumnIndex(
                        iContext.getResources().getString(R.string.tc_id))));

                long rdate = db_cursor.getLong(db_cursor.getColumnIndex(iContext.getResources().getString(R.string.tc_todotask_due_ts)));

                // Each row reloads the calendar from its own due time, undoing the shift that
                // computeReminderTime applied for the previous row.
                cal.setTimeInMillis(rdate);
                // Due times are cut to the whole minute, so 14:37:42.500 becomes 14:37:00.000
                // before the reminder offset is applied.
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                long rdTimeMillis = cal.getTimeInMillis();

                // The reminder mode selects the offset in computeReminderTime; modes outside 1 to
                // 10 leave the reminder at the due minute.
                int remindermode = db_cursor.getInt(db_cursor.getColumnIndex(iContext.getResources().getString(R.string.tc_todotask_reminder_mode)));

                // computeReminderTime changes cal in place and returns its new millis; for the
                // 14:37 due time and mode 2 the result is 14:22:00.
                long c_rmdTime = TodoTaskStore.computeReminderTime(cal, remindermode);

                // Only reminders more than one second after now are kept, so a 14:22:00 reminder
                // is dropped once the clock reaches 14:21:59.
                if (c_rmdTime > c_cRmdTimeMillis + 1000) {
                    ContentValues rmdContentValues = new ContentValues();

                    rmdContentValues.put(iContext.getString(R.string.tc_rmd_parent_id), c_todotask_id);
                    // reminder type 3: todo task
                    rmdContentValues.put(iContext.getString(R.string.tc_rmd_type), 3);
                    // The stored reminder time is the already shifted, minute-aligned timestamp.
                    rmdContentValues.put(iContext.getString(R.string.tc_rmd_ts), c_rmdTime);
                    // A last-fired time of 0 marks the reminder as not yet fired.
                    rmdContentValues.put(iContext.getString(R.string.tc_rmd_lastfired_ts), 0L);

                    // count grows with each kept row, so the list keeps due-timestamp order.
                    c_rmd_lst.add(count++, rmdContentValues);
                }

            } while (db_cursor.moveToNext());
        }

        // finally close cursor
        if (db_cursor != null) {
            // The cursor is closed once all qualifying rows have been copied into the list.
            db_cursor.close();
        }

        // The list holds only reminder values; none of them are written to the database by this
        // method.
        return c_rmd_lst;
    }

    /**
     * iRowId is written as the row id, so an imported task keeps the id it had when exported.
     */
    public static void importTodoTask(Activity iContext, DbHelper iDbHelper, long iRowId, String[] iValues, boolean iTemplateSchedule) {
        // This method forms a valid ContentValues object from the given String
        // array and inserts it into the DB.

        ContentValues c_contentValues = new ContentValues();

        // These tags are the same resources exportTasks writes around each field.
        String c_ltTag = iContext.getResources().getString(R.string.lt);
        String c_gtTag = iContext.getResources().getString(R.string.gt);

        // Parse values and add data to c_contentValues
        try {
            // Bake in item's ROWID

            c_contentValues.put(iContext.getResources().getString(R.string.tc_id), iRowId);

            // The order of entries does not matter; entries matching no prefix are ignored, and a
            // repeated prefix overwrites the earlier value because put replaces existing keys.
            for (String iValue : iValues) {
                // Each prefix is the lt tag, a field number and the gt tag; the payload is taken
                // from after the first '>' character and Base64-decoded, then parsed as a number
                // for numeric fields.
                if (iValue.startsWith(c_ltTag + "0" + c_gtTag)) {
                    // due timestamp
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_todotask_due_ts),
                            new Long(BackupManager2.decodeBase64(iValue.substring(iValue.indexOf(">") + 1, iValue.length()))));
                } else if (iValue.startsWith(c_ltTag + "1" + c_gtTag)) {
                    // associated reservation
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_todotask_rsv_id),
                            new Long(BackupManager2.decodeBase64(iValue.substring(iValue.indexOf(">") + 1, iValue.length()))));
                } else if (iValue.startsWith(c_ltTag + "2" + c_gtTag)) {
                    // subitem id
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_todotask_subitem_id),
                            new Long(BackupManager2.decodeBase64(iValue.substring(iValue.indexOf(">") + 1, iValue.length()))));
                } else if (iValue.startsWith(c_ltTag + "3" + c_gtTag)) {
                    // subitem type
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_todotask_subitem_type),
                            new Integer(BackupManager2.decodeBase64(iValue.substring(iValue.indexOf(">") + 1, iValue.length()))));
                } else if (iValue.startsWith(c_ltTag + "4" + c_gtTag)) {
                    // done flag
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_todotask_done),
                            new Integer(BackupManager2.decodeBase64(iValue.substring(iValue.indexOf(">") + 1, iValue.length()))));
                } else if (iValue.startsWith(c_ltTag + "5" + c_gtTag)) {
                    // done timestamp
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_todotask_done_ts),
                            new Long(BackupManager2.decodeBase64(iValue.substring(iValue.indexOf(">") + 1, iValue.length()))));
                } else if (iValue.startsWith(c_ltTag + "6" + c_gtTag)) {
                    // title
                    String titleEncoded = iValue.substring(iValue.indexOf(">") + 1, iValue.length());
                    // Text fields are stored exactly as decoded, with no numeric parsing, so they
                    // cannot fail the way numeric fields can.
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_todotask_title),
                            BackupManager2.decodeBase64(titleEncoded));
                } else if (iValue.startsWith(c_ltTag + "7" + c_gtTag)) {
                    // description
                    String descrEncoded = iValue.substring(iValue.indexOf(">") + 1, iValue.length());
                    // Same decoding as the title, stored under the description column.
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_todotask_desc),
                            BackupManager2.decodeBase64(descrEncoded));
                } else if (iValue.startsWith(c_ltTag + "8" + c_gtTag)) {
                    // progress
                    String progrEncoded = iValue.substring(iValue.indexOf(">") + 1, iValue.length());
                    // Progress is kept as decoded text, matching how getAllTodoTasks reads it with
                    // getString.
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_todotask_progress),
                            BackupManager2.decodeBase64(progrEncoded));
                } else if (iValue.startsWith(c_ltTag + "9" + c_gtTag)) {
                    // create timestamp
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_create_ts),
                            new Long(BackupManager2.decodeBase64(iValue.substring(iValue.indexOf(">") + 1, iValue.length()))));
                } else if (iValue.startsWith(c_ltTag + "10" + c_gtTag)) {
                    // reminder mode
                    c_contentValues.put(iContext.getResources().getString(R.string.tc_todotask_reminder_mode),
                            new Integer(BackupManager2.decodeBase64(iValue.substring(iValue.indexOf(">") + 1, iValue.length()))));
                }
            }
        } catch (Exception e) {
            // Any exception while decoding or parsing, such as decoded text that is not a number,
            // discards the whole record so nothing is inserted.
            c_contentValues = null;
        }

        // The insert sits outside the try, so an insertOrThrow failure, for example an id that
        // already exists, propagates to the caller.
        if (c_contentValues != null) {
            // Insert into DB table
            insertTodoTask(c_contentValues, iContext, iDbHelper);
        }
    }

    /**
     * Produces one string per row, each wrapping the eleven numbered fields between a start tag
     * that carries the row id and an end tag.
     */
    public static ArrayList<String> exportTasks(Context iContext, DbHelper iDbHelper) {
        // This method retrieves data from all TODOTASK items and prepares
        // strings describing the values of their attributes

        ArrayList<String> c_Lst = new ArrayList<String>();

        // DB and TABLE names
        String db_tbl_name = iContext.getResources().getString(R.string.db_tbl_todotask);
        // This separator goes only into the header placed before the first record.
        String ita_sep = iContext.getResources().getString(R.string.a17f);
        // Only ids are selected here; the full values of each row are fetched separately through
        // getTodoTaskValues.
        String db_columns[] = new String[]{iContext.getResources().getString(R.string.tc_id)};
        String db_cond = null;
        String db_cond_args[] = null;

        // No sort order is given, so records follow the table's natural order.
        Cursor db_cursor = iDbHelper.getWritableDatabase().query(db_tbl_name, db_columns, db_cond, db_cond_args, null, null, null, null);

        String c_ltTag = iContext.getResources().getString(R.string.lt);
        String c_nltTag = iContext.getResources().getString(R.string.nlt);
        String c_gtTag = iContext.getResources().getString(R.string.gt);
        String c_drTag = iContext.getResources().getString(R.string.dr);
        String c_ndrTag = iContext.getResources().getString(R.string.ndr);
        String c_ltttag = iContext.getResources().getString(R.string.ltt);
        String c_nlttTag = iContext.getResources().getString(R.string.nltt);

        // The header is the ltt tag, the separator and the nltt tag; it is prepended to the first
        // record only.
        String c_TempStr = c_ltttag + ita_sep + c_nlttTag;

        if (db_cursor != null && db_cursor.moveToFirst()) {
            int count = 0;

            // iterate through rows of returned cursor
            do {
                // build item string

                // start tag
                Long itemId = new Long(db_cursor.getLong(db_cursor.getColumnIndex(
                        iContext.getResources().getString(R.string.tc_id))));

                // The start tag embeds the row id between the dr and gt tags.
                c_TempStr += c_drTag + itemId + c_gtTag;

                // retrieve and append item attribute values
                // [0] due ts
                // [1] associated reservation id
                // [2] optional todotask subitem id
                // [3] optional todotask subitem type
                // [4] done
                // [5] done ts
                // [6] title
                // [7] description
                // [8] progress
                // [9] create ts
                // [10] todotask's reminder mode

                ContentValues contentValues = getTodoTaskValues(itemId, iContext, iDbHelper);

                long r_id = contentValues.getAsLong(iContext.getResources().getString(R.string.tc_todotask_due_ts));

                if (r_id == -1) {
                    long s_id = contentValues.getAsLong(iContext.getResources().getString(R.string.tc_todotask_subitem_id));
                }

                ContentRow todotaskContentRow = new ContentRow(itemId, contentValues);

                // Each field is written as lt tag, field number, gt tag, the Base64 of the value's
                // text, then nlt tag, field number, gt tag; importTodoTask matches on the same
                // numbers.
                c_TempStr += c_ltTag + "0" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsLong(iContext.getResources().getString(R.string.tc_todotask_due_ts))) +
                        c_nltTag + "0" + c_gtTag;

                c_TempStr += c_ltTag + "1" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsLong(iContext.getResources().getString(R.string.tc_todotask_rsv_id))) +
                        c_nltTag + "1" + c_gtTag;

                c_TempStr += c_ltTag + "2" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsLong(iContext.getResources().getString(R.string.tc_todotask_subitem_id))) +
                        c_nltTag + "2" + c_gtTag;

                // Integer fields are read with getAsInteger and turned into text before encoding,
                // the same way as the long fields.
                c_TempStr += c_ltTag + "3" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsInteger(iContext.getResources().getString(R.string.tc_todotask_subitem_type))) +
                        c_nltTag + "3" + c_gtTag;

                c_TempStr += c_ltTag + "4" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsInteger(iContext.getResources().getString(R.string.tc_todotask_done))) +
                        c_nltTag + "4" + c_gtTag;

                c_TempStr += c_ltTag + "5" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsLong(iContext.getResources().getString(R.string.tc_todotask_done_ts))) +
                        c_nltTag + "5" + c_gtTag;

                // Text fields are joined to an empty string before encoding, so a null value is
                // encoded as the text null.
                c_TempStr += c_ltTag + "6" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsString(iContext.getResources().getString(R.string.tc_todotask_title))) +
                        c_nltTag + "6" + c_gtTag;

                c_TempStr += c_ltTag + "7" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsString(iContext.getResources().getString(R.string.tc_todotask_desc))) +
                        c_nltTag + "7" + c_gtTag;

                c_TempStr += c_ltTag + "8" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsString(iContext.getResources().getString(R.string.tc_todotask_progress))) +
                        c_nltTag + "8" + c_gtTag;

                c_TempStr += c_ltTag + "9" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsLong(iContext.getResources().getString(R.string.tc_create_ts))) +
                        c_nltTag + "9" + c_gtTag;

                c_TempStr += c_ltTag + "10" + c_gtTag +
                        BackupManager2.encodeBase64("" + todotaskContentRow.getValues().getAsInteger(iContext.getResources().getString(R.string.tc_todotask_reminder_mode))) +
                        c_nltTag + "10" + c_gtTag;

                // end tag
                c_TempStr += c_ndrTag;

                // add data string to array list
                c_Lst.add(count++, c_TempStr);
                // Clearing the buffer after the first record means later records start with their
                // dr tag and carry no header.
                c_TempStr = "";
            } while (db_cursor.moveToNext());
        } else {
            // An empty table yields null instead of an empty list, unlike getAllTodoTasks.
            c_Lst = null;
        }

        if (db_cursor != null) {
            db_cursor.close();
        }

        // Callers receive either null for an empty table or one string per row.
        return c_Lst;
    }

    /**
     * Only tasks linked to a reservation and having no subitem are included; the map is empty when
     * none match.
     */
    public static HashMap<Long, long[]> getTaskIdMap(Context iContext, DbHelper iDbHelper) {
        // The method returns a hashtable of description of todotask items. The keys
        // of the map are the associated reservation ids. The values arrays containing
        // id and ts of todotask items associated with the given reservations.

        HashMap<Long, long[]> c_map = new HashMap<>();

        // DB and TABLE names
        String db_tbl_name = iContext.getString(R.string.db_tbl_todotask);
        // Only the id, due timestamp and reservation id columns are read back from the cursor.
        String db_columns[] = {iContext.getString(R.string.tc_id), iContext.getString(R.string.tc_todotask_due_ts),
                iContext.getString(R.string.tc_todotask_rsv_id),
                iContext.getString(R.string.tc_todotask_subitem_id), iContext.getString(R.string.tc_todotask_due_ts)};

        // A reservation id other than -1 with subitem id -1 selects top-level tasks attached to a
        // reservation.
        String db_cond = iContext.getString(R.string.tc_todotask_rsv_id) +
                " != ? AND " + iContext.getString(R.string.tc_todotask_subitem_id) + " = ?";

        // The first -1 binds to the reservation test and the second to the subitem test.
        String[] db_cond_args = new String[]{
                "-1",
                "-1"
        };

        Cursor db_cursor = iDbHelper.getWritableDatabase().query(db_tbl_name,
                db_columns,
                db_cond,
                db_cond_args,
                null,
                null,
                null,
                null);

        if (db_cursor != null && db_cursor.moveToFirst()) {
            do {
                // Each key is a reservation id mapped to an array of task id and due timestamp;
                // when two rows share a reservation id, the later row in cursor order replaces the
                // earlier one.
                c_map.put(
                        db_cursor.getLong(db_cursor.getColumnIndex(iContext.getString(R.string.tc_todotask_rsv_id))),
                        new long[]{

                                db_cursor.getLong(db_cursor.getColumnIndex(iContext.getString(R.string.tc_id))),
                                db_cursor.getLong(db_cursor.getColumnIndex(iContext.getString(R.string.tc_todotask_due_ts)))

                        });
            } while (db_cursor.moveToNext());
        }

        // finally close cursor
        if (db_cursor != null) {
            // The cursor is closed after every matching row has been put into the map.
            db_cursor.close();
        }

        return c_map;
    }


    // |------------------|
    // | Internal methods |
    // |------------------|

    private static long computeReminderTime(Calendar iCal, int iRmdMode) {
        // This method computes reminder time based on the reminder mode
        // and the rdate of todotask event. Additionally it sets the
        // seconds parameter to 0 to create standar time-stamps.
        // Reminder mode -1 yields 0.

        long c_rmdTime = 0;

        // Mode -1 returns 0 without touching the calendar.
        if (iRmdMode == -1) {
            return c_rmdTime;
        }

        // The calendar is cut to the whole minute before the offset, so every result lands on a
        // minute boundary.
        iCal.set(Calendar.SECOND, 0);
        iCal.set(Calendar.MILLISECOND, 0);

        // The calendar passed in is changed in place; callers that reuse it must reset it, as
        // getActiveReminders does with setTimeInMillis.
        switch (iRmdMode) {
            case 1:
                // 5 minutes before
                iCal.add(Calendar.MINUTE, -5);
                // break stops the shift at the one offset chosen by the mode, so the offsets never
                // add up.
                break;
            case 2:
                // 15 minutes before
                iCal.add(Calendar.MINUTE, -15);
                break;
            case 3:
                // 30 minutes before
                iCal.add(Calendar.MINUTE, -30);
                break;
            case 4:
                // 1 hour before
                iCal.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case 5:
                // 2 hours before
                iCal.add(Calendar.HOUR_OF_DAY, -2);
                break;
            case 6:
                // 4 hours before
                iCal.add(Calendar.HOUR_OF_DAY, -4);
                break;
            case 7:
                // previous day at 8:00
                iCal.add(Calendar.DAY_OF_YEAR, -1);
                // Minute and hour are set after the day shift, so a task due at 02:15 with mode 7
                // reminds at 08:00:00 the day before, whatever its due time was.
                iCal.set(Calendar.MINUTE, 0);
                iCal.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case 8:
                // previous day at 11:00
                iCal.add(Calendar.DAY_OF_YEAR, -1);
                iCal.set(Calendar.MINUTE, 0);
                iCal.set(Calendar.HOUR_OF_DAY, 11);
                break;
            case 9:
                // previous day at 16:00
                iCal.add(Calendar.DAY_OF_YEAR, -1);
                iCal.set(Calendar.MINUTE, 0);
                iCal.set(Calendar.HOUR_OF_DAY, 16);
                break;
            case 10:
                // previous day at 19:00
                iCal.add(Calendar.DAY_OF_YEAR, -1);
                iCal.set(Calendar.MINUTE, 0);
                iCal.set(Calendar.HOUR_OF_DAY, 19);
                break;
            // Other modes, such as 0 or 11, apply no offset and leave the reminder at the due
            // minute.
            default:
                break;
        }

        // adjust seconds parameter
        iCal.set(Calendar.SECOND, 0);
        // Seconds and milliseconds are cleared again so the returned timestamp stays
        // minute-aligned whichever branch ran.
        iCal.set(Calendar.MILLISECOND, 0);

        // The result is in epoch milliseconds, the same unit getActiveReminders compares against
        // the current time.
        c_rmdTime = iCal.getTimeInMillis();

        return c_rmdTime;
    }
}
