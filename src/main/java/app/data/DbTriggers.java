/*
 * Keeps a one-row timestamp table that records when the database last changed and when it was last
 * uploaded, so callers can tell whether an upload is pending. createTimestampTable has to run
 * first: it creates the table and seeds row _id 0, which every trigger and helper here reads or
 * updates. createTriggers then gives each listed table insert, update and delete triggers that
 * stamp the change time while the row's enabled flag equals 1, and setTriggersEnabled toggles that
 * flag. The mark methods stamp times directly, setNtbcpUploadTimestamp records an upload in
 * milliseconds, and hasPendingNtbcpUpload compares the two.
 */
package app.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import gmin.app.reservations.ts.free.R;

@SuppressLint("Range")
public class DbTriggers {

    /**
     * Pairs a table-name string resource with the number used in its trigger names, plus a flag
     * saying whether changes to that table also stamp the webcal column.
     */
    static class TableSpec {
        int nameResId;
        int tableId;
        boolean hasWebcal;
        public TableSpec(int nameResId, int tableId, boolean hasWebcal) {
            this.nameResId = nameResId;
            this.tableId = tableId;
            this.hasWebcal = hasWebcal;
        }
    }

    /**
     * Tables watched by the triggers. Each tableId must be unique because it becomes part of the
     * trigger names, such as agt_305, agt2_305 and agt3_305. CREATE TRIGGER IF NOT EXISTS would
     * silently skip a second table that reused an id.
     */
    private static TableSpec[] TABLES = {
            new TableSpec(R.string.db_tbl_config, 301, true),
            new TableSpec(R.string.db_tbl_cugrp, 302, false),
            new TableSpec(R.string.db_tbl_user, 303, false),
            new TableSpec(R.string.db_tbl_cuphoto, 304, false),
            new TableSpec(R.string.db_tbl_reservation, 305, true),
            new TableSpec(R.string.db_tbl_history, 307, false),
            new TableSpec(R.string.tbl_history_rsv_service, 308, false),
            new TableSpec(R.string.tbl_history_cu_rsv, 309, false),
            new TableSpec(R.string.db_tbl_service, 310, false),
            new TableSpec(R.string.tbl_day_periods, 311, true),
            new TableSpec(R.string.tbl_timeline, 313, false),
            new TableSpec(R.string.tbl_employee, 315, false),
            new TableSpec(R.string.tbl_absence_cal, 316, false),
            new TableSpec(R.string.tbl_vehicle, 317, false),
        };

    /**
     * Builds three triggers per table, one for delete, one for update and one for insert, which
     * differ only in the event and the name prefix. The WHEN clause reads the enabled column of
     * the timestamp table, so createTimestampTable must have run. If row _id 0 is missing, the
     * subquery yields NULL, which never equals 1, so nothing fires.
     */
    public static void createTriggers(final Context ctx) {
        SQLiteOpenHelper m_dbHelper = new DbHelper(ctx);
        for (TableSpec t: TABLES) {
            String sql = "CREATE TRIGGER IF NOT EXISTS agt_"+t.tableId+" AFTER DELETE ON "+_x(ctx,t.nameResId)+
            		" WHEN (SELECT "+_x(ctx,R.string.tc_triggers_enabled)+" FROM "+_x(ctx,R.string.tbl_timestamp)+") = 1 "+
                    " BEGIN"+
                    "   UPDATE "+_x(ctx,R.string.tbl_timestamp) +
                    "     SET "+_x(ctx,R.string.tc_db_updt_ts_ntbcp)+"=datetime('now')";
            // Webcal-tracked tables also stamp the webcal column, with fractional seconds from
            // STRFTIME %f. The ntbcp column gets the whole-second datetime('now').
            if (t.hasWebcal)
                sql += ","+_x(ctx,R.string.tc_db_updt_ts_webcal)+"=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            // Only row _id 0 is stamped, which is the row seeded by createTimestampTable.
            sql += "     WHERE _id = 0; "+
                    " END";

            m_dbHelper.getWritableDatabase().execSQL(sql);
            
            {
	            sql = "CREATE TRIGGER IF NOT EXISTS agt2_"+t.tableId+" AFTER UPDATE ON "+_x(ctx,t.nameResId)+
	            		" WHEN (SELECT "+_x(ctx,R.string.tc_triggers_enabled)+" FROM "+_x(ctx,R.string.tbl_timestamp)+") = 1 "+
	                    " BEGIN"+
	                    "   UPDATE "+_x(ctx,R.string.tbl_timestamp) +
	                    "     SET "+_x(ctx,R.string.tc_db_updt_ts_ntbcp)+"=datetime('now')";
	            if (t.hasWebcal)
	                sql += ","+_x(ctx,R.string.tc_db_updt_ts_webcal)+"=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
	            sql += "     WHERE _id = 0; "+
	                    " END";
	
	            m_dbHelper.getWritableDatabase().execSQL(sql);
            }
            
            {
	            sql = "CREATE TRIGGER IF NOT EXISTS agt3_"+t.tableId+" AFTER INSERT ON "+_x(ctx,t.nameResId)+
	            		" WHEN (SELECT "+_x(ctx,R.string.tc_triggers_enabled)+" FROM "+_x(ctx,R.string.tbl_timestamp)+") = 1 "+
	                    " BEGIN"+
	                    "   UPDATE "+_x(ctx,R.string.tbl_timestamp) +
	                    "     SET "+_x(ctx,R.string.tc_db_updt_ts_ntbcp)+"=datetime('now')";
	            if (t.hasWebcal)
	                sql += ","+_x(ctx,R.string.tc_db_updt_ts_webcal)+"=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
	            sql += "     WHERE _id = 0; "+
	                    " END";
	
	            m_dbHelper.getWritableDatabase().execSQL(sql);
            }
        }
        // The one helper opened at the top serves every statement in the loop and is closed here.
        m_dbHelper.close();
    }

