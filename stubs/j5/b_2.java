package j5;

import android.app.Activity;

/**
 * Stand-in for the consent SDK's consent form (ConsentForm). No form ever loads here (see j5.f_2),
 * so nothing implements it.
 */
public interface b_2 {

    /** Shows the form; the listener hears when it is dismissed. */
    void a(Activity activity, a_2 onDismissed);

    /** Listener for the form's dismissal. */
    interface a_2 {
        void a(e_2 formError);
    }
}
