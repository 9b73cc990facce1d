/*
 * Plain holder for one history log row, filled by the log screen and read by HistoryAdapter, which
 * also sets selected from the row's checkbox.
 */
package historyview;

/**
 * One row of the history log: the history entry id, the reservation start (-1 for a task), the
 * completion time, the title and the shortened closing comment. selected marks it for deletion.
 */
public class AppointmentButton {

    public long id;
    /**
     * null or -1 marks a task row in HistoryAdapter.
     */
    public Long rsvFromTs;
    public Long completeTs;
    public String title;
    public String closingComment;
    public boolean selected = false;

    public AppointmentButton(long id, Long rsvFromTs, Long completeTs, String title, String closingComment) {
        this.id = id;
        this.rsvFromTs = rsvFromTs;
        this.completeTs = completeTs;
        this.title = title;
        this.closingComment = closingComment;
    }
}
