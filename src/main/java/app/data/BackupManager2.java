/*
 * Writes the app's database contents into one AES/CFB8-encrypted text file and reads such a file
 * back into the database. createBackup gets a cipher from createCipher, writes a header line and
 * then each data store's export lines in a fixed order, and on success deletes every other backup
 * file in the directory. restoreBackup decrypts with the same key and IV and reads line by line
 * inside one database transaction. In MODE_DECRYPT it first empties all tables through
 * refreshModules, then hands each record to restoreRecord according to the current "<t>" tag. The
 * key is built from the backup password in shared preferences, so the same password must be set
 * when a file is restored.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import app.reminder.ReminderScheduler;
import gmin.app.reservations.ts.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupManager2 {
    /**
     * Fixed 16-byte IV used for both encryption and decryption; existing backup files can only be
     * read with these exact bytes.
     */
    private static final byte[] IV_BYTES = {94, -127, 83, -37, -107, 84, 96, 78, -4, -24, 112, 44, 57, 39, -37, 81};
    /**
     * restoreBackup does a real restore only for MODE_DECRYPT; any other value, such as
     * MODE_ENCRYPT, just parses the file through.
     */
    public static int MODE_ENCRYPT = 1;
    public static int MODE_DECRYPT = 2;
    private static int revision = 1;

    /**
     * The header is a fixed marker string, Base64-encoded on one line. restoreBackup skips that
     * first line without checking it. Write errors are swallowed here, so a failure only surfaces
     * when writeLines throws.
     */
    private static void writeHeader(CipherOutputStream cipherOutputStream) {
        try {
            cipherOutputStream.write((encodeBase64("hr3lb") + "\n").getBytes());
        } catch (Exception unused) {
        }
    }

    /**
     * Bytes come from String.getBytes(), so they use the platform default charset. A null list or
     * null entries are skipped. An I/O error is rethrown as RuntimeException, which reaches
     * createBackup's catch; that catch then deletes the partial file and returns null.
     */
    private static void writeLines(CipherOutputStream writer2, ArrayList<String> lines) {
        if (lines != null) {
            for (String line : lines) {
                if (line != null) {
                    try {
                        writer2.write((line + "\n").getBytes());
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * NO_WRAP decoding, the counterpart of encodeBase64; the resulting bytes are read in the
     * default charset.
     */
    public static String decodeBase64(String str) {
        return new String(Base64.decode(str.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Empties every data store before a restore so that restored rows do not mix with current
     * ones. It runs inside restoreBackup's transaction, so a failed restore rolls these deletions
     * back too.
     */
    private static void refreshModules(Activity activity, DbHelper dbHelper, boolean isTrunkRestore) {
        TodoTaskStore.deleteAllTodoTasks(activity, dbHelper);
        ReservationDb.deleteAll(activity, dbHelper);
        PhotoDatabase.deleteAllPhotos(activity, dbHelper);
        UserDao.deleteAllUsers(activity, dbHelper);
        CustomGroupDao.deleteAllGroups(activity, dbHelper);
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
     * Returns the full path of the new backup, or null when the file could not be opened or
     * written. The name is "bcp-", then four-digit year, two-digit month and day, a dash,
     * two-digit hour and minute, then the suffix resource.
     */
    public static String createBackup(String backupDirectory, Activity activity, DbHelper dbHelper) {
        Calendar instance = Calendar.getInstance();
        Locale locale = Locale.getDefault();
        StringBuilder sb = new StringBuilder();
        sb.append("bcp-");
        sb.append(String.format(locale, "%tY%tm%td-%tH%tM", new Object[]{instance, instance, instance, instance, instance}));
        sb.append(activity.getString(R.string.text_bcp_zipFileSuffix));
        String bap = sb.toString();
        String outOfFile = backupDirectory + "/" + bap;
        File file = new File(outOfFile);
        // A second backup within the same minute gets the same name, so the earlier file is
        // replaced.
        if (file.exists()) {
            file.delete();
        }
        CipherOutputStream cipherOutputStream;
        try {
            Cipher createCipher = createCipher(activity, Cipher.ENCRYPT_MODE);
            cipherOutputStream = new CipherOutputStream(new FileOutputStream(outOfFile, false), createCipher);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            // restoreRecord replays lines in file order, so this sequence is also the order in
            // which records are inserted again.
            writeHeader(cipherOutputStream);
            writeLines(cipherOutputStream, SettingsBackup.loadConfigList(activity, dbHelper));
            writeLines(cipherOutputStream, ServiceTable.getServiceStrings(activity, dbHelper));
            writeLines(cipherOutputStream, CustomGroupDao.exportGroupsAsStrings(activity, dbHelper));
            writeLines(cipherOutputStream, EmployeeRepository.getEmployeeStrings(activity, dbHelper));
            writeLines(cipherOutputStream, UserDao.exportUsers(activity, dbHelper));
            writeLines(cipherOutputStream, ReservationDb.serializeAll(activity, dbHelper));
            writeLines(cipherOutputStream, PhotoDatabase.buildPhotoRecords(activity, dbHelper));
            writeLines(cipherOutputStream, TodoTaskStore.exportTasks(activity, dbHelper));
            writeLines(cipherOutputStream, DayPeriodDao.getDayPeriodStrings(activity, dbHelper));
            writeLines(cipherOutputStream, AbsenceBackup.getEncodedEntries(activity, dbHelper));
            writeLines(cipherOutputStream, HistoryDao.exportAll(activity, dbHelper));
            writeLines(cipherOutputStream, TimelineDao.exportEntries(activity, dbHelper));
            writeLines(cipherOutputStream, ServiceHistoryDao.getServiceHistoryList(activity, dbHelper));
            writeLines(cipherOutputStream, ReservationHistoryDao.loadHistoryLines(activity, dbHelper));
            writeLines(cipherOutputStream, VehicleDao.exportVehicles(activity, dbHelper));
            // close() runs the cipher's final step and closes the file; without it the last bytes
            // may be missing.
            cipherOutputStream.flush();
            cipherOutputStream.close();
        } catch (Exception e) {
            // Older backups are still intact at this point because pruning runs only after a
            // successful write.
            e.printStackTrace();
            try {
                cipherOutputStream.close();
            } catch (Exception unused) {
            }
            file.delete();
            return null;
        }
        // keep only the newest backup file in the directory
        try {
            // list() returns null when the path is not a readable directory; the resulting
            // exception is swallowed. The file just written is spared because its name ends with
            // bap.
            for (String name : new File(backupDirectory).list()) {
                if (name.endsWith(activity.getString(R.string.text_bcp_zipFileSuffix))) {
                    if (!name.endsWith(bap)) {
                        new File(backupDirectory + "/" + name).delete();
                    }
                }
            }
        } catch (Exception unused2) {
        }
        return outOfFile;
    }

    /**
     * AES with a 32-byte key. Up to 32 UTF-8 bytes of the stored password overwrite the start of
     * the key. For example, a 40-byte password contributes only its first 32 bytes, and a 3-byte
     * one replaces bytes 0–2. Any exception yields null.
     */
    private static Cipher createCipher(Context context, int mode) {
        // default key; its leading bytes are overwritten by the backup password when one is set
        byte[] bytes = "REPLACE_WITH_32_BYTE_BACKUP_KEY!".getBytes();
        Cipher cipher = null;
        try {
            String string = context.getSharedPreferences(context.getPackageName(), 0).getString(context.getString(R.string.appBackupPass_shPrefName), "");
            if (!string.isEmpty()) {
                byte[] bytes2 = string.getBytes("UTF-8");
                System.arraycopy(bytes2, 0, bytes, 0, bytes2.length < bytes.length ? bytes2.length : bytes.length);
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(bytes, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(IV_BYTES);
            // CFB8 without padding is byte-oriented, so the ciphertext is as long as the plaintext
            // and CipherInputStream can hand decrypted text to the line reader as it arrives.
            Cipher instance = Cipher.getInstance("AES/CFB8/NoPadding");
            instance.init(mode, secretKeySpec, ivParameterSpec);
            return instance;
        } catch (Exception e) {
            e.printStackTrace();
            return cipher;
        }
    }

    /**
     * Picks the importer whose tag resource string equals dataType; unknown tags are ignored.
     * replace is the record id parsed from "<dr=". replaceExisting reaches only the importers that
     * take it. The history, timeline, vehicle, service-history and reservation-history importers
     * receive just the id and fields.
     */
    private static void restoreRecord(Activity activity, DbHelper dbHelper, String dataType, long replace, String[] strArr, boolean replaceExisting) {
        if (dataType.equals(activity.getResources().getString(R.string.a0f))) {
            SettingsBackup.saveConfigFromStrings(activity, dbHelper, strArr);
        } else if (dataType.equals(activity.getResources().getString(R.string.a2f))) {
            CustomGroupDao.restoreGroup(activity, dbHelper, replace, strArr, replaceExisting);
        } else if (dataType.equals(activity.getResources().getString(R.string.a3f))) {
            UserDao.importUser(activity, dbHelper, replace, strArr, replaceExisting);
        } else if (dataType.equals(activity.getResources().getString(R.string.a15f))) {
            ReservationDb.restoreFromStrings(activity, dbHelper, replace, strArr, replaceExisting);
        } else if (dataType.equals(activity.getResources().getString(R.string.a16f))) {
            PhotoDatabase.restorePhotoRecord(activity, dbHelper, replace, strArr, replaceExisting);
        } else if (dataType.equals(activity.getResources().getString(R.string.a17f))) {
            TodoTaskStore.importTodoTask(activity, dbHelper, replace, strArr, replaceExisting);
        } else if (dataType.equals(activity.getResources().getString(R.string.a18f))) {
            EmployeeRepository.importEmployee(activity, dbHelper, replace, strArr, replaceExisting);
        } else if (dataType.equals(activity.getResources().getString(R.string.a19f))) {
            DayPeriodDao.importDayPeriods(activity, dbHelper, replace, strArr, replaceExisting);
        } else if (dataType.equals(activity.getResources().getString(R.string.a20f))) {
            AbsenceBackup.importEncoded(activity, dbHelper, replace, strArr, replaceExisting);
        } else if (dataType.equals(activity.getResources().getString(R.string.a21f))) {
            ServiceTable.restoreService(activity, dbHelper, replace, strArr, replaceExisting);
        } else if (dataType.equals(activity.getResources().getString(R.string.a40f))) {
            HistoryDao.importEntries(activity, dbHelper, replace, strArr);
        } else if (dataType.equals(activity.getResources().getString(R.string.a42f))) {
            TimelineDao.importEntry(activity, dbHelper, replace, strArr);
        } else if (dataType.equals(activity.getResources().getString(R.string.a43f))) {
            VehicleDao.importVehicle(activity, dbHelper, replace, strArr);
        } else if (dataType.equals(activity.getResources().getString(R.string.a44f))) {
            ServiceHistoryDao.updateServiceHistory(activity, dbHelper, replace, strArr);
        } else if (dataType.equals(activity.getResources().getString(R.string.a45f))) {
            ReservationHistoryDao.saveHistoryLines(activity, dbHelper, replace, strArr);
        }
    }

    /**
     * Returns true only when the file is readable, the transaction starts, the stream opens and
     * every line parses. On any failure the transaction is not marked successful, so
     * endTransaction rolls everything back, including refreshModules' deletions, and the old data
     * stays.
     */
    public static boolean restoreBackup(boolean isDecryptionRequired, int mode, String currBcpFulName, Activity activity, DbHelper dbHelper) {
        CipherInputStream cipherInputStream = null;
        FileInputStream inputStream2 = null;
        BufferedReader reader;
        String isDataPartValid;
        Pattern pattern;
        String isNexLine;
        boolean failed;
        try {
            // If canRead itself throws, the method goes on and lets opening the file decide.
            if (!new File(currBcpFulName).canRead()) {
                return false;
            }
        } catch (Exception unused) {
        }
        try {
            // Starting the transaction before the tables are emptied makes the deletions and the
            // inserts one atomic unit.
            dbHelper.getWritableDatabase().beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            Cipher createCipher = createCipher(activity, Cipher.DECRYPT_MODE);
            inputStream2 = new FileInputStream(currBcpFulName);
            cipherInputStream = new CipherInputStream(inputStream2, createCipher);
            reader = new BufferedReader(new InputStreamReader(cipherInputStream));
            // only a restore empties the tables; the other mode reads the file through as a check
            if (mode == MODE_DECRYPT) refreshModules(activity, dbHelper, isDecryptionRequired);
            reader.readLine();
            failed = false;
            isDataPartValid = null;
            while (true) {
                isNexLine = reader.readLine();
                if (isNexLine == null) {
                    break;
                }
                // A tag line sets the record type for itself and for every following line until
                // the next tag; for example "<t>a15f</t>" gives "a15f". There is no continue here,
                // so the tag line is also parsed as a record below and must carry "<dr=" and
                // "<f0>".
                if (isNexLine.startsWith("<t>")) {
                    isDataPartValid = isNexLine.substring(isNexLine.indexOf("<t>") + 3, isNexLine.indexOf("</t>"));
                    int tagIndex = 0;
                    boolean isTagValid = false;
                    while (true) {
                        // Only tags "a0f" to "a49f" are accepted; anything else ends the read as a
                        // failure.
                        if (tagIndex >= 50) {
                            break;
                        } else if (isDataPartValid.equals("a" + tagIndex + "f")) {
                            isTagValid = true;
                            break;
                        } else {
                            tagIndex++;
                        }
                    }
                    if (!isTagValid) {
                        failed = true;
                        break;
                    }
                }
                // Takes the id between "<dr=" and the character before "<f0>": in "<dr=42><f0>",
                // the indices are 4 to 6, giving "42". If a marker is missing, indexOf returns -1,
                // substring throws and the outer catch marks failure. Undecryptable lines end up
                // here.
                String id = isNexLine.substring(isNexLine.indexOf("<dr=") + 4, isNexLine.indexOf("<f0>") - 1);
                String dataPart = isNexLine.substring(isNexLine.indexOf("<f0>"), isNexLine.length());
                Long _ids = null;
                try {
                    _ids = Long.parseLong(id);
                } catch (Exception unused2) {
                }
                // A non-numeric id stops the loop and leaves the transaction uncommitted.
                if (_ids == null) {
                    failed = true;
                    break;
                }
                // Splits at closing tags: "<f0>x</f0><f1>y</f1></dr>" gives "<f0>x" and "<f1>y".
                // Trailing empty strings are dropped and the opening tags stay in the fields, so
                // importers see them.
                pattern = Pattern.compile("</t>|</f[0-9]+>|</dr>");
                for (String str : pattern.split(dataPart)) {
                }
                // Records that appear before any tag line are skipped, and in check mode nothing
                // is written.
                if (mode == MODE_DECRYPT && isDataPartValid != null && !isDataPartValid.equals("")) {
                    restoreRecord(activity, dbHelper, isDataPartValid, _ids, pattern.split(dataPart), isDecryptionRequired);
                }
            }
            if (!failed) {
                dbHelper.getWritableDatabase().setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally {
            // Always ends the transaction; without setTransactionSuccessful this rolls back.
            dbHelper.getWritableDatabase().endTransaction();
        }
        try {
            // Reminders are rebuilt after every attempt, in check mode too, so they match whatever
            // data remains.
            new ReminderScheduler().refreshReminders(activity, dbHelper);
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        // Reports failure when the stream was never opened.
        if (cipherInputStream == null) {
            failed = true;
        }
        try {
            if (cipherInputStream != null) {
                cipherInputStream.close();
            }
            if (inputStream2 != null) {
                inputStream2.close();
            }
        } catch (Exception unused3) {
        }
        return !failed;
    }

    /**
     * NO_WRAP keeps the output free of line breaks, so the header stays a single line.
     */
    public static String encodeBase64(String str) {
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
    }
}
