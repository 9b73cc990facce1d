/*
 * Creates the app's SQLite tables, fills them with default config rows and sample records, and
 * reads, updates and relocates values in a name/value config table. initDatabase probes each table
 * with a one-row query and treats an exception as a missing table. It then creates and seeds only
 * the missing tables, passing row ids from earlier inserts (groups, services, users, vehicles,
 * employees) into later rows, so the section order matters. The other readers and writers each
 * open a new DbHelper, run one query or update, and close it. The migrate methods move the
 * directory recorded under the bcp path key into the first external files directory.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.os.Build;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ts.free.R;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 * Static members take a Context on every call, while instance members use the Context kept by the
 * constructor. getConfigValue, setConfigValue and initDatabase therefore need an instance; the
 * other helpers do not.
 */
public class ConfigDbSetup {

    private final boolean enabled = false;
    /**
     * Set once by the constructor and read by getConfigValue, initDatabase and setConfigValue,
     * both for resource lookups and for each DbHelper they create. The static helpers never touch
     * it.
     */
    private Context context;

    /**
     * Keeps the given Context as it is and opens nothing, so constructing an instance is cheap;
     * each later call opens and closes its own database helper.
     */
    public ConfigDbSetup(Context c) {
        this.context = c;
    }

    /**
     * Reports whether the config table exists and holds a row, using the caller's helper without
     * closing it. A missing table makes the query throw, which sets cursorCreated to false. An
     * existing table yields a cursor whose count is 0 or 1 because of the row limit, and only a
     * count of 1 gives true. It queries the name column because the config table, unlike every
     * other table created in initDatabase, has no _id column.
     */
    private static boolean hasConfigTable(Context ctx, DbHelper config_DbHelper) {
        String configTable = ctx.getResources().getString(R.string.db_tbl_config);
        Cursor cursor = null;
        Boolean cursorCreated = true;
        try {
            // Empty strings stand for no selection, grouping, having or ordering. The last
            // argument is a row limit of one, so the count checked below can only be 0 or 1.
            cursor = config_DbHelper.getWritableDatabase().query(configTable, new String[]{ctx.getString(R.string.tc_cfg_param_name)}, "", new String[]{}, "", "", "", "1");
        } catch (Exception e) {
            cursorCreated = false;
        }
        if(cursorCreated) {
            if (cursor != null) {
                int count = cursor.getCount();
                // An existing but empty config table returns false here. initDatabase then takes
                // its create branch, where the CREATE TABLE statement throws on the existing
                // table. Its catch skips every default config insert, so the table stays empty.
                if (count == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns every config row as a name-to-value map, read with a helper it opens and closes
     * itself. When the table is missing or the query throws, the result is an empty ContentValues
     * rather than null. Names are the table's primary key, so each name appears once; a repeated
     * name would simply overwrite the earlier put.
     */
    public static ContentValues   loadConfigValues(Context ctx)
    {
        ContentValues result = new ContentValues();
        String configTable = ctx.getResources().getString(R.string.db_tbl_config);
        SQLiteOpenHelper config_DbHelper =  new DbHelper(ctx);
        Cursor cursor = null;
        // Starts false and becomes true only after query returns. A thrown exception therefore
        // leaves it false, and the row loop below is skipped.
        Boolean cursorCreated = false;
        try {
            // The projection names both columns. The null selection, arguments, grouping, ordering
            // and limit return every row of the table.
            cursor = config_DbHelper.getWritableDatabase().query(configTable, new String[]{ctx.getString(R.string.tc_cfg_param_name), ctx.getString(R.string.tc_cfg_param_value)}, null, null, null, null, null, null);
            cursorCreated = true;
        }catch(Exception e)
        {}

        if(cursorCreated && cursor != null) {
            // moveToFirst returns false for an empty result, which leaves the map empty. Otherwise
            // the do-while reads the first row before it makes its first call to moveToNext.
            if (cursor.moveToFirst()) {
                do {
                    // Column indices are looked up by name on each row, from the same resource
                    // strings used in the projection, so a renamed column resource keeps the
                    // projection and the lookup in step.
                    String name       = cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_cfg_param_name)));
                    String value      = cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_cfg_param_value)));
                    result.put(name, value);
                } while (cursor.moveToNext());
            }
        }
        // The cursor is closed before its helper. Both closes run whether or not the query
        // succeeded, because the catch above swallows the failure instead of returning.
        if(cursor != null){cursor.close();}
        config_DbHelper.close();
        return result;
    }

    //=================================================================================================
    public static String   queryConfigValue(Context ctx, String configParam)
    {
        // queryConfigValue looks up one value by name with a helper it creates and closes. It
        // returns the value column of the matching row, or null when the name has no row, the
        // table is missing or the query throws; callers cannot tell these cases apart. Example: a
        // name whose stored value is 15 returns the text 15.
        String columns[] = null;
        String      cValue  = null;
        SQLiteOpenHelper mDbHelper;
        mDbHelper =  new DbHelper(ctx);
        ContentValues values = new ContentValues();
        columns = new String[]{
                ctx.getResources().getString(R.string.tc_cfg_param_name),
                ctx.getResources().getString(R.string.tc_cfg_param_value)};

        String[] parm = new String[1];
        parm[0] = configParam;
        // The name is bound through the ? placeholder and the parm array, so a name containing
        // quotes is matched literally rather than spliced into the SQL text.
        String where =  ctx.getString(R.string.tc_cfg_param_name) + " = ?";
        String configTable = ctx.getResources().getString(R.string.db_tbl_config);

        Cursor cursor = null;
        try {
            cursor = mDbHelper.getWritableDatabase().query(configTable, columns, where, parm, null, null, null, null);
            if(cursor != null ) {
                // The name column is the primary key, so at most one row matches and moveToFirst
                // picks it. With no matching row, cValue stays null.
                if (cursor.moveToFirst()){
                    cValue = cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.tc_cfg_param_value)));
                }
            }
        } catch(Exception e)
        {
        }

        // Closing happens after the try, so the cursor and the helper are also released when the
        // query threw and cValue is still null.
        if(cursor != null) {cursor.close();}
        mDbHelper.close();

        return cValue;
    }
    // Recursively moves a file or directory tree, deleting the emptied source directories
    private static void moveRecursively(File source, File target) {
        // Directories are emptied depth first: each child moves to the same name under target,
        // then the now empty source directory is deleted, and a failed delete throws. Example:
        // old/a/b.txt moves to new/a/b.txt, then old/a and old are removed. A failure part way
        // leaves the files already moved at target and the rest at source; callers catch the
        // exception and stop.
        if (source.isDirectory()) {
            // listFiles can return null for a directory it cannot read. Iterating that null throws
            // a NullPointerException, which reaches the callers' catch in the same way as the
            // RuntimeExceptions below.
            for (final File child : source.listFiles())
                moveRecursively(child, new File(target, child.getName()));
            if (!source.delete())
                throw new RuntimeException();
        } else {
            // The target's parent directory is created first, because renameTo does not create it.
            // A rename that returns false, such as one across different file systems, is turned
            // into a RuntimeException.
            if (!target.getParentFile().exists() && !target.getParentFile().mkdirs())
                throw new RuntimeException();
            if (!source.renameTo(target))
                throw new RuntimeException();
        }
    }
    //=================================================================================================
    public static void    updateConfigValue(Context ctx, String configParamName, String categParamValue)
    {
        // updateConfigValue overwrites the value of an existing row named configParamName, opening
        // its own helper. It only updates: a name with no row changes nothing, and no row is
        // added. Unlike the readers, it catches nothing, so a missing table or a failed write
        // throws to the caller.
        SQLiteOpenHelper mDbHelper;
        mDbHelper = new DbHelper(ctx);
        ContentValues values = new ContentValues();
        String lookup_data[] = null;
        String where = "";
        String     updateTable = ctx.getResources().getString(R.string.db_tbl_config);
        values.clear();
        // The value is concatenated into text before storing. A number 5 is stored as the text 5,
        // and a null argument is stored as the four-letter text null.
        values.put(ctx.getString(R.string.tc_cfg_param_value),  "" + categParamValue);
        lookup_data = new String[1];
        lookup_data[0] = configParamName;
        where = ctx.getString(R.string.tc_cfg_param_name)  + " = ?";
        // The affected-row count returned by update is discarded, so callers get no signal of
        // whether the name matched a row.
        mDbHelper.getWritableDatabase().update( updateTable, values, where, lookup_data);
        mDbHelper.close();
    }

    //=================================================================================================
    public static void migrateBcpPath(Context ctx)
    {
        // migrateBcpPath moves the directory recorded under the bcp path key to the first external
        // files directory joined with the appSafSubDirName_prefix resource, then records that new
        // path. It returns at once when the first directory entry is null, which
        // getExternalFilesDirs returns for storage that is not available.
        if(ContextCompat.getExternalFilesDirs(ctx, null)[0] == null) return;
        DbHelper mDbHelper;
        mDbHelper =  new DbHelper(ctx);
        ContentValues values = new ContentValues();
        // The where clause and its bound parameter select the row whose name is the bcp path key.
        // Both are reused by the update at the end of the method.
        String where =  ctx.getString(R.string.tc_cfg_param_name) + " = ?";
        String parm[] = new String[1];
        parm[0]        =  ctx.getString(R.string.app_cfg_param_bcp_path);
        String     updateTable = ctx.getResources().getString(R.string.db_tbl_config);
        // if configTable does not exist skip procedure
        if(!hasConfigTable(ctx, mDbHelper)) {
            // With no config table, or an empty one, there is no stored path to move from, so the
            // helper is closed and nothing changes.
            mDbHelper.close();
            return;
        }
        // queryConfigValue opens a second helper of its own for this read while mDbHelper is still
        // open. The returned value is null when the row is missing, and that skips the move below.
        String appOldPath = queryConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path));
        // The new path is built by string concatenation of the File and the subdirectory name with
        // the platform separator between them. Example: a files directory ending in files and a
        // prefix sub give a path ending in files/sub.
        String appNewPath = ContextCompat.getExternalFilesDirs(ctx, null)[0] + File.separator + ctx.getString(R.string.appSafSubDirName_prefix);
        // The move runs only for a recorded path that differs from the new one and still exists.
        // When the recorded path already equals the new path, or the old directory is gone, the
        // row is simply rewritten with the new path.
        if (appOldPath != null && !appOldPath.equals(appNewPath) && new File(appOldPath).exists()) {
            try {
                moveRecursively(new File(appOldPath), new File(appNewPath));
            } catch (Exception e) {
                e.printStackTrace();
                mDbHelper.close();
                return;
            }
        }
        // Both name and value are put, so the update rewrites the name with the same key it
        // matched on. Only the value actually changes.
        values.clear();
        values.put(ctx.getString(R.string.tc_cfg_param_name), ctx.getString(R.string.app_cfg_param_bcp_path));
        values.put(ctx.getString(R.string.tc_cfg_param_value), appNewPath);
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // An update failure is swallowed. The helper is closed afterwards in every outcome
            // that reaches this point.
            db.update(updateTable, values, where, parm);
        } catch (Exception e) {
        }
        mDbHelper.close();
    }
    //=================================================================================================
    public static void migrateBcpPathWith(Context ctx, DbHelper config_DbHelper)
    {
        // migrateBcpPathWith performs the same migration as migrateBcpPath, but with a helper
        // owned by the caller, which it never closes, so it fits code that already holds an open
        // DbHelper. The config read still goes through queryConfigValue, which opens and closes a
        // separate helper.
        if(ContextCompat.getExternalFilesDirs(ctx, null)[0] == null) return;
        ContentValues values = new ContentValues();
        String where =  ctx.getString(R.string.tc_cfg_param_name) + " = ?";
        String parm[] = new String[1];
        parm[0]        =  ctx.getString(R.string.app_cfg_param_bcp_path);
        String     updateTable = ctx.getResources().getString(R.string.db_tbl_config);
        // if configTable does not exist skip procedure
        if(!hasConfigTable(ctx, config_DbHelper)) {
            return;
        }
        String appOldPath = queryConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path));
        // Computed after the table check with the same formula as migrateBcpPath and initDatabase,
        // so all three agree on the target directory.
        String appNewPath = ContextCompat.getExternalFilesDirs(ctx, null)[0] + File.separator + ctx.getString(R.string.appSafSubDirName_prefix);
        if(appNewPath == null) return;
        if (appOldPath != null && !appOldPath.equals(appNewPath) && new File(appOldPath).exists()) {
            try {
                moveRecursively(new File(appOldPath), new File(appNewPath));
            } catch (Exception e) {
                e.printStackTrace();
                // Returning here leaves the caller's helper open for the caller to close, the same
                // as every other exit of this method.
                return;
            }
        }
        values.clear();
        values.put(ctx.getString(R.string.tc_cfg_param_name), ctx.getString(R.string.app_cfg_param_bcp_path));
        values.put(ctx.getString(R.string.tc_cfg_param_value), appNewPath);
        try {
            // Writes through the caller's helper. A failed update is swallowed, and the stored
            // path stays as it was.
            SQLiteDatabase db = config_DbHelper.getWritableDatabase();
            db.update(updateTable, values, where, parm);
        }catch(Exception e)
        {
        }
    }


    //=============================== getConfigValue ==============================================
    public          String      getConfigValue(String configParamName) {
        // getConfigValue is the instance form of queryConfigValue and behaves the same way with
        // the constructor's Context. It returns the value of the row named configParamName, or
        // null for no row, no table or a failed query.
        String columns[] = null;

        String      cValue  = null;

        SQLiteOpenHelper mDbHelper;
        mDbHelper =  new DbHelper(context);
        ContentValues values = new ContentValues();
        columns = new String[]{
                context.getResources().getString(R.string.tc_cfg_param_name),
                context.getResources().getString(R.string.tc_cfg_param_value)};

        String[] parm = new String[1];
        parm[0] = configParamName;
        String where =  context.getString(R.string.tc_cfg_param_name) + " = ?";
        String configTable = context.getResources().getString(R.string.db_tbl_config);

        Cursor cursor = null;
        try {
            cursor = mDbHelper.getWritableDatabase().query(configTable, columns, where, parm, null, null, null, null);
            if(cursor != null ) {
                if (cursor.moveToFirst()){
                    cValue = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cfg_param_value)));
                }
            }
        } catch(Exception e)
        {
        }

        if(cursor != null) {cursor.close();}
        mDbHelper.close();

        return cValue;
    }

    //==================================================================================================
   public   boolean   initDatabase(String appLocaleLanguage) {
        // initDatabase builds and seeds the schema in one pass and returns true whenever it
        // reaches its end. Each section probes its table and creates and fills it only when the
        // probe throws, so a second call leaves existing tables untouched. The config, employee,
        // day-period and absence inserts sit in a try that swallows failures. Groups, services,
        // users, vehicles, reservations, tasks and timeline insert outside any try, so a failure
        // there throws out. appLocaleLanguage feeds only the language row.
        Resources r = context.getApplicationContext().getResources();

        // One helper serves every section below. It is closed only at the end, just before the
        // DbTriggers calls.
        DbHelper  config_DbHelper =  new DbHelper(context);

        ContentValues values = new ContentValues();
        ContentValues contentValues;

        String columns[] = null;
        // lookup_data and columns are shared by every table probe below: an empty argument array
        // and a projection of just _id, which every table created after the config table has.
        String lookup_data[] = new String[]{};
        String configTable = context.getResources().getString(R.string.db_tbl_config);
        Boolean configTableCreated = false;
        columns = new String[]{"_id"};
        Cursor cursor = null;

        // The config table is checked with hasConfigTable rather than an _id probe, because its
        // schema has no _id column. A table that exists but is empty also leads into the create
        // branch.
        configTableCreated = hasConfigTable(context, config_DbHelper);

        if (!configTableCreated) {
            // The name column is the primary key, so each parameter name can exist once. A second
            // insertOrThrow of the same name throws and, inside this try, skips all remaining
            // defaults.
            final String CONFIG_TABLE_CREATE =
                    "CREATE TABLE " + configTable + "(" +
                            r.getString(R.string.tc_cfg_param_name) + " TEXT PRIMARY KEY," +
                            r.getString(R.string.tc_cfg_param_value) + " TEXT )";

            // All config defaults share this one try. The first statement that throws, whether the
            // CREATE TABLE or an insert, skips every later row without any report.
            try {
                config_DbHelper.getWritableDatabase().execSQL(CONFIG_TABLE_CREATE);
                // setVersion and setLocale recur in several sections. Each call sets the same
                // version 1 and the current default locale again.
                config_DbHelper.getWritableDatabase().setVersion(1);
                config_DbHelper.getWritableDatabase().setLocale(Locale.getDefault());
                //====================================================================================================
                // SET VALUES FROM RESOURCES
                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_show_days));
                // Values are stored as text. This one is a comma-separated list of six numbers,
                // and readers receive it as that string.
                values.put(r.getString(R.string.tc_cfg_param_value), "1,2,3,4,5,6");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_time_slot_size));
                values.put(r.getString(R.string.tc_cfg_param_value), "15");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_keep_days));
                // The keep days key starts as the word ALWAYS rather than a number, so readers of
                // this key have to accept text that is not numeric.
                values.put(r.getString(R.string.tc_cfg_param_value), "ALWAYS");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_show_from_hour));
                // The from and to hours are stored as HH:mm text, here 10:00 and 17:00, not as
                // counts of minutes.
                values.put(r.getString(R.string.tc_cfg_param_value), "10:00");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_show_to_hour));
                values.put(r.getString(R.string.tc_cfg_param_value), "17:00");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);


                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_use_as_label));
                // This value is an int, unlike the string values around it. The column's TEXT
                // affinity makes SQLite store it as text, the same result as the explicit string
                // conversion used for the calendar layout row.
                values.put(r.getString(R.string.tc_cfg_param_value), r.getInteger(R.integer.OPT_LABEL_USE_VEHICLE));
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                String lang;
                // Language codes shorter than two characters fall back to en: an empty string
                // gives en, de stays de, and a longer tag is kept whole. A null argument throws
                // here, inside the try, and skips this row and every later config row.
                if(appLocaleLanguage.length() < 2)
                {
                    lang = "en";
                }else
                {
                    lang = appLocaleLanguage;
                };
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_language));
                values.put(r.getString(R.string.tc_cfg_param_value), lang);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_sms_sign));
                values.put(r.getString(R.string.tc_cfg_param_value), "Android Application");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_calendar_layout_type));
                // Here the resource integer is turned into text explicitly by appending it to an
                // empty string.
                values.put(r.getString(R.string.tc_cfg_param_value), r.getInteger(R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY)+ "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_view_days));
                values.put(r.getString(R.string.tc_cfg_param_value), "7");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_lastSyncTs));
                values.put(r.getString(R.string.tc_cfg_param_value), "-1");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_dev1));
                // Several keys, such as dev1 and dev2, start as empty strings. Because their rows
                // exist, readers get an empty string for them rather than null.
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_dev2));
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_useGsm));
                // useGsm is Y when PhoneIntents reports SMS or voice capability at the moment
                // initDatabase runs, and N otherwise.
                if(PhoneIntents.isSmsCapable(context) ||
                        PhoneIntents.isVoiceCapable(context)) {
                    values.put(r.getString(R.string.tc_cfg_param_value), "Y");
                }else{
                    values.put(r.getString(R.string.tc_cfg_param_value), "N");
                }
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                // The initial bcp path uses the same formula as the migrate methods: the first
                // external files directory plus the appSafSubDirName_prefix resource. A later
                // migration therefore finds the recorded path equal to the new one and moves
                // nothing.
                String                  bcpPath = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.appSafSubDirName_prefix);
                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.app_cfg_param_bcp_path));
                values.put(r.getString(R.string.tc_cfg_param_value), bcpPath);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);
                // create application directory if not exist
                File appBcpDir = new File(bcpPath);
                // The directory is created only when the path is not already a directory. Whatever
                // the outcome of mkdirs, seeding of the config rows continues.
                if(!appBcpDir.isDirectory()){ try{appBcpDir.mkdirs();} catch(Exception ex){;}}
                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_rmdToneName));
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_rmdToneUriStr));
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_rmdVolume));
                values.put(r.getString(R.string.tc_cfg_param_value), "" + 5);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_alertPeriodMs));
                // The alert period is written in milliseconds as text: 15*1000 gives 15000.
                values.put(r.getString(R.string.tc_cfg_param_value), "" + 15*1000);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msgSimpleTemplate));
                // The three message templates take their default text from string resources, so
                // their initial content follows the resource language chosen when initDatabase
                // runs.
                values.put(r.getString(R.string.tc_cfg_param_value), r.getString(R.string.msgText_simpleMessage_default));
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msgExtTemplate));
                values.put(r.getString(R.string.tc_cfg_param_value), r.getString(R.string.msgText_extendedMessage_default));
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msgRmdTemplate));
                values.put(r.getString(R.string.tc_cfg_param_value), r.getString(R.string.msgText_reminder_default));
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_adCnt_dpAct));
                values.put(r.getString(R.string.tc_cfg_param_value), "0");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_adCnt_mtvAct));
                values.put(r.getString(R.string.tc_cfg_param_value), "0");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);
                
                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_defaultRsvDur));
                values.put(r.getString(R.string.tc_cfg_param_value), "" + 0);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_defaultRsvRmd));
                // Both default reminder rows store -1 as text, produced by concatenating an empty
                // string with the int -1.
                values.put(r.getString(R.string.tc_cfg_param_value), "" + -1);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_defaultRsvSmsRmd));
                values.put(r.getString(R.string.tc_cfg_param_value), "" + -1);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                // Currency.getInstance throws when the locale carries no supported country code.
                // That case leaves the symbol empty. An empty symbol falls back to
                // text_defaultPayUnit.
                String paymentUnits = "";
                try { paymentUnits = Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol(); } catch (Exception ce) { }
                if(paymentUnits.isEmpty()) {paymentUnits =  r.getString(R.string.text_defaultPayUnit);}
                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_paymentUnits));
                values.put(r.getString(R.string.tc_cfg_param_value), "" + paymentUnits);
                // The chosen symbol, or the fallback, is stored once here. This method does not
                // revisit the row when the locale changes later.
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);


                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
                values.put(r.getString(R.string.tc_cfg_param_value), "" + r.getString(R.string.msgText_autoConfirm_created));
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);


                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
                values.put(r.getString(R.string.tc_cfg_param_value), "" + r.getString(R.string.msgText_autoConfirm_cancelled));
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_autoSmsOnRsvCreated));
                values.put(r.getString(R.string.tc_cfg_param_value), "" + 0);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_autoSmsOnRsvCancelled));
                values.put(r.getString(R.string.tc_cfg_param_value), "" + 0);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);
                

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coName));
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);
                
                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coDescr));
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coTel));
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);


                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coEma));
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);


                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coLocLat));
                // The stored latitude and longitude both start as the text 0.
                values.put(r.getString(R.string.tc_cfg_param_value), "0");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);


                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_coLocLng));
                values.put(r.getString(R.string.tc_cfg_param_value), "0");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_subDir));
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_pass));
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_orderNo));
                values.put(r.getString(R.string.tc_cfg_param_value), "");
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_webCal_labelType));
                values.put(r.getString(R.string.tc_cfg_param_value), r.getString(R.string.webCal_labelType_DEFAULT));
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_msg2employeeOnRsvActionTemplate));
                values.put(r.getString(R.string.tc_cfg_param_value), "" + r.getString(R.string.msgText_employeeMessage_default));
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_autoSms2EmployeeOnRsvAction));
                values.put(r.getString(R.string.tc_cfg_param_value), "" + 0);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

                // defVal stays 0 below API level 28, where the ICU measurement lookup is not
                // attempted. From level 28 on, the default locale's system decides: SI gives 0, US
                // and UK give 1, and any other non-SI value gives 0. Example: a default locale
                // using the US system stores 1, while one using SI stores 0.
                int defVal = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    LocaleData.MeasurementSystem ms = LocaleData.getMeasurementSystem(ULocale.getDefault());
                    if (ms != LocaleData.MeasurementSystem.SI) {
                        // db 0 - metric, 1 - non-metric
                        defVal = ((ms == LocaleData.MeasurementSystem.UK) || (ms == LocaleData.MeasurementSystem.US)) ? 1 : 0;
                    }
                }

                values.clear();
                values.put(r.getString(R.string.tc_cfg_param_name), r.getString(R.string.appCfg_distanceUnit));
                // Stored as the text 0 or 1, built from defVal.
                values.put(r.getString(R.string.tc_cfg_param_value), "" + defVal);
                config_DbHelper.getWritableDatabase().insertOrThrow(configTable, null, values);

            } catch (Exception e) {
            }

        }

        //=======================================  SERVANT TABLE    ====================================================

        long[] servantRowId = new long[17];
        // cugrp0_id holds the const id read for the group being inserted in the loop below.
        // servantRowId, declared just above, receives each inserted group's row id at that group's
        // position. It stays all zero when the cugrp table already exists, so the users and
        // reservations created later then reference group id 0.
        int cugrp0_id;


        String contactTable = r.getString(R.string.db_tbl_cugrp);
        String TABLE_CREATE;
        Boolean cugrpTableExists = true; // Boolean
        try{
            // Every table section repeats this probe: a one-row query on _id that throws only when
            // the table is missing. An existing but empty table counts as present here, unlike in
            // the config check, so its sample rows are not added.
            cursor = config_DbHelper.getWritableDatabase().query(contactTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { cugrpTableExists = false; cursor = null; }
        if (!cugrpTableExists){
            TABLE_CREATE =
                    "CREATE TABLE " + contactTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_cugrp_name) + " TEXT DEFAULT '',"+
                            r.getString(R.string.tc_cugrp_note) + " TEXT DEFAULT '',"+
                            r.getString(R.string.tc_cugrp_is_default) + " INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_cugrp_available) + " INTEGER DEFAULT 1," +

                            r.getString(R.string.tc_cugrp_const_id) + " INTEGER DEFAULT 1," +

                            r.getString(R.string.tc_grp_list_position) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";
            // Only the CREATE TABLE is guarded. The group inserts below run outside any try, so a
            // failing insert throws out of initDatabase.
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
            } catch (Exception e) { ; }

            // Version and locale are set even when CREATE TABLE failed, because these calls sit
            // outside the try.
            config_DbHelper.getWritableDatabase().setVersion(1);
            config_DbHelper.getWritableDatabase().setLocale(Locale.getDefault());

            contentValues = new ContentValues();
            int[] gpr_res_name = new int[]{R.string.test_cu_grp1_name,
                    R.string.test_cu_grp2_name,
                    R.string.test_cu_grp3_name,
                    R.string.test_cu_grp4_name,
                    R.string.test_cu_grp5_name,
                    R.string.test_cu_grp6_name,
                    R.string.test_cu_grp7_name,
                    R.string.test_cu_grp8_name,
                    R.string.test_cu_grp9_name,
                    R.string.test_cu_grp10_name,
                    R.string.test_cu_grp11_name,
                    R.string.test_cu_grp12_name,
                    R.string.test_cu_grp13_name,
                    R.string.test_cu_grp14_name,
                    R.string.test_cu_grp15_name};
            int[] grp_res_id = new int[] {R.integer.SERVANT1_CONST_ID, R.integer.SERVANT2_CONST_ID, R.integer.SERVANT3_CONST_ID, R.integer.SERVANT4_CONST_ID, R.integer.SERVANT5_CONST_ID,
                    R.integer.SERVANT6_CONST_ID, R.integer.SERVANT7_CONST_ID, R.integer.SERVANT8_CONST_ID, R.integer.SERVANT9_CONST_ID, R.integer.SERVANT10_CONST_ID, R.integer.SERVANT11_CONST_ID,
                    R.integer.SERVANT12_CONST_ID, R.integer.SERVANT13_CONST_ID, R.integer.SERVANT14_CONST_ID, R.integer.SERVANT15_CONST_ID };

            // The position array is the identity 0 to 14, so i always equals n and the groups are
            // inserted in resource order. The same index picks the name, the const id and the slot
            // in servantRowId.
            int[] grp_list_position = new int[] {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14};
            for (int n=0;n<15; n++) {
                int i = grp_list_position[n];
                // insert sample customer group and property
                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_cugrp_name), r.getString(gpr_res_name[i]));
                // Name and note are both filled from the same resource string.
                contentValues.put(r.getString(R.string.tc_cugrp_note), r.getString(gpr_res_name[i]));
                // Only the group at position 0 is marked as default; the other fourteen get 0.
                if (i==0) {
                    contentValues.put(r.getString(R.string.tc_cugrp_is_default), 1);
                }else{
                    contentValues.put(r.getString(R.string.tc_cugrp_is_default), 0);
                }
                contentValues.put(r.getString(R.string.tc_cugrp_available), 1);
                // The const id read from resources also indexes CustomGroupDao.SORT_KEYS. Every
                // SERVANTn_CONST_ID must be a valid index into that array, or the loop throws out
                // of initDatabase.
                cugrp0_id = r.getInteger(grp_res_id[i]);
                contentValues.put(r.getString(R.string.tc_cugrp_const_id), cugrp0_id);
                // The list position column stores the SORT_KEYS entry at the group's const id, not
                // the loop position n, so the stored position follows that array.
                contentValues.put(r.getString(R.string.tc_grp_list_position), CustomGroupDao.SORT_KEYS[r.getInteger(grp_res_id[i])]);
                // insertOrThrow returns the new row id, which later sections use as the group id
                // of users and reservations. Slots 15 and 16 of the 17-element array are never
                // filled and stay 0.
                servantRowId[i] = config_DbHelper.getWritableDatabase().insertOrThrow(contactTable, null, contentValues);
            }
        }
        //=======================================  USER SERVICE TABLE    ====================================================
        long[] serviceRowId = new long[17];

        // serviceRowId receives the row ids of the four sample services at indices 0 to 3. If the
        // service table already exists they stay 0, and the reservation service lists below then
        // name service id 0.
        String serviceTable = r.getString(R.string.db_tbl_service);
        Boolean servTableExists = true; // Boolean
        try{
            cursor = config_DbHelper.getWritableDatabase().query(serviceTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { servTableExists = false; }
        if (!servTableExists) {

            TABLE_CREATE =
                    "CREATE TABLE " + serviceTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_srvc_name) + " TEXT    DEFAULT ''," +
                            r.getString(R.string.tc_srvc_note) + " TEXT    DEFAULT ''," +
                            r.getString(R.string.tc_srvc_is_default) + " INTEGER DEFAULT  0," +
                            r.getString(R.string.tc_srvc_enabled) + " INTEGER DEFAULT  1," +
                            r.getString(R.string.tc_srvc_def_dur_mins) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_srvc_price) + " REAL DEFAULT 0.0)";

            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
            } catch (Exception e) {
            }

            config_DbHelper.getWritableDatabase().setVersion(1);
            config_DbHelper.getWritableDatabase().setLocale(Locale.getDefault());

            contentValues = new ContentValues();

            // The four resource arrays are parallel: index i picks the name, note, price and
            // duration of one sample service. All four must keep at least four entries, in
            // matching order.
            int[] service_res_name = new int[]{
                    R.string.text_exSrvcOilChange,
                    R.string.text_exSrvcTiresSwap,
                    R.string.text_exSrvcAirCondClean,
                    R.string.text_exSrvcHeadlightRepl
            };

            int[] service_res_note = new int[]{
                    R.string.test_srvc3_descr,
                    R.string.test_srvc4_descr,
                    R.string.test_srvc5_descr,
                    R.string.test_srvc6_descr
            };
            int[] service_res_price = new int[]{
                    R.string.test_srvc3_price,
                    R.string.test_srvc4_price,
                    R.string.test_srvc5_price,
                    R.string.test_srvc6_price
            };
            int[] service_res_dur_mins = new int[]{
                    R.string.test_srvc3_dur_mins,
                    R.string.test_srvc4_dur_mins,
                    R.string.test_srvc5_dur_mins,
                    R.string.test_srvc6_dur_mins
            };

            for (int i=0;i<4; i++) {
                // insert sample service
                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_srvc_name), r.getString(service_res_name[i]));
                contentValues.put(r.getString(R.string.tc_srvc_note), r.getString(service_res_note[i]));

                // Only the first sample service is marked as default.
                if (i==0){
                    contentValues.put(r.getString(R.string.tc_srvc_is_default), 1);
                } else {
                    contentValues.put(r.getString(R.string.tc_srvc_is_default), 0);
                }

                // Price and duration are kept as string resources and parsed here. Text that is
                // not a number throws NumberFormatException, which is not caught and ends
                // initDatabase.
                contentValues.put(r.getString(R.string.tc_srvc_price), Double.parseDouble(r.getString(service_res_price[i])));
                contentValues.put(r.getString(R.string.tc_srvc_def_dur_mins), Integer.parseInt(r.getString(service_res_dur_mins[i])));
                serviceRowId[i] = config_DbHelper.getWritableDatabase().insertOrThrow(serviceTable, null, contentValues);
            }
        }


        //=======================================  USER TABLE    ====================================================

        long user0_id = 0;
        // user0_id to user2_id keep the row ids of the first three sample users for the vehicle,
        // reservation and timeline rows below. They stay 0 when the user table already exists.
        long user1_id = 0;
        long user2_id = 0;
        String userTable = r.getString(R.string.db_tbl_user);
        Boolean userTableExists = true; // Boolean
        try{
            cursor = config_DbHelper.getWritableDatabase().query(userTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { userTableExists = false; }
        if (!userTableExists) {

            TABLE_CREATE =
                    "CREATE TABLE " + userTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +

                            r.getString(R.string.tc_user_group_id) + " INTEGER," +
                            r.getString(R.string.tc_user_phonebook_id) + " INTEGER," +
                            r.getString(R.string.tc_user_name) + " TEXT," +
                            r.getString(R.string.tc_user_surname) + " TEXT, " +
                            r.getString(R.string.tc_user_tel_no) + " TEXT, " +
                            r.getString(R.string.tc_user_email) + " TEXT," +
                            r.getString(R.string.tc_user_address) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_user_note) + " TEXT," +
                            r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
            } catch (Exception e) { }

            config_DbHelper.getWritableDatabase().setVersion(1);
            config_DbHelper.getWritableDatabase().setLocale(Locale.getDefault());

            contentValues = new ContentValues();

            // insert new user
            contentValues.clear();
            // Each of the seven sample users is linked to the group at the same position,
            // servantRowId[0] to servantRowId[6], and gets phonebook id -1.
            contentValues.put(r.getString(R.string.tc_user_group_id), servantRowId[0]);
            contentValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            contentValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer1_surname));
            contentValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer1_name));
            contentValues.put(r.getString(R.string.tc_user_tel_no), "+41601601601");
            contentValues.put(r.getString(R.string.tc_user_email), "ema@ema1.example");
            contentValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_1");
            contentValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer1_note));
            // Only the first three users' row ids are kept; users four to seven are inserted
            // without keeping their ids.
            user0_id = config_DbHelper.getWritableDatabase().insertOrThrow(userTable, null, contentValues);

            contentValues.clear();
            contentValues.put(r.getString(R.string.tc_user_group_id), servantRowId[1]);
            contentValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            contentValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer2_surname));
            contentValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer2_name));
            contentValues.put(r.getString(R.string.tc_user_tel_no), "+42602602602");
            contentValues.put(r.getString(R.string.tc_user_email), "ema@ema2.example");
            contentValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_2");
            contentValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer2_note));
            user1_id = config_DbHelper.getWritableDatabase().insertOrThrow(userTable, null, contentValues);

            contentValues.clear();
            contentValues.put(r.getString(R.string.tc_user_group_id), servantRowId[2]);
            contentValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            contentValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer3_surname));
            contentValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer3_name));
            contentValues.put(r.getString(R.string.tc_user_tel_no), "+43603603603");
            contentValues.put(r.getString(R.string.tc_user_email), "ema@ema3.example");
            contentValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_3");
            contentValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer3_note));
            user2_id = config_DbHelper.getWritableDatabase().insertOrThrow(userTable, null, contentValues);

            contentValues.clear();
            contentValues.put(r.getString(R.string.tc_user_group_id), servantRowId[3]);
            contentValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            contentValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer4_surname));
            contentValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer4_name));
            contentValues.put(r.getString(R.string.tc_user_tel_no), "+44604604604");
            contentValues.put(r.getString(R.string.tc_user_email), "ema@ema4.example");
            contentValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_4");
            contentValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer4_note));
            config_DbHelper.getWritableDatabase().insertOrThrow(userTable, null, contentValues);

            contentValues.clear();
            contentValues.put(r.getString(R.string.tc_user_group_id), servantRowId[4]);
            contentValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            contentValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer5_surname));
            contentValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer5_name));
            contentValues.put(r.getString(R.string.tc_user_tel_no), "+45605605605");
            contentValues.put(r.getString(R.string.tc_user_email), "ema@ema5.example");
            contentValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_5");
            contentValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer5_note));
            config_DbHelper.getWritableDatabase().insertOrThrow(userTable, null, contentValues);

            contentValues.clear();
            contentValues.put(r.getString(R.string.tc_user_group_id), servantRowId[5]);
            contentValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            contentValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer6_surname));
            contentValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer6_name));
            contentValues.put(r.getString(R.string.tc_user_tel_no), "+46606606606");
            contentValues.put(r.getString(R.string.tc_user_email), "ema@ema6.example");
            contentValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_6");
            contentValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer6_note));
            config_DbHelper.getWritableDatabase().insertOrThrow(userTable, null, contentValues);

            contentValues.clear();
            contentValues.put(r.getString(R.string.tc_user_group_id), servantRowId[6]);
            contentValues.put(r.getString(R.string.tc_user_phonebook_id), -1);
            contentValues.put(r.getString(R.string.tc_user_name), r.getString(R.string.test_customer7_surname));
            contentValues.put(r.getString(R.string.tc_user_surname), r.getString(R.string.test_customer7_name));
            contentValues.put(r.getString(R.string.tc_user_tel_no), "+47607607607");
            contentValues.put(r.getString(R.string.tc_user_email), "ema@ema7.example");
            contentValues.put(r.getString(R.string.tc_user_address), r.getString(R.string.text_address) + "_7");
            contentValues.put(r.getString(R.string.tc_user_note), r.getString(R.string.test_customer7_note));
            config_DbHelper.getWritableDatabase().insertOrThrow(userTable, null, contentValues);

        }

        Boolean cuPhotoTableExists = true; // Boolean
        String cuPhotoTable = r.getString(R.string.db_tbl_cuphoto);
        try{
            cursor = config_DbHelper.getWritableDatabase().query(cuPhotoTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { cuPhotoTableExists = false; }
        // The cuphoto table is created empty; no sample photos are inserted.
        if (!cuPhotoTableExists) {
            String CUPHOTO_TABLE_CREATE =
                    "CREATE TABLE " + cuPhotoTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_cuphoto_cuId) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_cuphoto_fname) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_cuphoto_title) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_cuphoto_descr) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";
            try {
                config_DbHelper.getWritableDatabase().execSQL(CUPHOTO_TABLE_CREATE);
            } catch (Exception e) {
            }
        }
             //================================================================
        long vehicle1Id = -1;
        // Vehicle ids start at -1 and keep that value when the vehicle table already exists, so
        // reservations then store vehicle id -1.
        long vehicle2Id = -1;
        long vehicle3Id = -1;
        long vehicle4Id = -1;
        long vehicle5Id = -1;

        String vehicleTable = r.getString(R.string.tbl_vehicle);
        Boolean vehicleTableExists = true;
        try{ cursor = config_DbHelper.getWritableDatabase().query(vehicleTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { vehicleTableExists = false; }

        if (!vehicleTableExists) {
            TABLE_CREATE =
                    "CREATE TABLE " + vehicleTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_veh_owner_id) + " INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_veh_type) + " INTEGER DEFAULT 0," +

                            r.getString(R.string.tc_veh_registration_no) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_veh_mileage) + " INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_veh_oil_change_ts) + " DATE DEFAULT 0," +
                            r.getString(R.string.tc_veh_tech_insp_ts) + " DATE DEFAULT 0," +

                            r.getString(R.string.tc_veh_prod_year) + " INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_veh_brand_type) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_veh_note) + " TEXT DEFAULT '' )";
            // The vehicle inserts below sit outside any try, so one failing insert ends
            // initDatabase after the table has been created.
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
            } catch (Exception e) { ; }

            // ==== insert sample vehicle of user1
            java.util.Calendar  hundredDaysAgo = Calendar.getInstance();
            // One Calendar, starting at the current time with milliseconds cleared, is moved by
            // cumulative day offsets for all six vehicles. Traced in days from now, oil change
            // then inspection: first -120 and -132, second -22 and -34, third 66 and 54, fourth
            // 164 and 152, fifth 222 and 210, sixth 280 and 268. Only the first two vehicles get
            // dates in the past.
            hundredDaysAgo.set(Calendar.MILLISECOND,0);
            contentValues = new ContentValues();
            contentValues.clear();
            // user0_id owns the first two vehicles, user1_id the next two and user2_id the last
            // two.
            contentValues.put(context.getString(R.string.tc_veh_owner_id),   user0_id);
            contentValues.put(context.getString(R.string.tc_veh_registration_no), "A-11111");
            contentValues.put(context.getString(R.string.tc_veh_type),   VehicleDao.rowCount);
            contentValues.put(context.getString(R.string.tc_veh_mileage),  320);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, -120);
            long tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_oil_change_ts),   tms);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, -12);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_tech_insp_ts),   tms);
            contentValues.put(context.getString(R.string.tc_veh_brand_type), "Toyota Camry");
            contentValues.put(context.getString(R.string.tc_veh_prod_year),  1994);
            contentValues.put(context.getString(R.string.tc_veh_note), context.getString(R.string.text_description) );
            vehicle1Id = config_DbHelper.getWritableDatabase().insertOrThrow(vehicleTable, null, contentValues);

            // ==== insert sample vehicle of user1
            contentValues.clear();
            contentValues.put(context.getString(R.string.tc_veh_owner_id),   user0_id);
            contentValues.put(context.getString(R.string.tc_veh_registration_no), "B-2020");
            contentValues.put(context.getString(R.string.tc_veh_type),   VehicleDao.version);
            contentValues.put(context.getString(R.string.tc_veh_mileage),  152);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, 110);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_oil_change_ts),   tms);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, -12);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_tech_insp_ts),   tms);
            contentValues.put(context.getString(R.string.tc_veh_brand_type), "Suzuki XII");
            contentValues.put(context.getString(R.string.tc_veh_prod_year),  2004);
            contentValues.put(context.getString(R.string.tc_veh_note), context.getString(R.string.text_description) );
            vehicle2Id = config_DbHelper.getWritableDatabase().insertOrThrow(vehicleTable, null, contentValues);

            // ==== insert sample vehicle of user2
            contentValues.clear();
            // This vehicle and the last two put no type, so their type column takes its default of
            // 0.
            contentValues.put(context.getString(R.string.tc_veh_owner_id),   user1_id);
            contentValues.put(context.getString(R.string.tc_veh_registration_no), "C-33333");
            contentValues.put(context.getString(R.string.tc_veh_mileage),  132);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, 100);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_oil_change_ts),   tms);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, -12);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_tech_insp_ts),   tms);
            contentValues.put(context.getString(R.string.tc_veh_brand_type), "Renalut Captur");
            contentValues.put(context.getString(R.string.tc_veh_prod_year),  2012);
            contentValues.put(context.getString(R.string.tc_veh_note), context.getString(R.string.text_description) );
            vehicle3Id = config_DbHelper.getWritableDatabase().insertOrThrow(vehicleTable, null, contentValues);

            // ==== insert sample vehicle of user2
            contentValues.clear();
            contentValues.put(context.getString(R.string.tc_veh_owner_id),   user1_id);
            contentValues.put(context.getString(R.string.tc_veh_registration_no), "D-2020");
            contentValues.put(context.getString(R.string.tc_veh_type),   VehicleDao.version);
            contentValues.put(context.getString(R.string.tc_veh_mileage),  152);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, 110);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_oil_change_ts),   tms);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, -12);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_tech_insp_ts),   tms);
            contentValues.put(context.getString(R.string.tc_veh_brand_type), "Yamaha XT");
            contentValues.put(context.getString(R.string.tc_veh_prod_year),  2004);
            contentValues.put(context.getString(R.string.tc_veh_note), context.getString(R.string.text_description) );
            config_DbHelper.getWritableDatabase().insertOrThrow(vehicleTable, null, contentValues);

            // ==== insert sample vehicles of user3
            contentValues.clear();
            contentValues.put(context.getString(R.string.tc_veh_owner_id),   user2_id);
            contentValues.put(context.getString(R.string.tc_veh_registration_no), "FA 40404");
            contentValues.put(context.getString(R.string.tc_veh_mileage),  220);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, 70);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_oil_change_ts),   tms);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, -12);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_tech_insp_ts),   tms);
            contentValues.put(context.getString(R.string.tc_veh_brand_type), "Volkswagen Passat");
            contentValues.put(context.getString(R.string.tc_veh_prod_year),  2011);
            contentValues.put(context.getString(R.string.tc_veh_note), context.getString(R.string.text_description) );
            // The fourth vehicle's id is not kept, so vehicle4Id and vehicle5Id hold the fifth and
            // sixth inserted rows.
            vehicle4Id = config_DbHelper.getWritableDatabase().insertOrThrow(vehicleTable, null, contentValues);

            // ==== insert sample vehicle2 of user3
            contentValues.clear();
            contentValues.put(context.getString(R.string.tc_veh_owner_id),   user2_id);
            contentValues.put(context.getString(R.string.tc_veh_registration_no), "GA 84084");
            contentValues.put(context.getString(R.string.tc_veh_mileage),  220);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, 70);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_oil_change_ts),   tms);
            hundredDaysAgo.add(Calendar.DAY_OF_MONTH, -12);
            tms = hundredDaysAgo.getTimeInMillis();
            contentValues.put(context.getString(R.string.tc_veh_tech_insp_ts),   tms);
            contentValues.put(context.getString(R.string.tc_veh_brand_type), "Audi A6");
            contentValues.put(context.getString(R.string.tc_veh_prod_year),  2014);
            contentValues.put(context.getString(R.string.tc_veh_note), context.getString(R.string.text_description) );
            vehicle5Id = config_DbHelper.getWritableDatabase().insertOrThrow(vehicleTable, null, contentValues);

        } // if (!vehicleTableExists)



        //=======================================  EMPLOYEE TABLE    ====================================================
        long employee1_id = -1;
        // Employee ids stay -1 when the table already exists or an insert in this try fails. The
        // day-period, absence and reservation rows then use -1 as the employee id.
        long employee2_id = -1;
        long employee3_id = -1;

        String employeeTable = r.getString(R.string.tbl_employee);
        Boolean employeesTableExists = true; // Boolean
        try{
            cursor = config_DbHelper.getWritableDatabase().query(employeeTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { employeesTableExists = false; }
        if (!employeesTableExists) {
            TABLE_CREATE =
                    "CREATE TABLE " + employeeTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_emp_name) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_emp_note) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_emp_enabled) + " INTEGER DEFAULT  0," +
                            r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";

            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);

                config_DbHelper.getWritableDatabase().setVersion(1);
                config_DbHelper.getWritableDatabase().setLocale(Locale.getDefault());
                // set table values
                contentValues = new ContentValues();
                contentValues.clear();
                // Names join the abbreviation resource with -1, -2 and -3; notes join the long
                // form with a space and the number.
                contentValues.put(r.getString(R.string.tc_emp_name), r.getString(R.string.text_WorkStationAbbrev)+"-1");
                contentValues.put(r.getString(R.string.tc_emp_note), r.getString(R.string.text_WorkStation)+" 1");
                contentValues.put(r.getString(R.string.tc_emp_enabled), 1);
                employee1_id = config_DbHelper.getWritableDatabase().insertOrThrow(employeeTable, null, contentValues);
                //
                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_emp_name), r.getString(R.string.text_WorkStationAbbrev)+"-"+2);
                contentValues.put(r.getString(R.string.tc_emp_note), r.getString(R.string.text_WorkStation)+" 2");
                contentValues.put(r.getString(R.string.tc_emp_enabled), 1);
                employee2_id = config_DbHelper.getWritableDatabase().insertOrThrow(employeeTable, null, contentValues);
                //
                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_emp_name), r.getString(R.string.text_WorkStationAbbrev)+"-"+3);
                contentValues.put(r.getString(R.string.tc_emp_note), r.getString(R.string.text_WorkStation)+" 3");
                contentValues.put(r.getString(R.string.tc_emp_enabled), 1);
                employee3_id = config_DbHelper.getWritableDatabase().insertOrThrow(employeeTable, null, contentValues);
            } catch (Exception e) {
                 ;
            }

        }


        String dayPeriodsTable = r.getString(R.string.tbl_day_periods);
        Boolean dayPeriodsTBLexists = true; // Boolean

        try{
            cursor = config_DbHelper.getWritableDatabase().query(dayPeriodsTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { dayPeriodsTBLexists = false; }

        // Day periods are inserted only when the day-period table itself is new. They use whatever
        // employee ids the employee section produced, which are -1 if that section was skipped or
        // failed.
        if (!dayPeriodsTBLexists ) {
            TABLE_CREATE =
                    "CREATE TABLE " + dayPeriodsTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_dp_employee_id) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_dp_calendar_day) + " INTEGER DEFAULT  0," +
                            r.getString(R.string.tc_dp_day_enabled) + " INTEGER DEFAULT  1," +
                            r.getString(R.string.tc_dp_from_hour24) + " INTEGER DEFAULT  0," +
                            r.getString(R.string.tc_dp_from_mins) + " INTEGER DEFAULT  0," +
                            r.getString(R.string.tc_dp_to_hour24) + " INTEGER DEFAULT  0," +
                            r.getString(R.string.tc_dp_to_mins) + " INTEGER DEFAULT  0," +
                            r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
                config_DbHelper.getWritableDatabase().setVersion(1);
                config_DbHelper.getWritableDatabase().setLocale(Locale.getDefault());
                // set table values
                contentValues = new ContentValues();
                // Seven rows per employee, 21 in all. The first two employees get 09:00 to 17:00
                // on weekdays and 10:00 to 14:00 on weekends, with Saturday enabled and Sunday
                // disabled. The third employee gets 10:00 to 14:00 on weekdays, and disabled
                // weekend rows whose times fall back to the column default 0.
                long[] resIds = new long[]{employee1_id, employee2_id, employee3_id};
                for(long eid : resIds) {
                    // Calendar day constants run from SUNDAY as 1 to SATURDAY as 7, and the
                    // calendar day column stores those same numbers.
                    int[] day_ids = new int[]{Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY};
                    for (int d : day_ids) {
                        contentValues.clear();
                        contentValues.put(r.getString(R.string.tc_dp_employee_id), eid);
                        contentValues.put(r.getString(R.string.tc_dp_calendar_day), d);
                        // The branch compares ids, not positions. If the employee table already
                        // existed, all three ids are -1, every eid equals employee3_id, and all 21
                        // rows get the third employee's schedule.
                        if(eid != employee3_id) {
                            if ((d == Calendar.SATURDAY) || (d == Calendar.SUNDAY)) {
                                contentValues.put(r.getString(R.string.tc_dp_from_hour24), 10);
                                contentValues.put(r.getString(R.string.tc_dp_from_mins), 0);
                                contentValues.put(r.getString(R.string.tc_dp_to_hour24), 14);
                                contentValues.put(r.getString(R.string.tc_dp_to_mins), 0);
                                if (d == Calendar.SUNDAY) {
                                    contentValues.put(r.getString(R.string.tc_dp_day_enabled), 0);
                                }else{
                                    contentValues.put(r.getString(R.string.tc_dp_day_enabled), 1);
                                }
                            } else {
                                contentValues.put(r.getString(R.string.tc_dp_from_hour24), 9);
                                contentValues.put(r.getString(R.string.tc_dp_from_mins), 0);
                                contentValues.put(r.getString(R.string.tc_dp_to_hour24), 17);
                                contentValues.put(r.getString(R.string.tc_dp_to_mins), 0);
                                contentValues.put(r.getString(R.string.tc_dp_day_enabled), 1);
                            }
                        } else {
                            // the third employee works on weekdays only
                            if((d == Calendar.SATURDAY) || (d == Calendar.SUNDAY)){
                                contentValues.put(r.getString(R.string.tc_dp_day_enabled), 0);
                            } else {
                                contentValues.put(r.getString(R.string.tc_dp_from_hour24), 10);
                                contentValues.put(r.getString(R.string.tc_dp_from_mins), 0);
                                contentValues.put(r.getString(R.string.tc_dp_to_hour24), 14);
                                contentValues.put(r.getString(R.string.tc_dp_to_mins), 0);
                                contentValues.put(r.getString(R.string.tc_dp_day_enabled), 1);
                            }
                        }
                        config_DbHelper.getWritableDatabase().insertOrThrow(dayPeriodsTable, null, contentValues);
                    } // d
                } // eid
            } catch (Exception e) {
                ;
            }
        }

        String absenceCalTable = r.getString(R.string.tbl_absence_cal);
        Boolean absenceCalExists = true;
        try{
            cursor = config_DbHelper.getWritableDatabase().query(absenceCalTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { absenceCalExists = false; }

        // Absences are added only when the absence table is new. They refer to the employee ids
        // from the employee section, which are -1 if that section was skipped.
        if (!absenceCalExists ) {
            TABLE_CREATE =
                    "CREATE TABLE " + absenceCalTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_absence_employee_id) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_absence_from_ts) + " INTEGER DEFAULT  0," +
                            r.getString(R.string.tc_absence_to_ts) + " INTEGER DEFAULT  0," +
                            r.getString(R.string.tc_absence_descr) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1 )";
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
                config_DbHelper.getWritableDatabase().setVersion(1);
                config_DbHelper.getWritableDatabase().setLocale(Locale.getDefault());
                //
                contentValues = new ContentValues();
                // -------------------------
                java.util.Calendar  today = Calendar.getInstance();
                // Starts from now with seconds set to 0, minute to 1 and hour to 0, then walks
                // forward to the next Monday, or stays on today if today is Monday. Milliseconds
                // are left unchanged. Example: run on a Wednesday, it lands on the following
                // Monday at 00:01.
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MINUTE, 1);
                today.set(Calendar.HOUR_OF_DAY, 00);
                while(today.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY){
                    today.add(Calendar.DAY_OF_MONTH, 1);
                }
                // First absence: the third employee, from that Monday at 00:01 to Tuesday at
                // 23:59.
                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_absence_employee_id), employee3_id);
                long tms = today.getTimeInMillis();
                contentValues.put(r.getString(R.string.tc_absence_from_ts), tms);
                today.add(Calendar.DAY_OF_MONTH, 1);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MINUTE, 59);
                today.set(Calendar.HOUR_OF_DAY, 23);
                tms = today.getTimeInMillis();
                contentValues.put(r.getString(R.string.tc_absence_to_ts), tms);
                config_DbHelper.getWritableDatabase().insertOrThrow(absenceCalTable, null, contentValues);

                // The calendar now stands on Tuesday, so resetting it to 00:01 gives the second
                // employee an absence from Tuesday 00:01 to Wednesday 23:59.
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MINUTE, 1);
                today.set(Calendar.HOUR_OF_DAY, 00);
                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_absence_employee_id), employee2_id);
                tms = today.getTimeInMillis();
                contentValues.put(r.getString(R.string.tc_absence_from_ts), tms);
                today.add(Calendar.DAY_OF_MONTH, 1);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MINUTE, 59);
                today.set(Calendar.HOUR_OF_DAY, 23);

                tms = today.getTimeInMillis();
                contentValues.put(r.getString(R.string.tc_absence_to_ts), tms);
                config_DbHelper.getWritableDatabase().insertOrThrow(absenceCalTable, null, contentValues);

                // Two more days from Wednesday lands on Friday at 00:01. Adding twelve days gives
                // the first employee an absence that ends on the Wednesday twelve days later, at
                // 23:59.
                today.add(Calendar.DAY_OF_MONTH, 2);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MINUTE, 1);
                today.set(Calendar.HOUR_OF_DAY, 00);

                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_absence_employee_id), employee1_id);
                tms = today.getTimeInMillis();
                contentValues.put(r.getString(R.string.tc_absence_from_ts), tms);
                today.add(Calendar.DAY_OF_MONTH, 12);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MINUTE, 59);
                today.set(Calendar.HOUR_OF_DAY, 23);

                tms = today.getTimeInMillis();
                contentValues.put(r.getString(R.string.tc_absence_to_ts), tms);
                config_DbHelper.getWritableDatabase().insertOrThrow(absenceCalTable, null, contentValues);
                //
            } catch (Exception e) {;}
        }

        //=======================================  RESERVATION TABLE    ====================================================

        String reservationTable = r.getString(R.string.db_tbl_reservation);
        // reservationCount numbers the titles across all days: 9 rows on each of the first two
        // days and 7 on the third give title suffixes 0 to 24.
        Boolean reservationTableExists = true;
        int      reservationCount         = 0;
        try{
            cursor = config_DbHelper.getWritableDatabase().query(reservationTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { reservationTableExists = false; }
        // if table does not exist, fill it with reservations
        if (!reservationTableExists) {

            // The DONT_REPEAT and APPOINTMENT_STATE_OK integers are read from resources and
            // written into the DDL as column defaults. Rows that omit those columns get the values
            // current when the table is created.
            TABLE_CREATE =
                    "CREATE TABLE " + reservationTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_rsv_repeat_mode) + " INTEGER DEFAULT " + r.getInteger(R.integer.DONT_REPEAT_CONST_ID) + "," +
                            r.getString(R.string.tc_rsv_seq_id) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_rsv_seq_to_date) + " DATE DEFAULT 'NULL'," +
                            r.getString(R.string.tc_rsv_year) + " INTEGER," +
                            r.getString(R.string.tc_rsv_month) + " INTEGER," +
                            r.getString(R.string.tc_rsv_day) + " INTEGER," +
                            r.getString(R.string.tc_rsv_hour) + " INTEGER," +
                            r.getString(R.string.tc_rsv_minute) + " INTEGER," +
                            r.getString(R.string.tc_rsv_end_hour) + " INTEGER," +
                            r.getString(R.string.tc_rsv_end_minute) + " INTEGER," +
                            r.getString(R.string.tc_rsv_duration) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_rsv_state) + " INTEGER DEFAULT " + r.getInteger(R.integer.APPOINTMENT_STATE_OK) + "," +
                            r.getString(R.string.tc_rsv_title) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_rsv_note) + " TEXT," +
                            r.getString(R.string.tc_rsv_emp_id) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_rsv_grp_id) + " INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_rsv_reminder_minutes) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_rsv_reminder_mode) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_rsv_sms_reminder_mode) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_rsv_persons_list) + " TEXT DEFAULT '', " +
                            r.getString(R.string.tc_rsv_vehicle_id) + " INTEGER DEFAULT -1, " +
                            r.getString(R.string.tc_rsv_progress_note) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_rsv_srvcs) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_rsv_rtc_start_ts) + " DATE DEFAULT 0," +
                            r.getString(R.string.tc_rsv_rtc_duration_ms) + " DATE DEFAULT 0)";
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
            } catch (Exception e) { }

            contentValues = new ContentValues();
            // caldroid_today starts at the current date and moves forward one day at the end of
            // each of the three passes. Year, month and day are copied from it into every row.
            java.util.Calendar caldroid_today = Calendar.getInstance();
            // sample reservations for three consecutive days
            for (int day = 0; day < 3; day++) {
                // Version and locale are set again on each of the three passes.
                config_DbHelper.getWritableDatabase().setVersion(1);
                config_DbHelper.getWritableDatabase().setLocale(Locale.getDefault());

                // ==== insert sample appointment for USER 1
                String res_serv_list = ""+serviceRowId[0]+":"+0;
                contentValues.clear();
                // Only this first row of each day sets the repeat mode and the sequence end date.
                // The other rows leave both to the column defaults from the CREATE TABLE above.
                contentValues.put(r.getString(R.string.tc_rsv_repeat_mode), r.getInteger(R.integer.DONT_REPEAT_CONST_ID));
                contentValues.put(r.getString(R.string.tc_rsv_seq_to_date), "2016-07-01");
                contentValues.put(r.getString(R.string.tc_rsv_year), caldroid_today.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, so January is stored as 0; the value goes in
                // exactly as Calendar returns it.
                contentValues.put(r.getString(R.string.tc_rsv_month), caldroid_today.get(Calendar.MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_day), caldroid_today.get(Calendar.DAY_OF_MONTH));
                // Start times chain without gaps for the first employee: 10:00, 10:15 and 10:30
                // with duration 15, then 10:45 with duration 30. End hour and end minute are never
                // set, so they stay null.
                contentValues.put(r.getString(R.string.tc_rsv_hour), 10);
                contentValues.put(r.getString(R.string.tc_rsv_minute), 0);
                contentValues.put(r.getString(R.string.tc_rsv_duration), 15);
                contentValues.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                contentValues.put(r.getString(R.string.tc_rsv_title), r.getString(R.string.text_Title)+(reservationCount++));
                contentValues.put(r.getString(R.string.tc_rsv_note),  r.getString(R.string.test_appointment1_note));
                contentValues.put(r.getString(R.string.tc_rsv_emp_id), employee1_id);
                contentValues.put(r.getString(R.string.tc_rsv_grp_id), servantRowId[0]);

                contentValues.put(r.getString(R.string.tc_rsv_persons_list), ""+user0_id);
                contentValues.put(r.getString(R.string.tc_rsv_vehicle_id), vehicle1Id);
                contentValues.put(r.getString(R.string.tc_rsv_srvcs), res_serv_list);
                config_DbHelper.getWritableDatabase().insertOrThrow(reservationTable, null, contentValues);

                res_serv_list = ""+","+serviceRowId[1]+":"+0+ ","+serviceRowId[2]+":"+3;
                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_rsv_year), caldroid_today.get(Calendar.YEAR));
                contentValues.put(r.getString(R.string.tc_rsv_month), caldroid_today.get(Calendar.MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_day), caldroid_today.get(Calendar.DAY_OF_MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_hour), 10);
                contentValues.put(r.getString(R.string.tc_rsv_minute), 15);
                contentValues.put(r.getString(R.string.tc_rsv_duration), 15);
                contentValues.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                contentValues.put(r.getString(R.string.tc_rsv_title), r.getString(R.string.text_Title)+(reservationCount++));
                contentValues.put(r.getString(R.string.tc_rsv_note),  r.getString(R.string.test_appointment2_note));
                contentValues.put(r.getString(R.string.tc_rsv_emp_id), employee1_id);
                contentValues.put(r.getString(R.string.tc_rsv_grp_id), servantRowId[7]);
                contentValues.put(r.getString(R.string.tc_rsv_persons_list), ""+user0_id);
                contentValues.put(r.getString(R.string.tc_rsv_vehicle_id), vehicle2Id);
                contentValues.put(r.getString(R.string.tc_rsv_srvcs), res_serv_list);
                config_DbHelper.getWritableDatabase().insertOrThrow(reservationTable, null, contentValues);


                res_serv_list = ""+","+serviceRowId[2]+":"+3+ ","+serviceRowId[3]+":"+0;
                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_rsv_year), caldroid_today.get(Calendar.YEAR));
                contentValues.put(r.getString(R.string.tc_rsv_month), caldroid_today.get(Calendar.MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_day), caldroid_today.get(Calendar.DAY_OF_MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_hour), 10);
                contentValues.put(r.getString(R.string.tc_rsv_minute), 30);
                contentValues.put(r.getString(R.string.tc_rsv_duration), 15);
                contentValues.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                contentValues.put(r.getString(R.string.tc_rsv_title), r.getString(R.string.text_Title)+(reservationCount++));
                contentValues.put(r.getString(R.string.tc_rsv_note),  r.getString(R.string.test_appointment3_note));
                contentValues.put(r.getString(R.string.tc_rsv_emp_id), employee1_id);
                contentValues.put(r.getString(R.string.tc_rsv_grp_id), servantRowId[9]);
                contentValues.put(r.getString(R.string.tc_rsv_persons_list), ""+user1_id);
                contentValues.put(r.getString(R.string.tc_rsv_vehicle_id), vehicle3Id);
                contentValues.put(r.getString(R.string.tc_rsv_srvcs), res_serv_list);
                config_DbHelper.getWritableDatabase().insertOrThrow(reservationTable, null, contentValues);

                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_rsv_year), caldroid_today.get(Calendar.YEAR));
                contentValues.put(r.getString(R.string.tc_rsv_month), caldroid_today.get(Calendar.MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_day), caldroid_today.get(Calendar.DAY_OF_MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_hour), 10);
                contentValues.put(r.getString(R.string.tc_rsv_minute), 45);
                contentValues.put(r.getString(R.string.tc_rsv_duration), 30);
                contentValues.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                contentValues.put(r.getString(R.string.tc_rsv_title), r.getString(R.string.text_Title)+(reservationCount++));
                contentValues.put(r.getString(R.string.tc_rsv_note),  r.getString(R.string.test_appointment4_note));
                contentValues.put(r.getString(R.string.tc_rsv_emp_id), employee1_id);
                contentValues.put(r.getString(R.string.tc_rsv_grp_id), servantRowId[2]);
                contentValues.put(r.getString(R.string.tc_rsv_persons_list), ""+user2_id);
                contentValues.put(r.getString(R.string.tc_rsv_vehicle_id), vehicle4Id);
                // From this row on, no service list is set, so the services column keeps its
                // default empty text.
                config_DbHelper.getWritableDatabase().insertOrThrow(reservationTable, null, contentValues);

                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_rsv_year), caldroid_today.get(Calendar.YEAR));
                contentValues.put(r.getString(R.string.tc_rsv_month), caldroid_today.get(Calendar.MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_day), caldroid_today.get(Calendar.DAY_OF_MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_hour), 11);
                contentValues.put(r.getString(R.string.tc_rsv_minute), 15);
                contentValues.put(r.getString(R.string.tc_rsv_duration), 30);
                contentValues.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                contentValues.put(r.getString(R.string.tc_rsv_title), r.getString(R.string.text_Title)+(reservationCount++));
                contentValues.put(r.getString(R.string.tc_rsv_note),  r.getString(R.string.test_appointment5_note));
                // The second employee's rows start at 11:15 with duration 30, at 11:45 with 15,
                // and at 12:00 with 30.
                contentValues.put(r.getString(R.string.tc_rsv_emp_id), employee2_id);
                contentValues.put(r.getString(R.string.tc_rsv_grp_id), servantRowId[6]);
                contentValues.put(r.getString(R.string.tc_rsv_persons_list), ""+user2_id);
                contentValues.put(r.getString(R.string.tc_rsv_vehicle_id), vehicle5Id);
                config_DbHelper.getWritableDatabase().insertOrThrow(reservationTable, null, contentValues);

                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_rsv_year), caldroid_today.get(Calendar.YEAR));
                contentValues.put(r.getString(R.string.tc_rsv_month), caldroid_today.get(Calendar.MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_day), caldroid_today.get(Calendar.DAY_OF_MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_hour), 11);
                contentValues.put(r.getString(R.string.tc_rsv_minute), 45);
                contentValues.put(r.getString(R.string.tc_rsv_duration), 15);
                contentValues.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                contentValues.put(r.getString(R.string.tc_rsv_title), r.getString(R.string.text_Title)+(reservationCount++));
                contentValues.put(r.getString(R.string.tc_rsv_note),  r.getString(R.string.test_appointment6_note));
                contentValues.put(r.getString(R.string.tc_rsv_emp_id), employee2_id);
                contentValues.put(r.getString(R.string.tc_rsv_grp_id), servantRowId[1]);
                // An empty persons list leaves this row with no participant ids.
                contentValues.put(r.getString(R.string.tc_rsv_persons_list), "");
                contentValues.put(r.getString(R.string.tc_rsv_vehicle_id), vehicle1Id);
                config_DbHelper.getWritableDatabase().insertOrThrow(reservationTable, null, contentValues);
                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_rsv_year), caldroid_today.get(Calendar.YEAR));
                contentValues.put(r.getString(R.string.tc_rsv_month), caldroid_today.get(Calendar.MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_day), caldroid_today.get(Calendar.DAY_OF_MONTH));
                contentValues.put(r.getString(R.string.tc_rsv_hour), 12);
                contentValues.put(r.getString(R.string.tc_rsv_minute), 0);
                contentValues.put(r.getString(R.string.tc_rsv_duration), 30);
                contentValues.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                contentValues.put(r.getString(R.string.tc_rsv_title), r.getString(R.string.text_Title)+(reservationCount++));
                contentValues.put(r.getString(R.string.tc_rsv_note),  r.getString(R.string.test_appointment7_note));
                contentValues.put(r.getString(R.string.tc_rsv_emp_id), employee2_id);
                contentValues.put(r.getString(R.string.tc_rsv_grp_id), servantRowId[10]);
                contentValues.put(r.getString(R.string.tc_rsv_persons_list), ""+user1_id);
                // No vehicle id is put, so this row gets the column default of -1.
                config_DbHelper.getWritableDatabase().insertOrThrow(reservationTable, null, contentValues);

                // the third employee gets appointments on the first two days only
                if (day < 2) {
                    contentValues.clear();
                    contentValues.put(r.getString(R.string.tc_rsv_year), caldroid_today.get(Calendar.YEAR));
                    contentValues.put(r.getString(R.string.tc_rsv_month), caldroid_today.get(Calendar.MONTH));
                    contentValues.put(r.getString(R.string.tc_rsv_day), caldroid_today.get(Calendar.DAY_OF_MONTH));

                    // Both of the third employee's rows, at 10:30 and 10:45 with duration 15, have
                    // empty persons lists and no vehicle id.
                    contentValues.put(r.getString(R.string.tc_rsv_hour), 10);
                    contentValues.put(r.getString(R.string.tc_rsv_minute), 30);
                    contentValues.put(r.getString(R.string.tc_rsv_duration), 15);
                    contentValues.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                    contentValues.put(r.getString(R.string.tc_rsv_title), r.getString(R.string.text_Title)+(reservationCount++));
                    contentValues.put(r.getString(R.string.tc_rsv_note),  r.getString(R.string.test_appointment8_note));
                    contentValues.put(r.getString(R.string.tc_rsv_emp_id), employee3_id);
                    contentValues.put(r.getString(R.string.tc_rsv_grp_id), servantRowId[8]);
                    contentValues.put(r.getString(R.string.tc_rsv_persons_list), "");
                    config_DbHelper.getWritableDatabase().insertOrThrow(reservationTable, null, contentValues);
                    contentValues.clear();

                    contentValues.put(r.getString(R.string.tc_rsv_year), caldroid_today.get(Calendar.YEAR));
                    contentValues.put(r.getString(R.string.tc_rsv_month), caldroid_today.get(Calendar.MONTH));
                    contentValues.put(r.getString(R.string.tc_rsv_day), caldroid_today.get(Calendar.DAY_OF_MONTH));

                    contentValues.put(r.getString(R.string.tc_rsv_hour), 10);
                    contentValues.put(r.getString(R.string.tc_rsv_minute), 45);
                    contentValues.put(r.getString(R.string.tc_rsv_duration), 15);
                    contentValues.put(r.getString(R.string.tc_rsv_state), r.getInteger(R.integer.APPOINTMENT_STATE_OK));
                    contentValues.put(r.getString(R.string.tc_rsv_title), r.getString(R.string.text_Title)+(reservationCount++));
                    contentValues.put(r.getString(R.string.tc_rsv_note),  r.getString(R.string.test_appointment9_note));
                    contentValues.put(r.getString(R.string.tc_rsv_emp_id), employee3_id);
                    contentValues.put(r.getString(R.string.tc_rsv_grp_id), servantRowId[5]);
                    contentValues.put(r.getString(R.string.tc_rsv_persons_list), "");
                    config_DbHelper.getWritableDatabase().insertOrThrow(reservationTable, null, contentValues);
                }
                // Advancing the day after all of a pass's inserts makes the three passes cover
                // today, tomorrow and the day after.
                caldroid_today.add(Calendar.DAY_OF_MONTH, 1); //    next day
            } // for 3 days
        } // if reservations

        //=======================================  TODO TASKS TABLE    ====================================================


        String todoTaskTable = r.getString(R.string.db_tbl_todotask);
        Boolean todoTaskTableExists = true;
        int todoTaskCount = 0;
        try{
            cursor = config_DbHelper.getWritableDatabase().query(todoTaskTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { todoTaskTableExists = false; }
        // if table does not exist, create it and add few tasks
        if (!todoTaskTableExists) {

            TABLE_CREATE =
                    "CREATE TABLE " + todoTaskTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_todotask_due_ts) + " DATE DEFAULT -1," +

                            r.getString(R.string.tc_todotask_rsv_id) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_todotask_subitem_id) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_todotask_subitem_type) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_todotask_done) + " INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_todotask_done_ts) + " DATE DEFAULT -1," +
                            r.getString(R.string.tc_todotask_title) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_todotask_desc) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_todotask_progress) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_create_ts) + " DATE DEFAULT -1," +
                            r.getString(R.string.tc_rdb_id) + " INTEGER DEFAULT -1, " +
                            r.getString(R.string.tc_todotask_reminder_mode) + " INTEGER DEFAULT -1 )";
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
            } catch (Exception e) {
                 ;
            }

            // Tasks start today at 07:00, with seconds 0 and milliseconds unchanged, and are
            // spaced 15 minutes apart: 07:00, 07:15, 07:30, 07:45 and 08:00. Their titles carry
            // the suffixes -1 to -5.
            java.util.Calendar cc = Calendar.getInstance();
            cc.set(Calendar.SECOND, 0);
            cc.set(Calendar.HOUR_OF_DAY, 7);
            cc.set(Calendar.MINUTE, 0);
            todoTaskCount = 0;
            while (todoTaskCount < 5) {
                contentValues = new ContentValues();
                contentValues.clear();
                contentValues.put(r.getString(R.string.tc_todotask_due_ts), cc.getTimeInMillis());
                // Only the fourth task, count 3 at 07:45, starts as done.
                if (todoTaskCount ==3) {
                    contentValues.put(r.getString(R.string.tc_todotask_done), 1);
                }else{
                    contentValues.put(r.getString(R.string.tc_todotask_done), 0);
                }
                contentValues.put(r.getString(R.string.tc_todotask_title), r.getString(R.string.text_Task)+"-"+(todoTaskCount+1));

                config_DbHelper.getWritableDatabase().insertOrThrow(todoTaskTable, null, contentValues);
                todoTaskCount ++;
                // The calendar is advanced after each insert, so the first task keeps the 07:00
                // start.
                cc.add(Calendar.MINUTE, 15);
            }

        } // if todo table does not exist


        //=======================================  HISTORY TABLE    ====================================================


        String historyTable = r.getString(R.string.db_tbl_history);
        Boolean historyTableExists = true;

        try{
            cursor = config_DbHelper.getWritableDatabase().query(historyTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { historyTableExists = false; }
        // if table does not exist
        if (!historyTableExists) {
            // The history table and the two history link tables after it are created empty; none
            // of them gets sample rows.
            TABLE_CREATE =
                    "CREATE TABLE " + historyTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_hist_complete_ts) + " DATE DEFAULT -1," +

                            r.getString(R.string.tc_hist_title) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_hist_td_due_ts) + " DATE DEFAULT -1," +

                            r.getString(R.string.tc_hist_rsv_grp_name) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_hist_rsv_from_ts) + " DATE DEFAULT -1," +
                            r.getString(R.string.tc_hist_rsv_to_ts) + " DATE DEFAULT -1," +
                            r.getString(R.string.tc_hist_rsv_dur) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_hist_desc) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_hist_progress) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_hist_closing_comment) + " TEXT DEFAULT ''," +


                            r.getString(R.string.tc_hist_rsv_participants_text) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_hist_rsv_services_text) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_hist_rsv_paymentTotal) + "  REAL DEFAULT 0.0," +
                            r.getString(R.string.tc_hist_rsv_paymentDiscount) + "  REAL DEFAULT 0.0," +
                            r.getString(R.string.tc_hist_rsv_paymentAdvance) + "  REAL DEFAULT 0.0," +
                            r.getString(R.string.tc_hist_rsv_paymentDeposit) + "  REAL DEFAULT 0.0," +
                            r.getString(R.string.tc_hist_rsv_paymentUnit) + " TEXT DEFAULT ''," +

                            r.getString(R.string.tc_hist_rsv_employee_text) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_hist_rsv_resource_text) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_hist_rsv_adults_cnt) + " INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_hist_rsv_children_cnt) + " INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_hist_rsv_loc_lat) + " REAL DEFAULT -1.0," +
                            r.getString(R.string.tc_hist_rsv_loc_lon) + " REAL DEFAULT -1.0," +
                            r.getString(R.string.tc_hist_rsv_id) + " INTEGER DEFAULT 0 )";
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
            } catch (Exception e) {
            }

            contentValues = new ContentValues();
            final java.util.Calendar cc = Calendar.getInstance();
        } // if history table does not exist
        String historyRsvSrvcTable = r.getString(R.string.tbl_history_rsv_service);
        Boolean historyRsvSrvcTBLexists = true;
        try{
            cursor = config_DbHelper.getWritableDatabase().query(historyRsvSrvcTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { historyRsvSrvcTBLexists = false; }

        if (!historyRsvSrvcTBLexists) {
            TABLE_CREATE =
                    "CREATE TABLE " + historyRsvSrvcTable + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_hrs_hist_id) + "  INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_hrs_srvc_id) + "  INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_hrs_srvc_name) + " TEXT DEFAULT ''," +
                            r.getString(R.string.tc_hrs_rsv_srvc_amount) + " INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_hrs_rsv_srvc_cost) + " REAL DEFAULT 0.0 )";
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
            } catch (Exception e) {
            }
        } // if history_rsv_service table does not exist


        String historyRsvCuriesTable = r.getString(R.string.tbl_history_cu_rsv);
        Boolean historyRsvCurTBLexists = true;
        try{
            cursor = config_DbHelper.getWritableDatabase().query(historyRsvCuriesTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { historyRsvCurTBLexists = false; }

        if (!historyRsvCurTBLexists) {
            TABLE_CREATE =
                    "CREATE TABLE " + historyRsvCuriesTable + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_hcur_hist_id) + "  INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_hcur_cu_id) + "  INTEGER DEFAULT 0," +
                            r.getString(R.string.tc_hcur_cu_name) + " TEXT DEFAULT '' )";
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
            } catch (Exception e) {
            }
        } // if history_cu_rsv table does not exist


        //=======================================  REMINDERS TABLE    ====================================================
        final java.util.Calendar c = Calendar.getInstance();

        // The reminder table is created empty.
        String reminderTable = r.getString(R.string.tbl_reminder);
        Boolean reminderTableExists = true;

        try{
            cursor = config_DbHelper.getWritableDatabase().query(reminderTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { reminderTableExists = false; }
        // if table does not exist
        if (!reminderTableExists) {
            TABLE_CREATE =
                    "CREATE TABLE " + reminderTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            r.getString(R.string.tc_rmd_parent_id) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_rmd_type) + " INTEGER DEFAULT -1," +
                            r.getString(R.string.tc_rmd_ts) + " DATE DEFAULT 0," +                         // reminder ts
                            r.getString(R.string.tc_rmd_lastfired_ts) + " DATE DEFAULT 0 )";
            try {
                config_DbHelper.getWritableDatabase().execSQL(TABLE_CREATE);
            } catch (Exception e) { ; }

            c.set(Calendar.SECOND, 0);

        } // if reminder table does not exist

        //tbl_timeline
        String timelineTable = r.getString(R.string.tbl_timeline);
        boolean timelineTableExists = true;
        try{
            cursor = config_DbHelper.getWritableDatabase().query(timelineTable, columns, "", lookup_data, "", "", "", "1");
        } catch (Exception e) { timelineTableExists = false; }

        // The timeline table gets sample rows only in the same run that creates it, and those
        // inserts run outside any try.
        if (!timelineTableExists) {
        String  TIMELINE_TABLE_CREATE =
                "CREATE TABLE " + timelineTable + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        r.getString(R.string.tc_tmln_parent_id) + " INTEGER DEFAULT 0," +
                        r.getString(R.string.tc_tmln_ts) + " DATE DEFAULT 0," +
                        r.getString(R.string.tc_tmln_title) + " TEXT DEFAULT ''," +
                        r.getString(R.string.tc_tmln_note) + " TEXT DEFAULT '' )";
        try {
            config_DbHelper.getWritableDatabase().execSQL(TIMELINE_TABLE_CREATE);
        } catch (Exception e) {

        }
        Calendar now = Calendar.getInstance();
        // Milliseconds are cleared here and again inside the loop, and seconds are set to 0, so
        // every timeline timestamp falls on a whole minute.
        now.set(Calendar.MILLISECOND, 0);
        contentValues = new ContentValues();
        // Eleven entries, each stepping back one day, setting minute 15 and adding 12 hours, which
        // is a net move of 12 hours back. Example starting at 09:40 today: 21:15 yesterday, 09:15
        // yesterday, then 21:15 two days back.
        for(int i=0; i<11; i++) {
            now.add(Calendar.DAY_OF_YEAR, -1);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MINUTE, 15);
            now.add(Calendar.HOUR_OF_DAY, 12);
            now.set(Calendar.MILLISECOND, 0);
            contentValues.clear();
            // All eleven entries belong to user0_id, which is 0 when the user table existed before
            // this call.
            contentValues.put(context.getString(R.string.tc_tmln_parent_id), user0_id);
            contentValues.put(context.getString(R.string.tc_tmln_ts),   now.getTimeInMillis());
            // tc_tmln_title
            contentValues.put(context.getString(R.string.tc_tmln_title), context.getString(R.string.text_Title)+"-"+i);
            // test notes
            StringBuilder  notes = new StringBuilder();
            // Entry i gets i+1 description lines joined by newlines, capped at ten. The first
            // entry has one line; the tenth and eleventh have ten each.
            for (int i2 =0; (i2<=i) && (i2<10); i2++) {
                if(i2 > 0) {notes.append("\n");}
                notes.append("" + context.getString(R.string.text_Description)+" text "+i2);
            }
            contentValues.put(context.getString(R.string.tc_tmln_note),     notes.toString());
            config_DbHelper.getWritableDatabase().insertOrThrow(timelineTable, null, contentValues);
        }

        } // close if  if (!timelineTableExists)

        // cursor holds the result of the most recent successful probe. It and the shared helper
        // are closed before the DbTriggers calls, which are given the Context rather than this
        // helper.
        if (cursor != null) {cursor.close();}
        config_DbHelper.close();
        // createTimestampTable runs before createTriggers on every call of initDatabase, including
        // calls in which every table already existed.
        DbTriggers.createTimestampTable(context);
        DbTriggers.createTriggers(context);
        return true;
    }

    //================================================================================================
    public          void        setConfigValue(String configParamName, String categParamValue) {
        // setConfigValue is the instance form of updateConfigValue, using the constructor's
        // Context. It rewrites the value of an existing row as text, adds no row for an unknown
        // name, and lets a failed update throw to the caller.
        SQLiteOpenHelper mDbHelper = null;
        mDbHelper               =  new DbHelper(context);
        ContentValues values    = new ContentValues();
        String  lookup_data[]   = null;
        String  where           = "";
        String     updateTable = context.getResources().getString(R.string.db_tbl_config);
        values.clear();
        values.put(context.getString(R.string.tc_cfg_param_value),  "" + categParamValue);
        lookup_data = new String[1];
        lookup_data[0] = configParamName;
        where = context.getString(R.string.tc_cfg_param_name)  + " = ?";
        // A name with no row updates zero rows, and that count is not returned.
        mDbHelper.getWritableDatabase().update( updateTable, values, where, lookup_data);
        mDbHelper.close();
    }


}
