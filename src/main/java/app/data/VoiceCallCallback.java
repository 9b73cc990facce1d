/*
 * Points the listener's shared intent at the contact data row for the voice MIME type and starts
 * it; the incoming message is ignored.
 */
package app.data;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.ts.free.R;

class VoiceCallCallback implements Handler.Callback {

    final VoiceClickListener vClass;

    VoiceCallCallback(VoiceClickListener vClass){
        this.vClass = vClass;
    }

    @Override
    public boolean handleMessage(Message msg) {

        //  Voice call
        vClass.intent.setDataAndType(Uri.parse(vClass.activity.getString(R.string.phoneContactQuery_prefix) + vClass.contactId), vClass.activity.getString(R.string.whatsApp_mimetype_prefix) + vClass.activity.getString(R.string.whatsApp_mimetype_suffix_voice));
        vClass.intent.setPackage(vClass.activity.getString(R.string.whatsApp_pkg_name));
        // Video calls use the same request code 21223, so a result cannot tell the two apart by
        // code.
        vClass.activity.startActivityForResult(vClass.intent, 21223);

        return false;
    }
}
