/*
 * Serializes selected rows of the configuration table into tagged text and writes such text back.
 * loadConfigList reads every row, keeps those whose name is on a fixed export list and returns one
 * string per kept row, passing each name and value through BackupManager.encode.
 * saveConfigFromStrings does the reverse for the lines of one entry, decoding them into
 * ContentValues and handing those to updateConfig. updateConfig only changes rows that already
 * exist by name.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

public class SettingsBackup {

    /**
     * Returns an empty list when the table is empty or the cursor is null; the cursor is closed
     * before returning.
     */
    public static ArrayList<String> loadConfigList(Context context, DbHelper dbHelper){

        ArrayList<String> configList = new ArrayList<String>();

        // get tables
        String cfgTable = context.getResources().getString(R.string.db_tbl_config);

        // get columns
        String cfgCol = context.getResources().getString(R.string.a0f);


        // query database
        String[] columns = {"*"};
        String selection = null;
        String[] selectionArgs = null;

        // get all configuration data
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The null selection means every row comes back; filtering happens in Java against
        // exportParams.
        Cursor cursor = db.query(cfgTable, columns, selection, selectionArgs, null, null, null,null);


        // read data from columns into string
        String value = "";
        String lt = context.getResources().getString(R.string.lt);
        String nlt = context.getResources().getString(R.string.nlt);
        String gt = context.getResources().getString(R.string.gt);
        String dr = context.getResources().getString(R.string.dr);
        String ndr = context.getResources().getString(R.string.ndr);

        // This header goes only into the first exported entry, because backupString is reset to
        // empty after each entry is stored.
        String backupString = context.getResources().getString(R.string.ltt) + cfgCol + context.getResources().getString(R.string.nltt);

        // array of parameters that should be backuped
        String exportParams[] = new String[]{
                context.getResources().getString(R.string.app_cfg_param_time_slot_size),
                context.getResources().getString(R.string.app_cfg_param_show_from_hour),
                context.getResources().getString(R.string.app_cfg_param_show_to_hour),
                context.getResources().getString(R.string.app_cfg_param_sms_sign),
                context.getResources().getString(R.string.appCfg_msgSimpleTemplate),
                context.getResources().getString(R.string.appCfg_msgExtTemplate),
                context.getResources().getString(R.string.appCfg_msgRmdTemplate),
                context.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate),
                context.getResources().getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate),
                context.getResources().getString(R.string.appCfg_autoSmsOnRsvCreated),
                context.getResources().getString(R.string.appCfg_autoSmsOnRsvCancelled),
                context.getResources().getString(R.string.appCfg_defaultRsvDur),
                context.getResources().getString(R.string.appCfg_defaultRsvRmd),
                context.getResources().getString(R.string.appCfg_defaultRsvSmsRmd),
                context.getResources().getString(R.string.appCfg_paymentUnits),
                context.getResources().getString(R.string.appCfg_webCal_coName),
                context.getResources().getString(R.string.appCfg_webCal_coDescr),
                context.getResources().getString(R.string.appCfg_webCal_coTel),
                context.getResources().getString(R.string.appCfg_webCal_coEma),
                context.getResources().getString(R.string.appCfg_webCal_coLocLat),
                context.getResources().getString(R.string.appCfg_webCal_coLocLng),
                context.getResources().getString(R.string.appCfg_webCal_subDir),
                context.getResources().getString(R.string.appCfg_webCal_pass),
                context.getResources().getString(R.string.appCfg_webCal_orderNo),
                context.getResources().getString(R.string.appCfg_webCal_labelType),
                context.getResources().getString(R.string.app_cfg_param_calendar_layout_type),
                context.getResources().getString(R.string.app_cfg_param_view_days),
                context.getResources().getString(R.string.app_cfg_param_show_days),
                context.getResources().getString(R.string.app_cfg_param_keep_days),
                context.getResources().getString(R.string.app_cfg_param_use_as_label),
                context.getResources().getString(R.string.app_cfg_param_useGsm),
                context.getResources().getString(R.string.appCfg_alertPeriodMs),
                context.getResources().getString(R.string.appCfg_msg2employeeOnRsvActionTemplate),
                context.getResources().getString(R.string.appCfg_autoSms2EmployeeOnRsvAction)
        };

        // item  counter
        long cnt = 0;
        // cnt and cfgCnt rise only for exported rows, so both equal the entry's list position.
        // With rows A (exported), B (skipped) and C (exported), A gets number 0 and C gets number
        // 1.
        int cfgCnt = 0;

        if (cursor != null && cursor.moveToFirst()) {
            do {

                // check if parameter is in the export list
                boolean bExport = false;
                // Names not in exportParams are skipped, so a new setting reaches backups only
                // once its name resource is added to that array.
                for(int i = 0; i < exportParams.length; i++){
                    if(cursor.getString(cursor.getColumnIndex(
                            context.getResources().getString(R.string.tc_cfg_param_name))).equals(exportParams[i]))
                    {
                        bExport = true;
                        break;
                    }
                }

                // if it is not config parameter, do not export
                if(!bExport){
                    // In a do-while, continue jumps to the moveToNext condition, so skipped rows
                    // still advance the cursor.
                    continue;
                }

                // add tag
                backupString += dr;

                // add item number
                backupString += cnt;
                backupString += gt;

                // add config name
                value = "";
                // Appending to an empty string turns a null column into the text "null" before
                // encoding.
                value += cursor.getString(cursor.getColumnIndex(
                        context.getResources().getString(R.string.tc_cfg_param_name)));
                // Marker 0 wraps the encoded name and marker 1 the encoded value;
                // saveConfigFromStrings looks for these same opening markers.
                backupString += lt+"0"+gt+BackupManager.encode(value)+nlt+"0"+gt;

                // add config value
                value = "";
                value += cursor.getString(cursor.getColumnIndex(
                        context.getResources().getString(R.string.tc_cfg_param_value)));
                backupString += lt+"1"+gt+BackupManager.encode(value)+nlt+"1"+gt;


                // add end tag
                backupString += ndr;


                // Each stored entry is the header (first entry only), then dr, the number, gt, the
                // name block, the value block and ndr.
                configList.add(cfgCnt ,backupString);
                backupString = "";
                cnt++;
                cfgCnt++;
            } while (cursor.moveToNext());
        }

        // cleanup on aisle five
        if (cursor != null) {
            cursor.close();
        }

        return configList;
    }

    /**
     * Updates the row whose name equals the name in cv. No row is inserted when none matches, and
     * true is returned regardless of how many rows changed.
     */
    public static boolean updateConfig(ContentValues cv, Activity activity, DbHelper dbHelper){

        // get tables
        String cfgTable = activity.getResources().getString(R.string.db_tbl_config);

        final String WHERE_UPDATE = activity.getResources().getString(R.string.tc_cfg_param_name) + " = ?";

        String[] selectionArgs = new String[1];
        // Concatenation turns a missing name into the string "null", which then matches only a row
        // literally named that.
        selectionArgs[0] = ""+cv.getAsString(activity.getResources().getString(R.string.tc_cfg_param_name));
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.update(cfgTable, cv, WHERE_UPDATE, selectionArgs);
        return true;
    }

    /**
     * Reads the lines of a single entry: a line starting with the 0 marker sets the name and one
     * starting with the 1 marker sets the value. Later lines of the same kind overwrite earlier
     * ones, and all other lines are ignored.
     */
    public static void saveConfigFromStrings(Activity activity, DbHelper dbHelper, String[] dataArray){

        ContentValues cv = new ContentValues();
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);

        // Any exception, such as a null element or a decode failure, nulls cv and cancels the
        // whole update rather than writing a partial entry.
        try {
            for (String s : dataArray) {

                if (s.startsWith(lt + "0" + gt)) {
                    // Everything after the first '>' up to the end of the line is decoded, so any
                    // text trailing the payload is passed to decode too.
                    cv.put(activity.getResources().getString(R.string.tc_cfg_param_name),
                            BackupManager.decode(s.substring(s.indexOf(">") + 1, s.length())));
                } else if (s.startsWith(lt + "1" + gt)) {

                    cv.put(activity.getResources().getString(R.string.tc_cfg_param_value),
                            BackupManager.decode(s.substring(s.indexOf(">") + 1, s.length())));

                }
            }
        }catch (Exception ex){

            // do not allow to update configuration
            cv = null;
        }

        // update configuration
        if(cv != null) {
            SettingsBackup.updateConfig(cv, activity, dbHelper);
        }
    }

}
