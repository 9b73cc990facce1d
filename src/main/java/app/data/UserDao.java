/*
 * Reads and writes rows of a user table in SQLite, taking table and column names from string
 * resources, and hands rows to callers as ContentValues or lists of ContentRow. The lookups by id,
 * getUserValues and getUserNameValues, feed the higher-level helpers: getContactFlags,
 * formatUserName and exportUsers each call one of them per user, so every user costs one more
 * query. exportUsers and importUser form a pair. Export writes each user as a tagged text block of
 * encoded fields; import reads the same tags back, reconciles the phone-book id with device
 * contacts in resolvePhonebookId, and then inserts through insertUser. clearRdbIds writes -1 into
 * every row's rdb id and deleteUnsyncedUsers removes rows still holding -1, so calling them in
 * that order removes each row not given another rdb id in between. Every method that touches the
 * database except loadUserValues uses the DbHelper passed in and does not close it; loadUserValues
 * creates and closes its own helper.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Every method is static and keeps no state. Column names are read from resources on each call, so
 * renaming a column means changing its string resource. The exceptions are the literal _id used by
 * loadUserValues and the raw SQL in loadUserSuggestions.
 */
public class UserDao {
    /**
     * Returns a bit set: 1 when the user has a non-empty phone number and 2 when the user has a
     * non-empty email. It returns 0 for a negative id or a missing user. Example: with both phone
     * and email set, the result is 1 | 2 = 3; with email only, it is 2.
     */
    public static int getContactFlags(long userId, Context context,
            DbHelper dbHelper) {
        int result = 0;
        if (userId < 0) {
            return result;
        }

        // getUserValues returns null when no row has this id, so null and empty values are both
        // treated as having no contact data.
        ContentValues userValues = getUserValues(userId, context, dbHelper);
        if (userValues == null || userValues.size() == 0) {
            return result;
        }

        if (!TextUtils.isEmpty(userValues.getAsString(
                context.getResources().getString(R.string.tc_user_tel_no)
                ))) {
            // A plain assignment is enough here because result is still 0 at this point; the email
            // bit is OR-ed in afterwards.
            result = 1;
        }

        if (!TextUtils.isEmpty(userValues.getAsString(
                context.getResources().getString(R.string.tc_user_email)
                ))) {
            result = result | 2;
        }

        return result;
    }

    /**
     * Passing null as the where clause makes the update match every row, so every rdb id becomes
     * -1. deleteUnsyncedUsers deletes the rows that hold -1.
     */
    public static void clearRdbIds(Activity activity,
            DbHelper dbHelper) {
        String tblUser = activity.getResources().getString(R.string.db_tbl_user);

        ContentValues values = new ContentValues();
        values.put(activity.getResources().getString(R.string.tc_rdb_id), -1);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(tblUser, values, null, null);
    }

    /**
     * A null where clause makes delete remove every row of the user table.
     */
    public static boolean deleteAllUsers(Activity activity,
            DbHelper dbHelper) {
        String tblUser = activity.getResources().getString(R.string.db_tbl_user);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int delAllUsers = db.delete(tblUser, null, null);

        // delete reports how many rows it removed, which is zero or more. The method therefore
        // returns true whenever delete returns, including on an already empty table, where the
        // count is 0.
        return (delAllUsers >= 0);
    }

    /**
     * Builds one text block per user, in cursor order. Returns null, not an empty list, when the
     * table has no rows or the query gives no cursor.
     */
    public static ArrayList<String> exportUsers(Context context,
            DbHelper dbHelper) {
        ArrayList<String> result = new ArrayList<String>();

        String tblUser = context.getResources().getString(R.string.db_tbl_user);
        String grpUsers = context.getResources().getString(R.string.a3f);
        String tcId = context.getResources().getString(R.string.tc_id);
        String[] columns = { tcId };

        // Only ids are read by this query. Each user's fields come from a separate getUserValues
        // call inside the loop.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tblUser, columns, null, null, null, null, 
                null, null);

