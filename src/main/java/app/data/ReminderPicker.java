/*
 * Maps reminder option codes to a trigger time, a label, a theme icon and picker buttons. Codes
 * 1–6 are fixed offsets before the reservation (5, 15, 30, 60, 120, 240 minutes). Codes 7–10 are
 * the previous day at 8:00, 11:00, 16:00 or 19:00, and -1 means no reminder. showReminderPicker
 * labels each listed button from its code; on click it dismisses the popup and dispatchOptionClick
 * posts the code and the button text to the callback.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;

import app.ui.DialogBuilder;

public class ReminderPicker {

    /**
     * Returns epoch milliseconds of the trigger in the default time zone, or -1 for option -1.
     * Seconds are zeroed but milliseconds are kept. Example: a 10:30:45 reservation with option 2
     * gives 10:15:00; option 7 gives 8:00 on the previous day. Codes with no case, such as 0,
     * return the reservation time with only the seconds cleared.
     */
    public static long computeReminderTime(int option, long rsvTime) {
        long ts;
        Calendar trgTime = Calendar.getInstance();
        trgTime.setTimeInMillis(rsvTime);
        trgTime.set(Calendar.SECOND, 0);

        switch (option) {
            case 1:
                trgTime.add( Calendar.MINUTE, -5);
                break;
            case 2:
                trgTime.add( Calendar.MINUTE, -15);
                break;
            case 3:
                trgTime.add( Calendar.MINUTE, -30);
                break;
            case 4:
                trgTime.add( Calendar.MINUTE, -60);
                break;
            case 5:
                trgTime.add( Calendar.MINUTE, -120);
                break;
            case 6:
                trgTime.add( Calendar.MINUTE, -240);
                break;
            case 7:
                // set day before, 8:00am
                trgTime.add(Calendar.DAY_OF_MONTH, -1);
                trgTime.set(Calendar.HOUR_OF_DAY, 8);
                trgTime.set(Calendar.MINUTE, 0);
                break;
            case 8:
                // 11:00
                trgTime.add(Calendar.DAY_OF_MONTH, -1);
                trgTime.set(Calendar.HOUR_OF_DAY, 11);
                trgTime.set(Calendar.MINUTE, 0);
                break;
            case 9:
                // 16:00
                trgTime.add(Calendar.DAY_OF_MONTH, -1);
                trgTime.set(Calendar.HOUR_OF_DAY, 16);
                trgTime.set(Calendar.MINUTE, 0);
                break;
            case 10:
                // 19:00
                trgTime.add(Calendar.DAY_OF_MONTH, -1);
                trgTime.set(Calendar.HOUR_OF_DAY, 19);
                trgTime.set(Calendar.MINUTE, 0);
                break;

        }
        // The -1 check comes after the switch because no case handles -1, leaving trgTime
        // untouched for it.
        if (option==-1)
            ts = -1;
        else
            ts = trgTime.getTimeInMillis();
        return ts;
    }

    /**
     * Builds the button label for a code: "No" for -1, an amount plus unit for 1–6, and a clock
     * time plus a day-before suffix for 7–10. Any other code gives an empty string. The date in
     * trgTime does not matter, since only hour and minute are read.
     */
    public static String reminderText(Context ctx, int option) {
        String st;
        Calendar trgTime = Calendar.getInstance();
        trgTime.set(Calendar.SECOND, 0);

        switch (option) {
            case -1:
                st = ctx.getString(R.string.text_No);
                break;
            case 1:
                st = "5 " + ctx.getString(R.string.text_unit_minutes);
                break;
            case 2:
                st= "15 " + ctx.getString(R.string.text_unit_minutes);
                break;
            case 3:
                st = "30 " + ctx.getString(R.string.text_unit_minutes);
                break;
            case 4:
                st = "1 " + ctx.getString(R.string.text_unit_hours);
                break;
            case 5:
                st = "2 " + ctx.getString(R.string.text_unit_hours);
                break;
            case 6:
                st = "4 " + ctx.getString(R.string.text_unit_hours);
                break;
            case 7:
                // set day before, 8:00am
                trgTime.add(Calendar.DAY_OF_MONTH, -1);
                trgTime.set(Calendar.HOUR_OF_DAY, 8);
                trgTime.set(Calendar.MINUTE, 0);
                // formatClock receives the fixed hour and minute, 8 and 0 here, and renders them
                // in the context's clock format.
                st = TimeFormatter.formatClock(ctx, trgTime.get(Calendar.HOUR_OF_DAY), trgTime.get(Calendar.MINUTE))
                        + " " + ctx.getString(R.string.text_rmd_dayBefore);
                break;
            case 8:
                // 11:00
                trgTime.add(Calendar.DAY_OF_MONTH, -1);
                trgTime.set(Calendar.HOUR_OF_DAY, 11);
                trgTime.set(Calendar.MINUTE, 0);
                st = TimeFormatter.formatClock(ctx, trgTime.get(Calendar.HOUR_OF_DAY), trgTime.get(Calendar.MINUTE))
                        + " " + ctx.getString(R.string.text_rmd_dayBefore);
                break;
            case 9:
                // 16:00
                trgTime.add(Calendar.DAY_OF_MONTH, -1);
                trgTime.set(Calendar.HOUR_OF_DAY, 16);
                trgTime.set(Calendar.MINUTE, 0);
                st = TimeFormatter.formatClock(ctx, trgTime.get(Calendar.HOUR_OF_DAY), trgTime.get(Calendar.MINUTE))
                        + " " + ctx.getString(R.string.text_rmd_dayBefore);
                break;
            case 10:
                // 19:00
                trgTime.add(Calendar.DAY_OF_MONTH, -1);
                trgTime.set(Calendar.HOUR_OF_DAY, 19);
                trgTime.set(Calendar.MINUTE, 0);
                st = TimeFormatter.formatClock(ctx, trgTime.get(Calendar.HOUR_OF_DAY), trgTime.get(Calendar.MINUTE))
                        + " " + ctx.getString(R.string.text_rmd_dayBefore);
                break;

            default:
                st= "";
        }
        return st;
    }

    /**
     * Resolves a theme attribute, so the drawable follows the active theme. Codes outside 1–10,
     * including -1, get the clock-off icon.
     */
    public static int reminderIcon(Context ctx, int option) {
        int resId;

        switch (option) {
            case 1:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_5m_drawable);
                break;
            case 2:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_15m_drawable);
                break;
            case 3:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_30m_drawable);
                break;
            case 4:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_1h_drawable);
                break;
            case 5:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_2h_drawable);
                break;
            case 6:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_4h_drawable);
                break;
            case 7:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_8am_drawable);
                break;
            case 8:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_11am_drawable);
                break;
            case 9:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_4pm_drawable);
                break;
            case 10:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_7pm_drawable);
                break;
            default:
                resId = UiUtils.getThemeResourceId(ctx, R.attr.ic_clock2_off_drawable);
        }
        return resId;
    }

    /**
     * Maps a picker button id back to its option code. The btn_normd button and any unknown id
     * both give -1, so an unrecognized button reads as no reminder.
     */
    static int optionFromButtonId(Context context, int btnId) {
        return switch (btnId) {
            case R.id.rmd_5m ->  1;
            case R.id.rmd_15m ->  2;
            case R.id.rmd_30m ->  3;
            case R.id.rmd_1h ->  4;
            case R.id.rmd_2h ->  5;
            case R.id.rmd_4h ->  6;
            case R.id.rmd_1d8 ->  7;
            case R.id.rmd_1d11 ->  8;
            case R.id.rmd_1d16 ->  9;
            case R.id.rmd_1d19 ->  10;
            case R.id.btn_normd ->  -1;
            default ->  -1;
        };
    }


    /**
     * v must be a Button, or the casts throw ClassCastException. arg1 gets the option code and obj
     * the button's current text, which showReminderPicker set to the reminder label. Posting goes
     * through a Handler on the current Looper. Always returns true.
     */
    public static boolean dispatchOptionClick(View v, Handler.Callback callback) {
        Handler h1 = new Handler(callback);
        Message msg;

        msg = new Message();
        msg.arg1 = ReminderPicker.optionFromButtonId(v.getContext(), ((Button) v).getId());
        msg.obj = ((Button) v).getText().toString();
        h1.sendMessage(msg);
        return true;
    }

    /**
     * Ids in buttonIds that are missing from the layout are skipped by the null check. Each found
     * button's text is replaced by the label for its code, so the layout's own text is never
     * shown.
     */
    public static void showReminderPicker(final Activity activity, View anchorView, String screenTitle, int dialogLayoutId, int[] buttonIds, final Handler.Callback callback) {

        DialogBuilder dlB = new DialogBuilder();
        dlB.create(activity, dialogLayoutId);
        View popupView = dlB.getContentView();

        final PopupWindow popup = dlB.getPopupWindow();
        dlB.setTitle(screenTitle);

        Button tb;
        int btnAction;
        for (int i=0; i<buttonIds.length; i++) {
            btnAction = buttonIds[i];

            tb = (Button) popupView.findViewById( btnAction );
            if (tb != null) {
                tb.setText(ReminderPicker.reminderText(activity, ReminderPicker.optionFromButtonId(activity, btnAction)));
                tb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed before posting, so it is already closed when the
                        // callback runs.
                        popup.dismiss();
                        dispatchOptionClick(v, callback);
                    }
                } );
            }
        }

        dlB.show(activity, anchorView, UiUtils.getSavedTheme(activity));
    }

}
