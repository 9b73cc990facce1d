/*
 * Holds the dialog, the shared intent, the activity and the phone number for the message button.
 * On click it lets WhatsAppSupport.handleDialogClick check the license before ShareMessageCallback
 * uses these fields.
 */
package app.data;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.ui.StyledDialog;

class ShareClickListener implements View.OnClickListener {

    final StyledDialog dialog;
    final Intent intent;
    final Activity activity;
    final String contact;

    ShareClickListener(StyledDialog dlg, Intent intent, Activity activity, String contact){
        this.dialog = dlg;
        this.intent = intent;
        this.activity = activity;
        this.contact = contact;
    }

    @Override
    public void onClick(View v) {
        WhatsAppSupport.handleDialogClick(v, dialog, new ShareMessageCallback(ShareClickListener.this));
    }
}
