/*
 * Acts on the answer from the delete confirmation, where arg1 holds the clicked button id. OK
 * deletes the file, or the whole directory tree via FileMenuDialog.deleteFileTree, and reports 1
 * to the caller; Cancel reports 0; any answer closes the menu dialog.
 */
package app.data;

import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.ts.free.R;

class DeleteConfirmCallback implements Handler.Callback {
    final DeleteClickListener outer;

    DeleteConfirmCallback(DeleteClickListener outer) {
        this.outer = outer;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        int givenActionId = msg.arg1;

        if (givenActionId==R.id.ok_btn) {
            // The result of delete() is not checked, so a file that failed to delete is still
            // reported as 1.
            if (!(outer.fi).isDirectory()) {
                (outer.fi).delete();
            } else {
                FileMenuDialog.deleteFileTree(outer.fi);
            }
            FileMenuDialog.notifyMenuResult(1, outer.dialog, outer.callback);
        } else if (givenActionId==R.id.cancel_btn) {
            FileMenuDialog.notifyMenuResult(0, outer.dialog, outer.callback);
        }

        // Runs for any button id, so even an unrecognized id closes the menu, though no result is
        // sent in that case.
        if (outer.dialog != null) {
            outer.dialog.dismiss();
        }
        // Returning false makes the Handler fall through to its own handleMessage, which does
        // nothing for a plain Handler.
        return false;
    }
}
