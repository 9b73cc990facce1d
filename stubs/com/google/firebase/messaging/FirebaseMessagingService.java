package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Messaging's service (FirebaseMessagingService). A push arrives as an
 * intent to the service (action com.google.firebase.MESSAGING_EVENT); its extras are the message
 * data, handed to onMessageReceived. Each intent is handled as it comes, then the service stops.
 */
public abstract class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs onMessageReceived on the main thread here; the SDK calls it on a background
            // thread.
            handleIntent(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Turns the intent's extras into a message and hands it to onMessageReceived. */
    public void handleIntent(Intent intent) {
        if (intent.getExtras() == null) return;
        RemoteMessage.Builder builder = new RemoteMessage.Builder(intent.getPackage());
        for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            if (value != null) {
                builder.addData(key, value.toString());
            }
        }
        onMessageReceived(builder.build());
    }

    /** Called for each message received. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
