/*
 * Shows a popup of actions for one entity, anchored at a text view. Each action is a LinearLayout
 * row; rows are hidden according to a config value, device call/SMS capability, an installed-app
 * check and contact flag bits. For each row the loop keeps, wireItemButtons makes its buttons
 * dismiss the popup and post the button id and entity id to the callback. The search row instead
 * starts SearchReservationActivity directly.
 */
package app.data;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.SearchReservationActivity;

import app.ui.DialogBuilder;

public class ListItemDialog {

    /**
     * The Message carries the button's view id in arg1 and the item id boxed as a Long in obj. It
     * goes through a Handler on the current Looper, so the callback runs after the click returns.
     * Always returns true.
     */
    public static boolean notifyItemChosen(View v, Handler.Callback callback, long itemId) {
        Handler h1 = new Handler(callback);
        Message msg;

        msg = new Message();
        msg.arg1 = v.getId();
        msg.obj = new Long(itemId);
        h1.sendMessage(msg);
        return true;
    }


    /**
     * Wires only the direct Button children of the container; nested buttons, or a container that
     * is not a LinearLayout, get no listener. Each listener dismisses the popup before notifying.
     */
    private static void wireItemButtons(View popupView,	final PopupWindow popup, final Handler.Callback callback, int containerId, final long contactId) {

        if (popupView.findViewById(containerId) instanceof LinearLayout) {
            for (int j = 0; j < ((LinearLayout) popupView.findViewById(containerId)).getChildCount(); j++) {
                if (((LinearLayout) popupView.findViewById(containerId)).getChildAt(j) instanceof Button) {

                    Button btn = (Button) ((LinearLayout) popupView.findViewById(containerId)).getChildAt(j);

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            ListItemDialog.notifyItemChosen(v, callback, contactId);
                        }
                    });
                }
            }
        }
    }


    /**
     * Contact/ service selection popup, then pick handled by callback
     * @param activity main GUI thread activity
     */
    public static void showListItemDialog(final Activity activity, DbHelper dbh, String screenTitle,
                                          String includeButtons, final long entityId, boolean enableCallIntents, final Handler.Callback callback, TextView anchorView) {

        DialogBuilder dlB = new DialogBuilder();
        dlB.create(activity, R.layout.cu_list_item_dialog );
        View popupView = dlB.getContentView();

        final PopupWindow popup = dlB.getPopupWindow();

        // The popup title is the anchor view's current text.
        dlB.setTitle( anchorView.getText().toString() );

        popupView.findViewById(R.id.delete_btn_ll).setVisibility(View.VISIBLE); // LinearLayout


        String fname = activity.getString(R.string.app_cfg_param_useGsm);
        // Call and SMS rows survive only when this config value trims to exactly "Y" and the
        // device supports voice or SMS respectively.
        boolean gsmUsage = ConfigDbSetup.queryConfigValue(activity, fname).trim().equals("Y");
        if (! (gsmUsage && PhoneIntents.isVoiceCapable(activity) ) ) {
            popupView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }
        if (! (gsmUsage && PhoneIntents.isSmsCapable(activity) ) ) {
            popupView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
        }

        // Two bits are tested below: value 1 gates the call, SMS and WhatsApp rows, and value 2
        // gates email. For example, flags 2 keep email but hide call, SMS and WhatsApp, while
        // flags 3 keep all four.
        int contactFlags = UserDao.getContactFlags( entityId, activity, dbh);

        popupView.findViewById( R.id.gpsloc_btn_ll ).setVisibility(View.GONE);

        // visibility by contact flags
        int[] allBtns= new int[] { R.id.timeline_btn_ll,R.id.edit_btn_ll,R.id.email_btn_ll,R.id.sms_btn_ll, R.id.call_btn_ll, R.id.whatsapp_ll, R.id.delete_btn_ll };
        // The loop only ever hides rows, apart from WhatsApp, so a call or SMS row hidden above
        // stays hidden even when its flag checks pass here; it is still wired. The timeline, edit
        // and delete rows are always wired.
        for (int b : allBtns) {
            if (b == R.id.email_btn_ll && (contactFlags & 2) == 0 ) {
                popupView.findViewById(b).setVisibility(View.GONE);
                continue;
            }
            if (b== R.id.sms_btn_ll || b== R.id.call_btn_ll) {
                if (!enableCallIntents || (contactFlags & 1) == 0 ) {
                    popupView.findViewById(b).setVisibility(View.GONE);
                    continue;
                }
            } else if (b== R.id.whatsapp_ll) {
                if (! WhatsAppSupport.isWhatsAppInstalled(activity) || (contactFlags & 1) == 0 ) {
                    popupView.findViewById(b).setVisibility(View.GONE);
                    continue;
                } else {
                    // WhatsApp is the only row the loop sets back to VISIBLE, after both of its
                    // checks pass.
                    popupView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
                }
            }

            wireItemButtons(popupView, popup, callback, b, entityId);
        }

        // The search row is always shown, and its button skips the callback.
        popupView.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);

        popupView.findViewById( R.id.search_btn).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    Intent cl = new Intent(activity, SearchReservationActivity.class);
                    // Sends entityId as a long extra under "cid".
                    cl.putExtra("cid", entityId );
                    activity.startActivity(cl);
                }
            }
        );

        // Displays the popup at anchorView, styled with the saved theme.
        dlB.show(activity, anchorView, UiUtils.getSavedTheme(activity));
    }

}
