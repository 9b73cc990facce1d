/*
 * Writes one integer setting, the alarm volume, into the config table through the activity it was
 * built with.
 */
package app.reminder;

import android.app.Activity;

import app.data.ConfigDbSetup;

/**
 * Saves the alarm volume in the settings, where AlarmAudioService reads it.
 */
public class VolumeStore {

    private final Activity activity;

    public VolumeStore(Activity activity) {
        this.activity = activity;
    }

    /** Stores the volume (music stream steps) under the settings key, e.g. appCfg_rmdVolume. */
    public void saveVolume(int volume, String key) {
        // The int is stored as text, so volume 7 becomes "7".
        ConfigDbSetup.updateConfigValue(activity, key, "" + volume);
    }
}
