/*
 * Plays the alert on the worker's own thread, but only when input "act" equals "BB", and blocks
 * until playAlert returns. Any other input does nothing, and the result is success in both cases.
 */
package gmin.app.reservations.ts.free.rmd;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Sounds the reminder alarm from a background job (input "act" = "BB"), where the audio service
 * may not be started.
 */
public class BgWorkerAudio extends Worker {

    public BgWorkerAudio(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        if ("BB".equals(getInputData().getString("act")))
            AlarmAudioService.playAlert(getApplicationContext());
        return Result.success();
    }
}
