/*
 * Posts four kinds of notification through NotificationManagerCompat. On Android 8.0 and later
 * each method first registers a channel with sound turned off and no badge. It then builds a
 * PendingIntent to an activity, sets it on a NotificationCompat builder with the launcher bitmap
 * as the large icon, and posts under a caller-given id. The methods differ in target activity,
 * importance and title. The reminder and reservation methods also add a delete intent that
 * broadcasts action BE to ReminderReceiver2. They also differ in which int argument is the
 * small-icon resource and which is the posted notification id.
 */
package app.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.ts.free.CsAppStartActivity;
import gmin.app.reservations.ts.free.PurchaseProdAct;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.rmd.ReminderReceiver2;

import java.util.Calendar;

public class NotificationHelper {

    /**
     * tId is the small-icon resource and notificationId the posted id, so posting again with the
     * same notificationId replaces the earlier notification. SHDWN decides whether a tap opens
     * PurchaseProdAct. foreground also starts PurchaseProdAct at once and raises importance and
     * priority.
     */
    public static void showNotification(Context context, String channelId, String channelName, String message, int tId, int notificationId, boolean SHDWN, boolean foreground) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            if (foreground)
                importance = NotificationManager.IMPORTANCE_HIGH;
            // Android applies importance only when a channel id is first created. A later call
            // with the same channelId and a different foreground value keeps the first importance.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
        }
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);
        Intent activityStartIntent = new Intent(context, PurchaseProdAct.class);
        activityStartIntent.putExtra("tt", "cxxxx");
        activityStartIntent.putExtra("bd", message);

        // Every call uses the same component and request code 0, and FLAG_UPDATE_CURRENT replaces
        // the extras. So all these notifications share one PendingIntent that carries the bd text
        // of the latest call.
        PendingIntent rmdPendingSwipeStartIntent = PendingIntent.getActivity(context, 0,
                activityStartIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(tId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(message)

                .setOngoing(false)
                .setSound(null, AudioManager.STREAM_NOTIFICATION)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder.setChannelId(channelId);

        if (SHDWN)
            notificationBuilder.setContentIntent(rmdPendingSwipeStartIntent);

        if (foreground) {
            Intent activityStartFullScreenIntent = new Intent(context, PurchaseProdAct.class);
            activityStartFullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. This
            // launch happens at once and is separate from the notification's tap action.
            context.startActivity(activityStartFullScreenIntent);

            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setFullScreenIntent(null, true);
        } else {
            // Priority governs display before Android 8.0; from 8.0 on, the channel's importance
            // takes its place.
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        }
        Notification noti = notificationBuilder.build();

        mNotifyMgr.notify(notificationId, noti);
    }

    /**
     * Reminder variant: the channel is high importance, a tap opens CsAppStartActivity, and
     * dismissing broadcasts action BE to ReminderReceiver2. Here notificationId is the small-icon
     * resource and id is the posted notification id.
     */
    public static void showReminderNotification(Context context, String channelId, String channelName, int id, String message, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
        }
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);
        Intent activityStartIntent = new Intent(context, CsAppStartActivity.class);
        activityStartIntent.putExtra("tt", "cxxxx");
        activityStartIntent.putExtra("bd", message);
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // The request code is minute*100+second, so 12:34:56 gives 34*100+56 = 3456, and the range
        // is 0 to 5959. Calls in different seconds of the hour get separate PendingIntents, each
        // keeping its own bd text. Calls with the same minute and second, in the same second or an
        // hour apart, share one PendingIntent and overwrite its text.
        int reqCode = calendar.get(Calendar.MINUTE) * 100
                + calendar.get(Calendar.SECOND);
        PendingIntent rmdPendingStartIntent = PendingIntent.getActivity(context, reqCode,
                activityStartIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

         Intent oDIntent = new Intent(context, ReminderReceiver2.class);
         oDIntent.setAction("BE");
        // The component, the action BE and request code 0 are the same in the reservation method,
        // so every reminder and reservation notification shares this one broadcast PendingIntent.
        PendingIntent rmdPendingSwipeStartIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                0,
                oDIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(notificationId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(message)
                .setPriority(Notification.PRIORITY_HIGH)
                .setFullScreenIntent(null, true)

                .setContentIntent(rmdPendingStartIntent).setDeleteIntent(rmdPendingSwipeStartIntent)

                .setSound(null, AudioManager.STREAM_NOTIFICATION)

                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder.setChannelId(channelId);
        Notification noti = notificationBuilder.build();

        mNotifyMgr.notify(id, noti);
    }

    /**
     * The channel id and name come from string resources, so the channelId argument only supplies
     * the content title, and the message appears in expandable big-text style. id is the
     * small-icon resource and notificationId the posted id. The tap intent uses request code 0, so
     * each call replaces the bd extra of earlier ones still shown.
     */
    public static void showFcmNotification(Context context, String channelId, String message, int id, int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(context.getString(R.string.text_NC_ID_FCM_GIMIN_stbar), context.getString(R.string.text_NCname_FCM_GIMIN_stbar), importance);
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat.from(context).createNotificationChannel(notificationChannel);
        }
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);
        Intent activityStartIntent = new Intent(context, CsAppStartActivity.class);
        activityStartIntent.putExtra("tt", "cxxxx");
        activityStartIntent.putExtra("bd", message);

        PendingIntent rmdPendingStartIntent = PendingIntent.getActivity(context, 0,
                activityStartIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, context.getString(R.string.text_NC_ID_FCM_GIMIN_stbar))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))

                .setSmallIcon(id)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(channelId)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setFullScreenIntent(null, true)

                .setContentIntent(rmdPendingStartIntent)

                .setSound(null, AudioManager.STREAM_NOTIFICATION)

                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder.setChannelId(context.getString(R.string.text_NC_ID_FCM_GIMIN_stbar));
        Notification noti = notificationBuilder.build();

        mNotifyMgr.notify(notificationId, noti);
    }

    /**
     * Reservation variant with a fixed title from text_msgTxProblem and the message as big text.
     * With fromLIBrary the tap opens ItemsListAct in the package named by libsms_pkg and passes
     * po=true and the saved theme; otherwise it opens CsAppStartActivity with the message.
     * notificationId is the small-icon resource and id the posted notification id.
     */
    public static void showReservationNotification(Context context, String channelId, String channelName, int id, String message, int notificationId, boolean fromLIBrary) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            NotificationManagerCompat.from(context).createNotificationChannel(mChannel);
        }
        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(context);

        Intent activityStartIntent;
        if (fromLIBrary) {

            activityStartIntent = new Intent();
            // An explicit component: the package comes from libsms_pkg, and the class name is that
            // package name followed by ".ItemsListAct".
            activityStartIntent.setClassName(
                    context.getString(R.string.libsms_pkg),
                    context.getString(R.string.libsms_pkg) + ".ItemsListAct");

            // CLEAR_TOP finishes any activities above an existing instance of the target in its
            // task and brings that instance forward instead of stacking a new one.
            activityStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityStartIntent.putExtra("po", true);
            activityStartIntent.putExtra("thi", UiUtils.getSavedTheme(context));
        } else {
            activityStartIntent = new Intent(context, CsAppStartActivity.class);
            activityStartIntent.putExtra("tt", "cxxxx");
            activityStartIntent.putExtra("bd", message);
        }
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Same minute*100+second request code as the reminder method, so both methods can share a
        // tap PendingIntent when the codes and intents coincide.
        int reqCode = calendar.get(Calendar.MINUTE) * 100
                + calendar.get(Calendar.SECOND);
        PendingIntent rmdPendingStartIntent = PendingIntent.getActivity(context, reqCode,
                activityStartIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent oDIntent = new Intent(context, ReminderReceiver2.class);
        oDIntent.setAction("BE");
        PendingIntent rmdPendingSwipeStartIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                0,
                oDIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
              .setStyle(new NotificationCompat.BigTextStyle()
                      .bigText(message))
                .setSmallIcon(notificationId)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(context.getString(R.string.text_msgTxProblem))
                .setPriority(Notification.PRIORITY_HIGH)
                .setFullScreenIntent(null, true)

                .setContentIntent(rmdPendingStartIntent).setDeleteIntent(rmdPendingSwipeStartIntent)

                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationBuilder.setChannelId(channelId);
        Notification noti = notificationBuilder.build();

        mNotifyMgr.notify(id, noti);
    }


}
