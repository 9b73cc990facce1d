/*
 * Plain holder with public mutable fields, read by AppointmentButton, which unboxes historyId and
 * timeMillis, so neither may be null when bound.
 */
package timeline;

/**
 * One history entry on the history timeline: its id, its time (the reservation start, or the due
 * time of a task) and whether it came from a reservation.
 */
public class HistorySummary {

    public Long historyId;
    public Long timeMillis;
    public boolean isReservation;

    public HistorySummary(Long historyId, Long timeMillis, boolean isReservation) {
        this.historyId = historyId;
        this.timeMillis = timeMillis;
        this.isReservation = isReservation;
    }
}
