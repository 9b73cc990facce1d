package j4;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play services task library's task (Task). The stand-ins that hand one out
 * finish their work first, so a task here is always complete, successful or not.
 */
public class j_2<T> {

    private final boolean successful;

    public j_2(boolean successful) {
        this.successful = successful;
    }

    /**
     * Calls the listener on the main thread, unless the activity it belongs to is gone by then.
     */
    public j_2<T> b(final Activity activity, final e_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checks only destruction; the library drops the listener once the activity stops.
                if (!activity.isDestroyed()) {
                    listener.a(j_2.this);
                }
            }
        });
        return this;
    }

    /** Whether the task succeeded. */
    public boolean q() {
        return successful;
    }
}