    /**
     * Creates the timestamp table if it is missing and seeds row _id 0 with triggers enabled and
     * all four timestamps at 0. Calling it again is harmless: the CREATE is conditional, and the
     * insert runs only when the row cannot be read.
     */
    public static void createTimestampTable(final Context ctx) {
        DbHelper m_dbHelper = new DbHelper(ctx);
        String sql = "CREATE TABLE IF NOT EXISTS "+_x(ctx,R.string.tbl_timestamp)+" ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                _x(ctx,R.string.tc_triggers_enabled)+" INTEGER DEFAULT 1,"+
                _x(ctx,R.string.tc_db_updt_ts_ntbcp)+" DATETIME DEFAULT 0,"+
                _x(ctx,R.string.tc_upload_ts_ntbcp)+" DATETIME DEFAULT 0,"+
                _x(ctx,R.string.tc_db_updt_ts_webcal)+" DATETIME DEFAULT 0,"+
                _x(ctx,R.string.tc_upload_ts_webcal)+" DATETIME DEFAULT 0)";
        m_dbHelper.getWritableDatabase().execSQL(sql);
        // getNtbcpUpdateMillis returns -1 when the query throws or row 0 is absent, and that is
        // the cue to insert the row. An existing row returns its stored value, so the insert is
        // skipped.
        if (-1==getNtbcpUpdateMillis(ctx, m_dbHelper)) {
            // Values follow the column order of the CREATE above: _id 0, enabled 1, then the four
            // timestamps at 0.
            sql = "INSERT INTO "+_x(ctx,R.string.tbl_timestamp)+" VALUES ("+
                    "  0, 1, 0, 0, 0, 0)";
            m_dbHelper.getWritableDatabase().execSQL(sql);
        }
        m_dbHelper.close();
    }

    /**
     * Stamps the ntbcp change time directly. The caller owns dbHelper, which is not closed here,
     * and any failure, such as a missing table, is swallowed.
     */
    public static void markNtbcpUpdated(Context ctx, DbHelper dbHelper) {
    	String sql = "UPDATE "+_x(ctx,R.string.tbl_timestamp)+" SET "+_x(ctx,R.string.tc_db_updt_ts_ntbcp)+
    			"=datetime('now') "+
    			"WHERE _id = 0;";
    	try {
    		dbHelper.getWritableDatabase().execSQL(sql);
    	}
    	catch(Exception e) {}
    }
    
