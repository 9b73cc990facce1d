/*
 * Opens the shared action popup for the main menu layout, anchored on R.id.menu_btn, with the
 * given items and title; the pick goes to the caller's Handler.Callback.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.os.Handler;

import app.data.ActionPopup;

/**
 * The main screen's menu: a popup under the menu button whose picked item id (app_opt_*) is
 * posted to the callback as msg.arg1.
 */
public class MainMenuHelper {

    public void showMenu(Activity activity, Handler.Callback callback) {
        // Only the ids listed here are offered as choices from the app_opt_menu_dlg layout.
        ActionPopup.showPopupMenu(activity, callback, R.layout.app_opt_menu_dlg,
                new int[]{R.id.app_opt_employee, R.id.app_opt_vehicles, R.id.app_opt_customers, R.id.app_opt_grpmsg, R.id.app_opt_save2file,
                        R.id.app_opt_settings, R.id.app_opt_tasks, R.id.app_opt_dayWeekSwitch, R.id.app_opt_search},
                activity.getString(R.string.app_options_label_text), activity.findViewById(R.id.menu_btn));
    }
}
