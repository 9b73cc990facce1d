/*
 * Data binding mapper with no bindings of its own: a() returns a new list holding one androidx
 * base-adapters DataBinderMapperImpl.
 */
package gmin.app.reservations.ts.free;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends androidx.databinding.d_2 {
    private static final SparseIntArray emptyArray = new SparseIntArray(0);

    @Override
    public List<androidx.databinding.d_2> a() {
        ArrayList<androidx.databinding.d_2> items = new ArrayList<androidx.databinding.d_2>(1);
        items.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return items;
    }
}
