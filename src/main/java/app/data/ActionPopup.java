/*
 * Shows a themed popup that DialogBuilder builds from a menu layout, and reports which button was
 * tapped. Each listed button dismisses the popup, then notifyViewClicked posts a Message to the
 * caller's Handler.Callback with the button's id in arg1.
 */
package app.data;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import app.ui.DialogBuilder;

public class ActionPopup {
    public static void showPopupMenu(final Activity activity, final Handler.Callback callback, int menuID, int btnIds[], String title, final View v){
        final View contentView;
        DialogBuilder builder = new DialogBuilder();

        builder.create(activity, menuID);
        contentView = builder.getContentView();

        final PopupWindow popup = builder.getPopupWindow();

        builder.setTitle(title);

        for (int btnid : btnIds) {
            // Inside onClick, v is the tapped button, not the anchor view, so the button's id is
            // what reaches callback.
            contentView.findViewById(btnid).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    popup.dismiss();
                    notifyViewClicked(v, callback);
                }
            });
        }

        builder.show(activity, v, UiUtils.getSavedTheme(activity));
    }

    public static boolean notifyViewClicked(View v, Handler.Callback callback)
    {
        // Handler(callback) uses the current thread's Looper, so callback runs later from that
        // queue, not inside this call.
        Handler actionHandler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = v.getId();
        actionHandler.sendMessage(msg);
        return true;
    }
}
