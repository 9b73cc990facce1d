/*
 * On each start, creates the background-processing notification channel when the platform requires
 * one. It then enters the foreground with a minimal notification and asks to stop for that start
 * id. Nothing is uploaded here, and binding is refused.
 */
package gmin.app.reservations.ts.free;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * The WebCal upload service, started in the foreground by WebCalSyncState ("ConnMonitorSrvc:start")
 * when licensed, set up and pending. The WebCal server is not part of this project, so the service
 * shows its foreground notification and stops; the changes stay pending.
 */
public class ConnMonitorSrvc extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String channelId = getString(R.string.text_NC_ID_BgProcessing);
        // Notification channels exist only from Android O; earlier versions take the channel id
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE and no badge keep the channel's notifications out of sight.
            NotificationChannel nc = new NotificationChannel(channelId, getString(R.string.text_NCname_BgProcessing), NotificationManager.IMPORTANCE_NONE);
            nc.setShowBadge(false);
            NotificationManagerCompat.from(this).createNotificationChannel(nc);
        }
        // A service started with startForegroundService must call startForeground soon after, or
        // the system ends the app. 101 is this notification's id.
        startForeground(101, new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.stbar_bgtask)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build());
        // stopSelf(startId) stops the service only if no newer start request arrived since.
        stopSelf(startId);
        // After the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
