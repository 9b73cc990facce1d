/*
 * A Button that also carries the hour and minute of its time slot, plus the selected and past
 * flags that the main screen sets and checks.
 */
package hours;

import android.content.Context;
import android.widget.Button;

/**
 * One row of the main screen's hour column (R.id.hours). Its text is the row's start time;
 * CsAppMl21Activity.selectHour keeps at most one of them selected, and the hour menus read the
 * selected one's hour and minute.
 */
public class HourButton extends Button {
    /** Set on the one chosen row by CsAppMl21Activity.selectHour. */
    public boolean selected = false;
    /** The row's start lies before now on the selected date; its menus do not open. */
    public boolean past = false;
    /**
     * The constructor stores hour and minute but does not set the button text.
     */
    public int hour;
    public int minute;

    public HourButton(Context context, int hour, int minute) {
        super(context);
        this.hour = hour;
        this.minute = minute;
    }
}
