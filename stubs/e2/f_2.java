package e2;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the mobile-ads SDK's ad request (AdRequest): the network extras, keyed by the
 * adapter class they are meant for, built with f_2.a_2.
 */
public class f_2 {

    private final Map<Class<?>, Bundle> networkExtras;

    f_2(a_2 builder) {
        this.networkExtras = new HashMap<>(builder.networkExtras);
    }

    /** The request's network extras, as a loader reads them. */
    public Map<Class<?>, Bundle> a() {
        return networkExtras;
    }

    /** Builder of an ad request. */
    public static class a_2 {

        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        /** Adds the extras bundle for one adapter class. */
        public a_2 b(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public f_2 c() {
            return new f_2(this);
        }
    }
}
