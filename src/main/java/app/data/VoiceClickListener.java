/*
 * Carries the dialog, the shared intent, the activity and the voice data row id into
 * VoiceCallCallback, which runs only after handleDialogClick has passed its license check.
 */
package app.data;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.ui.StyledDialog;

class VoiceClickListener implements View.OnClickListener {

    final StyledDialog dialog;
    final Intent intent;
    final Activity activity;
    final int contactId;

    VoiceClickListener(StyledDialog dlg, Intent intent, Activity activity, int contactId){
        this.dialog = dlg;
        this.intent = intent;
        this.activity = activity;
        this.contactId = contactId;
    }

    @Override
    public void onClick(View v) {
        WhatsAppSupport.handleDialogClick(v, dialog, new VoiceCallCallback(VoiceClickListener.this));
    }
}
