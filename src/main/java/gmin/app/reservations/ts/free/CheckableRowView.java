/*
 * A CheckBox holding a fixed database row id, so a handler can tell which row a box stands for.
 */
package gmin.app.reservations.ts.free;

import android.content.Context;
import android.widget.CheckBox;

/**
 * A check box that carries the database id of the row it selects.
 */
public class CheckableRowView extends CheckBox {
    private final long rowId;

    public CheckableRowView(Context context, long rowId) {
        super(context);
        this.rowId = rowId;
    }

    public long getRowId() {
        return rowId;
    }
}
