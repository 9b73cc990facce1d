/*
 * A TextView built in code that carries a customer database id in a public field callers may read
 * or reassign.
 */
package widget;

import android.content.Context;
import android.widget.TextView;

/**
 * A row label holding a customer id. It is not clickable itself, so taps reach the row.
 */
public class SlotButton extends TextView {
    public long userDbId;

    public SlotButton(Context context, long userDbId) {
        super(context);
        this.userDbId = userDbId;
    }
}
