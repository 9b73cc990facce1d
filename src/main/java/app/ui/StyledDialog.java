/*
 * Adds nothing to Dialog except passing the caller's theme resource to its constructor.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog built with the given theme (style) resource.
 */
public class StyledDialog extends Dialog {

    public StyledDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
