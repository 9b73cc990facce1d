/*
 * Keeps its state in two places: the config table, read through ConfigDbSetup, and the app's
 * private SharedPreferences for the backup password and the ntbcp flag. loadConfig copies stored
 * values into the views and into four index fields. Buttons change those fields and showChoices
 * redraws them, and saveConfig writes everything back. TEXT_ROWS and SWITCH_ROWS each have a
 * parallel array, so a row's position links its view, its config name and its pattern or values.
 * Folder access, restore and merge return through onActivityResult, which reloads the screen
 * afterwards.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import app.data.AudioVolumeDialog;
import app.data.BackupManager;
import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.FileMenuDialog;
import app.data.InputDialogs;
import app.data.LicenseChecker;
import app.data.ReminderPicker;
import app.data.UiUtils;
import backup.BackupShare;
import gmin.app.reservations.ts.free.sync.BTmainActivity;

/**
 * Application settings: the config rows the other screens read, the theme, the backup password and
 * the exit backup prompt ("ntbcp"). It also makes and restores backups, lists the backup folder's
 * files and opens the message templates, purchases, Bluetooth sync and the alarm volume.
 * OK stores the rows; the theme is stored at once and restarts the screen.
 */
public class AppConfigActivity extends Activity {

    /**
     * Request codes for the zip picker; onActivityResult tells restore from merge by these.
     */
    static final int RESTORE_REQUEST = 17043;
    static final int MERGE_REQUEST = 17044;
    /**
     * Same value as BackupShare's folder request, which is started with this activity, so its
     * result lands here.
     */
    static final int FOLDER_ACCESS_REQUEST = 17032;

    /** Typed rows: field id, config name. A value is stored only when it matches TEXT_PATTERNS. */
    private static final int[][] TEXT_ROWS = {
            {R.id.view_days_et, R.string.app_cfg_param_view_days},
            {R.id.show_days_et, R.string.app_cfg_param_show_days},
            {R.id.show_from_hour_et, R.string.app_cfg_param_show_from_hour},
            {R.id.show_to_hour_et, R.string.app_cfg_param_show_to_hour},
            {R.id.time_slot_size_et, R.string.app_cfg_param_time_slot_size},
            {R.id.def_dur_et, R.string.appCfg_defaultRsvDur},
            {R.id.payment_units_et, R.string.appCfg_paymentUnits},
            {R.id.sms_sign_et, R.string.app_cfg_param_sms_sign}};
    /**
     * Matched by index to TEXT_ROWS: 1..31 for the first row, a comma list of digits 1..7 such as
     * "1,3,5", two H:MM or HH:MM times up to 23:59, and a slot size with no leading zero. Then
     * come a duration of any digits and two free-text rows. For example, "24:00" and a slot of "0"
     * fail, while "7:30" and "07:30" pass.
     */
    private static final String[] TEXT_PATTERNS = {"[1-9]|[12][0-9]|3[01]", "[1-7](,[1-7])*",
            "([01]?[0-9]|2[0-3]):[0-5][0-9]", "([01]?[0-9]|2[0-3]):[0-5][0-9]", "[1-9][0-9]*", "[0-9]+", ".*", ".*"};

    /** Switch rows: check box id, config name; SWITCH_VALUES holds the checked and unchecked value. */
    private static final int[][] SWITCH_ROWS = {
            {R.id.use_gsm_cb, R.string.app_cfg_param_useGsm},
            {R.id.auto_sms_created_cb, R.string.appCfg_autoSmsOnRsvCreated},
            {R.id.auto_sms_cancelled_cb, R.string.appCfg_autoSmsOnRsvCancelled},
            {R.id.distance_miles_cb, R.string.appCfg_distanceUnit}};
    /**
     * Row i is stored as SWITCH_VALUES[i][0] when checked and [1] when not. The first switch uses
     * Y/N and the others 1/0. loadConfig checks a box only on an exact match with the first value.
     */
    private static final String[][] SWITCH_VALUES = {{"Y", "N"}, {"1", "0"}, {"1", "0"}, {"1", "0"}};

    /** Values of keep_days, as CsAppMl21Activity reads them, with their length in days. */
    private static final String[] KEEP_DAYS = {"DAY", "WEEK", "MONTH", "YEAR", "ALWAYS"};
    /**
     * Matched by index to KEEP_DAYS; -1 marks ALWAYS and is what showChoices tests for the
     * keep-always text.
     */
    private static final int[] KEEP_DAYS_COUNT = {1, 7, 31, 365, -1};

