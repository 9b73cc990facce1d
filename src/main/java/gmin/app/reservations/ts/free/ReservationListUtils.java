package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import app.data.DbHelper;
import app.data.ReservationDb;
import app.data.UiUtils;

/**
 * Utility functions for the Reservations List screen.
 */
public class ReservationListUtils {

    /**
     * Processes visible checkbox rows. If countOnly is true, returns
     * the number of checked items without deleting; otherwise deletes them.
     *
     * @param act       Activity context.
     * @param dbHelper  database helper.
     * @param countOnly true to just count, false to delete.
     * @return Number of affected items.
     */
    static int processCheckedRows(Activity act, DbHelper dbHelper, boolean countOnly) {
        // Only CheckableRowView children of LinearLayout children of cb_rows_ll are visited. Other
        // views, and rows nested deeper, are skipped.
        LinearLayout ll = act.findViewById(R.id.cb_rows_ll);

        int cnt = 0;

        for (int i = 0; i < ll.getChildCount(); i++)
            if (ll.getChildAt(i) instanceof LinearLayout) {
                LinearLayout ll1 = (LinearLayout) ll.getChildAt(i);

                for (int j = 0; j < ll1.getChildCount(); j++)
                    if (ll1.getChildAt(j) instanceof CheckableRowView)
                        if (((CheckableRowView) ll1.getChildAt(j)).isChecked()) {
                            // Checked rows are counted even when dbHelper is null. In delete mode
                            // with no handler the count is still returned, but nothing is deleted.
                            cnt++;
                            if (!countOnly && dbHelper != null) {
                                // Only database records are deleted here and no views are removed,
                                // so the child indices stay valid during the loop.
                                ReservationDb.deleteById(((CheckableRowView) ll1.getChildAt(j)).getRowId(), act, dbHelper);
                            }
                        }
            }
        return cnt;
    }

