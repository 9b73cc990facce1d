/*
 * Click handler for the file menu's delete button. It opens a confirmation dialog and wraps itself
 * in a DeleteConfirmCallback, which later reads the file, the menu dialog and the caller's
 * callback from the fields here.
 */
package app.data;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.ts.free.R;

import java.io.File;

import app.ui.StyledDialog;

class DeleteClickListener implements View.OnClickListener {
    final Activity activity;
    final File fi;
    final StyledDialog dialog;
    final Handler.Callback callback;

    DeleteClickListener(Activity activity, File fi, StyledDialog dialog, Handler.Callback callback) {
        this.activity = activity;
        this.fi = fi;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onClick(final View v) {
        final String message = activity.getString(R.string.text_confirm2delete);
        final String hinttext = "";

        // Passing this listener into the callback is what lets the answer act on fi and close the
        // menu dialog.
        DeleteConfirmDialog.showDeleteDialog(v, message, hinttext, new DeleteConfirmCallback(this), false);
    }
}
