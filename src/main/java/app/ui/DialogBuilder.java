/*
 * Assembles a popup in two steps. create inflates a shared frame around the caller's layout and
 * wraps it in a PopupWindow. show colours the frame from a dialog style and drops it below an
 * anchor. Between the two, the caller fills the content through getContentView and sets the title
 * with setTitle or setValues. create must run first, because every other method uses the views and
 * window it stores.
 */
package app.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

/**
 * Builds a popup: the given layout inside a frame with a title line, shown at an anchor view in
 * the dialog colours of the saved theme index (0..6, as in UiUtils).
 */
public class DialogBuilder {
    /**
     * Position i holds the dialog style for theme index i, so reordering this array changes which
     * colours each theme gets.
     */
    private static final int[] DIALOG_STYLES = {
            R.style.Local_CUSTOM_BLACK_DLG, R.style.Local_CUSTOM_DARK_BLUE_DLG,
            R.style.Local_CUSTOM_GRAPHITE_DLG, R.style.Local_CUSTOM_DARK_PURPLE_DLG,
            R.style.Local_CUSTOM_LIGHT_BLUE_DLG, R.style.Local_CUSTOM_LIGHT_BLUE2_DLG,
            R.style.Local_CUSTOM_LIGHT_BLUE3_DLG };

    /**
     * Kept from create only so setValues can resolve the column-name string.
     */
    private Activity activity;
    private View contentView;
    private TextView titleView;
    private PopupWindow popupWindow;

    /**
     * Inflates layoutId into the frame and builds the focusable popup around it.
     */
    public void create(Activity act, int layoutId) {
        activity = act;
        LayoutInflater inflater = LayoutInflater.from(act);
        // The frame has no parent yet, so it is inflated with a null root and becomes the popup's
        // whole content.
        View frameView = inflater.inflate(R.layout.dialog_builder_frame, null, false);
        titleView = (TextView) frameView.findViewById(R.id.dialog_builder_title_tv);
        ViewGroup contentFrame = (ViewGroup) frameView.findViewById(R.id.dialog_builder_content_fl);
        // Passing contentFrame as root with attach false lets the layout's own layout_ size
        // attributes apply; addView then attaches it.
        contentView = inflater.inflate(layoutId, contentFrame, false);
        contentFrame.addView(contentView);
        // The last argument makes the popup focusable, so it receives key input, for example
        // typing in the content's fields.
        popupWindow = new PopupWindow(frameView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
    }

    /** The inflated layout, holding its own ids. */
    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /** Can also be called while the popup is showing. */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** Titles the popup with the employee name of the given row; null leaves the title empty. */
    public void setValues(ContentValues values) {
        if (values != null)
            setTitle(values.getAsString(activity.getString(R.string.tc_emp_name)));
    }

    /**
     * Shows the popup below the anchor (above it when there is no room). An index outside 0..6
     * keeps the plain frame.
     */
    public void show(Activity act, View anchor, int themeIdx) {
        if (themeIdx >= 0 && themeIdx < DIALOG_STYLES.length) {
            TypedArray ta = act.obtainStyledAttributes(DIALOG_STYLES[themeIdx],
                    new int[] {android.R.attr.colorBackground, android.R.attr.textColorPrimary});
            // Index 0 is colorBackground; a style without it yields 0, a fully transparent
            // background.
            popupWindow.setBackgroundDrawable(new ColorDrawable(ta.getColor(0, 0)));
            // Index 1 is textColorPrimary; a style without it leaves the title's current colour.
            titleView.setTextColor(ta.getColor(1, titleView.getCurrentTextColor()));
            ta.recycle();
        }
        popupWindow.showAsDropDown(anchor);
    }
}
