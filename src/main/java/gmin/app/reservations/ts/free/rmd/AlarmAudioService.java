/*
 * Plays the reminder tone through one static MediaPlayer shared by every caller. playAlert blocks
 * while the tone loops, so onStartCommand runs it on a new thread and stops the service with its
 * start id when it returns; BgWorkerAudio calls it directly. reset, synchronized on the class,
 * stops and releases whichever player is current. A newer playAlert, or a reset from elsewhere,
 * ends an older alert this way.
 */
package gmin.app.reservations.ts.free.rmd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import gmin.app.reservations.ts.free.R;

import app.data.ConfigDbSetup;

/**
 * Sounds the reminder alarm: the configured tone at the configured volume for the alert period,
 * or until preference "alen" goes false. Then the service stops itself.
 */
public class AlarmAudioService extends Service {

    /**
     * At most one player at a time, and null when nothing sounds; it is written only under the
     * class lock.
     */
    private static MediaPlayer player;

    /** Stops the tone that is sounding, if any. */
    public static synchronized void reset(Context context) {
        if (player == null) return;
        try {
            player.stop();
        } catch (Exception ignored) {
        }
        player.release();
        player = null;
    }

    /**
     * Plays the tone of config appCfg_rmdToneUriStr (empty: the default alarm tone, else the
     * notification tone) at volume appCfg_rmdVolume (steps of the music stream) and waits while
     * "alen" stays true, at most appCfg_alertPeriodMs. Runs on the calling thread.
     */
    public static void playAlert(Context context) {
        String toneStr = ConfigDbSetup.queryConfigValue(context, context.getString(R.string.appCfg_rmdToneUriStr));
        Uri tone = (toneStr == null || toneStr.trim().isEmpty()) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(toneStr);
        // Fallback for a device that has no default alarm tone.
        if (tone == null) tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int volume = configInt(context, R.string.appCfg_rmdVolume, 5);
        long period = configInt(context, R.string.appCfg_alertPeriodMs, 15000);
        int maxVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The stored volume is read as steps of the music stream and turned into the player's 0..1
        // factor: 5 of 15 steps gives about 0.33, and any value above the maximum gives 1.
        float level = maxVolume > 0 ? Math.min(1f, (float) volume / maxVolume) : 1f;

        // Ends any tone already sounding before this one takes over the shared slot.
        reset(context);
        MediaPlayer mp = new MediaPlayer();
        synchronized (AlarmAudioService.class) {
            player = mp;
        }
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(context, tone);
            mp.setLooping(true);
            mp.setVolume(level, level);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            // A tone that cannot be loaded or started is released at once, and nothing waits.
            reset(context);
            return;
        }
        long end = System.currentTimeMillis() + period;
        // Checked every 250 ms. The loop also ends when reset or a newer alert has replaced the
        // shared player.
        while (player == mp && System.currentTimeMillis() < end
                && context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("alen", false)) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (AlarmAudioService.class) {
            // Releases only its own player, so a newer alert that took over keeps sounding.
            if (player == mp) reset(context);
        }
    }

    private static int configInt(Context context, int nameRes, int defValue) {
        try {
            // A missing or non-numeric value gives the default.
            return Integer.parseInt(ConfigDbSetup.queryConfigValue(context, context.getString(nameRes)).trim());
        } catch (Exception e) {
            return defValue;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                playAlert(getApplicationContext());
                // Stops with its own start id, so a later start keeps the service alive.
                stopSelf(startId);
            }
        }).start();
        // The service is not restarted if the process is killed during an alert.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        reset(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
