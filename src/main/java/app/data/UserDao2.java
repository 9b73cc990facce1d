package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.ts.free.R;

public class UserDao2 {

	/**
	 * Returns null when no row has this id. Opens its own helper and closes it before returning.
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
		// The id is bound as an argument instead of being spliced into the SQL.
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
			// Group and phonebook ids are stored as ints, the other fields as strings.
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
		dbHelper.close();
		return result;
	}

	/**
	 * The caller owns dbHelper, so it is not closed here. Returns null when the table has no rows,
	 * else one entry per row.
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

		// name_s joins surname and name with no separator and serves only for sorting. For
		// example, surname "Ab" and name "Cd" sort as "AbCd".
		String newStr = "select  _id," + ctx.getResources().getString(R.string.tc_user_group_id) + ","
				+ ctx.getResources().getString(R.string.tc_user_name) + "," + ctx.getResources().getString(R.string.tc_user_surname) + ","
				+ ctx.getResources().getString(R.string.tc_user_tel_no) + ",(" + ctx.getResources().getString(R.string.tc_user_surname) + "||"
				+ ctx.getResources().getString(R.string.tc_user_name) + ") as name_s from " + tableName + " order by name_s";
		String result[] = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery(newStr, null);

		if ((c != null) && c.moveToFirst()) {
			// Sized to the row count and filled by cursor position, so every slot gets set.
			result = new String[c.getCount()];
			// each entry: id|surname|name|tel|group followed by a space
			do {
				// For example, id 7, surname "Ab", name "Cd", tel "123" and group 2 give
				// "7|Ab|Cd|123|2 ". A null column appears as the text "null".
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
