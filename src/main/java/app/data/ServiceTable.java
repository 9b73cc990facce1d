/*
 * Stores service records in the table named by R.string.db_tbl_service and converts them to and
 * from a tagged text form for backup. getServiceStrings fetches every id, reads each row through
 * getServiceValues and wraps six fields, each encoded with BackupManager2.encodeBase64, in
 * numbered tags 0 to 5. restoreService reads lines in that same layout back into a row and inserts
 * it through insertService under its original id. getServices loads the list columns sorted by
 * name, while the delete and update methods match rows on BaseColumns._ID.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

public class ServiceTable
{
	/**
	 * Deletes every row and returns true.
	 */
	public static boolean deleteAllServices(Activity activity, DbHelper dbHelper)
	{
		String tableName = activity.getResources().getString(R.string.db_tbl_service);
		// Delete with a null where clause removes all rows and reports their count, which is never
		// negative, so the method returns true even when the table was already empty.
		int count = dbHelper.getWritableDatabase().delete(tableName, null, null);
		if (count >= 0)
			return true;
		else
			return false;
	}

	public static boolean deleteService(long id, Activity activity, DbHelper dbHelper)
	{
		String tableName = activity.getResources().getString(R.string.db_tbl_service);
		String[] whereArgs = { id + "" };
		// The affected-row count is discarded, so true is returned whether or not a row with this
		// id existed.
		dbHelper.getWritableDatabase().delete(tableName, BaseColumns._ID + " = ?", whereArgs);
		return true;
	}

	/**
	 * Builds one backup string per row in table order. Returns null, not an empty list, when the
	 * table has no rows or the query yields no cursor.
	 */
	public static ArrayList<String> getServiceStrings(Context context, DbHelper dbHelper)
	{
		ArrayList<String> SVs = new ArrayList<String>();
		int index = 0;

		String tn = context.getResources().getString(R.string.db_tbl_service);
		String primaryKey = context.getResources().getString(R.string.a21f);
		String[] columns = new String[] { context.getResources().getString(R.string.tc_id) };

		Cursor cursor = dbHelper.getWritableDatabase().query(tn, columns, null, null, null, null, null, null);
		String lt = context.getResources().getString(R.string.lt);
		String nlt = context.getResources().getString(R.string.nlt);
		String gt = context.getResources().getString(R.string.gt);
		String dr = context.getResources().getString(R.string.dr);
		String ndr = context.getResources().getString(R.string.ndr);
		// header only precedes the first record
		String ltt = context.getResources().getString(R.string.ltt) + primaryKey
				+ context.getResources().getString(R.string.nltt);
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				String str = ltt;

				Long key = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
				// Each record is laid out as the header (first record only), dr, the key and gt,
				// then tags 0 to 5 holding name, note, is-default flag, enabled flag, default
				// duration in minutes and price. Each value sits between lt+n+gt and nlt+n+gt, and
				// ndr closes the record.
				str += dr + key + gt;

				// Only the id column was queried above, so every record costs a second query
				// through getServiceValues to read its fields.
				ContentValues values = getServiceValues(key, context, dbHelper);

				ContentRow row = new ContentRow(key, values);

				// "" + value turns a null name into the text "null" before encoding; a null note is
				// stored as empty text.
				str += lt + 0 + gt + BackupManager2.encodeBase64("" + row.getValues().getAsString(
						context.getResources().getString(R.string.tc_srvc_name))) + nlt + 0 + gt;

				String note = row.getValues().getAsString(context.getResources().getString(R.string.tc_srvc_note));
				str += lt + 1 + gt + BackupManager2.encodeBase64(note == null ? "" : note) + nlt + 1 + gt;

				// Numeric fields are turned into text with getAsInteger or getAsDouble plus "", so
				// an absent value is written as the text "null".
				str += lt + 2 + gt + BackupManager2.encodeBase64(row.getValues().getAsInteger(
						context.getResources().getString(R.string.tc_srvc_is_default)) +"") + nlt + 2 + gt;

				str += lt + 3 + gt + BackupManager2.encodeBase64(row.getValues().getAsInteger(
						context.getResources().getString(R.string.tc_srvc_enabled)) +"") + nlt + 3 + gt;

				str += lt + 4 + gt + BackupManager2.encodeBase64(row.getValues().getAsInteger(
						context.getResources().getString(R.string.tc_srvc_def_dur_mins)) +"") + nlt + 4 + gt;

				str += lt + 5 + gt + BackupManager2.encodeBase64(row.getValues().getAsDouble(
						context.getResources().getString(R.string.tc_srvc_price)) +"") + nlt + 5 + gt;
				str += ndr;
				ltt = "";
				SVs.add(index, str);
				index++;
			}
			while (cursor.moveToNext());
		}
		else
		{
			SVs = null;
		}
		if (cursor != null)
			cursor.close();
		return SVs;
	}


	/**
	 * Reads one service row by id, with all columns, into a ContentValues keyed by the same
	 * resource column names. An unknown id yields an empty ContentValues, not null.
	 */
	public static ContentValues getServiceValues(long id, Context context, DbHelper dbHelper)
	{

		ContentValues values = new ContentValues();

		String tn = context.getResources().getString(R.string.db_tbl_service);
		String[] projection = { "*" };

		String whereClause = context.getResources().getString(R.string.tc_id) + " = ?";
		String[] whereArgs = { id + "" };
		Cursor cursor = dbHelper.getWritableDatabase().query(tn, projection, whereClause, whereArgs, null, null, null, null);
		if (cursor != null && cursor.moveToFirst())
		{
			values.put(context.getResources().getString(R.string.tc_srvc_name), cursor.getString(cursor.getColumnIndex(context
					.getResources().getString(R.string.tc_srvc_name))));
			values.put(context.getResources().getString(R.string.tc_srvc_note), cursor.getString(cursor.getColumnIndex(context
					.getResources().getString(R.string.tc_srvc_note))));
			values.put(context.getResources().getString(R.string.tc_srvc_is_default), cursor.getInt(cursor.getColumnIndex(context
					.getResources().getString(R.string.tc_srvc_is_default))));
			values.put(context.getResources().getString(R.string.tc_srvc_enabled), cursor.getInt(cursor.getColumnIndex(context
					.getResources().getString(R.string.tc_srvc_enabled))));
			values.put(context.getResources().getString(R.string.tc_srvc_def_dur_mins), cursor.getInt(cursor.getColumnIndex(context
					.getResources().getString(R.string.tc_srvc_def_dur_mins))));
			values.put(context.getResources().getString(R.string.tc_srvc_price), cursor.getDouble(cursor.getColumnIndex(context
					.getResources().getString(R.string.tc_srvc_price))));
		}
		if (cursor != null)
			cursor.close();
		return values;
	}

	/**
	 * Lists services sorted by name case-insensitively through COLLATE NOCASE, leaving out the
	 * note column that getServiceValues includes. index always equals the list size, so add(index,
	 * row) appends.
	 */
	public static ArrayList<ContentRow> getServices(Activity activity, DbHelper dbHelper)
	{
		ArrayList<ContentRow> SVs = new ArrayList<ContentRow>();
		int index = 0;

		String tn = activity.getResources().getString(R.string.db_tbl_service);
		String order = activity.getResources().getString(R.string.tc_srvc_name) + " COLLATE NOCASE";
		String[] columns = new String[] { activity.getResources().getString(R.string.tc_id),
				activity.getResources().getString(R.string.tc_srvc_name), activity.getResources().getString(R.string.tc_srvc_is_default),
				activity.getResources().getString(R.string.tc_srvc_enabled), activity.getResources().getString(R.string.tc_srvc_price),
				activity.getResources().getString(R.string.tc_srvc_def_dur_mins), };
		Cursor cursor = dbHelper.getWritableDatabase().query(tn, columns, null, null, null, null, order, null);
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				Long key = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));

				ContentValues values = new ContentValues();
				values.put(activity.getResources().getString(R.string.tc_srvc_name), cursor.getString(cursor.getColumnIndex(activity
						.getResources().getString(R.string.tc_srvc_name))));
				values.put(activity.getResources().getString(R.string.tc_srvc_is_default), cursor.getInt(cursor.getColumnIndex(activity
						.getResources().getString(R.string.tc_srvc_is_default))));
				values.put(activity.getResources().getString(R.string.tc_srvc_enabled), cursor.getInt(cursor.getColumnIndex(activity
						.getResources().getString(R.string.tc_srvc_enabled))));
				values.put(activity.getResources().getString(R.string.tc_srvc_price), cursor.getDouble(cursor.getColumnIndex(activity
						.getResources().getString(R.string.tc_srvc_price))));
				values.put(activity.getResources().getString(R.string.tc_srvc_def_dur_mins), cursor.getInt(cursor.getColumnIndex(activity
						.getResources().getString(R.string.tc_srvc_def_dur_mins))));

				ContentRow row = new ContentRow(key, values);

				SVs.add(index, row);
				index++;
			}
			while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return SVs;
	}

	/**
	 * insertOrThrow raises SQLException instead of returning -1 when the insert fails, for example
	 * on a key conflict. restoreService calls this outside its try, so that exception reaches its
	 * caller.
	 */
	public static long insertService(ContentValues values, Activity activity, DbHelper dbHelper)
	{
		String tableName = activity.getResources().getString(R.string.db_tbl_service);
		long newRowId = dbHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
		return newRowId;
	}

	/**
	 * Restores one service row from backup lines, storing id in the tc_id column so the row keeps
	 * its original key. Lines may come in any order. Each line starting with lt+n+gt, for n from 0
	 * to 5, sets the matching field from the decoded text after the line's first '>' character,
	 * and a later line for the same tag overwrites an earlier one. Lines matching no tag are
	 * ignored.
	 */
	public static void restoreService(Activity activity, DbHelper dbHelper, long id, String[] data, boolean overWriteIfExists)
	{
		ContentValues serviceValues = new ContentValues();
		serviceValues.clear();

		String lt = activity.getResources().getString(R.string.lt);
		String gt = activity.getResources().getString(R.string.gt);
		try
		{
			serviceValues.put(activity.getResources().getString(R.string.tc_id), id);
			for (int i = 0; i < data.length; i++)
			{
				String line = data[i];

				String begin = lt + 0 + gt;
				if (line.startsWith(begin))
					serviceValues.put(activity.getResources().getString(R.string.tc_srvc_name),
							BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
				begin = lt + 1 + gt;
				if (line.startsWith(begin))
					serviceValues.put(activity.getResources().getString(R.string.tc_srvc_note),
							BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
				begin = lt + 2 + gt;
				if (line.startsWith(begin))
					serviceValues.put(activity.getResources().getString(R.string.tc_srvc_is_default),
							new Integer(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
				begin = lt + 3 + gt;
				if (line.startsWith(begin))
					serviceValues.put(activity.getResources().getString(R.string.tc_srvc_enabled),
							new Integer(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
				begin = lt + 4 + gt;
				if (line.startsWith(begin))
					serviceValues.put(activity.getResources().getString(R.string.tc_srvc_def_dur_mins),
							new Integer(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
				begin = lt + 5 + gt;
				if (line.startsWith(begin))
					serviceValues.put(activity.getResources().getString(R.string.tc_srvc_price),
							new Double(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
			}
		}
		catch (Exception ex)
		{
			serviceValues = null;
		}
		if (serviceValues != null)
			insertService(serviceValues, activity, dbHelper);
	}

	/**
	 * Returns true however many rows matched. Only the columns present in values are changed.
	 */
	public static boolean updateService(long id, ContentValues values, Activity activity, DbHelper dbHelper)
	{
		String tableName = activity.getResources().getString(R.string.db_tbl_service);
		String[] whereArgs = { id + "" };
		dbHelper.getWritableDatabase().update(tableName, values, BaseColumns._ID + " = ?", whereArgs);
		return true;
	}
}
