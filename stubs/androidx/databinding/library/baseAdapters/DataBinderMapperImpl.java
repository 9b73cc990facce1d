package androidx.databinding.library.baseAdapters;

import androidx.databinding.d_2;

/**
 * Stand-in for the data-binding adapters library's mapper (baseAdapters DataBinderMapperImpl).
 * The library binds no layouts of this app and depends on no other mapper.
 */
public class DataBinderMapperImpl extends d_2 {
}
