/*
 * Shows a popup for one reservation's first linked contact and starts the action chosen by the
 * view that opened it: WhatsApp, call, SMS, email or that contact's timeline. showContactDialog
 * loads the reservation and then calls applyReservationDate, which writes the static dateText. It
 * sets the title from buttonAction, loads the first person and builds the rows. Rows are a
 * separator line, an entry row (only in orientation 1) and a second separator, and then the popup
 * is shown. The SMS and email click handlers call buildMessageText, which fills a configured
 * template and reads dateText, so applyReservationDate must have run before any click.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Popup dialog to contact the person of a reservation.
 */
public class ContactDialogs {

    /**
     * Fills the template stored under the message-template config key by replacing every literal
     * occurrence of each placeholder. The placeholders are the date (from dateText), the duration
     * (from the start and end hour and minute), the employee name, the vehicle registration, the
     * first person's surname and name, and the signature. personIds must be non-empty, since only
     * element 0 is read.
     */
    private static String buildMessageText(Context context,
                                    ContentValues values,
                                    ArrayList<Long> personIds,
                                    DbHelper dbHelper) {

        String smsText = ConfigDbSetup.queryConfigValue(context,
                context.getString(R.string.appCfg_msgExtTemplate));
        // dateText is the static field written by applyReservationDate, so the date reflects the
        // most recent call to it, not a value passed in here.
        smsText = smsText.replace(context.getString(R.string.smsPattern_date), dateText);
        int minutes = TimeFormatter.minutesBetween(
                values.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                values.getAsInteger(context.getString(R.string.tc_rsv_minute)),
                values.getAsInteger(context.getString(R.string.tc_rsv_end_hour)),
                values.getAsInteger(context.getString(R.string.tc_rsv_end_minute))
        );
        // The duration text comes from TimeFormatter.formatDuration applied to the minute count
        // computed just above.
        smsText = smsText.replace(context.getString(R.string.smsPattern_duration),
                TimeFormatter.formatDuration(context, minutes));
        smsText = smsText.replace(context.getString(R.string.smsPattern_employee),
                EmployeeRepository.formatEmployeeName(context, dbHelper,
                        values.getAsLong(context.getString(R.string.tc_rsv_emp_id)),2));
        // The vehicle placeholder is replaced only when the vehicle id is non-negative and the
        // lookup gives non-empty text; otherwise the placeholder text stays in the message
        // unchanged.
        String vehId = "";
        Long vid = values.getAsLong(context.getString(R.string.tc_rsv_vehicle_id));
        if (vid >= 0L) {
            vehId = VehicleDao.getRegistrationNo(
                    values.getAsLong(context.getString(R.string.tc_rsv_vehicle_id)),
                    context, dbHelper);
        }
        if (vehId != null && !vehId.isEmpty()) {
            smsText = smsText.replace(context.getString(R.string.smsPattern_vehicle), vehId);
        }
        // since many contacts are allowed to be connected to a reservation
        // the first of them is used for the message text:
        ContentValues userValues = UserDao.getUserValues(personIds.get(0), context, dbHelper);
        // Both default to empty so that, when the user record is missing or empty, the name
        // placeholders are removed rather than left in the text.
        String fName = "";
        String name = "";
        if (userValues != null && userValues.size() > 0) {
            fName = userValues.getAsString(context.getString(R.string.tc_user_surname));
            name = userValues.getAsString(context.getString(R.string.tc_user_name));
        }
        smsText = smsText.replace(
                context.getString(R.string.smsPattern_fname), fName);
        smsText = smsText.replace(
                context.getString(R.string.smsPattern_name), name);

        // The signature comes from its own config entry, separate from the template, and is
        // substituted last.
        String signature = ConfigDbSetup.queryConfigValue(context,
                context.getString(R.string.app_cfg_param_sms_sign));
        smsText = smsText.replace(
                context.getString(R.string.smsPattern_signature), signature);

        return  smsText;
    }