    /**
     * Same as markNtbcpUpdated but for the webcal column, stamped at whole-second precision.
     */
    public static void markWebcalUpdated(Context ctx, DbHelper dbHelper) {
    	String sql = "UPDATE "+_x(ctx,R.string.tbl_timestamp)+" SET "+_x(ctx,R.string.tc_db_updt_ts_webcal)+
    			"=datetime('now') "+
    			"WHERE _id = 0;";
    	try {
    		dbHelper.getWritableDatabase().execSQL(sql);
    	}
    	catch(Exception e) {}
    }
    
    /**
     * Returns the ntbcp change time in epoch milliseconds: STRFTIME('%s') gives seconds and the
     * SQL multiplies by 1000, so a stamp 10 seconds after the epoch yields 10000. Returns -1 when
     * the query throws or row 0 does not exist, which createTimestampTable relies on.
     */
    public static long getNtbcpUpdateMillis(Context ctx, DbHelper m_dbHelper) {
        String sql = "SELECT _id, 1000*STRFTIME('%s', "+_x(ctx,R.string.tc_db_updt_ts_ntbcp)+") AS ts1 FROM "+_x(ctx,R.string.tbl_timestamp)+" WHERE _id = 0;";
        Cursor cursor;
        try {
        	cursor = m_dbHelper.getWritableDatabase().rawQuery(sql, null);
        } catch(Exception e) { return -1;}
        if (cursor!=null && cursor.moveToFirst()) {
            cursor.getLong(cursor.getColumnIndex("_id"));
            long lmodI = cursor.getLong(cursor.getColumnIndex("ts1"));
            cursor.close();

            return lmodI;
        }
        else {
            if (cursor!=null)	cursor.close();
            return -1;
        }
    }

    /**
     * True when the database changed after the last recorded upload, meaning change seconds times
     * 1000 minus the stored upload milliseconds is positive. Example: a change at 500 s with an
     * upload stored as 400000 ms gives 100000, so true; an upload at 500000 ms or later gives 0 or
     * less, so false. A failed query or missing row also gives false.
     */
    public static boolean hasPendingNtbcpUpload(Context ctx, DbHelper dbHelper) {
    	String sql = "SELECT ( 1000*STRFTIME('%s', "+_x(ctx,R.string.tc_db_updt_ts_ntbcp)+")  - "+
                _x(ctx,R.string.tc_upload_ts_ntbcp)+") AS ts1 FROM "+_x(ctx,R.string.tbl_timestamp)+" WHERE _id = 0;";
        Cursor cursor;
        try {
        	cursor = dbHelper.getWritableDatabase().rawQuery(sql, null);
        } catch(Exception e) { return false;}
        if (cursor!=null && cursor.moveToFirst()) {
            long dt = cursor.getLong(cursor.getColumnIndex("ts1"));
            cursor.close();
            return dt>0;
        }
        if (cursor!=null)	cursor.close();
        return false;
    }

    /**
     * Writes the flag that every trigger's WHEN clause checks. Only 1 lets the triggers fire, so 0
     * or any other value pauses change stamping for all watched tables.
     */
    public static void setTriggersEnabled(Context ctx, DbHelper dbHelper, int enabled) {
        String sql = "UPDATE "+_x(ctx,R.string.tbl_timestamp)+" SET "+_x(ctx,R.string.tc_triggers_enabled)+"="+enabled+" WHERE _id = 0;";
    	try {
    		dbHelper.getWritableDatabase().execSQL(sql);
    	}
    	catch(Exception e) {}
    }

    /**
     * Stores the upload time as raw milliseconds, the unit hasPendingNtbcpUpload subtracts from
     * the change time. Row 0 is selected through a bound where argument, and failures are
     * swallowed.
     */
    public static void setNtbcpUploadTimestamp(Context ctx, DbHelper dbHelper, long millisSinceEpoch) {
       String tbl = ctx.getResources().getString(R.string.tbl_timestamp);
       String where = "_id = ?", whereArgs[]={"0"};
       ContentValues contentValues = new ContentValues();
       contentValues.put(ctx.getString(R.string.tc_upload_ts_ntbcp), millisSinceEpoch);
       try {
    	   dbHelper.getWritableDatabase().update(tbl, contentValues, where, whereArgs);
       } catch(Exception e) {}
    }

    /**
     * Resolves a string resource; every table and column name here comes from resources.
     */
    private static String _x(Context ctx, int x) {
        return ctx.getString(x);
    }

}
