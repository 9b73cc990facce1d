/*
 * Builds and starts the message intent from a ShareClickListener's fields once handleDialogClick
 * sends its message; the message content itself is ignored.
 */
package app.data;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import gmin.app.reservations.ts.free.R;

class ShareMessageCallback implements Handler.Callback {

    final ShareClickListener sClass;

    ShareMessageCallback(ShareClickListener sClass){
        this.sClass = sClass;
    }

    @Override
    public boolean handleMessage(Message msg) {
        sClass.intent.setPackage(sClass.activity.getString(R.string.whatsApp_pkg_name));
        // elapsedRealtime, in milliseconds since boot, makes the code text differ between sends.
        String sendText = sClass.activity.getString(R.string.whatsApp_txMsgURL_prefix)+ sClass.contact + "&text=" + "Unique Code - " + SystemClock.elapsedRealtime();
        sClass.intent.setType("text/plain");
        sClass.intent.setData(Uri.parse(sendText));
        sClass.activity.startActivity(sClass.intent);

        return false;
    }
}
