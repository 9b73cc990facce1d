/*
 * Shows a list popup built from one shared layout and reports which item was tapped.
 * showOptionsDialog hides every option group and reveals the one chosen by mode. It wires each
 * Button in that group so that a tap dismisses the popup and goes through sendClickMessage. That
 * method posts a Message to the caller's Handler.Callback, with the view's id in arg1 and its text
 * in obj.
 */
package app.data;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.ui.DialogBuilder;
import gmin.app.reservations.ts.free.R;

public class PopupHelper {
    /**
     * Values for showOptionsDialog's mode. Each picks one option group of the layout, and
     * MODE_DUR_AUTO shows the duration group without its auto row.
     */
    public static int MODE_NONE = 1;
    public static int MODE_RSV_DUR = 2;
    public static int MODE_DUR_AUTO = 3;
    public static int MODE_DELETE_AFTER = 4;
    public static int MODE_RSV_BTN_TEXT = 5;
    public static int MODE_NUM_OF_WEEKS = 6;
    public static int MODE_GRP_MSG = 7;
    public static int MODE_WEB_CAL_LABEL = 8;

    /**
     * The Handler is bound to the calling thread's Looper, so the callback runs on a later turn of
     * that loop, after onClick has returned, not inside it. obj stays an empty string for views
     * that are not Buttons. Always returns true.
     */
    public static boolean sendClickMessage(View view, Handler.Callback callback){
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = view.getId();
        msg.obj = "";
        if (view instanceof Button) msg.obj = ((Button)view).getText().toString();
        handler.sendMessage(msg);
        return true;
    }

    public static void showOptionsDialog(Activity activity, View anchorView, String title, int mode, Handler.Callback callback) {
        DialogBuilder dialogBuilder = new DialogBuilder();
        dialogBuilder.create(activity, R.layout.common_list_dialog);
        final View content = dialogBuilder.getContentView();
        final PopupWindow popup = dialogBuilder.getPopupWindow();
        dialogBuilder.setTitle(title);

        content.findViewById(R.id.items_list_calTimeslot).setVisibility(View.GONE);
        content.findViewById(R.id.items_list_rsvDur).setVisibility(View.GONE);
        content.findViewById(R.id.items_list_deleteAfter).setVisibility(View.GONE);
        content.findViewById(R.id.items_list_rsvBtnText).setVisibility(View.GONE);
        content.findViewById(R.id.items_list_numOfWeeks).setVisibility(View.GONE);
        content.findViewById(R.id.items_list_webCalLabelType).setVisibility(View.GONE);

        LinearLayout linearLayout = null;
        if (mode == MODE_NONE) linearLayout = content.findViewById(R.id.items_list_calTimeslot);
        if (mode == MODE_RSV_DUR) linearLayout = content.findViewById(R.id.items_list_rsvDur);
        if (mode == MODE_DUR_AUTO) {
            linearLayout = content.findViewById(R.id.items_list_rsvDur);
            content.findViewById(R.id.btn_rsvDur_auto_ll).setVisibility(View.GONE);
        }
        if (mode == MODE_DELETE_AFTER) linearLayout = content.findViewById(R.id.items_list_deleteAfter);
        if (mode == MODE_RSV_BTN_TEXT) linearLayout = content.findViewById(R.id.items_list_rsvBtnText);
        if (mode == MODE_NUM_OF_WEEKS) linearLayout = content.findViewById(R.id.items_list_numOfWeeks);
        if (mode == MODE_GRP_MSG) linearLayout = content.findViewById(R.id.items_list_grpmsg_mode);
        if (mode == MODE_WEB_CAL_LABEL) linearLayout = content.findViewById(R.id.items_list_webCalLabelType);
        // An unknown mode finds no group and returns before the popup is shown.
        if (linearLayout == null) return;
        linearLayout.setVisibility(View.VISIBLE);

        // Only MODE_RSV_DUR makes the auto row clickable; for MODE_DUR_AUTO it was hidden above.
        if (mode == MODE_RSV_DUR) {
            content.findViewById(R.id.btn_rsvDur_auto_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    PopupHelper.sendClickMessage(view, callback);
                }
            });
        }

        // Only direct Button children get a listener here; other children and buttons nested
        // deeper get none.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            if (!(linearLayout.getChildAt(i) instanceof Button)) continue;
            linearLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismiss();
                    PopupHelper.sendClickMessage(view, callback);
                }
            });
        }

        // Shown anchored to anchorView with the saved theme, after all listeners are set.
        dialogBuilder.show(activity, anchorView, UiUtils.getSavedTheme(activity));
    }
}