    /**
     * Sets up the "select all" checkbox listener to toggle all visible row checkboxes.
     *
     * @param act The Activity context.
     */
    static void setupSelectAllCheckbox(Activity act) {
        // The listener sets every row to the new state. Unchecking "select all" therefore also
        // clears rows that were checked one by one.
        CheckBox cbAll = act.findViewById(R.id.all_cb);

        cbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (act == null)
                    return;

                LinearLayout ll = act.findViewById(R.id.cb_rows_ll);

                for (int i = 0; i < ll.getChildCount(); i++)
                    if (ll.getChildAt(i) instanceof LinearLayout) {
                        LinearLayout ll1 = (LinearLayout) ll.getChildAt(i);

                        for (int j = 0; j < ll1.getChildCount(); j++)
                            if (ll1.getChildAt(j) instanceof CheckableRowView)
                                ((CheckableRowView) ll1.getChildAt(j)).setChecked(isChecked);
                    }
            }
        });
    }

    /**
     * Loads saved start or end time from SharedPreferences.
     *
     * @param act     Context.
     * @param isStart true for start time, false for end time.
     * @return The time in milliseconds.
     */
    public static long getSavedTimeMillis(Context act, boolean isStart) {
        SharedPreferences sp;
        Calendar cal = Calendar.getInstance();
        // Start and end times each use their own preferences file, and the single key inside it
        // has the same name as the file.
        final String sp_key = isStart ? "spsft": "spstt";

        try {
            sp = act.getSharedPreferences(sp_key, Context.MODE_PRIVATE);
            if (sp.contains(sp_key))
                cal.setTimeInMillis(sp.getLong(sp_key, 0));
            else {
                // Defaults keep today's date. Start becomes today 00:00:00 and end becomes
                // 23:58:00 on the same day next month. Milliseconds are not cleared.
                if (!isStart) {// default end: 23:58, one month ahead
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 58);
                    // Calendar.add clamps the day to the end of the target month, so Jan 31
                    // becomes Feb 28 or 29.
                    cal.add(Calendar.MONTH, 1);
                } else {
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                }
            }
        } catch (Exception e1) {}

        // If reading preferences throws, the calendar is returned as it stands, which starts as
        // the current time.
        return cal.getTimeInMillis();
    }

    /**
     * Saves start or end time to SharedPreferences.
     *
     * @param act      Context.
     * @param isStart  true for start time, false for end time.
     * @param timeInMl time in milliseconds.
     */
    public static void saveTimeMillis(Context act, boolean isStart, long timeInMl) {
        SharedPreferences.Editor spe;
        SharedPreferences sp;
        final String sp_key = isStart ? "spsft": "spstt";

        try {
            sp = act.getSharedPreferences(sp_key, Context.MODE_PRIVATE);
            spe = sp.edit();
            spe.putLong(sp_key, timeInMl);
            // commit writes synchronously. Its boolean result and any exception are ignored, so a
            // failed save goes unnoticed.
            spe.commit();
        } catch (Exception e1) {}
    }

    /**
     * Highlights search text in the provided text with the theme's green or red color on a grey background.
     *
     * @param context The context to get theme colors
     * @param text The text to highlight
     * @param searchFor The text to search and highlight
     * @param maxWidth The maximum width of the displayed text (in characters)
     * @param hlightSearchText false to return the shortened text without highlighting
     * @return SpannableString with highlighted search text
     */
    public static SpannableString highlightSearchText(Context context, String text, String searchFor, int maxWidth, boolean hlightSearchText) {
        // Replace line breaks with space to avoid showing them in the UI
        text = text.replace("\n", " ");

        // Extract a focused section around the search term
        if (text.toLowerCase().indexOf(searchFor.toLowerCase()) > maxWidth / 2)
            text = "..." + text.substring(text.toLowerCase().indexOf(searchFor.toLowerCase()) - (maxWidth / 2));
        // Limit the total length
        if (text.length() > maxWidth)
            text = text.substring(0, maxWidth) + "...";



        // The text is already flattened and shortened at this point, so the early returns below
        // still give the shortened text. Example: with maxWidth 20 and a match at index 30, the
        // text becomes "..." plus everything from index 20, then is cut to 20 characters plus
        // "...".
        SpannableString spannableString = new SpannableString(text);
        int idx = 0;

        if (!hlightSearchText)
            return spannableString;

        // Search terms with fewer than two non-blank characters get no highlight.
        if (searchFor.trim().length() < 2)
            return spannableString;

        int fontColor = UiUtils.getThemeColor(context, R.attr.textGreenColor);
        // Saved theme values of 4 or higher switch the highlight from green to red.
        if (UiUtils.getSavedTheme(context) >= 4)
            fontColor = UiUtils.getThemeColor(context, R.attr.textRedColor);

        // Find all occurrences of the search term (case insensitive)
        while (idx < text.length()) {
            // Matching runs on a lowercased copy. The offsets are applied to the original, which
            // assumes lowercasing keeps the length.
            idx = text.toLowerCase().indexOf(searchFor.toLowerCase(), idx);
            if (idx >= 0) {
                // idx moves on by one, not by the term length, so overlapping matches are all
                // marked. For example, "aa" in "aaa" marks 0-2 and 1-3. The match start is idx-1.
                idx++;

                // Alpha 0x33 is 51 of 255, about 20% opaque.
                spannableString.setSpan(new BackgroundColorSpan(0x33bbbbbb),
                        idx-1, idx-1+searchFor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableString.setSpan(new ForegroundColorSpan(fontColor),
                        idx-1, idx-1+searchFor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else
                idx = spannableString.length(); // Terminate the loop
        }

        return spannableString;
    }

    /**
     * Toggles the visibility of the Select All row and switches
     * the controls (OK/DEL buttons) accordingly.
     */
    static void toggleSelectionControls(final Activity act) {
        // The current state is read from the select-all row. All four views switch together, so
        // the delete and OK buttons are never shown at the same time by this method.
        int vis = ((RelativeLayout) act.findViewById(R.id.allCboxRow_ll)).getVisibility();

        if (vis == View.VISIBLE) {
            ((RelativeLayout) act.findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
            ((LinearLayout) act.findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);
            ((ImageButton) act.findViewById(R.id.delBtn_btn)).setVisibility(View.GONE);
            ((ImageButton) act.findViewById(R.id.ok_btn)).setVisibility(View.VISIBLE);
        } else {
            ((RelativeLayout) act.findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
            ((LinearLayout) act.findViewById(R.id.cb_rows_ll)).setVisibility(View.VISIBLE);
            ((ImageButton) act.findViewById(R.id.delBtn_btn)).setVisibility(View.VISIBLE);
            ((ImageButton) act.findViewById(R.id.ok_btn)).setVisibility(View.GONE);
        }
    }
}
