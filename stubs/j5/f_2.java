package j5;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent SDK's entry point (UserMessagingPlatform). There is no consent server
 * here: the consent information is one per process and a form load fails at once, on the main
 * thread, with an internet error.
 */
public final class f_2 {

    private static c_2 consentInformation;

    private f_2() {
    }

    /** The app's consent information. */
    public static synchronized c_2 a(Context context) {
        if (consentInformation == null) {
            consentInformation = new c_2();
        }
        return consentInformation;
    }

    /** Loads a consent form; the result goes to one of the two listeners. */
    public static void b(Context context, b_2 onLoaded, final a_2 onFailure) {
        // Context and onLoaded are never used, so the loaded-form listener is never called, unlike
        // the real SDK.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onFailure.b(new e_2(e_2.INTERNET_ERROR, "Consent form not reachable"));
            }
        });
    }

    /** Listener for a loaded form. */
    public interface b_2 {
        void a(j5.b_2 consentForm);
    }

    /** Listener for a failed form load. */
    public interface a_2 {
        void b(e_2 formError);
    }
}
