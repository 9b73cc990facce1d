/*
 * A Button for one reservation that carries the reservation's row id and group id, fixed at
 * construction, and a settable duration in minutes.
 */
package gmin.app.reservations.ts.free;

import android.content.Context;
import android.widget.Button;

/**
 * A reservation's button, on the board and in the queue strip (R.id.cache_layout). It carries the
 * reservation row id, its group and its duration in minutes.
 */
public class CacheAppointmentButton extends Button {
    private final long appointmentId;
    private final long groupId;
    /**
     * Stays 0 until setDuration is called; ScheduleHelper.refresh sets it from the bar's duration.
     */
    private int duration = 0;

    public CacheAppointmentButton(Context context, int rowId, long groupId) {
        super(context);
        // The int row id is widened into the long field.
        this.appointmentId = rowId;
        this.groupId = groupId;
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
