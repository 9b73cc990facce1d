package androidx.databinding;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the data-binding runtime's mapper base (DataBinderMapper), reduced to the one
 * member the app's mapper (DataBinderMapperImpl) overrides: the mappers it depends on.
 */
public abstract class d_2 {

    /** The mappers this one depends on: none, unless overridden. */
    public List<d_2> a() {
        return Collections.emptyList();
    }
}
