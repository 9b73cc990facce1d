/*
 * Shows a popup list of staff members and passes the chosen id back through a Handler callback.
 * Rows come from EmployeeRepository.getEmployees and are built as styled buttons between thin
 * coloured line buttons. An optional "All" row comes first. A click dismisses the popup and then
 * posts the id, so the callback runs only after the click handler returns.
 */
package app.data;

import android.app.Activity;
import android.content.res.Resources;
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

public class EmployeeDialogHelper {

    /**
     * The Handler is built on the calling thread's Looper, so the callback receives the message on
     * a later loop pass, not inside this call. The id travels as a boxed Long in msg.obj. The
     * method always returns true.
     */
    public static boolean postLongMessage(View v, Handler.Callback callback, long id){
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.obj = new Long(id);
        h.sendMessage(msg);
        return true;
    }

    /**
     * The caller supplies the title. showShowAll decides whether the "All" row and its divider are
     * added above the staff rows.
     */
    public static void showEmployeeSelectDialog(final Activity act, DbHelper dbHelper, View parent,
                                                String title, boolean showShowAll, final Handler.Callback callback) {
        DialogBuilder dlgBuilder = new DialogBuilder();
        dlgBuilder.create(act, R.layout.cu_group_select_dialog);
        View dlgView = dlgBuilder.getContentView();
        final PopupWindow popup = dlgBuilder.getPopupWindow();

        dlgBuilder.setTitle(title);

        // The bottom padding of the button area is twice the normal button padding, and its top
        // uses the layout padding instead.
        dlgView.findViewById(R.id.btns_sc).setPadding(act.getResources()
                .getDimensionPixelSize(R.dimen.dialog_btn_padding),act.getResources()
                .getDimensionPixelSize(R.dimen.dialog_layout_padding),
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*2);

        Resources resources = act.getResources();
        // Every selectable row uses these params, with the same button margin on all four sides.
        final LinearLayout.LayoutParams menuItemsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuItemsLayoutParams.setMargins(
                resources.getDimensionPixelSize(R.dimen.dialog_btn_margin),
                resources.getDimensionPixelSize(R.dimen.dialog_btn_margin),
                resources.getDimensionPixelSize(R.dimen.dialog_btn_margin),
                resources.getDimensionPixelSize(R.dimen.dialog_btn_margin));

        // The header divider is only one thin border width tall. It gets a top margin of the
        // layout margin, so the list starts below a gap followed by a line.
        final LinearLayout.LayoutParams headerItemsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int)act.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        headerItemsLayoutParams.setMargins(
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                act.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0);

        LinearLayout.LayoutParams itemsSeparatorLlp =new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int)act.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        itemsSeparatorLlp.setMargins(
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0,
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0);
        // Footer dividers have no vertical margins, so each one sits right under the row before
        // it. Unlike the header divider, these params are shared by every divider after a row.
        final LinearLayout.LayoutParams footerItemsLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, act.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
        footerItemsLayoutParams.setMargins(
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0,
                act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                0);

        // Every divider, header and footer alike, uses this one colour.
        final int lcol = act.getColor(R.color.menu_btns_separatorline_color);

        ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).removeAllViews();

        // A Button with only a background colour and a thin height draws as a horizontal line.
        final Button headerSeparator = new Button(act);
        headerSeparator.setBackgroundColor(lcol);
        ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(headerSeparator, headerItemsLayoutParams);

        if(showShowAll) {
            final Button menuitemAllEmployees = new Button(act);
            UiUtils.applyButtonStyle(act, menuitemAllEmployees, R.style.common_items_dlg_btn_5m_style);
            menuitemAllEmployees.setBackgroundResource(R.drawable.td_row_selector);
            menuitemAllEmployees.setMinWidth(act.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
            menuitemAllEmployees.setSingleLine();
            menuitemAllEmployees.setEllipsize(TextUtils.TruncateAt.END);
            menuitemAllEmployees.setMinHeight(resources.getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
            menuitemAllEmployees.setPadding(resources.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    resources.getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    resources.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    resources.getDimensionPixelSize(R.dimen.dialog_btn_padding));
            menuitemAllEmployees.setText(resources.getString(R.string.text_All));
            menuitemAllEmployees.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight));
            // The icon comes from a theme attribute, so it follows the current theme without a
            // branch here.
            menuitemAllEmployees.setCompoundDrawablesWithIntrinsicBounds(UiUtils.getThemeResourceId(act, R.attr.ic_listlen_all_drawable), 0, 0, 0);
            menuitemAllEmployees.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                    // -1 selects all staff members
                    postLongMessage(v, callback, -1L);
                }
            });
            ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).addView(menuitemAllEmployees, menuItemsLayoutParams);

            final Button footerSeparator = new Button(act);
            footerSeparator.setBackgroundColor(lcol);
            ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).addView(footerSeparator, footerItemsLayoutParams);
        }

        // Rows follow the order getEmployees returns. With no employees, only the top line and
        // the optional "All" row appear.
        ArrayList<ContentRow> staffMembers = EmployeeRepository.getEmployees(act, dbHelper);
        for(ContentRow staffMember : staffMembers) {
            // Copied into a final local so each row's listener posts its own id, not the last one
            // in the loop.
            final long id = staffMember.getId();
            // The column key comes from a string resource and must match the key
            // EmployeeRepository uses in the row values.
            String name = staffMember.getValues().getAsString(resources.getString(gmin.app.reservations.ts.free.R.string.tc_emp_name));

            final Button menuitemStaffMember = new Button(act);
            UiUtils.applyButtonStyle(act, menuitemStaffMember, R.style.common_items_dlg_btn_5m_style);
            menuitemStaffMember.setBackgroundResource(R.drawable.td_row_selector);
            menuitemStaffMember.setMinWidth(act.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
            menuitemStaffMember.setSingleLine();
            menuitemStaffMember.setEllipsize(TextUtils.TruncateAt.END);
            menuitemStaffMember.setMinHeight(resources.getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
            menuitemStaffMember.setPadding(resources.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    resources.getDimensionPixelSize(R.dimen.dialog_btn_padding),
                    resources.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                    resources.getDimensionPixelSize(R.dimen.dialog_btn_padding));
            menuitemStaffMember.setText(name);
            menuitemStaffMember.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight));
            // Saved theme values below 4 use ic_work_station, and all others use the _thl variant.
            menuitemStaffMember.setCompoundDrawablesWithIntrinsicBounds(UiUtils.getSavedTheme(act) < 4 ? R.drawable.ic_work_station : R.drawable.ic_work_station_thl, 0, 0, 0);
            menuitemStaffMember.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popup.dismiss();
                    postLongMessage(v, callback, id);
                }
            });
            ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(menuitemStaffMember, menuItemsLayoutParams);

            // Every staff row, the last included, is followed by a divider with the footer params.
            final Button butt = new Button(act);
            butt.setBackgroundColor(lcol);
            ((LinearLayout)dlgView.findViewById(R.id.items_list_ll)).addView(butt, footerItemsLayoutParams);
        }

        // Shown with the saved theme. A click dismisses the popup before the id is posted.
        dlgBuilder.show(act, parent, UiUtils.getSavedTheme(act));
    }

}
