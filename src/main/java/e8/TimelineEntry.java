/*
 * Plain holder; ts is a boxed Long so it may be null, which the adapter shows as time 0.
 */
package e8;

/**
 * One dated note of a customer's or vehicle's timeline.
 */
public class TimelineEntry {

    public long id;
    public Long ts;
    public String title;
    public String note;

    public TimelineEntry(long id, Long ts, String title, String note) {
        this.id = id;
        this.ts = ts;
        this.title = title;
        this.note = note;
    }
}
