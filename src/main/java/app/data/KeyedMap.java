package app.data;

import java.util.HashMap;

/**
 * HashMap with a long id and one label (string)
 */
public class KeyedMap<K,V> extends HashMap<K,V> {

    /**
     * -1 means no row id has been set yet.
     */
    long rowId = -1L;
    String label = null;

    public void setRowId(long rid) {
        rowId = rid;
    }

}
