/*
 * Holds the ids of one to-do row together with its open or closed state.
 */
package app.todolist;

/**
 * One row of the to-do list: only the ids, the adapter reads everything else itself. startTs
 * holds the task's subitem id (-1 for none), which the editor receives as "sd".
 */
public class TaskRowItem {
    public long taskId;
    public long startTs;
    public long reservationId;

    /**
     * Starts collapsed and changes only through setExpanded; the constructor never sets it.
     */
    private boolean expanded = false;

    public TaskRowItem(long taskId, long startTs, long reservationId) {
        this.taskId = taskId;
        this.startTs = startTs;
        this.reservationId = reservationId;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
