/*
 * Immutable value object: the constructor sets every field once and the getters only read them, so
 * a new layout builds new slots rather than changing old ones.
 */
package app.board;

/**
 * One reservation bar of a day board (BarLayoutHelper.layoutBars): the board row it starts on, the
 * number of rows it covers, its overlap column within the day, its colour index (the group's
 * const id, 0 when the group is gone) and its label.
 */
public class AppointmentSlot {
    private final long id;
    private final long groupId;
    private final int row;
    private final int column;
    /**
     * Rows covered from row onward; row 4 with slotCount 3 spans rows 4, 5 and 6.
     */
    private final int slotCount;
    private final int colorIndex;
    /**
     * Kept separately from slotCount, which counts board rows rather than minutes.
     */
    private final int duration;
    private final String label;

    /**
     * Arguments are stored as given, without range checks; the parameter order matches the field
     * order, so callers must not swap row and column.
     */
    public AppointmentSlot(long id, long groupId, int row, int column, int slotCount, int colorIndex, int duration, String label) {
        this.id = id;
        this.groupId = groupId;
        this.row = row;
        this.column = column;
        this.slotCount = slotCount;
        this.colorIndex = colorIndex;
        this.duration = duration;
        this.label = label;
    }

    /** The reservation row id. */
    public long getId() {
        return id;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    /** Duration in minutes. */
    public int getDuration() {
        return duration;
    }

    public String getLabel() {
        return label;
    }
}
