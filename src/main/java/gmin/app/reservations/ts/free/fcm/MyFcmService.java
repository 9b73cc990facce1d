/*
 * Receives push messages and shows them as local notifications only when the message text allows
 * it. handleIntent rebuilds each incoming intent into a message from its extras and passes it to
 * onMessageReceived. That method clears the channel and the shown notifications on Android 8 and
 * later, then passes two text values of the notification to showLocalizedNotification. It scans
 * both texts for tags in angle brackets: a TH tag sets flags that gate on the call log service,
 * the SMS library and an active license, and a DF or language tag supplies the title and the body.
 */
package gmin.app.reservations.ts.free.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.LicenseChecker;
import app.data.NotificationHelper;

import app.reminder.SmsReminderSender;

public class MyFcmService extends FirebaseMessagingService {

    private final String tag = "XXX_SrvcFCM";

    // Checks whether the call log library's service is installed
    private boolean hasCallLogService(Context c) {
        Intent intent = new Intent();
        intent.setClassName(c.getString(R.string.libcalllog_pkg), c.getString(R.string.libcalllog_clist_srvc));
        // The package and class names come from string resources. If no installed service matches
        // that component, the list is empty and the result is false.
        List services = c.getPackageManager().queryIntentServices(intent, 0);
        return services.size() > 0;
    }

    private boolean isNotificationEnabled() {
        return true;
    }

    // Rebuilds the message from the intent extras and handles it directly
    @Override
    public void handleIntent(Intent intent) {
        RemoteMessage rMsg = null;
        try {
            if (intent.getExtras() != null) {
                RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");
                for (String key : intent.getExtras().keySet()) {
                    Object value = intent.getExtras().get(key);
                    // A null extra throws here, and the catch then falls back to the default
                    // handling.
                    builder.addData(key, value.toString());
                }
                rMsg = builder.build();
            }
        } catch (Exception e) { rMsg = null; }
        // Each push is handled once: here, or by the default handling when it can't be rebuilt.
        if (rMsg != null)
            onMessageReceived(rMsg);
        else
            super.handleIntent(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Messages without a notification part are ignored.
        if (msg.getNotification() == null)
            return;
        String channelId = msg.getNotification().b();

        // The channel whose id is read from the message is deleted, and all notifications of this
        // app are cancelled before anything new is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).deleteNotificationChannel(channelId);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }

        if (!isNotificationEnabled())
            return;

        if (msg.getData().size() > 0) { // data payload is not used

            String currentLanguage = Locale.getDefault().getLanguage();
        }

        if (msg.getNotification() != null)
            showLocalizedNotification(msg.getNotification().d(), msg.getNotification().a());
    }

    public void showLocalizedNotification(String nTitle, String nBody) {
        String L = Locale.getDefault().getLanguage();

        // Any other language falls back to EN, so only EN or DF tags can match; for example,
        // locale language "nl" becomes "EN".
        if (!L.toUpperCase().equals("ES") && !L.toUpperCase().equals("DE") && !L.toUpperCase().equals("FR")
           && !L.toUpperCase().equals("IT") && !L.toUpperCase().equals("PT") && !L.toUpperCase().equals("PL")
           && !L.toUpperCase().equals("RU") && !L.toUpperCase().equals("JA"))
            L = "EN";

        Pattern p1 = Pattern.compile("<TH:(.*?)></>", Pattern.DOTALL); // "<TH:MT:CL></>"
        // Matches each shortest run between < and >, so "<TH:NTO></>" yields the groups "TH:NTO"
        // and "/". The text after a group's first colon is its payload.
        Pattern p2 = Pattern.compile(Pattern.quote("<") + "(.*?)" + Pattern.quote(">"), Pattern.DOTALL);
        Matcher m2 = p2.matcher(nTitle);
        String tHeader = null, tBody = null;
        boolean allowToOperate = false;
        boolean waitForCallLog = false;
        boolean waitForSms = false;
        boolean waitForLicense = false;

        // a <TH:...> tag carries flags; the first DF or language tag holds the title
        while(m2.find())
            if (m2.group(1) != null)
                if (m2.group(1).toUpperCase().startsWith("TH:")) {
                    // A bare "TH:" sets no flags, while "TH:NTO:CL" sets both allowToOperate and
                    // waitForCallLog.
                    if (m2.group(1).length() > m2.group(1).indexOf(":") + 1)
                        for (String t : m2.group(1).substring(m2.group(1).indexOf(":") + 1).split(":")) {
                            if (t.toUpperCase().equals("WC"))
                                waitForLicense = true;

                            if (t.toUpperCase().equals("CL"))
                                waitForCallLog = true;

                            if (t.toUpperCase().equals("SL"))
                                waitForSms = true;

                            if (t.toUpperCase().equals("NTO"))
                                allowToOperate = true;
                         }
                } else if (m2.group(1).toUpperCase().startsWith("DF") || m2.group(1).toUpperCase().startsWith(L.toUpperCase())) {
                    // The first DF or language tag with text after its colon ends the scan, so a
                    // TH tag placed after it is never read and the message is dropped.
                    if (m2.group(1).length() > m2.group(1).indexOf(":") + 1) {
                        tHeader = m2.group(1).substring(m2.group(1).indexOf(":") + 1);
                        break;
                    }
                }

        // nothing is shown without the NTO flag
        if (!allowToOperate)
            return;

        // Each dependency check drops the notification only if the message set the matching wait
        // flag.
        if (!hasCallLogService(getApplicationContext()) && waitForCallLog)
            return;

        new SmsReminderSender();
        if (!SmsReminderSender.isSmsLibAvailable(getApplicationContext()) && waitForSms)
            return;

        if (!LicenseChecker.hasActiveLicense(getApplicationContext()) && waitForLicense)
            return;

        if (tHeader == null)
            return;


        // The body comes from the first DF or current-language tag in the second text, whichever
        // tag gave the title; for example, "<FR:Bonjour><DF:Hello>" in a French locale gives
        // "Bonjour".
        m2 = p2.matcher(nBody);
        while(m2.find())
            if (m2.group(1) != null)
                if (m2.group(1).toUpperCase().startsWith("DF") || m2.group(1).toUpperCase().startsWith(L.toUpperCase()))
                    if (m2.group(1).length() > m2.group(1).indexOf(":") + 1) {
                        tBody = m2.group(1).substring(m2.group(1).indexOf(":") + 1);
                        break;
                     }

        if (tBody == null)
            return;

        Calendar cal = Calendar.getInstance();

        // Title and body are passed without their tag prefixes.
        NotificationHelper.showFcmNotification(getApplicationContext(),
                                               tHeader,
                                               tBody,
                                               R.drawable.ic_stbar_fcm,
                                               3);
    }
}
