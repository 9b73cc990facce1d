/*
 * Shows a popup of custom groups as icon-backed buttons and posts the tapped group's row id to a
 * Handler callback. Groups come from CustomGroupDao.getAllGroupsOrdered in the order it returns,
 * and rows marked unavailable are skipped.
 */
package app.data;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

import app.ui.DialogBuilder;

public class GroupDialogHelper {

    public static void showGroupSelectDialog(final Activity act, View parent, DbHelper dbHelper, final Handler.Callback callback) {
        DialogBuilder dlgBuilder = new DialogBuilder();
        dlgBuilder.create(act, R.layout.cu_group_select_dialog);
        View dlgView = dlgBuilder.getContentView();
        final PopupWindow popup = dlgBuilder.getPopupWindow();

        dlgBuilder.setTitle(act.getString(R.string.text_Group));

        // A null or empty list returns before show, so the caller gets no popup and no callback.
        // If every group is unavailable, the popup still opens with an empty list.
        ArrayList<ContentRow> customGroups = CustomGroupDao.getAllGroupsOrdered(act, dbHelper);
        if(customGroups==null)
            return;
        if(customGroups.size()==0)
            return;

        final LinearLayout.LayoutParams menuItemsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The chained assignment gives left and right the same value. With a layout margin of 20
        // px, both sides become 12 px and the bottom becomes (int) 10.4 = 10 px, with no top
        // margin.
        menuItemsLayoutParams.rightMargin  =
        menuItemsLayoutParams.leftMargin = (int)(act.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*0.6f);
        menuItemsLayoutParams.bottomMargin = (int)(act.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*0.52f);
        menuItemsLayoutParams.topMargin = 0;

        ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).removeAllViews();
        for(int i=0; i<customGroups.size(); i++){
            // A group whose available value is 0 gets no button.
            if(customGroups.get(i).getValues().getAsInteger(act.getString(R.string.tc_cugrp_available))==0) continue;
            final long id = customGroups.get(i).getId();
            // The group's constant id, not its row id, picks the background icon through
            // getServantIconRes.
            final int constId = customGroups.get(i).getValues().getAsInteger(act.getString(R.string.tc_cugrp_const_id));
            final String name = customGroups.get(i).getValues().getAsString(act.getString(R.string.tc_cugrp_name));

            final Button menuitemRecentlyChanged = new Button(act);
            int resId = CustomGroupDao.getServantIconRes(act, constId);
            menuitemRecentlyChanged.setBackgroundResource(resId);
            UiUtils.applyTextStyle(act, menuitemRecentlyChanged, R.style.dialog_menu_item_style);
            menuitemRecentlyChanged.setSingleLine();
            menuitemRecentlyChanged.setEllipsize(TextUtils.TruncateAt.END);
            // White text is forced after the style is applied, so it overrides the style's text
            // colour on top of the icon background.
            menuitemRecentlyChanged.setTextColor(Color.WHITE);
            menuitemRecentlyChanged.setText(name);
            menuitemRecentlyChanged.setPadding(act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
            menuitemRecentlyChanged.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                    postLongMessage(v, callback, id);
                }
            });
            ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(menuitemRecentlyChanged, menuItemsLayoutParams);
        }

        dlgBuilder.show(act, parent, UiUtils.getSavedTheme(act));
    }

    /**
     * Posts the id as a boxed Long in msg.obj through a Handler on the calling thread's Looper, so
     * the callback runs on a later loop pass. Always returns true.
     */
    public static boolean postLongMessage(View v, Handler.Callback callback, long id){
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.obj = new Long(id);
        h.sendMessage(msg);
        return true;
    }
}
