/*
 * Holds one cell's day, grid row, column, span and weight, plus a selection flag that only select,
 * deselect and clearSelection change. isSelected reports that flag rather than the view's own
 * selected state.
 */
package gmin.app.reservations.ts.free.shape;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EmployeeDayLinearLayout extends LinearLayout {
    public long dateMillis;
    public int columnIndex;
    public int rowIndex;
    public float weight;
    public int spanCount;
    Context context;
    private boolean selected;
    private boolean active;

    /**
     * Both branches leave selected false, so a new cell always starts unselected whether or not it
     * is active.
     */
    public EmployeeDayLinearLayout(Context context, long dateMillis, int rowIndex, int columnIndex, int spanCount, boolean active) {
        super(context);
        this.context = context;
        this.dateMillis = dateMillis;
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.spanCount = spanCount;
        this.active = active;
        if (active) {
            this.selected = false;
            clearSelection();
        } else {
            deselect();
        }
    }

    /**
     * A cell inflated from XML keeps default fields: active false, dateMillis 0.
     */
    public EmployeeDayLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getActive() {
        return active;
    }

    public void deselect() {
        selected = false;
    }

    public void select() {
        selected = true;
    }

    public void clearSelection() {
        selected = false;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }
}