    /**
     * Sets the calendar to the reservation's stored start and publishes its formatted text in the
     * static dateText. The stored month is passed straight to Calendar, so it is read with
     * Calendar's zero-based month numbering.
     */
    private static void applyReservationDate(Context context,
                                             ContentValues values,
                                             Calendar date) {
        // set the calendar to the reservation's start
        date.set(Calendar.SECOND, 0);
        // The five-argument Calendar.set leaves SECOND and MILLISECOND as they were from
        // getInstance, which is why the seconds were zeroed first.
        date.set(
                values.getAsInteger(context.getString(R.string.tc_rsv_year)),
                values.getAsInteger(context.getString(R.string.tc_rsv_month)),
                values.getAsInteger(context.getString(R.string.tc_rsv_day)),
                values.getAsInteger(context.getString(R.string.tc_rsv_hour)),
                values.getAsInteger(context.getString(R.string.tc_rsv_minute))
        );
        // This write is the only place dateText is set; buildMessageText depends on it.
        ContactDialogs.dateText = TimeFormatter.formatDateTime(context, date);
    }


    // formatted reservation date used in the message text
    private static String dateText = "";


    /**
     * Shows a popup with the first contact of a reservation for the chosen action.
     *
     * @param orientation   1 shows the contact entry; 2 changes separator colour and text width
     * @param buttonAction  (values: 3 email, 4 sms, 5 register; 6 and 7 call)
     * @param popupButton   the button on which the popup menu is based
     */
    public static void showContactDialog(Activity activity,
                                  DbHelper dbHelper, ConfigDbSetup appConfig,
                                  int orientation,
                                  int buttonAction,
                                  long reservationId,
                                  Handler.Callback callback,
                                  int viewId,
                                  View popupButton) {

        // The dialog builder inflates the popup layout; the content view and the window are taken
        // from it so that later steps can fill rows and so the click handlers can dismiss the
        // window.
        app.ui.DialogBuilder tb = new app.ui.DialogBuilder();
        tb.create(activity, R.layout.sel_persons4msg_dlg);
        View popupItem = tb.getContentView();
        PopupWindow popupWindow = tb.getPopupWindow();

        ((LinearLayout)popupItem.findViewById(R.id.items_list_ll)).removeAllViews();

        // Returns before anything is shown when the reservation row is missing, so no popup
        // appears.
        ContentValues values = ReservationDb.getById(reservationId, activity, dbHelper);
        if (values == null) {
            return;
        }
        Calendar date = Calendar.getInstance();
        // Must run before any click handler builds message text, because it sets the date that
        // buildMessageText uses.
        applyReservationDate(activity, values, date);


        // Picks the title from buttonAction. For 6, 7 and 5 the OK button is hidden and the button
        // area gets another background, since those entries act on tap. Actions 3 and 7 strip ":"
        // from the title string. A value not listed leaves the title unset.
        if (buttonAction == 6) {
            tb.setTitle(activity.getString(R.string.text_call));
            popupItem.findViewById(R.id.ok_btn).setVisibility(View.GONE);
            popupItem.findViewById(R.id.btns_sc).setBackgroundResource(R.drawable.r_dlg_bg_rbo);

        } else if (buttonAction == 4) {
            String title = activity.getString(R.string.text_sms);
            tb.setTitle(title);

        } else if (buttonAction == 3) {
            String title = activity.getString(R.string.text_email).replace(":", "");
            tb.setTitle(title);

        } else if (buttonAction == 7) {
            String title = activity.getString(R.string.text_call).replace(":", "");
            tb.setTitle(title);
            popupItem.findViewById(R.id.ok_btn).setVisibility(View.GONE);
            popupItem.findViewById(R.id.btns_sc).setBackgroundResource(R.drawable.r_dlg_bg_rbo);

        } else if (buttonAction == 5) {
            String title = activity.getString(R.string.text_Register);
            tb.setTitle(title);
            popupItem.findViewById(R.id.ok_btn).setVisibility(View.GONE);
            popupItem.findViewById(R.id.btns_sc).setBackgroundResource(R.drawable.r_dlg_bg_rbo);
        }

        ContentValues userValues = null;

        // The reservation's persons column is parsed into ids; a null or empty result ends the
        // method before the popup is shown.
        ArrayList<Long> personIds = ReservationDb.parseIds(
                values.getAsString(activity.getString(R.string.tc_rsv_persons_list)));

        if (personIds == null || personIds.size() <= 0) {
            return; // - - -
        }

        // since many contacts are allowed to be connected to a reservation
        // the first of them is used for the dialog:
        final long personId = personIds.get(0);

        // Only the first person's record is used; if it cannot be loaded, no popup is shown.
        userValues = UserDao.getUserValues(personId, activity, dbHelper);
        if (userValues == null) {
            return;
        }

        // fill menu:
        LinearLayout.LayoutParams eftLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        // Parameters for the entry row: full width, vertically centred, with the dialog margin
        // above and below.
        eftLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        eftLayoutParams.topMargin = activity.getResources().getDimensionPixelSize(
                            R.dimen.dialog_layout_margin);
        eftLayoutParams.bottomMargin = activity.getResources().getDimensionPixelSize(
                            R.dimen.dialog_layout_margin);

        // The icon is a square of 1.3 times the default text size, truncated to int; for example,
        // a 20 px text size gives a 26 px by 26 px icon.
        LinearLayout.LayoutParams edtLayoutParams =
                new LinearLayout.LayoutParams(
                        (int)(1.3 * activity.getResources().getDimensionPixelSize(
                            R.dimen.app_default_textSize)),
                        (int)(1.3 * activity.getResources().getDimensionPixelSize(
                            R.dimen.app_default_textSize)));
        edtLayoutParams.setMargins(
                activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_layout_padding),
                0,
                activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_btn_padding),
                0);
        edtLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        // The text view fills the remaining width, with the button margin on the top, right and
        // bottom and no left margin.
        LinearLayout.LayoutParams textLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.setMargins(
                0,
                activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_btn_margin)
        );
        textLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams btnLayoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.setMargins(
                activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_btn_padding),
                0,
                (int)(1 *
                        activity.getResources().getDimensionPixelSize(
                            R.dimen.dialog_btn_margin)),
                            0
        );
        btnLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        // Separators are full width and as tall as the thin border width; the first has a top
        // margin and the second (lineLayoutParams2) has none.
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(
                        R.dimen.thinFrame_border_width_1));
        lineLayoutParams.setMargins(
                activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_btn_paddingLeftRight),
                activity.getResources().getDimensionPixelSize(
                        R.dimen.formTextInput_paddingV),
                activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_btn_paddingLeftRight),
                0
        );
        LinearLayout.LayoutParams lineLayoutParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(
                        R.dimen.thinFrame_border_width_1));
        lineLayoutParams2.setMargins(
                activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_btn_paddingLeftRight),
                0,
                activity.getResources().getDimensionPixelSize(
                        R.dimen.dialog_btn_paddingLeftRight),
                0
        );


        UiUtils.getThemeResourceId(activity, R.attr.cb_custom);


        ((RadioGroup)popupItem.findViewById(R.id.radio_grp)).removeAllViews();
        ((LinearLayout)popupItem.findViewById(R.id.items_list_ll)).removeAllViews();
        // A plain Button with a solid background serves as the top separator line; orientation 2
        // swaps in a fixed colour value for both separators.
        Button btn1 = new Button(activity);
        int bgColor = activity.getColor(R.color.menu_btns_separatorline_color);
        if (orientation == 2) {
            bgColor = 0x112233;
        }
        btn1.setBackgroundColor(bgColor);

        ((LinearLayout)popupItem.findViewById(R.id.items_list_ll)).addView(btn1, lineLayoutParams);

        // Bit 1 means the contact has a phone number and bit 2 means it has an email address;
        // later checks decide enablement and which listeners exist from these bits.
        int flags = 0;
        LinearLayout entryLL = null;
        View.OnClickListener listener = null;
        final String tel;
        final String _fname;
        final Activity fActivity = activity;

        entryLL = new LinearLayout(activity);
        entryLL.setBackgroundResource(R.drawable.td_row_selector);
        entryLL.setOrientation(LinearLayout.HORIZONTAL);
        entryLL.setClickable(true);

        tel = userValues.getAsString(activity.getString(R.string.tc_user_tel_no));
        _fname = userValues.getAsString(activity.getString(R.string.tc_user_surname));
        // The label is the surname followed by a space and the name, but only when a surname
        // exists; for example, surname "Smith" and name "Anna" give "Smith Anna", while an empty
        // surname gives an empty label even if a name is stored.
        String fName = _fname == null ? "" : _fname ;
        boolean hasFName = !fName.isEmpty();
        if (hasFName) {
            fName = fName + " " + userValues.getAsString(activity.getString(R.string.tc_user_name));
        }
        final String fullName = fName;


        flags = 0;
        final String _tel = userValues.getAsString(activity.getString(R.string.tc_user_tel_no));
        if (!_tel.isEmpty()) {
            flags = flags | 1;
        }
        final String fMail = userValues.getAsString(activity.getString(R.string.tc_user_email));
        if (!fMail.isEmpty()) {
            flags = flags | 2;
        }

        TextView text;

        text = new TextView(activity);
        UiUtils.applyTextStyle(activity, text, R.style.dataForm_labelStyle);
        text.setSingleLine();
        text.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
        // The two leading spaces pad the label away from the icon.
        text.setText("  " + fName);
        text.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

        // The minimum text width is this factor times the footer-button minimum width; for
        // example, 200 px gives 140 px in the default case and 146 px in orientation 2.
        float whFactor = 0.7F;
        if (orientation == 2) {
            whFactor = .73F;
        }
        text.setMinWidth((int) (
                whFactor *
                        activity.getResources().getDimensionPixelSize(
                                R.dimen.dialog_2fotterBtn_minWidth)));
        text.setGravity(Gravity.CENTER);

        // The contact entry row is built only in orientation 1; otherwise the popup holds just the
        // two separator lines.
        if (orientation == 1) {
            ImageView icon1 = new ImageView(activity);
            // Dimmed and disabled without the contact the action needs: an email address for 3,
            // a phone number for the others except 5.
            if (!(buttonAction == 5)
                    && ((flags & (buttonAction == 3 ? 2 : 1)) == 0)) {
                // For example, buttonAction 4 with flags 2 (email only) gives flags & 1 equal to
                // 0, so the row is dimmed to 60 % and disabled.
                icon1.setAlpha(0.6F);
                text.setAlpha(0.6F);
                entryLL.setEnabled(false);
            } else {
                icon1.setAlpha(1.0F);
                text.setAlpha(1.0F);
                entryLL.setEnabled(true);
            }

            // The icon and handler are chosen by the id of the view that opened the popup, not by
            // buttonAction. A handler is attached only when the contact detail it needs is in
            // flags, and the timeline case has no such check.
            if (viewId == R.id.whatsapp_btn
                    || viewId == R.id.whatsapp_ll) {
                icon1.setImageResource(R.drawable.ic_whatsapp);
                if ((flags & 1) == 1) { // has tel number
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup is dismissed before the WhatsApp dialog is opened for the
                            // stored phone number and full name.
                            popupWindow.dismiss();
                            WhatsAppSupport.showWhatsAppDialog(
                                    activity, tel, fullName);
                        }
                    };
                    entryLL.setOnClickListener(listener);
                }

            } else if (viewId == R.id.hour_item_menu_call
                    || viewId == R.id.hour_item_menu_call_ll
                    || viewId == R.id.cache_item_menu_call
                    || viewId == R.id.cache_item_menu_call_ll) {
                icon1.setImageResource(
                        UiUtils.getThemeResourceId(activity, R.attr.ic_call_cn));

                if ((flags & 1) == 1) { // has tel number
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            // PhoneIntents.dialNumber receives the phone number read from the
                            // contact record.
                            PhoneIntents.dialNumber(activity, tel);
                        }
                    };
                    entryLL.setOnClickListener(listener);
                }

            } else if (viewId == R.id.hour_item_menu_send_sms
                    || viewId == R.id.hour_item_menu_send_sms_ll
                    || viewId == R.id.cache_item_menu_send_sms
                    || viewId == R.id.cache_item_menu_send_sms_ll) {
                icon1.setImageResource(
                        UiUtils.getThemeResourceId(activity, R.attr.ic_sms_cn));

                if ((flags & 1) == 1) { // has tel number
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            // The text is built at click time, so it uses whatever dateText holds
                            // when the user taps.
                            String smsText = buildMessageText(
                                    activity, values, personIds, dbHelper);
                            PhoneIntents.sendSms(activity, tel, smsText);
                        }
                    };
                    entryLL.setOnClickListener(listener);
                }

            } else if (viewId == R.id.hour_item_menu_send_email
                    || viewId == R.id.hour_item_menu_send_email_ll
                    || viewId == R.id.cache_item_menu_send_email
                    || viewId == R.id.cache_item_menu_send_email_ll) {
                icon1.setImageResource(
                        UiUtils.getThemeResourceId(activity, R.attr.ic_email_cn));

                if ((flags & 2) == 2) { // has email address
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String smsText = buildMessageText(
                                    activity, values, personIds, dbHelper);
                            // With empty text the handler returns without dismissing, so the popup
                            // stays open.
                            if (smsText == null || smsText.isEmpty()) {
                                return; // no text: no send
                            }
                            String mail = fMail;
                            // ACTION_SEND with type message/rfc822 and a chooser lets the user
                            // pick an email app; the recipient list holds the contact's single
                            // address.
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.putExtra(Intent.EXTRA_EMAIL  , new String[]{ mail});
                            i.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                            i.putExtra(Intent.EXTRA_TEXT, smsText);
                            i.setType("message/rfc822");
                            popupWindow.dismiss();
                            fActivity.startActivity(
                                    Intent.createChooser(i, fActivity.getString(R.string.text_email)));
                        }
                    };
                    entryLL.setOnClickListener(listener);
                }
            } else if (viewId == R.id.timeline_btn
                    || viewId == R.id.timeline_btn_ll) {
                // open the timeline of this contact
                icon1.setImageResource(
                        UiUtils.getThemeResourceId(activity, R.attr.ic_historylog_small));

                // The timeline entry gets a handler whatever the contact's phone or email state.
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                        Intent intent = new Intent(activity,
                                ActTimeLine.class);
                        // The person id is passed as a Long extra under the key "pi".
                        intent.putExtra("pi", new Long(personId));
                        activity.startActivityForResult(intent,
                                19492);
                    }
                };
                entryLL.setOnClickListener(listener);
            } // end timeline
            // The icon is added before the text, so the icon sits on the left of the row.
            entryLL.addView(icon1, edtLayoutParams);

            entryLL.addView(text, textLayoutParams);

            ((LinearLayout)popupItem.findViewById(R.id.items_list_ll)).addView(entryLL, eftLayoutParams);
        }


        // The bottom separator uses the same colour as the top one, but without its top margin.
        Button btn2 = new Button(activity);
        btn2.setBackgroundColor(bgColor);
        ((LinearLayout)popupItem.findViewById(R.id.items_list_ll)).addView(btn2, lineLayoutParams2);

        // The popup is shown anchored to popupButton, styled with the saved theme.
        tb.show(activity, popupButton, UiUtils.getSavedTheme(activity));



    } // method


} // class
