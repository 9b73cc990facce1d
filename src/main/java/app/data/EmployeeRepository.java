/*
 * Each method opens the writable database from the given DbHelper, builds its where clause on _ID
 * or tc_rdb_id with string arguments, and closes any cursor it opens before returning. Reads go
 * through readRow, which reads exactly the backup columns, so the lists, the single lookups and
 * the backup records all share one shape. Backup export and import delegate to BackupRecords with
 * the same column array. resetRdbIds must run before deleteUnsyncedEmployees, so that the pair
 * removes only rows whose remote id was not set again in between.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

/**
 * Static access to the employee (workstation) table: name, note, enabled flag and remote id. The
 * lists do not filter on the enabled flag, because EditEmployeeAct inserts employees without it.
 */
public class EmployeeRepository
{
	/**
	 * The columns written to a backup record, tagged by their index.
	 */
	private static final int[] BACKUP_COLUMNS = { R.string.tc_emp_name, R.string.tc_emp_note, R.string.tc_emp_enabled };

	/**
	 * The table name comes from a string resource, so every query needs a Context.
	 */
	private static String table(Context context)
	{
		return context.getResources().getString(R.string.tbl_employee);
	}

	/**
	 * Reads only the backup columns from the current row: the enabled flag as an int, and name and
	 * note as strings. Other columns, such as tc_rdb_id, are not returned.
	 */
	private static ContentValues readRow(Context context, Cursor cursor)
	{
		ContentValues values = new ContentValues();
		for (int column : BACKUP_COLUMNS)
		{
			int index = cursor.getColumnIndex(context.getString(column));
			if (column == R.string.tc_emp_enabled)
				values.put(context.getString(column), cursor.getInt(index));
			else
				values.put(context.getString(column), cursor.getString(index));
		}
		return values;
	}

	/**
	 * Returns name, note and enabled flag of the employee, or null when there is no such row.
	 */
	public static ContentValues getEmployeeValues(long id, Context context, DbHelper dbHelper)
	{
		ContentValues values = null;
		String[] whereArgs = { "" + id };
		Cursor cursor = dbHelper.getWritableDatabase().query(table(context), null, BaseColumns._ID + " = ?", whereArgs, null, null,
				null, null);
		// moveToFirst fails on an empty result, which leaves values null.
		if (cursor != null && cursor.moveToFirst())
			values = readRow(context, cursor);
		if (cursor != null)
			cursor.close();
		return values;
	}

	/**
	 * Returns the employee's name, or "" for an unknown id.
	 */
	public static String getEmployeeName(long id, Context context, DbHelper dbHelper)
	{
		ContentValues values = getEmployeeValues(id, context, dbHelper);
		// A row whose name is null also gives "", so callers never receive null.
		if (values == null || values.getAsString(context.getString(R.string.tc_emp_name)) == null)
			return "";
		return values.getAsString(context.getString(R.string.tc_emp_name));
	}

	/**
	 * The employee counterpart of UserDao.formatUserName. An employee has a single name, so every
	 * format gives that name; an unknown id gives "".
	 */
	public static String formatEmployeeName(Context context, DbHelper dbHelper, long id, int format)
	{
		return getEmployeeName(id, context, dbHelper);
	}

	/**
	 * Returns all employees in id order, as rows keyed by id. An empty table gives an empty list.
	 */
	public static ArrayList<ContentRow> getEmployees(Context context, DbHelper dbHelper)
	{
		ArrayList<ContentRow> rows = new ArrayList<ContentRow>();
		Cursor cursor = dbHelper.getWritableDatabase().query(table(context), null, null, null, null, null, BaseColumns._ID, null);
		// The do-while reads the first row, already positioned by moveToFirst, before advancing.
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				// Each row's _id becomes the ContentRow key, because readRow does not copy it.
				rows.add(new ContentRow(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)), readRow(context, cursor)));
			}
			while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return rows;
	}

	public static long insertEmployee(ContentValues values, Context context, DbHelper dbHelper)
	{
		// insertOrThrow throws SQLException on a constraint failure, e.g. a duplicate id.
		return dbHelper.getWritableDatabase().insertOrThrow(table(context), null, values);
	}

	/**
	 * Returns true whether or not a row matched.
	 */
	public static boolean updateEmployee(long id, ContentValues values, Context context, DbHelper dbHelper)
	{
		String[] whereArgs = { "" + id };
		dbHelper.getWritableDatabase().update(table(context), values, BaseColumns._ID + " = ?", whereArgs);
		return true;
	}

	/**
	 * Returns true whether or not a row matched.
	 */
	public static boolean deleteEmployee(long id, Context context, DbHelper dbHelper)
	{
		String[] whereArgs = { "" + id };
		dbHelper.getWritableDatabase().delete(table(context), BaseColumns._ID + " = ?", whereArgs);
		return true;
	}

	public static void deleteAllEmployees(Context context, DbHelper dbHelper)
	{
		dbHelper.getWritableDatabase().delete(table(context), null, null);
	}

	/**
	 * Marks every row with tc_rdb_id -1; deleteUnsyncedEmployees later removes the rows still marked.
	 */
	public static void resetRdbIds(Context context, DbHelper dbHelper)
	{
		ContentValues values = new ContentValues();
		// Every row is marked, including ones just inserted, so any caller that wants to keep a
		// row must set its tc_rdb_id again before the sweep.
		values.put(context.getString(R.string.tc_rdb_id), -1);
		dbHelper.getWritableDatabase().update(table(context), values, null, null);
	}

	public static void deleteUnsyncedEmployees(Context context, DbHelper dbHelper)
	{
		// Only rows still holding the -1 mark are deleted; an empty table, or one with no marked
		// rows, loses nothing.
		String[] whereArgs = { "-1" };
		dbHelper.getWritableDatabase().delete(table(context), context.getString(R.string.tc_rdb_id) + " = ?", whereArgs);
	}

	/**
	 * One backup record per employee (tag a18f; name, note and enabled flag tagged 0 to 2), or null
	 * when there are no rows.
	 */
	public static ArrayList<String> getEmployeeStrings(Context context, DbHelper dbHelper)
	{
		// Rows come from getEmployees, so the records follow id order and the first record carries
		// the table header.
		return BackupRecords.encode(context, R.string.a18f, getEmployees(context, dbHelper), BACKUP_COLUMNS);
	}

	/**
	 * Inserts one employee from its backup record lines under its original id. A decode failure
	 * drops the record; an insert failure propagates.
	 */
	public static void importEmployee(Context context, DbHelper dbHelper, long id, String[] lines, boolean doRestore)
	{
		// The ids come from the backup, so importing into a table that already holds them throws
		// from insertOrThrow.
		ContentValues values = BackupRecords.decode(context, id, lines, BACKUP_COLUMNS);
		if (values != null)
			insertEmployee(values, context, dbHelper);
	}
}
