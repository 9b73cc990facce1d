/*
 * Handles alarm broadcasts and does one of two things depending on the intent action. "BE" turns
 * the "alen" flag off in the package-named shared preferences, resets AlarmAudioService and stops
 * it. "AT" takes a wake lock through ReminderService and forwards the reservation time extras to
 * ReminderService, started as a foreground service. Any other action, or a null action, is
 * ignored.
 */
package app.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.ts.free.rmd.AlarmAudioService;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
        super();
    }

    @Override
    public void onReceive(Context _context, Intent _intent) {
        if (_intent.getAction() != null &&
            _intent.getAction().equals("BE")){
            SharedPreferences prf = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = prf.edit();
            spe.putBoolean("alen", false);
            // commit() writes synchronously, so the cleared flag is stored before the audio
            // service is reset and stopped.
            spe.commit();
            AlarmAudioService.reset(_context);
            _context.stopService(new Intent(_context, AlarmAudioService.class));
            return;
        }
        if (_intent.getAction() != null &&
            _intent.getAction().equals("AT")){
            // The wake lock is taken before the service start, so the handoff happens while the
            // lock is held.
            ReminderService.acquireWakeLock(_context);
            Intent svcIntent = new Intent(_context, ReminderService.class);
            // Any time extra missing from the broadcast is forwarded as -1.
            svcIntent.putExtra("ry", _intent.getIntExtra("ry", -1));
            svcIntent.putExtra("rm", _intent.getIntExtra("rm", -1));
            svcIntent.putExtra("rd", _intent.getIntExtra("rd", -1));
            svcIntent.putExtra("rh", _intent.getIntExtra("rh", -1));
            svcIntent.putExtra("rhm", _intent.getIntExtra("rhm", -1));
            svcIntent.setAction("AT");
            ContextCompat.startForegroundService(_context, svcIntent);
        }
    }
}
