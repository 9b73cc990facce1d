/*
 * Builds and restores the app's backups. createBackup asks each table's store for its rows as text
 * lines and writes them after a header line through an AES stream cipher into a data file. It then
 * zips that file with the photo and HTML folders and can share the archive. restoreBackup unzips
 * an archive, decrypts the data file and hands it to restoreRecords. That method runs inside one
 * database transaction with triggers off, routes each record line by its type tag to that table's
 * importer, and either empties the tables first or merges the backup over the local rows. Both
 * directions build their cipher with createCipher, so a backup only reads back under the same
 * saved backup password.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;

import app.reminder.ReminderScheduler;
import backup.BackupShare;
import gmin.app.reservations.ts.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupManager {
    /**
     * Values for restoreRecords' mode. Only MODE_RESTORE writes records; any other value parses
     * and checks them without applying them.
     */
    public static int MODE_BACKUP = 1;
    public static int MODE_RESTORE = 2;

    private static int mode = MODE_BACKUP;

    /**
     * Set by writeLines and writeHeader when a write throws, since they return nothing.
     * createBackup clears it before writing and checks it after closing the stream. Being static,
     * it is shared by every call.
     */
    private static boolean writeFailed = false;

    /**
     * Base64 without line breaks, turning bytes into characters with the platform default charset
     * in both directions, so encode and decode reverse each other on the same device.
     */
    public static String decode(String input){
        return new String(Base64.decode(input.getBytes(), Base64.NO_WRAP));
    }

    public static String encode(String input) {
        return Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Replace mode: empties every table a backup can refill before any record is read, so the
     * backup's rows land in empty tables. It runs after restoreRecords has begun its transaction.
     */
    private static void restoreAll(Activity activity, DbHelper dbHelper, boolean doRestore) {
        ReservationDb.deleteAll(activity, dbHelper);
        UserDao.deleteAllUsers(activity, dbHelper);
        CustomGroupDao.deleteAllGroups(activity, dbHelper);
        PhotoDatabase.deleteAllPhotos(activity, dbHelper);
        TodoTaskStore.deleteAllTodoTasks(activity, dbHelper);
        AbsenceBackup.deleteAll(activity, dbHelper);
        DayPeriodDao.deleteAllDayPeriods(activity, dbHelper);
        EmployeeRepository.deleteAllEmployees(activity, dbHelper);
        ServiceTable.deleteAllServices(activity, dbHelper);
        HistoryDao.clearAll(activity, dbHelper);
        ServiceHistoryDao.deleteAllServiceHistory(activity, dbHelper);
        ReservationHistoryDao.deleteAllHistory(activity, dbHelper);
        TimelineDao.clearTimeline(activity, dbHelper);
        VehicleDao.deleteAll(activity, dbHelper);
    }

    /**
     * Merge mode: resets the rdb ids of the eight tables marked 1 in RECORD_TABLES. mergeRecord
     * then sets them again on each row it restores, and refreshAll removes the rows that stay
     * reset.
     */
    private static void restoreSome(Activity activity, DbHelper dbHelper, boolean doRestore) {
        ReservationDb.resetIds(activity, dbHelper);
        UserDao.clearRdbIds(activity, dbHelper);
        CustomGroupDao.clearConstIds(activity, dbHelper);
        PhotoDatabase.resetRdbIds(activity, dbHelper);
        TodoTaskStore.resetRdbIds(activity, dbHelper);
        AbsenceBackup.resetRdbIds(activity, dbHelper);
        DayPeriodDao.resetRdbIds(activity, dbHelper);
        EmployeeRepository.resetRdbIds(activity, dbHelper);
    }

    /**
     * Writes each non-null entry followed by a newline, one record per line, as restoreRecords
     * reads them. A null list writes nothing, and a failed write sets writeFailed while the loop
     * goes on with the next line.
     */
    private static void writeLines(OutputStream cipherOutputStream, ArrayList<String> list) {
        if (list != null)
        for (String line : list) {
            if (line == null)continue;
            try {
                cipherOutputStream.write((line + "\n").getBytes());
            } catch (Exception e) {
                writeFailed = true;
            }
        }
    }

    /**
     * The first line of every data file. restoreRecords reads and discards it without checking its
     * content, so record lines always start on the second line.
     */
    private static void writeHeader(OutputStream cipherOutputStream) {
        try {
            String headerText = "hr3lb";
            String encoded = encode(headerText);
            cipherOutputStream.write((encoded + "\n").getBytes());
        } catch (Exception e) {
            writeFailed = true;
        }
    }

    /**
     * A fixed 16-byte IV, one AES block long, used for both encryption and decryption so that a
     * file written by createBackup can be read back by restoreBackup.
     */
    private static final byte[] iv = {0x5e, (byte) 0x81, 0x53, (byte) 0xdb, (byte) 0x95, 0x54, 0x60, 0x4e, (byte) 0xfc, (byte) 0xe8, 0x70, 0x2c, 0x39, 0x27, (byte) 0xdb, 0x51};

    /**
     * Builds the AES cipher for either direction. The built-in key is 32 bytes, giving a 256-bit
     * key. A saved backup password overwrites its start with the password's UTF-8 bytes, capped at
     * 32: a 5-byte password replaces bytes 0 to 4 and keeps the other 27, while a 40-byte one
     * contributes only its first 32. With no saved password the built-in key is used unchanged.
     * CFB8 without padding keeps the ciphertext exactly as long as the plaintext. Any exception is
     * printed and null is returned.
     */
    private static Cipher createCipher(Context context, int mode) {
        byte[] keyBytes = "p4h=gJS53N=IvuS%84uEw_l;hi=RyYrT".getBytes();
        Cipher cipher = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            String passwordKey = context.getString(R.string.appBackupPass_shPrefName);
            String backupPassword = sharedPreferences.getString(passwordKey, "");
            if (!backupPassword.isEmpty()) {
                byte[] bytes = backupPassword.getBytes("UTF-8");
                System.arraycopy(bytes, 0, keyBytes, 0, bytes.length < keyBytes.length ? bytes.length : keyBytes.length);
            }
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            cipher.init(mode, keySpec, ivSpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cipher;
    }

    /**
     * Restores from the archive at uri. An info-only extraction runs first, and a missing info.dat
     * ends the restore before the full extraction. The decrypted data file then goes through
     * restoreRecords, and only after that succeeds are the data file and info.dat removed from
     * bcpPath. Returns false on any missing file, failed extraction or failed restore.
     */
    public static boolean restoreBackup(boolean doRestore, int mode, Uri uri, Activity activity, DbHelper dbHelper){
        boolean failed = false;

        ContentValues cfg = ConfigDbSetup.loadConfigValues(activity);

        // The backup folder path comes from this configuration, so nothing can proceed without it.
        if (cfg == null) return false;

        String bcpPath = cfg.getAsString(activity.getString(R.string.app_cfg_param_bcp_path));
        BackupArchive.extractZip(activity, uri, bcpPath, BackupArchive.MODE_INFO_ONLY);
        final String path = bcpPath + File.separator +
                "info.dat";
        File file = new File(path);
        if (!file.exists())
            return false;

        boolean result = BackupArchive.extractZip(activity, uri, bcpPath, BackupArchive.MODE_DIRS_AS_FOLDERS);
        if (!result) return false;

        String inputFile = bcpPath + File.separator + activity.getResources().getString(R.string.text_bcp_DbDataFileName);

        file = new File(inputFile);
        if (!file.exists())
            return false;

        CipherInputStream cipherInputStream = null;
        FileInputStream fileInputStream = null;
        try {
            Cipher cipher = createCipher(activity, Cipher.DECRYPT_MODE);

            fileInputStream = new FileInputStream(inputFile);
            cipherInputStream = new CipherInputStream(fileInputStream, cipher);
            failed = !restoreRecords(doRestore, mode, cipherInputStream, activity, dbHelper);
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }

        // Both streams are closed whether the restore worked or not. A close error is ignored
        // because the result is already decided.
        try {
            if (cipherInputStream != null) cipherInputStream.close();
            if (fileInputStream != null) fileInputStream.close();
        } catch (Exception e) { }

        if (failed) return false;

        File file2 = new File(inputFile);
        if (file2.exists()) file2.delete();

        File file3 = new File(bcpPath + File.separator+"info.dat");
        if (file3.exists()) file3.delete();

        // Every failure has already returned above, and the stream was opened before
        // restoreRecords ran, so this is true here.
        return cipherInputStream != null;
    }

    /**
     * Reads the backup's header and record lines from in and applies them: with MODE_RESTORE,
     * doRestore merges them into the tables and false replaces the tables' rows. False on a fault.
     */
    public static boolean restoreRecords(boolean doRestore, int mode, InputStream in, Activity activity, DbHelper dbHelper) {
        boolean failed = false;
        // Triggers stay off through all the deletes and inserts below. They are switched back on
        // after the transaction ends, whether it committed or not.
        DbTriggers.setTriggersEnabled(activity, dbHelper, 0);

        try {
            dbHelper.getWritableDatabase().beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;
            String first = "<t>";
            String last = "</t>";
            String currentResType = null;

            // The clearing step runs before any record is read and inside the transaction begun
            // above.
            if (mode == MODE_RESTORE && doRestore==true){
                restoreSome(activity, dbHelper, doRestore);
            } else if (mode == MODE_RESTORE && doRestore==false) {
                restoreAll(activity, dbHelper, doRestore);
            }

            // skip the header line
            bufferedReader.readLine();
            while ((line = bufferedReader.readLine()) != null) {
                // A line starting with <t> sets the record type for itself and every following
                // line until the next <t> line. The type must be a0f to a49f; anything else stops
                // the restore as failed. A line such as <t>a3f</t><dr=12><f0>Ann</f0></dr> gives
                // type a3f and is then parsed as a record too.
                if (line.startsWith(first)) {
                    currentResType = line.substring( line.indexOf(first)+first.length(), line.indexOf(last));
                    boolean knownResType = false;
                    for (int cnt=0; cnt < 50; cnt++) {
                        if (currentResType.equals("a"+cnt+"f")) {
                            knownResType = true;
                            break;
                        }
                    }
                    if (!knownResType) {
                        failed = true;
                        break;
                    }
                }

                //find resource ID (as in database)
                Long resFileRdbId = null;
                String firstDr = "<dr=";
                String firstF1 = "<f0>";
                // The id lies between <dr= and the character before <f0>, so in the line above it
                // is 12, and data starts at <f0>. A line without <f0> throws here and the catch
                // below marks the restore failed. A non-numeric id fails it through the null
                // check.
                String sIdVal = line.substring(line.indexOf(firstDr)+firstDr.length(), line.indexOf(firstF1)-1);
                String data = line.substring(line.indexOf(firstF1), line.length());
                try {
                    resFileRdbId = Long.parseLong(sIdVal);
                } catch (Exception e) {
                }
                if (resFileRdbId == null) {
                    failed = true;
                    break;
                }


                // Splitting on every closing tag leaves each field with its opening <fN> tag
                // attached, and the importers receive it that way. String.split drops trailing
                // empty pieces, so the example gives the single piece <f0>Ann.
                Pattern tokenPattern = Pattern.compile("</t>|</f[0-9]+>|</dr>");
                String[] fieldValues = tokenPattern.split(data);

                for (String field : fieldValues) {
                }

                // Records read before any <t> line have no type and are skipped. Outside
                // MODE_RESTORE nothing is written, so the pass only checks the file's structure.
                if (mode == MODE_RESTORE && currentResType != null && !currentResType.equals("")) {
                    if (doRestore) {
                        mergeRecord(activity, dbHelper, currentResType, resFileRdbId, fieldValues);
                    } else {
                        dispatchRecord(activity, dbHelper, currentResType, resFileRdbId, fieldValues, doRestore);
                    }
                }
            }

            // Only a full pass commits. Merge mode first runs refreshAll, then
            // setTransactionSuccessful lets endTransaction in the finally block commit. On any
            // failure endTransaction rolls the transaction back instead.
            if (!failed) {
                if (mode == MODE_RESTORE && doRestore==true) {
                    refreshAll(activity, dbHelper);
                }
                dbHelper.getWritableDatabase().setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally{
            dbHelper.getWritableDatabase().endTransaction();
        }


        try {
            // Reminders are rebuilt from whatever the tables now hold, after success or failure
            // alike. An error here does not change the result.
            new ReminderScheduler().refreshReminders(activity, dbHelper);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DbTriggers.setTriggersEnabled(activity, dbHelper, 1);
        // Stamped three seconds past the current time. The two recordWebCalUpdate calls below
        // stamp the current time itself.
        DbTriggers.setNtbcpUploadTimestamp(activity, dbHelper, System.currentTimeMillis() + 3000);

        try {
            WebCalSyncState webCalSyncState = new WebCalSyncState();
            webCalSyncState.recordWebCalUpdate(activity, System.currentTimeMillis(), 1);
            webCalSyncState.recordWebCalUpdate(activity, System.currentTimeMillis(), 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return !failed;
    }

    /**
     * Runs once, after all records in merge mode and inside the transaction. Each call's row
     * selection belongs to its own store.
     */
    private static void refreshAll(Activity activity, DbHelper dbHelper) {
        ReservationDb.deleteInvalid(activity, dbHelper);
        UserDao.deleteUnsyncedUsers(activity, dbHelper);
        CustomGroupDao.deleteTemporaryGroup(activity, dbHelper);
        PhotoDatabase.deleteUnlinkedPhotos(activity, dbHelper);
        TodoTaskStore.deleteUnlinkedTasks(activity, dbHelper);
        AbsenceBackup.deleteUnsynced(activity, dbHelper);
        DayPeriodDao.deleteUnsyncedDayPeriods(activity, dbHelper);
        EmployeeRepository.deleteUnsyncedEmployees(activity, dbHelper);
    }

    // record type, its table, and 1 where restoreSome marks the table's rows for refreshAll
    private static final int[][] RECORD_TABLES = {
            {R.string.a2f, R.string.db_tbl_cugrp, 1}, {R.string.a3f, R.string.db_tbl_user, 1},
            {R.string.a15f, R.string.db_tbl_reservation, 1}, {R.string.a16f, R.string.db_tbl_cuphoto, 1},
            {R.string.a17f, R.string.db_tbl_todotask, 1}, {R.string.a18f, R.string.tbl_employee, 1},
            {R.string.a19f, R.string.tbl_day_periods, 1}, {R.string.a20f, R.string.tbl_absence_cal, 1},
            {R.string.a21f, R.string.db_tbl_service, 0}, {R.string.a40f, R.string.db_tbl_history, 0},
            {R.string.a42f, R.string.tbl_timeline, 0}, {R.string.a43f, R.string.tbl_vehicle, 0},
            {R.string.a44f, R.string.tbl_history_rsv_service, 0}, {R.string.a45f, R.string.tbl_history_cu_rsv, 0}};

    /**
     * Merge: the backup's row takes the place of the local row with the same id, and a marked
     * table's row gets its id as rdb_id, so refreshAll keeps it and drops the rows the backup lacks.
     */
    private static void mergeRecord(Activity activity, DbHelper dbHelper, String resType, long id, String[] fieldValues) {
        int[] recordTable = null;
        // Finds the entry whose type resource matches resType. Types with no entry, such as a0f,
        // are only dispatched, with no delete and no rdb_id.
        for (int[] t : RECORD_TABLES) {
            if (resType.equals(activity.getString(t[0]))) recordTable = t;
        }
        String[] idArg = {"" + id};
        if (recordTable != null)
            dbHelper.getWritableDatabase().delete(activity.getString(recordTable[1]), activity.getString(R.string.tc_id) + " = ?", idArg);
        dispatchRecord(activity, dbHelper, resType, id, fieldValues, true);
        if (recordTable != null && recordTable[2] == 1) {
            ContentValues kept = new ContentValues();
            kept.put(activity.getString(R.string.tc_rdb_id), id);
            dbHelper.getWritableDatabase().update(activity.getString(recordTable[1]), kept, activity.getString(R.string.tc_id) + " = ?", idArg);
        }
    }

    /**
     * Routes one record's fields to the importer for its type by comparing it with string
     * resources in turn. Types that pass restoreRecords' a0f to a49f check but have no branch here
     * are ignored. The last five importers take no doRestore flag, so they act the same in both
     * modes, and a0f writes configuration without an id.
     */
    private static void dispatchRecord(Activity activity, DbHelper dbHelper, String currentResType, long resFileRdbId, String[] fieldValues, boolean doRestore) {
        if (currentResType.equals(activity.getResources().getString(R.string.a0f))){
            SettingsBackup.saveConfigFromStrings(activity, dbHelper, fieldValues);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a2f))) {
            CustomGroupDao.restoreGroup(activity, dbHelper, resFileRdbId, fieldValues, doRestore);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a3f))) {
            UserDao.importUser(activity, dbHelper, resFileRdbId, fieldValues, doRestore);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a15f))) {
            ReservationDb.restoreFromStrings(activity, dbHelper, resFileRdbId, fieldValues, doRestore);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a16f))) {
            PhotoDatabase.restorePhotoRecord(activity, dbHelper, resFileRdbId, fieldValues, doRestore);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a17f))) {
            TodoTaskStore.importTodoTask(activity, dbHelper, resFileRdbId, fieldValues, doRestore);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a18f))) {
            EmployeeRepository.importEmployee(activity, dbHelper, resFileRdbId, fieldValues, doRestore);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a19f))) {
            DayPeriodDao.importDayPeriods(activity, dbHelper, resFileRdbId, fieldValues, doRestore);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a20f))) {
            AbsenceBackup.importEncoded(activity, dbHelper, resFileRdbId, fieldValues, doRestore);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a21f))) {
            ServiceTable.restoreService(activity, dbHelper, resFileRdbId, fieldValues, doRestore);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a40f))) {
            HistoryDao.importEntries(activity, dbHelper, resFileRdbId, fieldValues);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a42f))) {
            TimelineDao.importEntry(activity, dbHelper, resFileRdbId, fieldValues);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a43f))) {
            VehicleDao.importVehicle(activity, dbHelper, resFileRdbId, fieldValues);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a44f))) {
            ServiceHistoryDao.updateServiceHistory(activity, dbHelper, resFileRdbId, fieldValues);
        }

        else if (currentResType.equals(activity.getResources().getString(R.string.a45f))) {
            ReservationHistoryDao.saveHistoryLines(activity, dbHelper, resFileRdbId, fieldValues);
        }
    }

    /** Writes the backup's header and record lines, the text its data file holds, to cipherOutputStream. */
    public static void writeRecords(OutputStream cipherOutputStream, Context context, DbHelper dbHelper) {
        //BACKUP start
        ///////////////

        writeHeader(cipherOutputStream);

        // Sections follow the header in this order, and restoreRecords applies records in the
        // order read, so configuration is restored first and the timeline last. A store that
        // returns null adds nothing.
        writeLines(cipherOutputStream, SettingsBackup.loadConfigList(context, dbHelper));

        writeLines(cipherOutputStream, ServiceTable.getServiceStrings(context, dbHelper));

        writeLines(cipherOutputStream, CustomGroupDao.exportGroupsAsStrings(context, dbHelper));

        writeLines(cipherOutputStream, EmployeeRepository.getEmployeeStrings(context, dbHelper));

        writeLines(cipherOutputStream, UserDao.exportUsers(context, dbHelper));

        writeLines(cipherOutputStream, VehicleDao.exportVehicles(context, dbHelper));

        writeLines(cipherOutputStream, ReservationDb.serializeAll(context, dbHelper));

        writeLines(cipherOutputStream, PhotoDatabase.buildPhotoRecords(context, dbHelper));

        writeLines(cipherOutputStream, TodoTaskStore.exportTasks(context, dbHelper));

        writeLines(cipherOutputStream, DayPeriodDao.getDayPeriodStrings(context, dbHelper));

        writeLines(cipherOutputStream, AbsenceBackup.getEncodedEntries(context, dbHelper));

        writeLines(cipherOutputStream, HistoryDao.exportAll(context, dbHelper));

        writeLines(cipherOutputStream, ServiceHistoryDao.getServiceHistoryList(context, dbHelper));

        writeLines(cipherOutputStream, ReservationHistoryDao.loadHistoryLines(context, dbHelper));

        writeLines(cipherOutputStream, TimelineDao.exportEntries(context, dbHelper));

        ///////////////
        //BACKUP    end
    }

    /**
     * Writes the encrypted data file in where and zips it with the photo and HTML folders into a
     * timestamped archive. Returns the archive's full path, or null if the cipher stream cannot
     * open, any write fails or zipping fails.
     */
    public static String createBackup(String where, Context context, DbHelper dbHelper, boolean doShare) {
        String bcpFileName = "";
        Resources res = context.getResources();
        Calendar cal = Calendar.getInstance();
        SharedPreferences shPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The name is bcp-, then a four-digit year, two-digit month and day, a dash, and the
        // 24-hour hour and minute, then the zip suffix; at 09:05 the time part reads 0905.
        bcpFileName = "bcp-" + String.format(Locale.getDefault(),"%tY%tm%td-%tH%tM", cal, cal, cal, cal, cal) +
                res.getString(R.string.text_bcp_zipFileSuffix);

        CipherOutputStream cipherOutputStream;
        String outputFile;
        outputFile = where + "/" + res.getString(R.string.text_bcp_DbDataFileName);
        File f = new File(outputFile);
        if(f.exists()) f.delete();

        try {
            Cipher cipher = createCipher(context, Cipher.ENCRYPT_MODE);
            cipherOutputStream = new CipherOutputStream(new FileOutputStream(outputFile, false), cipher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


        // Cleared here because the flag is static and may still hold an earlier run's failure.
        writeFailed = false;
        writeRecords(cipherOutputStream, context, dbHelper);

        try {
            cipherOutputStream.flush();
            cipherOutputStream.close();
        } catch (Exception e) {
            // A failed flush or close counts as a failure, the same as a failed write.
            writeFailed = true;
        }
        if (writeFailed) {
            // Removes the partial data file and gives up before any archive in the folder is
            // touched.
            f.delete();
            return null;
        }

        try {
            File dir = new File(where);
            String[] allFilesInDir = dir.list();

            // Deletes every earlier archive in the folder, meaning any name that ends with the zip
            // suffix other than the data file's. If the folder cannot be listed, list returns null
            // and the empty catch lets the backup continue.
            for (String fileName : allFilesInDir) {
                if (fileName.endsWith(res.getString(R.string.text_bcp_zipFileSuffix)) &&
                        !fileName.endsWith(res.getString(R.string.text_bcp_DbDataFileName))) {
                    File file2 = new File(where + "/" + fileName);
                    file2.delete();
                }
            }
        } catch (Exception e) {
        }

        String[] namesToZip = { res.getString(R.string.text_bcp_DbDataFileName),
                res.getString(R.string.photo_dir),
                "HTML"
        };
        boolean zipped = BackupArchive.createBackup(where, bcpFileName, namesToZip);

        // The data file is deleted whether or not zipping worked, so it never stays beside the
        // archive.
        File file = new File(where+File.separator + res.getString(R.string.text_bcp_DbDataFileName));
        file.delete();
        if (!zipped)
            return null;

        if (doShare) {
            BackupShare backupShare = new BackupShare();
            backupShare.shareBackup(context, where, bcpFileName);
        }

        return where+File.separator+bcpFileName;
    }

}
