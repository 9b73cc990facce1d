/*
 * Shows a long toast saying the changes are not backed up, then opens AppConfigActivity from the
 * given activity.
 */
package prompt;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import gmin.app.reservations.ts.free.AppConfigActivity;
import gmin.app.reservations.ts.free.R;

/**
 * The backup prompt on exit: the data changed since the last backup, so it says so and opens the
 * settings screen, the home of the backup.
 */
public class NtbcpPrompt {

    public void show(Activity activity) {
        Toast.makeText(activity.getApplicationContext(), R.string.text_ChangesNotBackedUp, Toast.LENGTH_LONG).show();
        // The calling activity is not finished, so it stays beneath the settings screen.
        activity.startActivity(new Intent(activity, AppConfigActivity.class));
    }
}
