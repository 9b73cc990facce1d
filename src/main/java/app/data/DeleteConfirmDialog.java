/*
 * Shows a confirm-delete dialog and reports the user's choice to a Handler.Callback supplied by
 * the caller. showDeleteDialog builds the dialog and wires both buttons to sendDialogResult. That
 * method posts one Message with the clicked button's view id in arg1 and the "also delete
 * phonebook" checkbox state in arg2, then dismisses the dialog.
 */
package app.data;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import app.ui.StyledDialog;
import gmin.app.reservations.ts.free.R;

public class DeleteConfirmDialog {
    
    /**
     * The callback tells OK from Cancel only by comparing arg1 with the button ids. The Handler is
     * built on the calling thread's looper, so the callback runs after the click handler returns.
     */
    public static boolean sendDialogResult(View v, Dialog dialog, final Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        CheckBox checkBox = (CheckBox) dialog.findViewById(R. id. del_pbook_also_cb);
        // The checkbox is read even when its row is hidden, so arg2 is its current state in either
        // case.
        boolean alsoDeletePhonebook = checkBox. isChecked();
    	int iAlsoDelPBook = 0;
    	if (alsoDeletePhonebook)
    		iAlsoDelPBook = 1;
        message.arg1 = v.getId();
        message.arg2 = iAlsoDelPBook;
        handler.sendMessage(message);
        dialog.dismiss();
    	return true;
    }

    public static void showDeleteDialog(View v, final String title, final String message, final Handler.Callback callback, boolean showAlsoDeletePhonebook) {
        final Dialog dialog = new StyledDialog(v. getContext(), R. style. notitle_dialog_style);
        dialog. setContentView(R. layout. confirm_delete_dialog);
        dialog. setTitle(title);
        UiUtils.applyDialogTitleStyle(dialog);
        dialog. setCancelable(true);
        
        // Set Attr
        Window window = dialog. getWindow();
        WindowManager.LayoutParams attr = window. getAttributes();
        attr.gravity = Gravity. CENTER;        
        attr.flags &= ~ WindowManager.LayoutParams. FLAG_BLUR_BEHIND;
        window. setAttributes(attr);

        // Set Msg dan Tombol
        if((message != null) && !message. isEmpty()) {
	        TextView textView = (TextView) dialog. findViewById(R. id. red_msg_tv);
	        textView. setText(message);
        }
        dialog. findViewById(R. id. ok_btn). setOnClickListener(new View. OnClickListener() {   
			@Override
			public void onClick(View v) {  
		        DeleteConfirmDialog.sendDialogResult(v, dialog, callback);   
		    }   
        });
        dialog. findViewById(R. id. cancel_btn). setOnClickListener(new View. OnClickListener() {   
			@Override
			public void onClick(View v) {  
		        DeleteConfirmDialog.sendDialogResult(v, dialog, callback);   
		    }   
        });
        // GONE removes the checkbox row from the layout instead of leaving an empty gap.
        dialog.findViewById(R. id. del_pbook_also_rl).
     						   								setVisibility(showAlsoDeletePhonebook ? View. VISIBLE : View. GONE);
        
        // Show
        dialog. show();
    }
}
