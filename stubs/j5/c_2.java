package j5;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent SDK's consent information (ConsentInformation). The consent server
 * cannot be reached here, so an update answers at once (on the main thread, as the SDK calls
 * back) with an internet error, the status stays unknown and no form is available.
 */
public class c_2 {

    c_2() {
    }

    /**
     * The consent status: 0 unknown, 1 not required, 2 required, 3 obtained. No update ever
     * reaches the server, so it stays unknown.
     */
    public int a() {
        return 0;
    }

    /** Whether a consent form can be loaded: never, without the server. */
    public boolean b() {
        return false;
    }

    /** Asks the consent server for the user's consent status. */
    public void c(Activity activity, d_2 params, b_2 onSuccess, final a_2 onFailure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFailure.a(new e_2(e_2.INTERNET_ERROR, "Consent server not reachable"));
            }
        });
    }

    /** Listener for a successful status update. */
    public interface b_2 {
        void a();
    }

    /** Listener for a failed status update. */
    public interface a_2 {
        void a(e_2 formError);
    }
}
