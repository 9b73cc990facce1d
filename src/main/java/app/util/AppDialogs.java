/*
 * Holds a static helper for an OK/Cancel dialog that can send the user on to a web page.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Simple message dialogs.
 */
public class AppDialogs {

    /**
     * Shows title and message; OK opens url in the browser, Cancel only closes.
     */
    public static void showLinkDialog(final Activity act, String title, String msg, final String url) {
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // act and url are final so the anonymous listener can capture them. The
                        // Uri is built only when OK is tapped, not when the dialog is created.
                        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
