/*
 * Reads customer-group rows from the local SQLite database, taking the table and column names from
 * string resources rather than writing them inline. Each method creates its own DbHelper, runs one
 * query and copies what it needs out of the cursor. It then closes both the cursor and the helper,
 * so callers pass only a Context and keep no database handle afterwards.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.ts.free.R;

public class CustomerGroupDao {	
	
	/**
	 * Looks up one group by its _id. It copies _id as an int and the other four columns as strings
	 * into a ContentValues keyed by column name. If no row has that id, the returned ContentValues
	 * is empty rather than null, so callers must check for missing keys.
	 */
	public static ContentValues readRow(Context context, long id) {
		ContentValues values = new ContentValues();
		
			String table = context.getResources().getString(R.string.db_tbl_cugrp);
			String columns[] = new String[5];
			columns[0] = "_id";
			columns[1] = context.getResources().getString(R.string.tc_cugrp_const_id);
			columns[2] = context.getResources().getString(R.string.tc_cugrp_name);
			columns[3] = context.getResources().getString(R.string.tc_cugrp_is_default);
			columns[4] = context.getResources().getString(R.string.tc_cugrp_note);
			// The id is bound through the ? placeholder, so it never becomes part of the SQL text.
			String where_cl = "_id" + " = ?";
			String where_ar[] = new String[1];
			where_ar[0] = "" + id;
			String group_by = null;
			String having = null;
			String order_by = null;
			
			SQLiteOpenHelper dbHelper = new DbHelper(context);
			SQLiteDatabase db;
			db = dbHelper.getReadableDatabase();
			
			Cursor cursor = db.query(table, columns, where_cl, where_ar, group_by, having, order_by, null);

			if (cursor != null && cursor.moveToFirst()) {
				values.put("_id",  cursor.getInt(cursor.getColumnIndex("_id")));
				values.put(context.getResources().getString(R.string.tc_cugrp_const_id), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_const_id))));
				values.put(context.getResources().getString(R.string.tc_cugrp_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_name))));
				values.put(context.getResources().getString(R.string.tc_cugrp_is_default), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_is_default))));
				values.put(context.getResources().getString(R.string.tc_cugrp_note), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_note))));
				
			} 
			if (cursor != null) cursor.close();
			
			// The helper was created in this method, so it is closed here, after all values have
			// been copied out of the cursor.
			dbHelper.close();

		return values;
	}
	
	/**
	 * Returns the _id of a group whose default-flag column equals "1", or -1 when no row matches.
	 * The query has no ORDER BY, so if several rows carry the flag, the one returned is whichever
	 * the query yields first.
	 */
	public static long getDefaultId(Context context) {
		long id = -1;
			SQLiteOpenHelper dbHelper = new DbHelper(context);
			SQLiteDatabase db;
			
			String table = context.getResources().getString(R.string.db_tbl_cugrp);
			String columns[] = new String[3];
			columns[0] = "_id";
			columns[1] = context.getResources().getString(R.string.tc_cugrp_is_default);
			columns[2] = context.getResources().getString(R.string.tc_cugrp_const_id);
			String where_cl = context.getResources().getString(R.string.tc_cugrp_is_default) + " = ?";
			String where_ar[] = new String[1];
			where_ar[0] = "1";
			String group_by = null;
			String having = null;
			String order_by = null;
			db = dbHelper.getReadableDatabase();
			Cursor cursor = db.query(table, columns, where_cl, where_ar, group_by, having, order_by, null);
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndex("_id"));
			} 
			if (cursor != null) cursor.close();
			dbHelper.close();

		return id;
	}
}
