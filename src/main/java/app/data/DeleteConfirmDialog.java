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
    
    public static boolean sendDialogResult(View v, Dialog dialog, final Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        CheckBox checkBox = (CheckBox) dialog.findViewById(R. id. del_pbook_also_cb);
        boolean z = checkBox. isChecked();
    	int iAlsoDelPBook = 0;
    	if (z)
    		iAlsoDelPBook = 1;
        message.arg1 = v.getId();
        message.arg2 = iAlsoDelPBook;
        handler.sendMessage(message);
        dialog.dismiss();
    	return true;
    }

    public static void showDeleteDialog(View v, final String str, final String str2, final Handler.Callback callback, boolean z) {
        Dialog dialog = new StyledDialog(v. getContext(), R. style. notitle_dialog_style);
        final Dialog dialogNf = dialog;
        dialogNf. setContentView(R. layout. confirm_delete_dialog);
        dialogNf. setTitle(str);
        UiUtils.applyDialogTitleStyle(dialogNf);
        dialogNf. setCancelable(true);
        
        // Set Attr
        Window window = dialogNf. getWindow();
        WindowManager.LayoutParams attr = window. getAttributes();
        attr.gravity = Gravity. CENTER;        
        attr.flags &= ~ WindowManager.LayoutParams. FLAG_BLUR_BEHIND;
        window. setAttributes(attr);

        // Set Msg dan Tombol
        if((str2 != null) && !str2. isEmpty()) {
	        TextView textView = (TextView) dialogNf. findViewById(R. id. red_msg_tv);
	        textView. setText(str2);
        }
        dialogNf. findViewById(R. id. ok_btn). setOnClickListener(new View. OnClickListener() {   
			@Override
			public void onClick(View v) {  
		        DeleteConfirmDialog.sendDialogResult(v, dialogNf, callback);   
		    }   
        });
        dialogNf. findViewById(R. id. cancel_btn). setOnClickListener(new View. OnClickListener() {   
			@Override
			public void onClick(View v) {  
		        DeleteConfirmDialog.sendDialogResult(v, dialogNf, callback);   
		    }   
        });
        (z ? dialogNf.findViewById(R. id. del_pbook_also_rl) : 
        						dialogNf.findViewById(R. id. del_pbook_also_rl)).
     						   								setVisibility(z ? View. VISIBLE : View. GONE);
        
        // Show
        dialogNf. show();
    }
}
