/*
 * Tests the licence, purchase screen, ads banner and push notifications under Robolectric. setUp
 * grants permissions, builds a database, clears BillingClient's recorded purchases and stores 1
 * under the FCMRC_CMTX_7013 preference key, so each test starts unlicensed. The purchase tests
 * walk from the main screen to settings and then the purchase screen through captured intents;
 * next() builds each screen and idles the looper so delayed work such as product loading has run.
 * rows() and basket() read the purchase screen's product list by child position. The push test
 * hands Firebase-style intents straight to MyFcmService and reads the posted notifications from
 * the NotificationManager shadow.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;

import app.data.LicenseChecker;
import gmin.app.reservations.ts.free.fcm.MyFcmService;
import testsupport.AppFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 19: licence, purchase screen, banners and push messages. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Application context used for resources, shared preferences and system services in every
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppFixture.grantPermissions();
        AppFixture.initDatabase();
        BillingClient.clearPurchasesForTest();
        // The remote flag of the defaults: without a purchase the app is unlicensed.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.FCMRC_CMTX_7013), 1).commit();
    }

    private static void idle(long ms) {
        // Advances the paused main looper by the given time, running tasks posted with delays up
        // to that point.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static <T extends Activity> T next(Activity caller, Class<T> cls) {
        // Fails unless the caller's next started activity is of the expected class, then builds it
        // and lets 100 ms of posted work run.
        Intent request = shadowOf(caller).getNextStartedActivity();
        assertEquals(cls.getName(), request.getComponent().getClassName());
        T act = Robolectric.buildActivity(cls, request).setup().get();
        idle(100);
        return act;
    }

    /** The texts of the purchase screen's product rows. */
    private static ArrayList<String> rows(PurchaseProdAct act) {
        ArrayList<String> out = new ArrayList<>();
        LinearLayout list = act.findViewById(R.id.sku_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each product row's first child is a group whose first two text views hold the
            // product name and its price or status; each entry reads "name | second text".
            ViewGroup texts = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            out.add(((TextView) texts.getChildAt(0)).getText() + " | " + ((TextView) texts.getChildAt(1)).getText());
        }
        return out;
    }

    private static View basket(PurchaseProdAct act, int row) {
        // The row's second child is its buy button; whether it is enabled shows if the product can
        // still be bought.
        return ((ViewGroup) ((LinearLayout) act.findViewById(R.id.sku_list)).getChildAt(row)).getChildAt(1);
    }

    @Test
    public void purchaseFromSettingsLicensesTheAppAndHidesTheBanner() {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, new Intent(app, CsAppMl21Activity.class)).setup().get();
        // Without a licence the ads frame is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ads_frame_ll).getVisibility());
        main.findViewById(R.id.menu_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.app_opt_settings).performClick();
        idle(100);
        AppConfigActivity settings = next(main, AppConfigActivity.class);
        settings.findViewById(R.id.purchase_btn).performClick();
        PurchaseProdAct shop = next(settings, PurchaseProdAct.class);

        String price = app.getString(R.string.text_PriceC);
        ArrayList<String> shown = rows(shop);
        // Two products are listed, and each row shows the price text.
        assertEquals(2, shown.size());
        for (String row : shown)
            assertTrue(row, row.contains(price));
        // The store can't be reached from the stand-in: buying gives no licence.
        assertTrue(basket(shop, 0).isEnabled());
        basket(shop, 0).performClick();
        idle(100);
        // Clicking buy does not grant a licence by itself.
        assertFalse(LicenseChecker.hasActiveLicense(app));

        // The account now holds a purchase; the screen's reload finds and consumes it.
        BillingClient.addPurchaseForTest(LicenseChecker.getCssProduct(), System.currentTimeMillis());
        shop.findViewById(R.id.reload_btn).performClick();
        // 400 ms lets the reload's query and processing finish; the screen then finishes and
        // starts a fresh copy of itself.
        idle(400);
        assertTrue(shop.isFinishing());
        PurchaseProdAct reloaded = next(shop, PurchaseProdAct.class);
        assertTrue(LicenseChecker.hasActiveLicense(app));
        String bought = rows(reloaded).get(0);
        // The bought product's row starts with the product id and shows the paid-until text, and
        // its buy button is disabled.
        assertTrue(bought, bought.startsWith(LicenseChecker.getCssProduct()) && bought.contains(app.getString(R.string.text_ToDateC)));
        assertFalse(basket(reloaded, 0).isEnabled());

        reloaded.findViewById(R.id.cancel_btn).performClick();
        settings.findViewById(R.id.ok_btn).performClick();
        // The settings result is delivered to the main screen by hand; on receiving it, the main
        // screen hides the ads frame.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idle(100);
        assertEquals(View.GONE, main.findViewById(R.id.ads_frame_ll).getVisibility());
    }

    @Test
    public void offlinePurchaseScreenReloadsOnlyOnce() {
        // A null active network puts the device offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PurchaseProdAct shop = Robolectric.buildActivity(PurchaseProdAct.class, new Intent(app, PurchaseProdAct.class)).setup().get();
        // After 6 s offline the screen restarts itself once; the restarted screen then starts
        // nothing more within 12 s and keeps its spinner visible.
        idle(6000);
        PurchaseProdAct reloaded = next(shop, PurchaseProdAct.class);
        idle(12000);
        assertEquals(View.VISIBLE, reloaded.findViewById(R.id.progress_spinner_tv).getVisibility());
        assertNull(shadowOf(reloaded).getNextStartedActivity());
    }

    private static Intent push(String title, String body) {
        // Builds an intent in the form the Firebase messaging service receives; with a null title
        // it carries no notification part, only the sender.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        if (title != null) push.putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body)
                .putExtra("gcm.notification.android_channel_id", "fcm_messages");
        return push.putExtra("from", "topic");
    }

    @Test
    @Config(qualifiers = "de")
    public void pushIsShownInTheDeviceLanguage() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message without a notification part posts nothing.
        Robolectric.buildService(MyFcmService.class, push(null, null)).create().startCommand(0, 1);
        assertEquals(0, shadowOf(nm).size());

        // Title and body carry language-tagged variants; under the "de" qualifier, the DE texts
        // are the ones shown.
        Robolectric.buildService(MyFcmService.class, push("<TH:NTO><EN:Offer><DE:Angebot>", "<EN:Save now><DE:Jetzt sparen>"))
                .create().startCommand(0, 2);
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Angebot", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Jetzt sparen", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}
