/*
 * A TableLayout built in code that carries one database record id, set by the constructor and
 * final afterwards.
 */
package widgets;

import android.content.Context;
import android.widget.TableLayout;

/**
 * A table layout for one database record (e.g. a vehicle), keeping its id.
 */
public class IdTableLayout extends TableLayout {
    private final long recordId;

    public IdTableLayout(Context context, long recordId) {
        super(context);
        this.recordId = recordId;
    }
}
