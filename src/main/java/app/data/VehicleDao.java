/*
 * Stores, lists, exports and imports vehicle rows in a SQLite table whose table and column names
 * come from string resources. Every method works on a DbHelper handed in by the caller and never
 * closes it; each method closes only the cursors it opens. exportVehicles builds one tagged string
 * per vehicle. It reads the vehicle's id, fetches the full row through readValues and
 * Base64-encodes each field between numbered tags. importVehicle takes elements carrying those
 * same numbered tags, decodes them back into typed values and inserts one row. The listing methods
 * return ContentRow objects, each pairing a row id with a ContentValues of selected columns.
 */
package app.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

/**
 * The Range suppression covers the lint check on getColumnIndex, which returns -1 for an absent
 * column. Each lookup below reads a column that its own query selects, either by name or through
 * *.
 */
@SuppressLint("Range")
public class VehicleDao {
	
	public static int rowCount = 0;
	public static int version = 1;
	
	//Delete operations
	public static boolean deleteAll(Activity context, DbHelper dbHelper) {
		String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int delete = db.delete(vehicleTable, null, null);
		// delete returns the number of rows removed, so this is true for any count.
		return delete >= 0;
	}
	
	/**
	 * Deletes the row with the given _id. It returns true whatever number of rows was removed, so
	 * the result does not show whether the id existed.
	 */
	public static boolean deleteById(long id, Activity context, DbHelper dbHelper) {
		String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
		String[] whereArgs = new String[1];
		whereArgs[0] = "" + id;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(vehicleTable, "_id = ?", whereArgs);
		return true;
	}
	
	/**
	 * Removes every vehicle whose owner column equals ownerId; an owner with no vehicles leaves
	 * the table unchanged.
	 */
	public static void deleteByOwner(long ownerId, Activity context, DbHelper dbHelper) {
		String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
		String columns = context.getString(R.string.tc_veh_owner_id);
		String[] whereArgs = new String[1];
		whereArgs[0] = "" + ownerId;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(vehicleTable, columns + " = ?", whereArgs);
	}
	
	
	
	//Update operations
	public static boolean updateById(long id, ContentValues values, Activity context, DbHelper dbHelper) {
		String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
		String[] whereArgs = new String[1];
		whereArgs[0] = "" + id;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update(vehicleTable, values, "_id = ?", whereArgs);
		return true;
	}

	//Insert operations
	public static long insertVehicle(ContentValues values, Activity context, DbHelper dbHelper) {	
		long value = -1;
		
		String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		value = db.insertOrThrow(vehicleTable, null, values);
			
		return value;
	}
	
