/*
 * Shows a styled menu of actions for one user and passes the chosen action's view id to the
 * caller's callback. showMenu builds the dialog and attaches dismissWithResult to every action
 * row. It then hides the e-mail, phone and WhatsApp rows that the user's contact data or the
 * device can't support, and shows the dialog.
 */
package app.data;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import gmin.app.reservations.ts.free.R;

import app.ui.StyledDialog;

@SuppressWarnings("unused")
public class CarOwnerDialog
{
    /**
     * Puts the id into arg1 and sends it through a Handler bound to the calling thread's Looper.
     * The callback therefore runs later from the message queue, after dismiss has returned, not
     * inside the click itself.
     */
    private void
	dismissWithResult (final int id, final Dialog dialog, final Handler.Callback callback)
    {
        Handler mHandler = new Handler (callback); 

        Message messageToFlutter = new Message();
        messageToFlutter.arg1 = id;
        mHandler.sendMessage (messageToFlutter);

        dialog.dismiss();
    }

	public void 
	showMenu (final long userId, final Activity activity, final DbHelper dbHelper, final Handler.Callback callback)
	{
	    final StyledDialog dialog = new StyledDialog  (activity, R.style.custom_dialog_style);
	    dialog.setContentView (R.layout.car_owner_dlg);
	    dialog.setTitle  ("?");
	    UiUtils.applyDialogTitleStyle(dialog);
	    dialog.setCancelable (true);

	    // Every id here gets the same listener, so the callback can tell actions apart only by the
	    // arg1 value. A new action needs its id added here and a matching view in the layout.
	    int ids[] = {R.id.menu_edit, R.id.menu_change, R.id.menu_send_email, R.id.menu_send_sms, R.id.menu_call,
	    	R.id.menu_whatsapp, R.id.menu_delete};
	    for (int i = 0; i < ids.length; i++) {
	         dialog.findViewById (ids[i]).setOnClickListener (new View.OnClickListener() {
	             @Override
	             public void onClick (View v) {
	                 dismissWithResult (v.getId(), dialog, callback);
	             }
	         });
	    }

	    int flags = UserDao.getContactFlags(userId, activity, dbHelper);
	    // bit 2: has an e-mail address
	    if ((flags & 2) == 0) {
	        dialog.findViewById (R.id.menu_send_email_ll).setVisibility(View.GONE);
	    }
	    // bit 1: has a phone number
	    if ((flags & 1) == 0 ||
	        !ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
	    ) {
	        // Only the row containers are hidden. The clickable views inside keep their listeners
	        // but can't be reached.
	        dialog.findViewById (R.id.menu_send_sms_ll).setVisibility(View.GONE);
	        dialog.findViewById (R.id.menu_call_ll).setVisibility(View.GONE);
	        dialog.findViewById (R.id.menu_whatsapp_ll).setVisibility(View.GONE);
	    }

	    boolean isAppInstalled = WhatsAppSupport.isWhatsAppInstalled (activity);
	    if (! isAppInstalled) {
	    	dialog.findViewById (R.id.menu_whatsapp_ll).setVisibility(View.GONE);
	    }

	    // Cancel, like the back key allowed by setCancelable, closes the dialog without sending
	    // any message, so the callback is never called.
	    dialog.findViewById (R.id.dialog_cancel_btn).setOnClickListener (new View.OnClickListener() {
	        @Override
	        public void onClick (View v) {
	            dialog.dismiss();
	        }
	    });

	    dialog.show();
	}
}