        String t0 = context.getResources().getString(R.string.lt);
        String t1 = context.getResources().getString(R.string.nlt);
        String t2 = context.getResources().getString(R.string.gt);
        String t3 = context.getResources().getString(R.string.dr);
        String t4 = context.getResources().getString(R.string.ndr);
        // The header made of ltt, the a3f resource and nltt lands only in the first block, because
        // finBuffer is reset to empty after each block is added.
        String finBuffer = context.getResources().getString(R.string.ltt) + grpUsers + context.getResources().getString(R.string.nltt);
        if (cursor != null && cursor.moveToFirst()) {
            int row = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(
                        context.getResources().getString(R.string.tc_id))));

                // Block layout: dr, the id, gt, then for each field lt, its tag, gt, the encoded
                // value, nlt, the tag and gt again, and finally ndr. Example for id 5: the block
                // begins with dr, then "5", then gt, then the tag 0 field.
                finBuffer += t3;
                finBuffer += id + t2;

                // getUserValues returns null if the row vanished after the id query. In that case
                // cr.getValues() has nothing to read from.
                ContentValues values = getUserValues(id,
                        context, dbHelper);
                ContentRow cr = new ContentRow(id, values);

                finBuffer += t0 + "0" + t2;
                // Fields are written with tags 0 to 7 in a fixed order, and importUser matches on
                // the same tags. Renumbering or reordering a field here breaks importing of
                // existing exports. A null address or note is written as empty text.
                finBuffer += BackupManager2.encodeBase64("" +
                        cr.getValues().getAsLong(
                        context.getResources().getString(
                        R.string.tc_user_group_id)));
                finBuffer += t1 + "0" + t2;

                finBuffer += t0 + "1" + t2;
                String phoneBookId = "" + cr.getValues().getAsInteger(
                        context.getResources().getString(
                        R.string.tc_user_phonebook_id
                        ));
                finBuffer += BackupManager2.encodeBase64(phoneBookId);
                finBuffer += t1 + "1" + t2;

                finBuffer += t0 + "2" + t2;
                // The "" + prefix turns a null surname into the text null before encoding. Tags 3
                // to 5 behave the same way; only tags 6 and 7 map null to empty text.
                finBuffer += BackupManager2.encodeBase64("" +
                        cr.getValues().getAsString(context.getResources().getString(R.string.tc_user_surname)));
                finBuffer += t1 + "2" + t2;

                finBuffer += t0 + "3" + t2;
                finBuffer += BackupManager2.encodeBase64("" + cr.getValues().getAsString(context.getResources().getString(R.string.tc_user_name)));
                finBuffer += t1 + "3" + t2;

                finBuffer += t0 + "4" + t2;
                finBuffer += BackupManager2.encodeBase64("" + cr.getValues().getAsString(context.getResources().getString(R.string.tc_user_tel_no)));
                finBuffer += t1 + "4" + t2;

                finBuffer += t0 + "5" + t2;
                finBuffer += BackupManager2.encodeBase64("" + cr.getValues().getAsString(context.getResources().getString(R.string.tc_user_email)));
                finBuffer += t1 + "5" + t2;

                finBuffer += t0 + "6" + t2;
                finBuffer += BackupManager2.encodeBase64(Objects.toString(cr.getValues().getAsString(context.getResources().getString(R.string.tc_user_address)), ""));
                finBuffer += t1 + "6" + t2;

                finBuffer += t0 + "7" + t2;
                finBuffer += BackupManager2.encodeBase64(Objects.toString(cr.getValues().getAsString(context.getResources().getString(R.string.tc_user_note)), ""));
                finBuffer += t1 + "7" + t2;

                finBuffer += t4;
                // Here row always equals the list size, so add(row, ...) appends and list order
                // matches cursor order.
                result.add(row, finBuffer);
                row++;

                finBuffer = "";
            } while (cursor.moveToNext());
        } else {
            // Null rather than an empty list tells callers that there is nothing to export.
            result = null;
        }

        if (cursor != null)
            cursor.close();

        return result;
    }

    /**
     * Collects the phone-book ids greater than 0, one slot per matching row. Returns an empty
     * array, not null, when no row matches or the query gives no cursor.
     */
    public static int[] getPhonebookIds(Activity activity,
            DbHelper dbHelper) {
        ArrayList<Integer> array = new ArrayList<Integer>();
        String tblUser = activity.getResources().getString(R.string.db_tbl_user);
        String[] columns = {
                activity.getResources().getString(R.string.tc_id),
                activity.getResources().getString(R.string.tc_user_phonebook_id) };
        String selection = activity.getResources().getString(R.string.tc_user_phonebook_id) + " > ?";
        String[] selectionArgs = { "0" };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tblUser, columns, selection, selectionArgs,
                null, null, null, null);

        int[] res = new int[0];
        if (cursor != null && cursor.moveToFirst()) {
            // The array is sized from the cursor's row count, so each matching row fills one slot
            // in query order.
            res = new int[cursor.getCount()];
            int row = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_id))));
                int phonebookId = cursor.getInt(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_phonebook_id)));
                res[row] = phonebookId;
                row++;
            } while (row <= res.length && cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();

        return res;
    }

    /**
     * Loads the eight user fields for one id into ContentValues, using the same resource names as
     * keys and column names. The id and rdb id columns are not copied. Returns null when no row
     * has that id.
     */
    public static ContentValues getUserValues(long id, Context context,
            DbHelper dbHelper) {
        ContentValues values = new ContentValues();

        String tblUser = context.getResources().getString(R.string.db_tbl_user);
        String[] columns = { "*" };
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = { "" + id };
        String groupBy = null;
        String having = null;
        String orderBy = null;

        // Selecting by id gives at most the one row wanted, so only the first cursor row is read.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tblUser, columns, selection, selectionArgs,
                groupBy, having, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Group id is stored as a long and phone-book id as an int. exportUsers reads them
            // back with getAsLong and getAsInteger to match.
            values.put(context.getResources().getString(R.string.tc_user_group_id),
                    cursor.getLong(cursor.getColumnIndex(
                    context.getResources().getString(
                    R.string.tc_user_group_id
                    ))));
            values.put(context.getResources().getString(R.string.tc_user_phonebook_id),
                    cursor.getInt(cursor.getColumnIndex(
                    context.getResources().getString(
                    R.string.tc_user_phonebook_id
                    ))));
            values.put(context.getResources().getString(R.string.tc_user_surname),
                    cursor.getString(cursor.getColumnIndex(
                    context.getResources().getString(R.string.tc_user_surname))));
            values.put(context.getResources().getString(R.string.tc_user_name),
                    cursor.getString(cursor.getColumnIndex(
                    context.getResources().getString(R.string.tc_user_name))));
            values.put(context.getResources().getString(R.string.tc_user_tel_no),
                    cursor.getString(cursor.getColumnIndex(
                    context.getResources().getString(R.string.tc_user_tel_no))));
            values.put(context.getResources().getString(R.string.tc_user_email),
                    cursor.getString(cursor.getColumnIndex(
                    context.getResources().getString(R.string.tc_user_email))));
            values.put(context.getResources().getString(R.string.tc_user_address),
                    cursor.getString(cursor.getColumnIndex(
                    context.getResources().getString(R.string.tc_user_address))));
            values.put(context.getResources().getString(R.string.tc_user_note),
                    cursor.getString(cursor.getColumnIndex(
                    context.getResources().getString(R.string.tc_user_note))));
        } else {
            values = null;
        }

        if (cursor != null)
            cursor.close();

        return values;
    }

    /**
     * A lighter lookup used for name display. Only group id, surname and name are queried. Returns
     * null when the id matches no row, which formatUserName turns into an empty string.
     */
    public static ContentValues getUserNameValues(long id, Context context,
            DbHelper dbHelper) {
        ContentValues values = new ContentValues();

        String tblUser = context.getResources().getString(R.string.db_tbl_user);
        String[] columns = {
                context.getResources().getString(R.string.tc_user_group_id),
                context.getResources().getString(R.string.tc_user_surname),
                context.getResources().getString(R.string.tc_user_name),
        };
        String selection = context.getResources().getString(R.string.tc_id) + " = ?";
        String[] selectionArgs = { "" + id };
        String groupBy = null;
        String having = null;
        String orderBy = null;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tblUser, columns, selection, selectionArgs,
                groupBy, having, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            values.put(context.getResources().getString(
                    R.string.tc_user_group_id), cursor.getLong(
                    cursor.getColumnIndex(context.getResources().getString(
                    R.string.tc_user_group_id))));
            values.put(context.getResources().getString(
                    R.string.tc_user_surname), cursor.getString(
                    cursor.getColumnIndex(context.getResources().getString(
                    R.string.tc_user_surname))));
            values.put(context.getResources().getString(R.string.tc_user_name),
                    cursor.getString(cursor.getColumnIndex(context.getResources()
                            .getString(R.string.tc_user_name))));
        } else {
            values = null;
        }

        if (cursor != null)
            cursor.close();

        return values;
    }

    /**
     * Reads every user with all eight fields into ContentRow objects that carry the row id
     * separately from the values. Returns null rather than an empty list when the table is empty.
     */
    public static ArrayList<ContentRow> getAllUsers(int userCount,
            Activity activity, DbHelper dbHelper) {
        ArrayList<ContentRow> result;
        result = new ArrayList<ContentRow>();

        String tblUser = activity.getResources().getString(R.string.db_tbl_user);
        String[] columns = { "*" };
        String selection = null;
        String groupBy = null;
        String having = null;
        // In SQL, COLLATE NOCASE binds only to the name term. Surname sorts with the default
        // case-sensitive binary order, and name ignores case among equal surnames. Example:
        // "adams" sorts after "Brown" because uppercase letters come before lowercase ones in
        // binary order.
        String orderBy = activity.getResources().getString(R.string.tc_user_surname) + 
                "," + activity.getResources().getString(R.string.tc_user_name) + 
                " COLLATE NOCASE";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tblUser, columns, selection, null,
                groupBy, having, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int row = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));

                ContentValues values = new ContentValues();
                values.put(activity.getResources().getString(R.string.tc_user_group_id),
                        cursor.getLong(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_group_id))));
                values.put(activity.getResources().getString(R.string.tc_user_phonebook_id),
                        cursor.getInt(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_phonebook_id))));
                values.put(activity.getResources().getString(R.string.tc_user_surname),
                        cursor.getString(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_surname))));
                values.put(activity.getResources().getString(R.string.tc_user_name),
                        cursor.getString(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_name))));
                values.put(activity.getResources().getString(R.string.tc_user_tel_no),
                        cursor.getString(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_tel_no))));
                values.put(activity.getResources().getString(R.string.tc_user_email),
                        cursor.getString(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_email))));
                values.put(activity.getResources().getString(R.string.tc_user_address),
                        cursor.getString(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_address))));
                values.put(activity.getResources().getString(R.string.tc_user_note),
                        cursor.getString(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_note))));

                ContentRow row2 = new ContentRow(id, values);
                // row equals the list size on every pass, so add(row, ...) appends and keeps the
                // query's sort order.
                result.add(row, row2);

                row++;
            } while (cursor.moveToNext());
        } else {
            result = null;
        }

        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Builds a display name from a format code: 0 gives the surname alone, 1 the first name alone,
     * 2 surname, a space and name, and any other code surname and name with no space. Returns ""
     * when the user is missing. Example: for surname Smith and name Anna, 0 gives "Smith", 1
     * "Anna", 2 "Smith Anna" and 3 "SmithAnna".
     */
    public static String formatUserName(Context context,
            DbHelper dbHelper,
            long userId, int format) {
        ContentValues values = getUserNameValues(userId, context, dbHelper);
        if (values == null) {
            return "";
        }

        String result = "";

        if (format != 1) {
            result = values.getAsString(
                    context.getResources()
                    .getString(R.string.tc_user_surname));
            if (format == 0) {
                // This returns before the null check below, so format 0 gives null when the stored
                // surname is null.
                return result;
            }
        }

        if (result == null) {
            result = "";
        }
        // The space is added only when there is a surname, so an empty surname yields just the
        // name, with no leading space.
        if (format == 2 && !result.isEmpty()) {
            result = result + " ";
        }

        result = result + values.getAsString(context.getResources()
                .getString(R.string.tc_user_name));

        return result;
    }

    /**
     * Parses an encoded id list with ReservationDb.parseIds and returns each user formatted with
     * code 2, one per line. Null or empty input gives "". Ids that format to an empty string, such
     * as ids with no row, are skipped without leaving a blank line. Example: ids for Smith Anna
     * and a deleted user give "Smith Anna" alone.
     */
    public static String formatUserNames(Context context,
            DbHelper dbHelper, String encEmployeeIds) {
        String formattedEmployeeNames = "";
        if (encEmployeeIds != null && !encEmployeeIds.isEmpty()) {
            ArrayList<Long> employeeIds = ReservationDb.parseIds(encEmployeeIds);
            for (Iterator<Long> j = employeeIds.iterator(); j.hasNext();) {
                long employeeId = j.next();
                String formattedEmployeeName = formatUserName(context, 
                        dbHelper, employeeId, 2);
                if (formattedEmployeeName != null && 
                        !formattedEmployeeName.isEmpty()) {
                    // A newline is added only before the second and later names, so the result has
                    // no trailing newline.
                    if (!formattedEmployeeNames.isEmpty()) {
                        formattedEmployeeNames = formattedEmployeeNames + "\n";
                    }
                    formattedEmployeeNames = formattedEmployeeNames + 
                            formattedEmployeeName;
                }
            }
        }
        return formattedEmployeeNames;
    }

    /**
     * Reads id, group id, surname, name and phone for all users, sorted the same way as
     * getAllUsers. Returns null instead of an empty list when the table is empty.
     */
    public static ArrayList<ContentRow> getUserSummaries(Activity activity, 
            DbHelper dbHelper) {
        ArrayList<ContentRow> result = new ArrayList<ContentRow>();

        String tblUser = activity.getResources().getString(R.string.db_tbl_user);
        String[] columns = {
                activity.getResources().getString(R.string.tc_id),
                activity.getResources().getString(R.string.tc_user_group_id),
                activity.getResources().getString(R.string.tc_user_surname),
                activity.getResources().getString(R.string.tc_user_name),
                activity.getResources().getString(R.string.tc_user_tel_no) };
        String selection = null;
        String groupBy = null;
        String having = null;
        String orderBy = activity.getResources().getString(R.string.tc_user_surname) + 
                "," + activity.getResources().getString(R.string.tc_user_name) + 
                " COLLATE NOCASE";

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(tblUser, columns, selection, null, groupBy,
                having, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            int row = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));

                ContentValues values = new ContentValues();
                values.put(activity.getResources().getString(R.string.tc_user_surname),
                        cursor.getString(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_surname))));
                values.put(activity.getResources().getString(R.string.tc_user_name),
                        cursor.getString(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_name))));
                values.put(activity.getResources().getString(R.string.tc_user_group_id),
                        cursor.getLong(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_group_id))));
                values.put(activity.getResources().getString(R.string.tc_user_tel_no),
                        cursor.getString(cursor.getColumnIndex(
                        activity.getResources().getString(R.string.tc_user_tel_no))));

                ContentRow row2 = new ContentRow(id, values);
                result.add(row, row2);

                row++;
            } while (cursor.moveToNext());
        } else {
            result = null;
        }

        if (cursor != null)
            cursor.close();

        return result;
    }

    /**
     * insertOrThrow throws on failure instead of returning -1, so any value returned is the new
     * row id. When values include the tc_id column, as importUser sets it, the row is stored under
     * that id. If that column is unique, a duplicate id throws here.
     */
    public static long insertUser(ContentValues values, Activity activity, 
            DbHelper dbHelper) {
        String tblUser = activity.getResources().getString(R.string.db_tbl_user);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long userId = db.insertOrThrow(tblUser, null, values);

        return userId;
    }

    /**
     * Rebuilds one user from the lines of an exported block and inserts it under the id passed in.
     * A line is matched by its lt, tag and gt prefix, and the text after the first > is decoded.
     * Lines with no known tag are ignored, and a repeated tag overwrites the earlier value.
     */
    public static void importUser(Activity activity, DbHelper dbHelper,
            long id, String[] lines, boolean deleteExisting) {
        long userId = id;

        ContentValues values = new ContentValues();
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);

        // Any exception while decoding or converting sets values to null, so the whole user is
        // skipped rather than inserted half-filled. One example is tag 0 or 1 text that does not
        // parse as a number.
        try {
            values.put(activity.getResources()
                    .getString(R.string.tc_id), userId);

            for (String line : lines) {
                if (line.startsWith(lt + "0" + gt)) { // tc_user_group_id
                    values.put(activity.getResources()
                            .getString(R.string.tc_user_group_id),
                            new Long(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(lt + "1" + gt)) { // tc_user_phonebook_id
                    values.put(activity.getResources()
                            .getString(R.string.tc_user_phonebook_id),
                            new Integer(
                                    BackupManager2.decodeBase64(
                                    line.substring(line.indexOf(">") + 1, line.length()))));
                } else if (line.startsWith(lt + "2" + gt)) { // tc_user_surname
                    values.put(activity.getResources()
                            .getString(R.string.tc_user_surname),
                            BackupManager2.decodeBase64(
                            line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(lt + "3" + gt)) { // tc_user_name
                    values.put(activity.getResources()
                            .getString(R.string.tc_user_name),
                            BackupManager2.decodeBase64(
                            line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(lt + "4" + gt)) { // tc_user_tel_no
                    values.put(activity.getResources()
                            .getString(R.string.tc_user_tel_no),
                            BackupManager2.decodeBase64(
                            line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(lt + "5" + gt)) { // tc_user_email
                    values.put(activity.getResources()
                            .getString(R.string.tc_user_email),
                            BackupManager2.decodeBase64(
                            line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(lt + "6" + gt)) { // tc_user_address
                    values.put(activity.getResources()
                            .getString(R.string.tc_user_address),
                            BackupManager2.decodeBase64(
                            line.substring(line.indexOf(">") + 1, line.length())));
                } else if (line.startsWith(lt + "7" + gt)) { // tc_user_note
                    values.put(activity.getResources()
                            .getString(R.string.tc_user_note),
                            BackupManager2.decodeBase64(
                            line.substring(line.indexOf(">") + 1, line.length())));
                }
            }
        } catch (Exception ex) {
            values = null;
        }

        // These calls sit outside the try, so errors from the contact lookup or the insert reach
        // the caller. resolvePhonebookId unboxes the phone-book id, so tag 1 must have been
        // present in the lines.
        if (values != null) {
            resolvePhonebookId(activity, values);
            insertUser(values, activity, dbHelper);
        }
    }

    /**
     * Points an imported phone-book id at a contact on this device. Ids of 0 or less mean no
     * linked contact and are left as they are. For a positive id, the contact is looked up by
     * surname, name and phone. If the found id equals the stored one, nothing changes. If lookup
     * gives -1, a contact is inserted from the user's fields and its id is stored. Otherwise the
     * found id replaces the stored one. Example: stored 12 and found 40, so the user is inserted
     * with 40.
     */
    private static void resolvePhonebookId(Activity activity, 
            ContentValues values) {
        boolean contactExists = (values.getAsInteger(
                activity.getResources().getString(R.string.tc_user_phonebook_id)
                ) > 0);
        if (contactExists) {
            int originalPhonebookId = values.getAsInteger(
                    activity.getResources().getString(R.string.tc_user_phonebook_id)
                    );
            int currentPhonebookId = ContactsHelper.findContactId(
                    values.getAsString(
                            activity.getResources().getString(R.string.tc_user_surname)
                            ),
                    values.getAsString(
                            activity.getResources().getString(R.string.tc_user_name)
                            ),
                    values.getAsString(
                            activity.getResources().getString(R.string.tc_user_tel_no)
                            ),
                    activity);
            if (originalPhonebookId != currentPhonebookId) {
                if (currentPhonebookId == -1) {
                    // no matching contact found - insert a new one
                    currentPhonebookId = ContactsHelper.insertContact(
                            activity,
                            values.getAsString(
                                    activity.getResources().getString(R.string.tc_user_surname)
                                    ),
                            values.getAsString(
                                    activity.getResources().getString(R.string.tc_user_name))
                                    ,
                            values.getAsString(
                                    activity.getResources().getString(R.string.tc_user_tel_no)
                                    ),
                            values.getAsString(
                                    activity.getResources().getString(R.string.tc_user_email)
                                    ),
                            values.getAsString(
                                    activity.getResources().getString(R.string.tc_user_address)
                                    )
                            );
                    values.put(activity.getResources().getString(R.string.tc_user_phonebook_id), new Integer(currentPhonebookId));
                } else { // matching contact found
                    // use the id of the existing contact
                    values.remove(activity.getResources().getString(R.string.tc_user_phonebook_id));
                    values.put(activity.getResources().getString(R.string.tc_user_phonebook_id), new Integer(currentPhonebookId));
                }
            }
        }
    }
    
    /**
     * Deletes the rows whose rdb id is still -1, the value clearRdbIds writes into every row.
     */
    public static void deleteUnsyncedUsers(Activity activity,
            DbHelper dbHelper) {
        String tblUser = activity.getResources().getString(R.string.db_tbl_user);
        String tcRdbId = activity.getResources().getString(R.string.tc_rdb_id);

        String whereClause = tcRdbId + " = ?";
        String[] whereArgs = { "-1" };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(tblUser, whereClause, whereArgs);
    }

    public static void doNothing(Activity activity, DbHelper dbHelper) {
    }

	/**
	 * Unlike the other lookups, this one opens its own DbHelper on a readable database and closes
	 * it before returning, so callers need no helper. Returns the eight user fields for the
	 * record, or null when no row has that id.
	 */
	public static ContentValues loadUserValues(Context ctx, long dbRecId) {
		ContentValues result = new ContentValues();
		SQLiteOpenHelper dbHelper = new DbHelper(ctx);
		String tableName = ctx.getResources().getString(R.string.db_tbl_user);
		SQLiteDatabase db;

		String searchColumns[] = {	"_id",
									ctx.getResources().getString(R.string.tc_user_group_id),
									ctx.getResources().getString(R.string.tc_user_phonebook_id),
									ctx.getResources().getString(R.string.tc_user_name),
									ctx.getResources().getString(R.string.tc_user_surname),
									ctx.getResources().getString(R.string.tc_user_tel_no),
									ctx.getResources().getString(R.string.tc_user_email),
									ctx.getResources().getString(R.string.tc_user_address),
									ctx.getResources().getString(R.string.tc_user_note) };

		String selectionClause = "_id = ?";
		String[] selectionArgs = { "" + dbRecId };

		db = dbHelper.getReadableDatabase();
		Cursor c = db.query(tableName,
							searchColumns,
							selectionClause,
							selectionArgs,
							null,
							null,
							null,
							null);

		if ((c != null) && c.moveToFirst()) {
			// Group id is read with getInt here, whereas getUserValues reads the same column as a
			// long.
			result.put(ctx.getResources().getString(R.string.tc_user_group_id), c.getInt(c.getColumnIndex(	ctx.getResources()
																									.getString(R.string.tc_user_group_id))));
			result.put(	ctx.getResources().getString(R.string.tc_user_phonebook_id),
						c.getInt(c.getColumnIndex(	ctx.getResources()
													.getString(R.string.tc_user_phonebook_id))));
			result.put(ctx.getResources().getString(R.string.tc_user_name),
						c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_user_name))));
			result.put(ctx.getResources().getString(R.string.tc_user_surname),
						c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_user_surname))));
			result.put(ctx.getResources().getString(R.string.tc_user_tel_no),
						c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_user_tel_no))));
			result.put(ctx.getResources().getString(R.string.tc_user_email),
						c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_user_email))));
			result.put(ctx.getResources().getString(R.string.tc_user_address),
						c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_user_address))));
			result.put(ctx.getResources().getString(R.string.tc_user_note),
						c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_user_note))));
		} else {
			result = null;
		}
		if (c != null) {
			c.close();
		}
		// The helper was created in this method, so it is closed here, after the cursor.
		dbHelper.close();
		return result;
	}

	/**
	 * Returns one pipe-separated string per user for suggestions, ordered by surname joined to
	 * name. Returns null when the table has no rows or the query gives no cursor.
	 */
	public static String[] loadUserSuggestions(	Context ctx,
												DbHelper dbHelper) {
		String tableName = ctx.getResources().getString(R.string.db_tbl_user);

		String[] searchColumns = {	ctx.getResources().getString(R.string.tc_user_name),
									ctx.getResources().getString(R.string.tc_user_surname),
									ctx.getResources().getString(R.string.tc_user_tel_no) };

		String groupByClause = ctx.getResources().getString(R.string.tc_user_name)
				+ ","
				+ ctx.getResources().getString(R.string.tc_user_surname);

		// name_s joins surname and name with ||, which in SQLite gives NULL when either side is
		// NULL. Ascending order puts such rows first. Example: surname Smith and name Anna give
		// the key SmithAnna, which sorts before SmithBob.
		String newStr = "select  _id," + ctx.getResources().getString(R.string.tc_user_group_id) + ","
				+ ctx.getResources().getString(R.string.tc_user_name) + "," + ctx.getResources().getString(R.string.tc_user_surname) + ","
				+ ctx.getResources().getString(R.string.tc_user_tel_no) + ",(" + ctx.getResources().getString(R.string.tc_user_surname) + "||"
				+ ctx.getResources().getString(R.string.tc_user_name) + ") as name_s from " + tableName + " order by name_s";
		String result[] = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(newStr, null);

		if ((c != null) && c.moveToFirst()) {
			result = new String[c.getCount()];
			// each entry: id|surname|name|tel|group followed by a space
			do {
				// Entries are indexed by cursor position, so they follow the query order.
				// getString on the numeric group id returns its text form. A null surname, name or
				// phone is concatenated as the text null.
				result[c.getPosition()] = "" + c.getLong(c.getColumnIndex("_id"))
						+ "|"
						+ c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_user_surname)))
						+ "|"
						+ c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_user_name)))
						+ "|"
						+ c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_user_tel_no)))
						+ "|"
						+ c.getString(c.getColumnIndex(ctx.getResources().getString(R.string.tc_user_group_id)))
						+ " ";

			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}

		return result;
	}
}
