/*
 * Shows a centered, cancelable confirmation dialog whose OK and Cancel buttons both go through
 * notifyConfirmed. That method posts a Message carrying the clicked button's view id to the
 * caller's Handler.Callback and then dismisses the dialog. The callback tells confirm from cancel
 * by comparing arg1 with the ok_btn and cancel_btn ids.
 */
package app.data;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.reservations.ts.free.R;

import app.ui.StyledDialog;

public class ConfirmDeleteDialog {
    /**
     * The Handler is bound to the current thread's Looper, so the callback runs after the click
     * handler returns rather than inside it. By then the dismiss below has already happened.
     * Always returns true.
     */
    public static boolean notifyConfirmed(View v, Dialog dialog, Handler.Callback callback) {
        Handler h1 = new Handler(callback);
        Message msg;
        msg = new Message();
        msg.arg1 = v.getId();
        h1.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    public static void showConfirmDelete(View anchorView, String screenTitle, final Handler.Callback callback) {

        final StyledDialog dialog = new StyledDialog(anchorView.getContext(), R.style.custom_dialog_style);
        dialog.setContentView(R.layout.confirm_del_rsv_item_dlg);
        dialog.setTitle(screenTitle);
        UiUtils.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.CENTER;
        // Clears the blur flag, so the screen behind stays unblurred even if the dialog style
        // turned blur on.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);

        dialog.findViewById(R.id.ok_btn).setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyConfirmed(v, dialog,  callback);
            }
        } );

        // Cancel takes the same path as OK, so here arg1 carries the cancel button's id.
        dialog.findViewById(R.id.cancel_btn).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyConfirmed(v, dialog,  callback);
            }
        } );

        dialog.show();
    }

}
