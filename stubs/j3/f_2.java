package j3;

/**
 * Stand-in for the Play services API client (GoogleApiClient): only its listener types are
 * used, by the ad adapter (app.ads.adapter).
 */
public final class f_2 {

    private f_2() {
    }

    /** Hears that the client connected (ConnectionCallbacks). */
    public interface a_2 {
    }

    /** Hears that the client failed to connect (OnConnectionFailedListener). */
    public interface b_2 {
    }
}
