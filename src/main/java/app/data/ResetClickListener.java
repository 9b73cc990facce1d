/*
 * Handles the duration dialog's reset button by opening a confirmation anchored to that button;
 * the answer goes to a ResetConfirmCallback, which reads this listener's dialog, activity, row id
 * and database.
 */
package app.data;

import android.app.Activity;
import android.view.View;

import gmin.app.reservations.ts.free.R;

class ResetClickListener implements View.OnClickListener  {
    final DurationTimerDialog dialog;

    final Activity activity;
    final long id;
    final DbHelper db;

    ResetClickListener(DurationTimerDialog dialog, Activity activity, long id, DbHelper db){
        this.dialog = dialog;

        this.activity = activity;
        this.id = id;
        this.db = db;
    }

    @Override
    public void onClick(View v) {
        DeleteConfirmDialog.showDeleteDialog(
                dialog.dialogView.findViewById(R.id.reset_btn),
                "?",
                "",
                new ResetConfirmCallback(this), false
        );
    }
}
