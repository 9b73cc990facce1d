/*
 * An ImageView that only adds a public photoId field; the view itself never reads it.
 */
package app.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * A thumbnail in a photo list, keeping the database id of its photo.
 */
public class PhotoThumbView extends ImageView {
    public long photoId;

    public PhotoThumbView(Context context) {
        super(context);
    }
}
