/*
 * Manages the folder stored as bcp_path. It checks the folder through plain File access, lets the
 * user grant a document-tree folder and keeps that grant, and hands files to other apps as content
 * Uris. The folder request is started with the caller activity, so the chooser's result arrives in
 * that activity's onActivityResult. That handler must then call saveFolderAccess itself.
 */
package backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import app.data.ConfigDbSetup;
import gmin.app.reservations.ts.free.R;

/**
 * The backup/report folder (config bcp_path): checks it, asks the user for folder access
 * (request 17032) and shares files from it through the app's FileProvider.
 */
public class BackupShare {
    /**
     * Must equal the code the calling activity's onActivityResult checks for the folder result.
     */
    private static final int FOLDER_ACCESS_REQUEST = 17032;

    /**
     * True when bcp_path is set and names a writable folder, created here if missing.
     */
    public boolean hasFolderAccess(Context ctx) {
        String path = ConfigDbSetup.queryConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path));
        if (path == null || path.trim().isEmpty()) return false;
        File dir = new File(path);
        // Checking and creating happen together: a missing folder is created here. A path that
        // exists as a file, or one that cannot be created or written, gives false.
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * Opens the folder chooser; the result comes back to act's onActivityResult as 17032.
     */
    public void requestFolderAccess(Activity act) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag on the request is what later lets saveFolderAccess keep the grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        act.startActivityForResult(intent, FOLDER_ACCESS_REQUEST);
    }

    /**
     * Keeps the folder grant of the chooser's result across restarts. A result without a
     * folder changes nothing.
     */
    public void saveFolderAccess(Activity act, Intent data) {
        if (data == null || data.getData() == null) return;
        // Only the read and write flags may be passed here; the kept grant then outlasts process
        // restarts until it is released.
        act.getContentResolver().takePersistableUriPermission(data.getData(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * A content Uri for dir/fileName that other apps can read (authority package + ".provider").
     */
    public Uri getShareUri(Context ctx, String dir, String fileName) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths.
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", new File(dir, fileName));
    }

    /**
     * Offers the backup zip dir/fileName to a sending app of the user's choice.
     */
    public void shareBackup(Context ctx, String dir, String fileName) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("application/zip");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, getShareUri(ctx, dir, fileName));
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_name) + " - " + ctx.getString(R.string.text_BackupC) + "  " + fileName);
        // Lets the receiving app read the content Uri without storage permission of its own.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(sharingIntent, ctx.getResources().getText(R.string.text_Send));
        // Starting an activity from a non-Activity context requires NEW_TASK.
        if (!(ctx instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(chooser);
    }
}
