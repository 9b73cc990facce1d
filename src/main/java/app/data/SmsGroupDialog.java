/*
 * Shows a cancelable dialog with a title and an editable message, and hands the edited text to the
 * caller. The send button posts a Message to callback, with the button id in arg1 and the text in
 * obj, then closes the dialog. The cancel button only closes it.
 */
package app.data;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import app.ui.StyledDialog;

public class SmsGroupDialog {

    public static boolean sendDialogMessage(View v, Dialog d, Handler.Callback callback)
    {
        // The text is read before the dialog is dismissed, and the Message reaches callback later
        // through the calling thread's Looper.
        String msgText = ((EditText)d.findViewById(R.id.msg_text_et)).getText().toString();
        if (msgText == null)
            msgText = "";
        Handler messageSendHandler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = v.getId();
        msg.obj = msgText;
        messageSendHandler.sendMessage(msg);
        d.dismiss();
        return true;
    }

    public static void showSmsGroupDialog(final Activity a, String dtitle, String dmsgText, Handler.Callback callback)
    {
        final StyledDialog dialog = new StyledDialog(a, R.style.notitle_dialog_style);
        dialog.setContentView(R.layout.sms_2_grp_dlg);
        UiUtils.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);
        ((TextView)dialog.findViewById(R.id.title_tv)).setText(dtitle);
        ((EditText)dialog.findViewById(R.id.msg_text_et)).setText(dmsgText);
        dialog.findViewById(R.id.send_msg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDialogMessage(v, dialog, callback);
            }
        });
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling sends no Message, so callback hears only about sends.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
