/*
 * Builds the WhatsApp contact dialog and its lookup helpers. showWhatsAppDialog resolves a phone
 * number to a contact display name, looks up that contact's voice and video data rows, and wires
 * each button to a listener. Every listener routes through handleDialogClick, which checks the
 * license and then sends a Message to a callback. That callback fills in the one shared
 * ACTION_VIEW intent and starts it. A lookup result of 0 means no matching row and disables the
 * matching button.
 */
package app.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import gmin.app.reservations.ts.free.R;

import java.util.List;

import app.ui.StyledDialog;

public class WhatsAppSupport {

    /**
     * Without an active license only a timed message appears, the dialog stays open and the
     * callback never runs. With one, the callback gets the view id in arg1 and the button text, or
     * "", in obj. The method always returns true.
     */
    public static boolean handleDialogClick(View v, Dialog dlg, Handler.Callback callback) {

        // return value
        boolean result = true;

        // check if app has license & subscription
        if(!LicenseChecker.hasActiveLicense(dlg.getContext()))
        {
            // purchase required
            UiUtils.showTimedMessage(dlg.getContext(), dlg.getContext().getString(R.string.text_PurchaseRenewalRquiredEx));
        }
        else
        {
            // pass clicked button to callback
            Handler hSetupDlg = new Handler(callback);

            // send message
            Message msg = new Message();
            msg.arg1 = v.getId();
            msg.obj = "";
            if(v instanceof Button) msg.obj = ((Button)v).getText().toString();
            // The Handler built from the callback is bound to the calling thread's Looper, so
            // handleMessage runs on a later loop pass, after the dismiss below.
            hSetupDlg.sendMessage(msg);

            // dismiss dialog
            dlg.dismiss();
        }

        return result;
    }

    /**
     * Returns the _id of the first Data row, sorted by display name, whose display name and MIME
     * type match. It returns 0 when nothing matches or the cursor is null.
     */
    public static int getVoiceContactId(String contactDispName, Context ctx) {

        int Id = 0;
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        //cursor variables
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID
        };

        String selection = ContactsContract.Contacts.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = contactDispName;
        selectionArgs[1] = ctx.getString(R.string.whatsApp_mimetype_prefix) + ctx.getString(R.string.whatsApp_mimetype_suffix_voice);



        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor != null && cursor.getCount() > 0) {

            // The break keeps only the first row even if several match.
            while (cursor.moveToNext()) {
                Id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
                break;
            }
        }
        if(null != cursor) cursor.close();

        return Id;
    }

    /**
     * Works like getVoiceContactId but with the video MIME suffix; moveToFirst picks the first
     * matching row, and 0 means none.
     */
    public static int getVideoContactId(String contactDispName, Context ctx) {

        int Id = 0;
        ContentResolver cr = ctx.getContentResolver();
        Uri uri = android.provider.ContactsContract.Data.CONTENT_URI;
        //cursor variables
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone._ID
        };

        String selection = ContactsContract.Contacts.DISPLAY_NAME + "=? and " + ContactsContract.Data.MIMETYPE + "=?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = contactDispName;
        selectionArgs[1] = ctx.getString(R.string.whatsApp_mimetype_prefix) + ctx.getString(R.string.whatsApp_mimetype_suffix_video);



        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            Id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data._ID));
        }

        if(null != cursor) cursor.close();
        
        return Id;
    }

    /**
     * Returns "" when the number matches no contact or the query yields no cursor; that empty name
     * then feeds the id lookups.
     */
    public static String getContactDisplayName(String phoneNumber, Context ctx) {

        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur = ctx.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        String displayName = "";
        if (cur != null) {
            if (cur.moveToFirst()) {
                displayName = cur.getString(0);
            }
            cur.close();
        }
        return displayName;
    }

    /**
     * Scans the installed packages linearly for the configured package name.
     */
    public static boolean isWhatsAppInstalled(Context ctx) {

        PackageManager pm = ctx.getApplicationContext().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(ctx.getString(R.string.whatsApp_pkg_name))) return true;
        }

        return false;
    }

    public static void showWhatsAppDialog(final Activity activity, final String phone, final String contactWaPhone){

        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.cu_list_item_dlg_whatsapp);
        dialog.setTitle(activity.getString(R.string.whatsApp) + ": " + contactWaPhone);
        UiUtils.applyDialogTitleStyle(dialog);
        dialog.setCancelable(true);
        // A true result returns before the dialog is shown, so it is built but not displayed on
        // this call.
        if(true == PermissionHelper.requestPermissionGroup(activity, new Handler(), 5)) return;

        // The contact is looked up by phone, while the title shows contactWaPhone and the message
        // button also gets phone.
        final String contact = getContactDisplayName(phone, activity);
        final int voiceId = getVoiceContactId(contact, activity);
        final int videoId = getVideoContactId(contact, activity);

        // One intent instance is shared by the message, voice and video listeners, each of which
        // overwrites its package and data before starting it.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        dialog.findViewById(R.id.msg_btn).setOnClickListener(new ShareClickListener(dialog, intent, activity, phone));

        // A 0 id leaves the button dimmed to 0.65 alpha, disabled and without a listener.
        if(voiceId == 0){
            dialog.findViewById(R.id.voice_btn).setAlpha(0.65F);
            dialog.findViewById(R.id.voice_btn).setEnabled(false);
        }
        else {
            dialog.findViewById(R.id.voice_btn).setOnClickListener(new VoiceClickListener(dialog, intent, activity, voiceId));
        }
        if(videoId == 0){
            dialog.findViewById(R.id.video_btn).setAlpha(0.65F);
            dialog.findViewById(R.id.video_btn).setEnabled(false);
        }
        else {
            dialog.findViewById(R.id.video_btn).setOnClickListener(new VideoClickListener(dialog, intent, activity, videoId));
        }

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