    /**
     * A label choice is stored as the integer value of these resources, not as its index here.
     */
    private static final int[] LABEL_TYPES = {R.integer.OPT_LABEL_USE_TITLE, R.integer.OPT_LABEL_USE_NAME, R.integer.OPT_LABEL_USE_VEHICLE};
    /**
     * Button i opens EditMessageTemplatesAct with md set to i, from 0 to 5.
     */
    private static final int[] TEMPLATE_BTNS = {R.id.tpl0_btn, R.id.tpl1_btn, R.id.tpl2_btn, R.id.tpl3_btn, R.id.tpl4_btn, R.id.tpl5_btn};

    final Activity activity = this;
    DbHelper dbHelper;
    final BackupShare backupShare = new BackupShare();

    /**
     * keepDays and labelType index KEEP_DAYS and LABEL_TYPES. The two reminder fields hold a
     * picker's arg1 value, or -1 when the stored value was unreadable.
     */
    int keepDays;
    int labelType;
    int defaultReminder;
    int defaultSmsReminder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_config_act);
        dbHelper = new DbHelper(getApplicationContext());

        loadConfig();
        UiUtils.setThemeButtonText(activity, (Button) findViewById(R.id.theme_btn));
        listBackupFolder();

        findViewById(R.id.theme_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving first keeps typed changes, because the restart rebuilds the screen from
                // the stored config.
                saveConfig();
                UiUtils.switchThemeAndRestart(activity);
            }
        });
        findViewById(R.id.keep_days_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles DAY, WEEK, MONTH, YEAR, ALWAYS and back to DAY; nothing is stored until
                // saveConfig.
                keepDays = (keepDays + 1) % KEEP_DAYS.length;
                showChoices();
            }
        });
        findViewById(R.id.label_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                labelType = (labelType + 1) % LABEL_TYPES.length;
                showChoices();
            }
        });
        findViewById(R.id.def_rmd_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReminderPicker.showReminderPicker(activity, v, getString(R.string.text_Remind),
                        R.layout.sel_rmd_dlg, new int[]{R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h,
                                R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19},
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // The picker reports its choice in arg1. It is kept in the field
                                // and stored only by saveConfig.
                                defaultReminder = msg.arg1;
                                showChoices();
                                return false;
                            }
                        });
            }
        });
        findViewById(R.id.def_sms_rmd_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the reminder picker above, with its own layout and no 5-minute
                // choice.
                ReminderPicker.showReminderPicker(activity, v, getString(R.string.text_SmsRemind),
                        R.layout.sel_sms_rmd_dlg, new int[]{R.id.btn_normd, R.id.rmd_15m, R.id.rmd_30m,
                                R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16,
                                R.id.rmd_1d19},
                        new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                defaultSmsReminder = msg.arg1;
                                showChoices();
                                return false;
                            }
                        });
            }
        });
        for (int i = 0; i < TEMPLATE_BTNS.length; i++) {
            // Copied into a final local so each listener keeps its own index.
            final int mode = i;
            findViewById(TEMPLATE_BTNS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, EditMessageTemplatesAct.class).putExtra("md", mode));
                }
            });
        }
        findViewById(R.id.volume_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 5 is used when the stored volume is missing or not a number; parseInt throws on
                // both, and the catch keeps 5.
                int volume = 5;
                try {
                    volume = Integer.parseInt(ConfigDbSetup.queryConfigValue(activity, getString(R.string.appCfg_rmdVolume)));
                } catch (Exception e) {
                }
                AudioVolumeDialog.show(activity, v, dbHelper, volume, getString(R.string.appCfg_rmdVolume), null);
            }
        });
        findViewById(R.id.password_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialogs.showEditDialog(activity, v, getString(R.string.text_NewPasswordC), "", new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The typed text is stored only when the dialog reports the OK button in
                        // arg1; commit writes synchronously.
                        if (msg.arg1 == R.id.ok_btn)
                            prefs().edit().putString(getString(R.string.appBackupPass_shPrefName), (String) msg.obj).commit();
                        return false;
                    }
                });
            }
        });
        findViewById(R.id.backup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup(false);
            }
        });
        findViewById(R.id.backup_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup(true);
            }
        });
        findViewById(R.id.restore_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickBackup(RESTORE_REQUEST);
            }
        });
        findViewById(R.id.merge_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Merge opens the same picker as restore; only the request code differs.
                pickBackup(MERGE_REQUEST);
            }
        });
        findViewById(R.id.sync_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, BTmainActivity.class));
            }
        });
        findViewById(R.id.purchase_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, PurchaseProdAct.class));
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfig();
                // OK saves and returns RESULT_OK. Cancel returns RESULT_CANCELED without saving,
                // though a theme change has already saved the rows.
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DbHelper opened in onCreate.
        dbHelper.close();
    }

    SharedPreferences prefs() {
        return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    }

    /** Fills the screen from the config table and the preferences. */
    void loadConfig() {
        // Values are keyed by config name, so each row looks its value up by the resource string.
        ContentValues cfg = ConfigDbSetup.loadConfigValues(activity);
        for (int[] row : TEXT_ROWS) {
            ((EditText) findViewById(row[0])).setText(cfg.getAsString(getString(row[1])));
        }
        // A box is checked only when the stored value equals its checked value; a missing or
        // different value leaves it unchecked.
        for (int i = 0; i < SWITCH_ROWS.length; i++) {
            ((CheckBox) findViewById(SWITCH_ROWS[i][0])).setChecked(SWITCH_VALUES[i][0].equals(cfg.getAsString(getString(SWITCH_ROWS[i][1]))));
        }
        // indexOf gives -1 for a missing or unknown value, which then falls back to ALWAYS, the
        // last entry.
        keepDays = Arrays.asList(KEEP_DAYS).indexOf(cfg.getAsString(getString(R.string.app_cfg_param_keep_days)));
        if (keepDays < 0) keepDays = KEEP_DAYS.length - 1;
        // Compared as text against each resource integer; with no match, the first choice stays
        // selected.
        labelType = 0;
        for (int i = 0; i < LABEL_TYPES.length; i++) {
            if (("" + getResources().getInteger(LABEL_TYPES[i])).equals(cfg.getAsString(getString(R.string.app_cfg_param_use_as_label))))
                labelType = i;
        }
        // Missing or unreadable reminder values become -1 through parseInt.
        defaultReminder = parseInt(cfg.getAsString(getString(R.string.appCfg_defaultRsvRmd)));
        defaultSmsReminder = parseInt(cfg.getAsString(getString(R.string.appCfg_defaultRsvSmsRmd)));
        // the exit backup prompt is a purchased product
        CheckBox ntbcp = (CheckBox) findViewById(R.id.ntbcp_cb);
        // The box shows the stored flag but can be changed only while isNtbcpActive is true.
        ntbcp.setChecked(prefs().getBoolean("ntbcp", false));
        ntbcp.setEnabled(LicenseChecker.isNtbcpActive(activity));
        ((TextView) findViewById(R.id.bcp_path_tv)).setText(cfg.getAsString(getString(R.string.app_cfg_param_bcp_path)));
        // Redraws the cycling buttons last, after all four index fields are set.
        showChoices();
    }

    /**
     * Null, blank or non-numeric text gives -1: trim on null throws, and so does parsing an empty
     * or non-numeric string, and the catch returns -1.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    void showChoices() {
        // Example: keepDays 2 gives 31, shown as "31" plus the plural day unit; keepDays 4 gives
        // -1 and the keep-always text.
        int days = KEEP_DAYS_COUNT[keepDays];
        ((Button) findViewById(R.id.keep_days_btn)).setText(days < 0 ? getString(R.string.text_KeepAlways)
                : days + " " + getString(days == 1 ? R.string.text_unit_day : R.string.text_unit_days));
        // Ordered like LABEL_TYPES; colons in the label strings are removed for the button text.
        int[] labels = {R.string.text_Title, R.string.text_personName, R.string.text_VehicleC};
        ((Button) findViewById(R.id.label_btn)).setText(getString(labels[labelType]).replace(":", ""));
        ((Button) findViewById(R.id.def_rmd_btn)).setText(ReminderPicker.reminderText(activity, defaultReminder));
        ((Button) findViewById(R.id.def_sms_rmd_btn)).setText(ReminderPicker.reminderText(activity, defaultSmsReminder));
    }

    /** Stores every row; a typed value that does not fit its row keeps the stored one. */
    void saveConfig() {
        for (int i = 0; i < TEXT_ROWS.length; i++) {
            // Trimmed before matching, so " 8:30 " is stored as "8:30".
            String value = ((EditText) findViewById(TEXT_ROWS[i][0])).getText().toString().trim();
            // The whole value must fit. An empty field fails every pattern except the two
            // free-text rows, so it keeps the stored value; an empty free-text row is stored as
            // empty.
            if (value.matches(TEXT_PATTERNS[i]))
                ConfigDbSetup.updateConfigValue(activity, getString(TEXT_ROWS[i][1]), value);
        }
        for (int i = 0; i < SWITCH_ROWS.length; i++) {
            boolean on = ((CheckBox) findViewById(SWITCH_ROWS[i][0])).isChecked();
            ConfigDbSetup.updateConfigValue(activity, getString(SWITCH_ROWS[i][1]), SWITCH_VALUES[i][on ? 0 : 1]);
        }
        ConfigDbSetup.updateConfigValue(activity, getString(R.string.app_cfg_param_keep_days), KEEP_DAYS[keepDays]);
        ConfigDbSetup.updateConfigValue(activity, getString(R.string.app_cfg_param_use_as_label), "" + getResources().getInteger(LABEL_TYPES[labelType]));
        ConfigDbSetup.updateConfigValue(activity, getString(R.string.appCfg_defaultRsvRmd), "" + defaultReminder);
        ConfigDbSetup.updateConfigValue(activity, getString(R.string.appCfg_defaultRsvSmsRmd), "" + defaultSmsReminder);
        // The ntbcp flag goes to preferences, not the config table, and is written even while the
        // box is disabled.
        prefs().edit().putBoolean("ntbcp", ((CheckBox) findViewById(R.id.ntbcp_cb)).isChecked()).commit();
    }

    /** Writes a backup zip into the backup folder, asking for the folder first when needed. */
    void backup(boolean share) {
        // Without a usable folder only the chooser opens. onActivityResult then reloads the screen
        // but starts no backup, so the user taps again.
        if (!backupShare.hasFolderAccess(activity)) {
            backupShare.requestFolderAccess(activity);
            return;
        }
        // share is passed through to createBackup; a null result means no file was written and
        // shows the not-saved message.
        String path = BackupManager.createBackup(ConfigDbSetup.queryConfigValue(activity, getString(R.string.app_cfg_param_bcp_path)),
                activity, dbHelper, share);
        UiUtils.showTimedMessage(activity, path == null ? getString(R.string.text_file_not_saved) : getString(R.string.text_file_saved) + "\n" + path);
        listBackupFolder();
    }

    void pickBackup(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // OPENABLE limits the choice to documents that can be opened as a stream; the type limits
        // it to zip files.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored for all three requests.
        if (resultCode != RESULT_OK) return;
        if (requestCode == FOLDER_ACCESS_REQUEST) {
            // Keeps the tree grant first, then migrates bcp_path only when the folder passes the
            // File check.
            backupShare.saveFolderAccess(activity, data);
            if (backupShare.hasFolderAccess(getApplicationContext()))
                ConfigDbSetup.migrateBcpPath(getApplicationContext());
            // Reloads so a changed bcp_path shows and the file list uses it.
            loadConfig();
            listBackupFolder();
        } else if ((requestCode == RESTORE_REQUEST || requestCode == MERGE_REQUEST) && data != null && data.getData() != null) {
            // MERGE_REQUEST sets the first argument, so restore and merge share this call and
            // differ only there.
            boolean restored = BackupManager.restoreBackup(requestCode == MERGE_REQUEST, BackupManager.MODE_RESTORE,
                    data.getData(), activity, dbHelper);
            UiUtils.showTimedMessage(activity, getString(restored ? R.string.text_RestoreDone : R.string.text_failed));
            // The restore may have replaced config rows, so the screen is reloaded from them.
            loadConfig();
            listBackupFolder();
        }
    }

    /** Lists the backup folder's folders and files; each opens the file menu. */
    void listBackupFolder() {
        LinearLayout list = (LinearLayout) findViewById(R.id.files_ll);
        // Cleared first, because this runs again after every backup, restore and file action.
        list.removeAllViews();
        String bcpPath = ConfigDbSetup.queryConfigValue(activity, getString(R.string.app_cfg_param_bcp_path));
        // Nothing is listed for a null or empty path.
        if (bcpPath != null && !bcpPath.isEmpty()) addFiles(list, new File(bcpPath), "");
    }

    private void addFiles(LinearLayout list, File dir, String prefix) {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which lists nothing.
        if (files == null) return;
        // Sorted within each folder. A subfolder's entries follow right after its own button,
        // depth first.
        Arrays.sort(files);
        for (final File file : files) {
            Button item = new Button(activity);
            item.setAllCaps(false);
            // prefix holds the path below the backup folder: a.zip in folder old shows as
            // "old/a.zip", and the folder itself as "old/".
            item.setText(prefix + file.getName() + (file.isDirectory() ? File.separator : ""));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileMenuDialog.showFileMenu(activity, file, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Only arg1 1 from the file menu rebuilds the list; any other result
                            // leaves it as it is.
                            if (msg.arg1 == 1) listBackupFolder();
                            return false;
                        }
                    });
                }
            });
            list.addView(item);
            // Recurses into every subfolder, with no depth limit.
            if (file.isDirectory()) addFiles(list, file, prefix + file.getName() + File.separator);
        }
    }
}
