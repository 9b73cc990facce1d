/*
 * Reads and writes rows of the custom group table through the writable database of DbHelper, with
 * table and column names taken from string resources. exportGroupsAsStrings turns each row into
 * one marker-delimited string with Base64 field values, and restoreGroup parses such fields back
 * into a row it inserts. The list readers wrap each row as a ContentRow of id plus ContentValues,
 * ordered by list position, then const id, then name ignoring case. getServantIconRes maps a const
 * id to one of fifteen selector drawables. setDefaultGroup keeps a single row flagged as default.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomGroupDao {
	/**
	 * Sixteen values: -1 first, then each of 0 to 14 exactly once.
	 */
	public static int SORT_KEYS[] = {-1, 6, 0, 11, 8, 4, 14, 13, 7, 3, 9, 1, 2, 5, 12, 10};
	
	///Backup and restore
	public static  ArrayList<String> exportGroupsAsStrings(Context context, DbHelper dbHelper){
 		ArrayList<String> results = new ArrayList<>();
 		String table = context.getResources().getString(R.string.db_tbl_cugrp);
 		String opear = context.getResources().getString(R.string.a2f);
 		// Only ids are queried here; each row's fields then come from getGroupValuesById, which
 		// means one extra query per group.
 		String[] columns = {context.getResources().getString(R.string.tc_id)};
 		String sql = "";
 		int recordIndex = 0;
 		SQLiteDatabase db = dbHelper.getWritableDatabase();
 		Cursor cursor = db.query(table, columns, null, null, null, null, null, null);
 		String oparan 	= 	context.getResources().getString(R.string.lt);
		String clparan  = 	context.getResources().getString(R.string.nlt);
		String nbrkt	  = context.getResources().getString(R.string.gt);
		String orecd	  = context.getResources().getString(R.string.dr);
		String clrecd 	= 	context.getResources().getString(R.string.ndr);
		// Only the first record string carries this header, because sql is reset to "" after each
		// record.
		sql = 		context.getResources().getString(R.string.ltt) + opear + context.getResources().getString(R.string.nltt);  
 		if (cursor != null && cursor.moveToFirst()) {    
 			do {
 				long id = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
 				sql += orecd + id + nbrkt;  
 				ContentValues values = getGroupValuesById(id, context, dbHelper);
 				ContentRow cRow = new ContentRow(id, values);
 				// Each field is wrapped as opening marker, index, bracket, Base64 text, closing
 				// marker, index, bracket. The "" + joins turn a null value into the text "null",
 				// e.g. a missing note exports as Base64 of "null".
 				sql += oparan + "0" + nbrkt + BackupManager2.encodeBase64("" + cRow.getValues().getAsString(context.getResources().getString(R.string.tc_cugrp_name))) + clparan + "0" + nbrkt;
 				sql += oparan + "1" + nbrkt + BackupManager2.encodeBase64("" + cRow.getValues().getAsString(context.getResources().getString(R.string.tc_cugrp_note))) + clparan + "1" + nbrkt;
 				sql += oparan + "2" + nbrkt + BackupManager2.encodeBase64(cRow.getValues().getAsInteger(context.getResources().getString(R.string.tc_cugrp_is_default)) + "") + clparan + "2" + nbrkt;
 				sql += oparan + "3" + nbrkt + BackupManager2.encodeBase64(cRow.getValues().getAsInteger(context.getResources().getString(R.string.tc_cugrp_available))   + "") + clparan + "3" + nbrkt;
 				sql += oparan + "4" + nbrkt + BackupManager2.encodeBase64(cRow.getValues().getAsInteger(context.getResources().getString(R.string.tc_cugrp_const_id))  + "") + clparan + "4" + nbrkt;
 				sql += oparan + "5" + nbrkt + BackupManager2.encodeBase64(cRow.getValues().getAsInteger(context.getResources().getString(R.string.tc_grp_list_position))   + "") + clparan + "5" + nbrkt; 
 				sql += clrecd;
 				// recordIndex always equals the list size, so this appends.
 				results.add(recordIndex++, sql);
 				sql = "";
 			} while (cursor.moveToNext());
 		}else{
 			// An empty table yields null rather than an empty list, so callers must check for
 			// null.
 			results = null;
 		}	 
 		if(cursor != null)
 			cursor.close(); 
 		return results;
	}
	
	/**
	 * Takes the first row whose is_default flag is 1. If no row has it, the result is an empty
	 * ContentValues. List position is not copied.
	 */
	public static ContentValues getDefaultGroupValues(Context context, DbHelper dbHelper){
	   	String table = context.getResources().getString(R.string.db_tbl_cugrp);
	 	ContentValues values = new ContentValues();
	 	String[] columns  = {"*"};
	 	String where = context.getResources().getString(R.string.tc_cugrp_is_default) + " = ?";
 		String[] whereArgs = {1 + ""};
 		SQLiteDatabase db = dbHelper.getWritableDatabase();
 		Cursor cursor = db.query(table, columns, where, whereArgs, null, null, null, null);
 		if (cursor != null && cursor.moveToFirst()) {    
 			values.put(context.getResources().getString(R.string.tc_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
 			values.put(context.getResources().getString(R.string.tc_cugrp_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_name))));
 			values.put(context.getResources().getString(R.string.tc_cugrp_note),  cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_note))));
 			values.put(context.getResources().getString(R.string.tc_cugrp_is_default),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_is_default))));
 			values.put(context.getResources().getString(R.string.tc_cugrp_available),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_available))));
 			values.put(context.getResources().getString(R.string.tc_cugrp_const_id),cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_const_id))));
 		}
 		if(cursor != null)
 			cursor.close();
 		return values;
	}

	public static  long insertGroup(ContentValues values, Activity activity, DbHelper dbHelper){
    	String table = activity.getResources().getString(R.string.db_tbl_cugrp);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns the new row id. insertOrThrow throws on failure, e.g. when a row with the same
		// id already exists.
		return db.insertOrThrow(table, null, values);
	}
	
	/**
	 * Deletes rows whose tc_rdb_id column is -1. This is the same column clearConstIds sets to -1
	 * on every row.
	 */
	public static  void deleteTemporaryGroup(Activity activity, DbHelper dbHelper){
    	String table = activity.getResources().getString(R.string.db_tbl_cugrp);
		String key = activity.getResources().getString(R.string.tc_rdb_id);
		String whereClause = "";
		String[] whereArgs = null;
    	whereClause = key  + " = ?";		
    	whereArgs = new String[] {-1 + ""};
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(table, whereClause, whereArgs);
	}
	
	public static  boolean deleteAllGroups(Activity activity, DbHelper dbHelper){
    	String table = activity.getResources().getString(R.string.db_tbl_cugrp);
    	String whereClause = null;
    	String[] whereArgs = null; 		
	 	SQLiteDatabase db = dbHelper.getWritableDatabase();		
		// With a null where clause every row is deleted and the count returned.
		return db.delete(table, whereClause, whereArgs) >= 0;
	}
	
	/**
	 * Order matters: the first update clears the flag on every row, then the second sets it only
	 * on groupId. In reverse order the chosen row would lose its flag. If groupId matches no row,
	 * no default remains, and the two updates are not wrapped in a transaction.
	 */
	public static  void setDefaultGroup(Context context, DbHelper dbHelper, long groupId){
		String whereClause = null;
    	String table = context.getResources().getString(R.string.db_tbl_cugrp);
		ContentValues values = new ContentValues();
		values.put(context.getResources().getString(R.string.tc_cugrp_is_default), 0);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update(table, values, whereClause, null);
		values.clear();
		///The default group list is also available
		values.put(context.getResources().getString(R.string.tc_cugrp_is_default), 1);
		values.put(context.getResources().getString(R.string.tc_cugrp_available),   1);
		String whereClause2 = "_id = ?";
		String[] whereArgs2 = {groupId + ""};
		db.update(table, values, whereClause2, whereArgs2);
	}
	
	
	/**
	 * Copies the note and is_default but not list position. An empty table gives null, unlike
	 * getGroupRecords.
	 */
	public static  ArrayList<ContentRow> getAllGroupsOrdered(Activity activity , DbHelper dbHelper){
		Long id = null;
 		ContentValues values = null;
 		ContentRow cRow = null;
 		ArrayList<ContentRow> groupRows = new ArrayList<>();
    	String table = activity.getResources().getString(R.string.db_tbl_cugrp);
 		String columns[] = {"*"};
 		// COLLATE NOCASE applies only to the name, e.g. with equal position and const id, "alpha"
 		// sorts before "Beta".
 		String orderBy = activity.getResources().getString(R.string.tc_grp_list_position) +  "," +  activity.getResources().getString(R.string.tc_cugrp_const_id) + "," + activity.getResources().getString(R.string.tc_cugrp_name) + " COLLATE NOCASE";
 		int rowPosition = 0;
 		SQLiteDatabase db = dbHelper.getWritableDatabase();
 		Cursor cursor = db.query(table, columns, null, null, null, null, orderBy, null);
 		if (cursor != null && cursor.moveToFirst()) {    
 			do {
 				id  = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
 				values = new ContentValues();
 				values.put(activity.getResources().getString(R.string.tc_cugrp_name), 				 cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_cugrp_name))));
 				values.put(activity.getResources().getString(R.string.tc_cugrp_note), 				 cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_cugrp_note))));
 				values.put(activity.getResources().getString(R.string.tc_cugrp_is_default), 		 cursor.getInt   (cursor.getColumnIndex(activity.getResources().getString(R.string.tc_cugrp_is_default))));
 				values.put(activity.getResources().getString(R.string.tc_cugrp_available), 		 cursor.getInt   (cursor.getColumnIndex(activity.getResources().getString(R.string.tc_cugrp_available))));
 				values.put(activity.getResources().getString(R.string.tc_cugrp_const_id), 	 	 cursor.getInt   (cursor.getColumnIndex(activity.getResources().getString(R.string.tc_cugrp_const_id))));
 				cRow = new ContentRow(id, values);
 				groupRows.add(rowPosition++, cRow);
 			} while (cursor.moveToNext());
 		}else{
 			groupRows = null;
 		}
 		if(cursor != null)
 			cursor.close();
 		
 		return groupRows;
	}

 	///Loads only the columns needed for listing groups
	public static  ArrayList<ContentRow> getGroupRecords(Context context, DbHelper dbHelper){
		// Returns an empty list, never null, for an empty table. getConstIdToIconMap and
		// getIdToNameMap rely on this when they iterate the result. Only the listed columns are
		// read, so the note and is_default are absent from each row.
		Long id = null;
 		ContentValues values = null;
 		ContentRow cRow = null;
 		ArrayList<ContentRow> groupRows = new ArrayList<>();
    	String table = context.getResources().getString(R.string.db_tbl_cugrp);
 		String columns[] = {	context.getResources().getString(R.string.tc_id), 			 
 								context.getResources().getString(R.string.tc_cugrp_name),
 								context.getResources().getString(R.string.tc_cugrp_const_id), 	 
 								context.getResources().getString(R.string.tc_cugrp_available),
 								context.getResources().getString(R.string.tc_grp_list_position)
 							};
 		String orderBy = context.getResources().getString(R.string.tc_grp_list_position) +  "," +  context.getResources().getString(R.string.tc_cugrp_const_id) + "," + context.getResources().getString(R.string.tc_cugrp_name) + " COLLATE NOCASE";
 		///order by position, const_id, abc group names
 		int rowPosition = 0;
 		SQLiteDatabase db = dbHelper.getWritableDatabase();
 		Cursor cursor = db.query(table, columns, null, null, null, null, orderBy, null);
 		if (cursor != null && cursor.moveToFirst()) {    
 			do {
 				id  = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
 				values = new ContentValues();
 				values.put(context.getResources().getString(R.string.tc_cugrp_name),  cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_name))));
 				values.put(context.getResources().getString(R.string.tc_cugrp_const_id),  cursor.getInt   (cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_const_id))));
 				values.put(context.getResources().getString(R.string.tc_cugrp_available), cursor.getInt   (cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_available))));
 				values.put(context.getResources().getString(R.string.tc_grp_list_position),cursor.getInt   (cursor.getColumnIndex(context.getResources().getString(R.string.tc_grp_list_position))));
 				cRow = new ContentRow(id, values);
 				groupRows.add(rowPosition++, cRow);
 			} while (cursor.moveToNext());
 		}	   
 		if(cursor != null)
 			cursor.close();
 		return groupRows;
	}
	
	/**
	 * Keys are group row ids, and each value is the drawable chosen from that row's const id.
	 */
	public static  HashMap<Long, Integer> getConstIdToIconMap(Context context, DbHelper dbHelper){
		HashMap<Long, Integer> customGroupDrawables = new HashMap<>();
		ArrayList<ContentRow> groups = getGroupRecords(context, dbHelper);
		for(ContentRow row : groups){
			// getAsInteger is unboxed into an int, so a row with a null const id throws
			// NullPointerException.
			customGroupDrawables.put(row.getId(), new Integer(getServantIconRes(context, row.getValues().getAsInteger(context.getResources().getString(R.string.tc_cugrp_const_id)))));
		}
		return customGroupDrawables;
	}
	
	public static  HashMap<Long, String> getIdToNameMap(Context context, DbHelper dbHelper){
		HashMap<Long, String> customGroupNames = new HashMap<>();
		ArrayList<ContentRow> groups = getGroupRecords(context, dbHelper);
		for(ContentRow row : groups){
			// A null name is stored as a null map value.
			customGroupNames.put(row.getId(), row.getValues().getAsString(context.getResources().getString(R.string.tc_cugrp_name)));
		}
		return customGroupNames;
	}

	/**
	 * Returns null when no row has this id. Unlike getAllGroupsOrdered, the result includes list
	 * position.
	 */
	public static  ContentValues getGroupValuesById(long id, Context context, DbHelper dbHelper){
		ContentValues cValues = null;
    	String table = context.getResources().getString(R.string.db_tbl_cugrp);
 		String[] columns = {"*"};
 		String whereClause = context.getResources().getString(R.string.tc_id) + " = ?";
 		String[] whereArg  = {id  + ""};
 		SQLiteDatabase db = dbHelper.getWritableDatabase();
 		Cursor cursor = db.query(table, columns, whereClause, whereArg, null, null, null, null);
 		if (cursor != null && cursor.moveToFirst()) {   
 			cValues = new ContentValues(); 
 			cValues.put(context.getResources().getString(R.string.tc_cugrp_name), 		    cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_name))));
 			cValues.put(context.getResources().getString(R.string.tc_cugrp_note),   		cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_note))));
 			cValues.put(context.getResources().getString(R.string.tc_cugrp_is_default),	cursor.getInt   (cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_is_default))));
 			cValues.put(context.getResources().getString(R.string.tc_cugrp_available),		cursor.getInt   (cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_available))));
 			cValues.put(context.getResources().getString(R.string.tc_cugrp_const_id),		cursor.getInt   (cursor.getColumnIndex(context.getResources().getString(R.string.tc_cugrp_const_id))));
 			cValues.put(context.getResources().getString(R.string.tc_grp_list_position),	cursor.getInt   (cursor.getColumnIndex(context.getResources().getString(R.string.tc_grp_list_position))));
 		}
 		if(cursor != null)
 			cursor.close();
 		return cValues;
	}
	
	
	/**
	 * Checks the fifteen integer resources in order and keeps the first match. Any other value
	 * falls back to service1_selector. A single call can read resources up to fifteen times.
	 */
	public static int getServantIconRes(Context context, int servantConstValue){
		int drawable = R.drawable.service1_selector;
		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT1_CONST_ID))
			drawable = R.drawable.service1_selector;
		else	if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT2_CONST_ID))
			drawable = R.drawable.service2_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT3_CONST_ID))
			drawable = R.drawable.service3_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT4_CONST_ID))
			drawable = R.drawable.service4_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT5_CONST_ID))
			drawable = R.drawable.service5_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT6_CONST_ID))
			drawable = R.drawable.service6_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT7_CONST_ID))
			drawable = R.drawable.service7_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT8_CONST_ID))
			drawable = R.drawable.service8_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT9_CONST_ID))
			drawable = R.drawable.service9_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT10_CONST_ID))
			drawable = R.drawable.service10_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT11_CONST_ID))
			drawable = R.drawable.service11_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT12_CONST_ID))
			drawable = R.drawable.service12_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT13_CONST_ID))
			drawable = R.drawable.service13_selector;	
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT14_CONST_ID))
			drawable = R.drawable.service14_selector;
		else		if(servantConstValue == context.getResources().getInteger(R.integer.SERVANT15_CONST_ID))
			drawable = R.drawable.service15_selector;
		return drawable;
	}
	
	/**
	 * Sets tc_rdb_id to -1 on every row, which makes all of them match deleteTemporaryGroup.
	 */
	public static void clearConstIds(Activity activity, DbHelper dbHelper){
		String table = activity.getResources().getString(R.string.db_tbl_cugrp);
		ContentValues cv = new ContentValues();
		cv.put(activity.getResources().getString(R.string.tc_rdb_id), -1);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update(table, cv, null, null);
	}
	
	/**
	 * Each dataInfo entry is matched by its opening marker plus field index, and the value decoded
	 * is everything after the first ">" in the entry. Entries that match no index are ignored. Any
	 * exception, such as a non-numeric decoded flag, discards the whole row, and nothing is
	 * inserted.
	 */
	public static  void restoreGroup(Activity activity, DbHelper dbHelper, long groupId, String[] dataInfo, boolean overwrite){
		ContentValues values = null;
		values = new ContentValues();
		values.clear();
		String oparan 	= 	activity.getResources().getString(R.string.lt);
		String nbrkt	  = activity.getResources().getString(R.string.gt);
		try{
			// The id is put explicitly so the restored row keeps groupId. insertGroup runs outside
			// the try, so an insert failure such as a duplicate id propagates to the caller.
			values.put(activity.getResources().getString(R.string.tc_id), groupId);
			for(String entry : dataInfo){
				if(entry.startsWith(oparan + "0" + nbrkt)){
					values.put(activity.getResources().getString(R.string.tc_cugrp_name),BackupManager2. decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
				}else if(entry.startsWith(oparan + "1" + nbrkt)){
					values.put(activity.getResources().getString(R.string.tc_cugrp_note), BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
				}else if(entry.startsWith(oparan + "2" + nbrkt)){
					// new Integer parses the decoded text and throws NumberFormatException for
					// input like "null", which export writes for a missing value.
					values.put(activity.getResources().getString(R.string.tc_cugrp_is_default), new Integer(BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length()))));
				}else if(entry.startsWith(oparan + "3" + nbrkt)){
					values.put(activity.getResources().getString(R.string.tc_cugrp_available),new Integer(BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length()))));
				}else if(entry.startsWith(oparan + "4" + nbrkt)){
					values.put(activity.getResources().getString(R.string.tc_cugrp_const_id),new Integer(BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length()))));
				}else if(entry.startsWith(oparan + "5" + nbrkt)){
					values.put(activity.getResources().getString(R.string.tc_grp_list_position),new Integer(BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length()))));
				}
			}			
		}catch(Exception e){
			values = null;
		}
		if(values != null)
			insertGroup(values, activity, dbHelper);
	}
	
	/**
	 * Returns true however many rows changed. An id matching no row leaves the table as it was.
	 */
	public static boolean updateGroup(long id, ContentValues values, Activity context, DbHelper dbHelper){
		String table = context.getResources().getString(R.string.db_tbl_cugrp);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
	    String whereClause = "_id = ?";
	    String[] whereArgs = {id + ""};
        // The keys in values must be column names of the group table, and only the columns present
        // are changed.
        db.update(table, values, whereClause, whereArgs);
		return true;
	}
}
