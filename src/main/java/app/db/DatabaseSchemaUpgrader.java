/*
 * Upgrades an existing SQLite schema in place through createTables, which switches triggers off
 * and creates missing tables. It then adds missing columns, seeds absent config rows, rewrites
 * message templates, turns reservation durations into end times, migrates the backup path and
 * switches triggers back on. The helpers shown test current state before changing anything, so a
 * second run skips tables, columns, config rows, templates and reservations already handled. Step
 * order matters: the end-time columns are added before the durations are converted into them.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.DbTriggers;

public class DatabaseSchemaUpgrader
{

	/**
	 * A row counts as present whenever queryConfigValue returns non-null, so an existing value is
	 * never overwritten. insertOrThrow lets a failed insert throw, and the result is always true.
	 */
	private boolean insertConfigIfAbsent(Context context, DbHelper dbHelper, final String PARAM_NAME, final String DEFAULT_PARAM_VALUE)
	{
		if(ConfigDbSetup.queryConfigValue(context, PARAM_NAME) == null) //<- if the param exists, nothing is done
		{
			final String CFG_TBLNAME = context.getString(R.string.db_tbl_config);
			ContentValues insertMap = new ContentValues();
			insertMap.clear();
			insertMap.put(context.getString(R.string.tc_cfg_param_name), PARAM_NAME);
			insertMap.put(context.getString(R.string.tc_cfg_param_value), DEFAULT_PARAM_VALUE);
			dbHelper.getWritableDatabase().insertOrThrow(CFG_TBLNAME, null, insertMap); //<- Insert default value in DB table
		}
		return true;
	}

	/**
	 * Any exception from the probe, not only a missing table, leads to running tableSql. The
	 * result is false only when that CREATE also throws, and the callers here ignore it.
	 */
	private boolean createTableIfAbsent(Context context, DbHelper dbHelper, String TABLE_NAME, String tableSql)
	{
		boolean result = true;
		try
		{ //<- Try to query table. If this query fails (exception thrown), this means there is no such table.
			// Empty selection, group, having and order strings add no clause, and the limit "1"
			// keeps the probe to at most one row. A table without an _id column also fails here.
			Cursor cursor = dbHelper.getWritableDatabase()
				.query(TABLE_NAME, new String[]{"_id"},
					"",
					new String[]{}, "", "", "", "1"
				);
			try
			{
				cursor.close();
			}
			catch(Exception cEx) { }
			result = true;
		}
		catch(Exception e)
		{
			result = false;
		}

		if(!result)
		{
			try
			{ //<- Create table
				dbHelper.getWritableDatabase().execSQL(tableSql);
				result = true;
			}
			catch(Exception e)
			{
				result = false;
			}
		}
		return result;
	}

	private boolean addColumnIfAbsent(Context context, DbHelper dbHelper, String TABLE_NAME, String COLUMN_NAME, String COLUMN_TYPE, String DEFAULT_VALUE)
	{
		boolean isAddColumn;
		Cursor cursor = dbHelper.getReadableDatabase()
			.rawQuery("PRAGMA table_info(" + TABLE_NAME + ")", null);
		if(cursor == null || cursor.moveToFirst() == false)
		{
			isAddColumn = false;
		}
		else
		{
			isAddColumn = true;
			do
			{
				String currColName = cursor.getString(1);
				if(currColName.equals(COLUMN_NAME))
				{
					isAddColumn = false;
					break;
				}
			}
			while(cursor.moveToNext());
		}
		if(isAddColumn)
		{
			// DEFAULT_VALUE is spliced in raw, so a text default must bring its own quotes. For
			// example, table t, column c, type INTEGER and "-1" give "ALTER TABLE t ADD COLUMN c
			// INTEGER DEFAULT -1". Exceptions from execSQL propagate to the caller.
			dbHelper.getWritableDatabase().execSQL("ALTER TABLE " + TABLE_NAME +
				" ADD COLUMN " + COLUMN_NAME + " " + COLUMN_TYPE + " DEFAULT " + DEFAULT_VALUE);
		}
		if(cursor != null) cursor.close();
		return true;
	}

	/**
	 * Opens and closes its own DbHelper rather than using the caller's. Each reservation whose
	 * duration is not -1 is rewritten into an end hour and minute, and -1 is then stored as its
	 * duration.
	 */
	@SuppressLint("Range")
	private void migrateReservationDurations(Context context)
	{
		Calendar cal = Calendar.getInstance();

		SQLiteOpenHelper dbHelper = new DbHelper(context);
		ContentValues cv = new ContentValues();

		// выбираем только с нормальной длительностью
			String whereClause = context.getString(R.string.tc_rsv_duration) + " <> ?";
			String[] args = {"-1"};


		String resvTableName = context.getResources().getString(R.string.db_tbl_reservation);

		String[] queryColumns = {
			context.getString(R.string.tc_id),
			context.getString(R.string.tc_rsv_year),
			context.getString(R.string.tc_rsv_month),
			context.getString(R.string.tc_rsv_day),
			context.getString(R.string.tc_rsv_hour),
			context.getString(R.string.tc_rsv_minute),
			context.getString(R.string.tc_rsv_duration)
		};

		cal.set(Calendar.SECOND, 0);
		int year, month, day, hour, minute, durationMinutes;

		Cursor cursor = dbHelper.getWritableDatabase().query(resvTableName, queryColumns, whereClause, args, null, null, null, null);
		if(cursor != null && cursor.moveToFirst())
		{
			do
			{
				Long idToModify = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_id))));

				year = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year)));
				month = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month)));
				day = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day)));
				hour = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour)));
				minute = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute)));

				cal.set(year, month, day, hour, minute);                   //<- set calendar to the reservation start

				durationMinutes = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_duration)));
				// Calendar.add carries into the next day. A start of 23:30 with 45 minutes gives
				// 00:15, stored as end hour 0 and end minute 15; the date change is dropped.
				cal.add(Calendar.MINUTE, durationMinutes);

				// cv is reused across rows, but each pass overwrites all three keys, so no value
				// carries over from the previous row.
				cv.put(context.getString(R.string.tc_rsv_end_hour), cal.get(Calendar.HOUR_OF_DAY));
				cv.put(context.getString(R.string.tc_rsv_end_minute), cal.get(Calendar.MINUTE));
				cv.put(context.getString(R.string.tc_rsv_duration), -1);               //<- discard duration value

					String selection = "_id = ?"; // выборка строки по id
					String[] selectionArgs = {"" + idToModify};

					dbHelper.getWritableDatabase().update(resvTableName, cv, selection, selectionArgs); //<- Write the calculated values into the existing row
			}
			while (cursor.moveToNext());
		}
		if(cursor != null) cursor.close();
		dbHelper.close();
	}

	/**
	 * Checks six message-template config values. Where one contains the old duration placeholder,
	 * every occurrence is replaced with the new one and the row is written back by parameter name.
	 * Absent, empty or already-updated values cause no write.
	 */
	private void updateMessageTemplates(Context context, DbHelper dbHelper)
	{
		final String CFG_TBLNAME = context.getString(R.string.db_tbl_config);
		String sqlWhereClause = context.getString(R.string.tc_cfg_param_name) + " = ?";
		ContentValues cv = new ContentValues();
		int[] keysRes = new int[]{R.string.appCfg_msgSimpleTemplate,
			R.string.appCfg_msgExtTemplate,
			R.string.appCfg_msgRmdTemplate,
			R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate,
			R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate,
			R.string.appCfg_msg2employeeOnRsvActionTemplate};
		String currKey;
		String currVal;
		for(int keyRes : keysRes)
		{
			currKey = context.getString(keyRes);
			currVal = ConfigDbSetup.queryConfigValue(context, currKey);
			if(currVal == null || currVal.isEmpty()) continue;
			if(currVal.contains(context.getString(R.string.smsPattern_duration_old)))
			{
				currVal = currVal.replace(context.getString(R.string.smsPattern_duration_old), context.getString(R.string.smsPattern_duration));
				String[] sqlSelectionArgs = new String[]{currKey};
				cv.clear();
				cv.put(context.getString(R.string.tc_cfg_param_value), currVal);
				dbHelper.getWritableDatabase().update(CFG_TBLNAME, cv, sqlWhereClause, sqlSelectionArgs);
			}
		}
	}

	/**
	 * setTriggersEnabled brackets all the changes, with 0 first and 1 last. If any step throws,
	 * such as a failed insertOrThrow or ALTER TABLE, the call ends before triggers are re-enabled.
	 */
	public void createTables(Context context, DbHelper dbHelper)
	{
		DbTriggers.setTriggersEnabled(context, dbHelper, 0);

		String RMRD_TABLE_NAME = context.getString(R.string.tbl_reminder);
		String rmrdTableCreateSql = "CREATE TABLE " + RMRD_TABLE_NAME +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			context.getString(R.string.tc_rmd_parent_id) + " INTEGER DEFAULT -1," +
			context.getString(R.string.tc_rmd_type) + " INTEGER DEFAULT -1," +
			context.getString(R.string.tc_rmd_ts) + " DATE DEFAULT 0," +
			context.getString(R.string.tc_rmd_lastfired_ts) + " DATE DEFAULT 0 )";
		// The CREATE statement uses the same resource-derived table name that createTableIfAbsent
		// probes, so the check and the creation agree.
		createTableIfAbsent(context, dbHelper, RMRD_TABLE_NAME, rmrdTableCreateSql);

		final String TODOTASK_TABLE_NAME = context.getString(R.string.db_tbl_todotask);
		final String REMINDER_MODE_COLUMN = context.getString(R.string.tc_todotask_reminder_mode);
		final String defaultValue_1 = "-1";
		addColumnIfAbsent(context, dbHelper, TODOTASK_TABLE_NAME, REMINDER_MODE_COLUMN, "INTEGER", defaultValue_1);

		final String param_name = context.getString(R.string.appCfg_msg2employeeOnRsvActionTemplate);
		final String defaultValue = context.getString(R.string.msgText_employeeMessage_default);
		// Runs before updateMessageTemplates, so a freshly seeded employee template also gets the
		// placeholder check.
		insertConfigIfAbsent(context, dbHelper, param_name, defaultValue);

		final String param_name_2 = context.getString(R.string.appCfg_autoSms2EmployeeOnRsvAction);
		final String defaultValue_2 = "0";
		// The automatic employee SMS setting is seeded as "0" only when absent.
		insertConfigIfAbsent(context, dbHelper, param_name_2, defaultValue_2);

		String TIMELINE_TABLE_NAME = context.getString(R.string.tbl_timeline);
		String timelineTableCreateSql = "CREATE TABLE " + TIMELINE_TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
			context.getString(R.string.tc_tmln_parent_id) + " INTEGER DEFAULT 0," +
			context.getString(R.string.tc_tmln_ts) + "  DATE DEFAULT 0," +
			context.getString(R.string.tc_tmln_title) + " TEXT DEFAULT ''," +
			context.getString(R.string.tc_tmln_note) + " TEXT DEFAULT '' )";
		createTableIfAbsent(context, dbHelper, TIMELINE_TABLE_NAME, timelineTableCreateSql);

        final String HISTORY_TABLE_NAME = context.getString(R.string.db_tbl_history);

        final String TABLE_NAME_FIELD = context.getString(R.string.tc_hist_rsv_id);
        final String COLUMN_TYPE = "INTEGER";
        final String DEFAULT_VALUE = "0";
        // Adds the reservation id column to the history table, INTEGER with default 0, when it is
        // missing.
        addColumnIfAbsent(context, dbHelper, HISTORY_TABLE_NAME, TABLE_NAME_FIELD, COLUMN_TYPE, DEFAULT_VALUE);

        String HISTORY_SERVICES_TABLE_NAME = context.getString(R.string.tbl_history_rsv_service);
        String historyServicesTableCreateSql = "CREATE TABLE " + HISTORY_SERVICES_TABLE_NAME + "(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                context.getString(R.string.tc_hrs_hist_id) + " INTEGER DEFAULT 0," +
                context.getString(R.string.tc_hrs_srvc_id) + " INTEGER DEFAULT 0," +
                context.getString(R.string.tc_hrs_srvc_name) + " TEXT DEFAULT ''," +
                context.getString(R.string.tc_hrs_rsv_srvc_amount) + " INTEGER DEFAULT 0," +
                context.getString(R.string.tc_hrs_rsv_srvc_cost) + " REAL DEFAULT 0.0 )";
        createTableIfAbsent(context, dbHelper, HISTORY_SERVICES_TABLE_NAME, historyServicesTableCreateSql);

        String HISTORY_CU_TABLE_NAME = context.getString(R.string.tbl_history_cu_rsv);
        String historyCUTableCreateSql = "CREATE TABLE " + HISTORY_CU_TABLE_NAME + "(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                context.getString(R.string.tc_hcur_hist_id) + " INTEGER DEFAULT 0," +
                context.getString(R.string.tc_hcur_cu_id) + " INTEGER DEFAULT 0," +
                context.getString(R.string.tc_hcur_cu_name) + " TEXT DEFAULT '' )";
        createTableIfAbsent(context, dbHelper, HISTORY_CU_TABLE_NAME, historyCUTableCreateSql);

		final String cfg_param_name = context.getString(R.string.appCfg_webCal_labelType);
		final String defaultValue_4 = context.getString(R.string.text_labelType_DEFAULT);
		insertConfigIfAbsent(context, dbHelper, cfg_param_name, defaultValue_4);

		updateMessageTemplates(context, dbHelper);      //<- replace the old duration pattern in message templates

		final String RSV_TABLE_NAME = context.getString(R.string.db_tbl_reservation);
		final String TABLE_NAME_FIELD_3 = context.getString(R.string.tc_rsv_end_hour);
		final String COLUMN_TYPE_1 = "INTEGER";
		final String defaultValue_3 = "-1";
		// Both end-time columns default to -1 and must exist before migrateReservationDurations
		// writes them.
		addColumnIfAbsent(context, dbHelper, RSV_TABLE_NAME, TABLE_NAME_FIELD_3, COLUMN_TYPE_1, defaultValue_3);

		final String TABLE_NAME_FIELD_2 = context.getString(R.string.tc_rsv_end_minute);
		addColumnIfAbsent(context, dbHelper, context.getString(R.string.db_tbl_reservation), TABLE_NAME_FIELD_2, COLUMN_TYPE_1, defaultValue_3);

		// Runs only after both columns exist; otherwise its updates would name unknown columns.
		migrateReservationDurations(context);                 //<- turn stored durations into end times

		ConfigDbSetup.migrateBcpPathWith(context, dbHelper);

		DbTriggers.setTriggersEnabled(context, dbHelper, 1);
	}
}