	/**
	 * Rebuilds one vehicle from the elements of an import block. Each element is matched by its
	 * numbered opening tag, 0 to 8, the same numbers exportVehicles writes. The text from after
	 * the first '>' to the end of the element is Base64-decoded and, for numeric columns, parsed
	 * as a Long or an Integer. Elements with any other prefix are skipped, and a repeated tag
	 * overwrites the earlier value because ContentValues.put replaces by key.
	 */
	public static void importVehicle(Activity context, DbHelper dbHelper, long ownerId, String[] vehicleString) {
		
		ContentValues values = new ContentValues();
		
		String lt = context.getResources().getString(R.string.lt);
		String gt = context.getResources().getString(R.string.gt);
		String vehicleTag = lt + "0" + gt;
		String typeTag = lt + "1" + gt;
		String registrationNoTag = lt + "2" + gt;
		String mileageTag = lt + "3" + gt;
		String oilChangeTsTag = lt + "4" + gt;
		String techInspTsTag = lt + "5" + gt;
		String productionYearTag = lt + "6" + gt;
		String brandTypeTag = lt + "7" + gt;
		String noteTag = lt + "8" + gt;
		
		// Any exception ends the import of this vehicle silently, whether it comes from parsing a
		// decoded number or from insertOrThrow. Nothing is inserted and the caller is not told.
		try {	
			
			values.put(context.getResources().getString(R.string.tc_id), ownerId);
			
			Long long1;
			Integer int1;
			for (String vehicleRow : vehicleString) {
				// Tag 0 holds the owner id, which exportVehicles writes under that number, so its
				// decoded value goes to the owner column.
				if (vehicleRow.startsWith(vehicleTag)) {							
					long1 = new Long(BackupManager2.decodeBase64(vehicleRow.substring(vehicleRow.indexOf(">") + 1, vehicleRow.length())));
					values.put(context.getResources().getString(R.string.tc_veh_owner_id), long1);
				} else if (vehicleRow.startsWith(typeTag)) {
					int1 = new Integer(BackupManager2.decodeBase64(vehicleRow.substring(vehicleRow.indexOf(">") + 1, vehicleRow.length())));
					values.put(context.getResources().getString(R.string.tc_veh_type), int1);
				} else if (vehicleRow.startsWith(registrationNoTag)) {
					values.put(context.getResources().getString(R.string.tc_veh_registration_no), BackupManager2.decodeBase64(vehicleRow.substring(vehicleRow.indexOf(">") + 1, vehicleRow.length())));
				} else if (vehicleRow.startsWith(mileageTag)) {
					int1 = new Integer(BackupManager2.decodeBase64(vehicleRow.substring(vehicleRow.indexOf(">") + 1, vehicleRow.length())));
					values.put(context.getResources().getString(R.string.tc_veh_mileage), int1);
				} else if (vehicleRow.startsWith(oilChangeTsTag)) {
					long1 = new Long(BackupManager2.decodeBase64(vehicleRow.substring(vehicleRow.indexOf(">") + 1, vehicleRow.length())));
					values.put(context.getResources().getString(R.string.tc_veh_oil_change_ts), long1);
				} else if (vehicleRow.startsWith(techInspTsTag)) {
					long1 = new Long(BackupManager2.decodeBase64(vehicleRow.substring(vehicleRow.indexOf(">") + 1, vehicleRow.length())));
					values.put(context.getResources().getString(R.string.tc_veh_tech_insp_ts), long1);
				} else if (vehicleRow.startsWith(productionYearTag)) {
					int1 = new Integer(BackupManager2.decodeBase64(vehicleRow.substring(vehicleRow.indexOf(">") + 1, vehicleRow.length())));
					values.put(context.getResources().getString(R.string.tc_veh_prod_year), int1);
				} else if (vehicleRow.startsWith(brandTypeTag)) {
					values.put(context.getResources().getString(R.string.tc_veh_brand_type), BackupManager2.decodeBase64(vehicleRow.substring(vehicleRow.indexOf(">") + 1, vehicleRow.length())));
				} else if (vehicleRow.startsWith(noteTag)) {
					values.put(context.getResources().getString(R.string.tc_veh_note), BackupManager2.decodeBase64(vehicleRow.substring(vehicleRow.indexOf(">") + 1, vehicleRow.length())));
				}
			}
			
			// The row is inserted only after every element has been scanned, so the fields can
			// arrive in any order.
			insertVehicle(values, context, dbHelper);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reassigns all vehicles of oldOwnerId to newOwnerId in one UPDATE. Rows of other owners are
	 * untouched, and when no row matches, nothing changes.
	 */
	public static void changeOwner(long oldOwnerId, long newOwnerId, Activity context, DbHelper dbHelper) {
		String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
		String where_clause = context.getResources().getString(R.string.tc_veh_owner_id) + " = ?";
		String[] where_args = new String[1];
		where_args[0] = "" + oldOwnerId;
		
		ContentValues values = new ContentValues();
		values.clear();
		values.put(context.getResources().getString(R.string.tc_veh_owner_id), newOwnerId);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update(vehicleTable, values, where_clause, where_args);
	}
	
	/**
	 * Returns every vehicle of ownerId with all nine data columns, ordered by registration number.
	 * The list is empty, not null, when the owner has none.
	 */
	public static ArrayList<ContentRow> listByOwner(Activity context, DbHelper dbHelper, long ownerId) {

		ArrayList<ContentRow> rowList = new ArrayList<ContentRow>();

			String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
			String[] columns = new String[] {"*"};
			String selection = context.getString(R.string.tc_veh_owner_id) + " = ?";
			String[] selectionArgs = {"" + ownerId};
			String groupBy = null;
			String having = null;
			String orderBy = context.getResources().getString(R.string.tc_veh_registration_no);
			SQLiteDatabase vehicleDb = dbHelper.getWritableDatabase();
			Cursor cursor = vehicleDb.query(vehicleTable, columns, selection, selectionArgs, groupBy, having, orderBy, null);

			int i = 0;
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));
					ContentValues values = new ContentValues();
					values.put(context.getResources().getString(R.string.tc_veh_owner_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_owner_id))));
					values.put(context.getResources().getString(R.string.tc_veh_type), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_type))));
					values.put(context.getResources().getString(R.string.tc_veh_registration_no), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_registration_no))));
					values.put(context.getResources().getString(R.string.tc_veh_mileage), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_mileage))));
					values.put(context.getResources().getString(R.string.tc_veh_oil_change_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_oil_change_ts))));
					values.put(context.getResources().getString(R.string.tc_veh_tech_insp_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_tech_insp_ts))));
					values.put(context.getResources().getString(R.string.tc_veh_prod_year), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_prod_year))));
					values.put(context.getResources().getString(R.string.tc_veh_brand_type), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_brand_type))));
					values.put(context.getResources().getString(R.string.tc_veh_note), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_note))));
					
					ContentRow row = new ContentRow(id, values);
					// i always equals the list size here, so add(i, row) appends and keeps the
					// query order.
					rowList.add(i, row);
					
					i++;
				} while (cursor.moveToNext());
			}

			if (cursor != null) cursor.close();

		return rowList;
	}
	
	/**
	 * Lists all vehicles with the earliest oil-change timestamp first. Each ContentRow holds only
	 * type, registration number and owner, with the id as the row key; the timestamp used for
	 * sorting is not copied into the values.
	 */
	public static ArrayList<ContentRow> listByOilChange(Activity context, DbHelper dbHelper) {

		ArrayList<ContentRow> rowList = new ArrayList<ContentRow>();

			String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
			String[] columns = new String[4];
			columns[0] = context.getString(R.string.tc_id);
			columns[1] = context.getString(R.string.tc_veh_type);
			columns[2] = context.getString(R.string.tc_veh_registration_no);
			columns[3] = context.getString(R.string.tc_veh_owner_id);
			SQLiteDatabase vehicleDb = dbHelper.getWritableDatabase();
			String groupBy = null;
			String having = null;
			String orderBy = context.getResources().getString(R.string.tc_veh_oil_change_ts) + " ASC";
			Cursor cursor = vehicleDb.query(vehicleTable, columns, null, null, groupBy, having, orderBy, null);

			int i = 0;
			if (cursor != null && cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));
					ContentValues values = new ContentValues();
					values.put(context.getResources().getString(R.string.tc_veh_owner_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_owner_id))));
					values.put(context.getResources().getString(R.string.tc_veh_type), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_type))));
					values.put(context.getResources().getString(R.string.tc_veh_registration_no), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_registration_no))));
					ContentRow row = new ContentRow(id, values);
					rowList.add(i, row);
					i++;
				} while (cursor.moveToNext());
			}

			if (cursor != null) cursor.close();

		return rowList;
	}
	
	/**
	 * Returns the registration number of vehicle vehId, or the empty string when no row has that
	 * id. A row whose column is SQL NULL yields null from getString.
	 */
	public static String getRegistrationNo(long vehId, Context context, DbHelper dbHelper) {
		String regNo = "";
		
			String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
			String[] columns = new String[1];
			columns[0] = context.getResources().getString(R.string.tc_veh_registration_no);
			String where_clause = context.getResources().getString(R.string.tc_id) + " = ?";
			String[] where_args = new String[1];
			where_args[0] = "" + vehId;
			String group_by = null;
			String having = null;
			String order_by = null;
			SQLiteDatabase vehicleDb = dbHelper.getWritableDatabase();
			Cursor cursor = vehicleDb.query(vehicleTable, columns, where_clause, where_args, group_by, having, order_by, null);

			if (cursor != null && cursor.moveToFirst()) {
				regNo = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_registration_no)));
			}

			if (cursor != null) cursor.close();

		return regNo;
	}
	
	//Generate export string
	public static ArrayList<String> exportVehicles(Context context, DbHelper dbHelper) {
		ArrayList<String> vehicleList = new ArrayList<String>();
		int a = 0;
		
			String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
			// This resource text is used only inside the header written ahead of the first
			// vehicle; the columns actually queried are in selection_args.
			String columns = context.getResources().getString(R.string.a43f);
			String selections = null;
			String[] selection_args = {context.getResources().getString(R.string.tc_id)};
			String group_by = null;
			String having = null;
			String order_by = null;
			// selection_args is passed in the columns position, so the query selects just the id
			// column of every row, in no set order.
			Cursor cursor = dbHelper.getWritableDatabase().query(vehicleTable, selection_args, selections, null, group_by, having, order_by, null);

			String lt = context.getResources().getString(R.string.lt);
			String nlt = context.getResources().getString(R.string.nlt);
			String gt = context.getResources().getString(R.string.gt);
			String dr = context.getResources().getString(R.string.dr);
			String ndr = context.getResources().getString(R.string.ndr);
			// header is only written before the first vehicle
			String vehicleTag = context.getResources().getString(R.string.ltt) + columns + context.getResources().getString(R.string.nltt);			
			String typeTag = "";
			String registrationNoTag = "";
			String mileageTag = "";
			String oilChangeTsTag = "";
			String techInspTsTag = "";
			String productionYearTag = "";
			String brandTypeTag = "";
			String noteTag = "";
			String ownerIdTag = "";
			
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Long long1 = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
					// Each vehicle block opens with dr, its id and gt; for example, id 12 adds dr
					// + "12" + gt.
					vehicleTag += dr + long1 + gt;

					ContentValues values = readValues(long1, context, dbHelper);
					ContentRow row = new ContentRow(long1, values);

					// Each field is turned into text with "" + value, so a null column is encoded
					// as the text null. The encoded value is wrapped as lt n gt … nlt n gt, with n
					// from 0 to 8, and importVehicle matches these same numbers.
					ownerIdTag += lt + "0" + gt + BackupManager2.encodeBase64("" + row.getValues().getAsLong(context.getResources().getString(R.string.tc_veh_owner_id))) + nlt + "0" + gt;
					typeTag += lt + "1" + gt + BackupManager2.encodeBase64("" + row.getValues().getAsString(context.getResources().getString(R.string.tc_veh_type))) + nlt + "1" + gt;
					registrationNoTag += lt + "2" + gt + BackupManager2.encodeBase64("" + row.getValues().getAsString(context.getResources().getString(R.string.tc_veh_registration_no))) + nlt + "2" + gt;
					mileageTag += lt + "3" + gt + BackupManager2.encodeBase64("" + row.getValues().getAsInteger(context.getResources().getString(R.string.tc_veh_mileage))) + nlt + "3" + gt;
					oilChangeTsTag += lt + "4" + gt + BackupManager2.encodeBase64("" + row.getValues().getAsLong(context.getResources().getString(R.string.tc_veh_oil_change_ts))) + nlt + "4" + gt;
					techInspTsTag += lt + "5" + gt + BackupManager2.encodeBase64("" + row.getValues().getAsLong(context.getResources().getString(R.string.tc_veh_tech_insp_ts))) + nlt + "5" + gt;
					productionYearTag += lt + "6" + gt + BackupManager2.encodeBase64("" + row.getValues().getAsInteger(context.getResources().getString(R.string.tc_veh_prod_year))) + nlt + "6" + gt;
					brandTypeTag += lt + "7" + gt + BackupManager2.encodeBase64("" + row.getValues().getAsString(context.getResources().getString(R.string.tc_veh_brand_type))) + nlt + "7" + gt;
					noteTag += lt + "8" + gt + BackupManager2.encodeBase64("" + row.getValues().getAsString(context.getResources().getString(R.string.tc_veh_note))) + nlt + "8" + gt;

					// Fields are appended in tag order 0 to 8, and the block is then closed with
					// ndr.
					vehicleTag += ownerIdTag;
					vehicleTag += typeTag;
					vehicleTag += registrationNoTag;
					vehicleTag += mileageTag;
					vehicleTag += oilChangeTsTag;
					vehicleTag += techInspTsTag;
					vehicleTag += productionYearTag;
					vehicleTag += brandTypeTag;
					vehicleTag += noteTag;
					
					vehicleTag += ndr;
					vehicleList.add(a, vehicleTag);

					// Every accumulator is cleared because each was built with +=; leaving one
					// would carry this vehicle's text into the next block.
					vehicleTag = "";
					typeTag = "";
					registrationNoTag = "";
					mileageTag = "";
					oilChangeTsTag = "";
					techInspTsTag = "";
					productionYearTag = "";
					brandTypeTag = "";
					noteTag = "";
					ownerIdTag = "";

					a += 1;
				} while (cursor.moveToNext());
			} else vehicleList = null;

			if (cursor != null) cursor.close();

		return vehicleList;
	}
	
	/**
	 * Reads all nine data columns of vehicle vehId into a ContentValues keyed by column name. It
	 * returns null when no row has that id, unlike CustomerGroupDao.readRow, which returns an
	 * empty object.
	 */
	public static ContentValues readValues(long vehId, Context context, DbHelper dbHelper) {
		ContentValues values = new ContentValues();
		
			String vehicleTable = context.getResources().getString(R.string.tbl_vehicle);
			// This array is passed as the column list and selects every column.
			String[] selection_args = {"*"};
			String selection = context.getResources().getString(R.string.tc_id) + " = ?";
			String[] selectionArgs = new String[1];
			selectionArgs[0] = "" + vehId;
			String group_by = null;
			String having = null;
			String order_by = null;
			Cursor cursor = dbHelper.getWritableDatabase().query(vehicleTable, selection_args, selection, selectionArgs, group_by, having, order_by, null);

			if (cursor != null && cursor.moveToFirst()) {			
				values.put(context.getResources().getString(R.string.tc_veh_owner_id), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_owner_id))));
				values.put(context.getResources().getString(R.string.tc_veh_type), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_type))));
				values.put(context.getResources().getString(R.string.tc_veh_registration_no), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_registration_no))));
				values.put(context.getResources().getString(R.string.tc_veh_mileage), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_mileage))));
				values.put(context.getResources().getString(R.string.tc_veh_oil_change_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_oil_change_ts))));
				values.put(context.getResources().getString(R.string.tc_veh_tech_insp_ts), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_tech_insp_ts))));
				values.put(context.getResources().getString(R.string.tc_veh_prod_year), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_prod_year))));
				values.put(context.getResources().getString(R.string.tc_veh_brand_type), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_brand_type))));
				values.put(context.getResources().getString(R.string.tc_veh_note), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_veh_note))));
			} else values = null;

			if (cursor != null) cursor.close();

		return values;
	}
		
}
