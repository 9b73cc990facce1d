/*
 * Pairs a database row id with its column values for the dialogs that list employees and groups.
 */
package app.data;

import android.content.ContentValues;

public class ContentRow {

    private long id;
    private ContentValues values;


    public ContentRow(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public ContentValues getValues() {
        return values;
    }
}
