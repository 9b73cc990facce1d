/*
 * Shows a bottom popup of search options and reports the chosen option to a Handler callback as a
 * view id in msg.arg1. The text-search checkboxes save their state in the app's private
 * preferences before reporting. The delete and save buttons report their own ids. Each action also
 * dismisses the popup, and the window behind it is dimmed while it is open.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

public class SearchOptionsPopup {

    /**
     * The message goes to a Handler on the calling thread's Looper, so the callback runs on a
     * later loop pass, after the popup has already been dismissed here.
     */
    private void notifyOptionAndDismiss(int optId, PopupWindow popup, Handler.Callback cbk){
        final Handler handler = new Handler(cbk);
        Message msg = new Message();
        msg.arg1 = optId;
        handler.sendMessage(msg);
        popup.dismiss();
    }

    /**
     * A false showTextOptions hides the checkbox group, and no listeners are attached, so only the
     * two buttons can report.
     */
    public void showSearchOptions(final Activity act, final Handler.Callback cbk, Calendar startDate, Calendar endDate, boolean showTextOptions){
        LayoutInflater inflater = LayoutInflater.from(act);
        final View optionsView = inflater.inflate(R.layout.search_options_dialog, null, false);
        final PopupWindow popup = new PopupWindow(optionsView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        if(!showTextOptions) {
            optionsView.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.GONE);
        }else{
            optionsView.findViewById(R.id.textsearch_cboxes_ll).setVisibility(View.VISIBLE);
            // Options live in a preferences file named after the package, not the default one, and
            // every option defaults to true. Boxes are checked before listeners are attached, so
            // loading the stored state does not write back or dismiss the popup.
            SharedPreferences shPref = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
            ((CheckBox)optionsView.findViewById(R.id.opt_title_cb))
                    .setChecked(shPref.getBoolean(act.getString(R.string.appShPref_searchInTitle), true));
            ((CheckBox)optionsView.findViewById(R.id.opt_descr_cb))
                    .setChecked(shPref.getBoolean(act.getString(R.string.appShPref_searchInDescr), true));
            ((CheckBox)optionsView.findViewById(R.id.opt_highlight_cb))
                    .setChecked(shPref.getBoolean(act.getString(R.string.appShPref_highlightText), true));

            ((CheckBox)optionsView.findViewById(R.id.opt_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences shPref = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shPref.edit();
                    editor.putBoolean(act.getString(R.string.appShPref_searchInTitle), b);
                    // commit writes synchronously, so the value is stored before the callback
                    // reads it.
                    editor.commit();

                    notifyOptionAndDismiss(R.id.opt_title_cb, popup, cbk);
                }
            });
            ((CheckBox)optionsView.findViewById(R.id.opt_descr_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences shPref = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shPref.edit();
                    editor.putBoolean(act.getString(R.string.appShPref_searchInDescr), b);
                    editor.commit();

                    // Reports the title box's id, so the callback receives the same id for any
                    // text-option change.
                    notifyOptionAndDismiss(R.id.opt_title_cb, popup, cbk);
                }
            });
            ((CheckBox)optionsView.findViewById(R.id.opt_highlight_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences shPref = act.getSharedPreferences(act.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = shPref.edit();
                    editor.putBoolean(act.getString(R.string.appShPref_highlightText), b);
                    editor.commit();

                    notifyOptionAndDismiss(R.id.opt_title_cb, popup, cbk);
                }
            });
        }

        // Each button reports its own view id, which is how the callback tells delete from save.
        int bid[] = new int[]{R.id.srch_opt_del, R.id.srch_opt_save};
        for(final int optionId : bid) {
            optionsView.findViewById(optionId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyOptionAndDismiss(optionId, popup, cbk);
                }
            });
        }
        popup.setAnimationStyle(R.style.ActFotterMenuPopupAnimation2);
        // Anchored to the activity's menu_btn view at the bottom of the screen.
        popup.showAtLocation((View) act.findViewById(R.id.menu_btn), Gravity.BOTTOM, 0, 0);

        // dim the content behind the popup
        View anchorView = (View)popup.getContentView().getParent();
        if (anchorView != null) {
            WindowManager wm =  (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams layoutParams =
                    (WindowManager.LayoutParams) anchorView.getLayoutParams();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // A dim amount of 0.4 darkens the screen behind the popup while keeping it visible.
            layoutParams.dimAmount = 0.4f;
            wm.updateViewLayout(anchorView, layoutParams);
        }
    }
}
