/*
 * Points the listener's shared intent at the contact data row for the video MIME type and starts
 * it; the incoming message is ignored.
 */
package app.data;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.ts.free.R;

class VideoCallCallback implements Handler.Callback {

    final VideoClickListener vClass;

    VideoCallCallback(VideoClickListener vClass){
        this.vClass = vClass;
    }

    @Override
    public boolean handleMessage(Message msg) {

        //  Video call
        vClass.intent.setDataAndType(Uri.parse(vClass.activity.getString(R.string.phoneContactQuery_prefix) + vClass.contactId), vClass.activity.getString(R.string.whatsApp_mimetype_prefix) + vClass.activity.getString(R.string.whatsApp_mimetype_suffix_video));
        vClass.intent.setPackage(vClass.activity.getString(R.string.whatsApp_pkg_name));
        // Voice calls use the same request code 21223, so a result cannot tell the two apart by
        // code.
        vClass.activity.startActivityForResult(vClass.intent, 21223);

        return false;
    }
}
