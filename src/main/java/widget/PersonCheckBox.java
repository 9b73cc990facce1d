/*
 * A CheckBox built in code that carries one person id, set by the constructor and final
 * afterwards.
 */
package widget;

import android.content.Context;
import android.widget.CheckBox;

/**
 * A check box for one person (customer) row; -1 for a header box.
 */
public class PersonCheckBox extends CheckBox {
    private final long personId;

    public PersonCheckBox(Context context, long personId) {
        super(context);
        this.personId = personId;
    }
}
