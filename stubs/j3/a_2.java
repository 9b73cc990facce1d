package j3;

import android.content.Context;
import android.os.Looper;

/**
 * Stand-in for the Play services API description (Api): only its nested types are used, by the
 * ad adapter (app.ads.adapter).
 */
public final class a_2 {

    private a_2() {
    }

    /** Builds an API's client (AbstractClientBuilder). */
    public abstract static class a_3 {

        public abstract f_2 a(Context context, Looper looper, l3.d_2 clientSettings, Object apiOptions,
                j3.f_2.a_2 connectedListener, j3.f_2.b_2 connectionFailedListener);
    }

    /** An API's options (ApiOptions). */
    public interface d_2 {
    }

    /** An API's client (Client). */
    public interface f_2 {
    }
}
