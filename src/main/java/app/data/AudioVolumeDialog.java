/*
 * Shows a popup with a seek bar for picking a playback volume on the device's music-stream scale,
 * and reports the chosen level through a handler callback when the popup is dismissed. show()
 * copies its arguments into static fields that the one shared static listener reads, so one
 * dialog's state is held at a time and show() must run before the listener fires. Each seek bar
 * move saves the level through VolumeStore under the given key and refreshes the percent in the
 * title.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import app.reminder.VolumeStore;
import app.ui.DialogBuilder;
import gmin.app.reservations.ts.free.R;

public class AudioVolumeDialog {

    /**
     * One listener instance serves every show() call and works only on the static fields set
     * there.
     */
    static VolumeSeekListener seekListener = new VolumeSeekListener();
    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            volume = progress;
            volumeStore.saveVolume(volume, volumeKey);
            // Integer math, so progress 7 of max 15 gives 100*7/15 = 46 %.
            dialog.setTitle(activity.getString(R.string.text_audioVolume) +"   "+(100*progress/seekBar.getMax()) +" %");

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    private static View dialogView;
    private static DialogBuilder dialog;

    static Activity activity;
    static DbHelper settings;

    static int volume;
    static String volumeKey;

    static VolumeStore volumeStore ;

    /**
     * Puts the last volume in arg1 of an empty Message and sends it through a new Handler wrapping
     * the callback, which binds to the calling thread's looper, so the callback runs later on that
     * thread rather than inline. Returns true every time.
     */
    public static boolean sendVolumeMessage(Handler.Callback callback ) {


        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = volume ;
        h.sendMessage(msg);
        return true;

    }

    public static void show(final Activity act, View anchorView, DbHelper settings,
                            int volume , String volumeKey, Handler.Callback callback) {
        AudioVolumeDialog.activity = act;
        AudioVolumeDialog.settings = settings;
        AudioVolumeDialog.volume = volume;
        AudioVolumeDialog.volumeKey = volumeKey;

        volumeStore = new VolumeStore(act);

        dialog = new DialogBuilder();
        dialog.create(act, R.layout.audio_cfg_dlg);

        dialogView = dialog.getContentView();
        PopupWindow popup = dialog.getPopupWindow();

        AudioManager audioManager = (AudioManager) AudioVolumeDialog.activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        SeekBar volSb = ((SeekBar)dialogView.findViewById(R.id.vol_sb) );
        // The seek bar ranges over 0..max of STREAM_MUSIC, so the stored volume is in stream
        // steps, not percent.
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volSb.setMax(maxVol);

        volSb.setProgress(volume);
        volSb.setOnSeekBarChangeListener(seekListener);

        dialog.setTitle(act.getString(R.string.text_audioVolume) +"   "+(volume*100/volSb.getMax()) +" %");

        // The caller is told the result on dismiss, not on each seek move.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                sendVolumeMessage( callback );
            }
        });

        dialog.show(act, anchorView, UiUtils.getSavedTheme(act));
    }
}
