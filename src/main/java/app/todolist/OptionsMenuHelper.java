/*
 * Opens the to-do screen's options popup with a fixed set of six menu items.
 */
package app.todolist;

import android.app.Activity;
import android.os.Handler;

import app.data.ActionPopup;

import gmin.app.reservations.ts.free.R;

/**
 * The to-do list's options menu. A tap dismisses it and posts the item id as arg1 to the callback.
 */
public class OptionsMenuHelper {

    public void showMenu(Activity activity, Handler.Callback callback) {
        // The popup is anchored at the activity's menu_btn view and titled with the Tasks text, so
        // the calling layout must contain menu_btn.
        ActionPopup.showPopupMenu(activity, callback, R.layout.todo_options_menu,
                new int[]{R.id.act_opt_what2show, R.id.act_opt_listLength, R.id.act_opt_showDone,
                        R.id.act_opt_save2file, R.id.act_opt_history, R.id.act_opt_timeline},
                activity.getString(R.string.text_Tasks), activity.findViewById(R.id.menu_btn));
    }
}
