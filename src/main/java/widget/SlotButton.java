package widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A row label holding a customer id. It is not clickable itself, so taps reach the row, and
 * performClick without a listener of its own clicks the row.
 */
public class SlotButton extends TextView {
    public long userDbId;

    public SlotButton(Context context, long userDbId) {
        super(context);
        this.userDbId = userDbId;
    }

    @Override
    public boolean performClick() {
        if (!hasOnClickListeners() && getParent() instanceof View)
            return ((View) getParent()).performClick();
        return super.performClick();
    }
}
