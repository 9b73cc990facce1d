/*
 * Builds a popup menu for one file or directory with view, share, delete and cancel rows.
 * Directories lose view and share. Regular files get a viewer chosen by extension (an HTML/text
 * viewer or an image viewer) and share through a FileProvider content URI. Delete goes through
 * DeleteClickListener, whose confirmation later calls deleteFileTree and notifyMenuResult to send
 * 1 or 0 to the caller's callback. Cancel, view and share only dismiss the menu and send nothing.
 */
package app.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.ts.free.PhotoView2Act;
import gmin.app.reservations.ts.free.R;

import java.io.File;
import java.util.Calendar;

import app.ui.StyledDialog;

public class FileMenuDialog {

    // deletes the file, or the directory with all its contents
    static void deleteFileTree(File fileTarget) {
        // Children are removed first because File.delete only removes empty directories. listFiles
        // returns null when the path cannot be listed, hence the check; each of the three calls
        // lists the directory again.
        if (fileTarget.isDirectory() && fileTarget.listFiles()!=null && fileTarget.listFiles().length>0 ) {
            for(File f : fileTarget.listFiles()) {
                deleteRecursively(f); // on subdirectory
            }
        }
        try {
            // Failure is silent: delete() reports failure by returning false, and any exception is
            // swallowed, so the caller cannot tell whether the tree is gone.
            fileTarget.delete();
        } catch (Exception e) {}
    }

    /**
     * Same depth-first walk as deleteFileTree, applied to each child. Nesting depth sets the
     * recursion depth, e.g. a/b/c/file recurses four levels below the root.
     */
    private static void deleteRecursively(File fileTarget) {

        if (fileTarget.isDirectory() && fileTarget.listFiles() != null && fileTarget.listFiles().length>0 ) {
            for (File f : fileTarget.listFiles()) {
                deleteRecursively(f); // on subdirectory
            }
        }
        try {
            fileTarget.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Posts the action code in arg1 through a Handler on the current thread's Looper, so the
     * callback runs after the click returns; then dismisses the dialog. Always returns true.
     */
    public static boolean notifyMenuResult(int action, Dialog dialog, Handler.Callback callback) {
        Handler h1 = new Handler(callback);
        Message msg;

        msg = new Message();
        msg.arg1 = action;
        h1.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    /**
     * Show popup - context menu for single directory file to:
     * - view, share, delete, cancel
     */
    public static void showFileMenu(final Activity activity, final File fi, final Handler.Callback callback) {

        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.dlg_file_menu);
        dialog.setTitle("?");
        UiUtils.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);

        if (fi.isDirectory()) { // remove view and share from contents
            dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
            dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);

            dialog.findViewById(R.id.share_btn).setVisibility(View.GONE);
            dialog.findViewById(R.id.share_btn_sepln).setVisibility(View.GONE);
        } else { // regular file

            // The extension is everything after the last dot. With no dot, lastIndexOf gives -1
            // and the whole name is kept: "notes" stays "notes", while "a.tar.gz" gives "gz".
            String fileExtension = fi.getName().substring(fi.getName().lastIndexOf(".") + 1, fi.getName().length());

            // The test is endsWith on the lowercased extension, so "HTML" and "xhtml" both match.
            // The image branch below works the same way.
            if (fileExtension.toLowerCase().endsWith("html") || fileExtension.toLowerCase().endsWith("txt")) {

                dialog.findViewById(R.id.view_btn).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent cl = new Intent(activity, ActHtmlViewerCL.class);
                                cl.putExtra("fp", fi.getPath());
                                cl.setAction(Intent.ACTION_VIEW);
                                cl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                cl.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                activity.startActivity(cl);

                                dialog.dismiss();
                            }
                        }
                );
            } else if (fileExtension.toLowerCase().endsWith("jpg") || fileExtension.toLowerCase().endsWith("jpeg") || fileExtension.toLowerCase().endsWith("gif") || fileExtension.toLowerCase().endsWith("tile") || fileExtension.toLowerCase().endsWith("tiff")) {
                dialog.findViewById(R.id.view_btn).setOnClickListener(

                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent viewIntent = new Intent(activity, PhotoView2Act.class);
                                viewIntent.putExtra("ifp", fi.getPath());
                                viewIntent.setAction(Intent.ACTION_VIEW);
                                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                viewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                activity.startActivity(viewIntent);

                                dialog.dismiss();
                            }
                        }
                );

            } else {
                // Other types have no viewer here, so the view row and its separator line are
                // hidden while share stays available.
                dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
                dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
            }

            dialog.findViewById(R.id.share_btn).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

                            // Builds a content URI with authority package name plus ".provider".
                            // getUriForFile throws IllegalArgumentException if no path configured
                            // for that provider covers the file.
                            Uri uri = FileProvider.getUriForFile(activity,activity.getPackageName()+".provider",fi);
                            // The MIME type is set to application/zip for every shared file,
                            // whatever its extension.
                            sharingIntent.setDataAndType(uri, "application/zip");
                            // The read grant lets the app picked in the chooser open the content
                            // URI.
                            sharingIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

                            sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                            // The subject joins the app name, a backup label and the current date
                            // and time formatted by TimeFormatter.
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - " + activity.getString(R.string.text_BackupC) + "  " + TimeFormatter.formatDateTime(activity, Calendar.getInstance() ));
                            activity.startActivity(Intent.createChooser(sharingIntent, activity.getResources().getText(R.string.text_Send)));

                            dialog.dismiss();
                        }
                    }
            );
        }

        // Wired for files and directories alike. The listener keeps the dialog and callback so the
        // confirmation result can close this menu and notify the caller.
        dialog.findViewById(R.id.delete_btn).setOnClickListener(
                new DeleteClickListener(activity, fi, dialog, callback));

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the menu without sending anything to the callback.
                        dialog.dismiss();
                    }
                }
        );

        dialog.show();
    }



}
