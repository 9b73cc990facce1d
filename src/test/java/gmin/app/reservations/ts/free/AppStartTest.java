/*
 * Robolectric tests of start-up that all run through startApp. startApp checks that the launcher
 * intent names CsAppStartActivity and polls until that activity starts CsAppMl21Activity. It then
 * counts the seeded tables and builds the main screen from the captured intent. The tests differ
 * only in what comes first: nothing, a stored preference value, or a locale with a language and no
 * country.
 */
package gmin.app.reservations.ts.free;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.data.DbHelper;
import testsupport.AppFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher activity sets up the database, then hands over to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Robolectric gives each test a fresh application, so the stored preference of one test does
     * not reach the others.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the manifest's launcher activity and waits for the screen it opens; when that
     * happens the tables must already exist and be seeded.
     */
    private CsAppStartActivity startApp() throws Exception {
        AppFixture.grantPermissions();
        // The intent comes from the manifest's launcher entry, so the assert below tests the
        // manifest too.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(new ComponentName(app, CsAppStartActivity.class), launch.getComponent());
        CsAppStartActivity start = Robolectric.buildActivity(CsAppStartActivity.class, launch).setup().get();
        Intent next = null;
        // The hand-over comes after work off the main thread: each round runs queued main tasks,
        // then sleeps 50 ms, for at most 400 rounds, about 20 seconds.
        for (int i = 0; i < 400 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(start).getNextStartedActivity();
            if (next == null)
                Thread.sleep(50);
        }
        assertNotNull(next);
        assertEquals(new ComponentName(app, CsAppMl21Activity.class), next.getComponent());
        SQLiteDatabase db = new DbHelper(app).getReadableDatabase();
        assertTrue(DatabaseUtils.queryNumEntries(db, app.getString(R.string.db_tbl_reservation)) > 0);
        assertTrue(DatabaseUtils.queryNumEntries(db, app.getString(R.string.tbl_timeline)) > 0);
        assertTrue(DatabaseUtils.queryNumEntries(db, app.getString(R.string.db_tbl_config)) > 0);
        // isFinishing shows the start activity called finish after handing over.
        assertTrue(start.isFinishing());

        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class, next).setup().get();
        // More than one child in hours means the main screen filled its hour list when built.
        assertTrue(((android.view.ViewGroup) main.findViewById(R.id.hours)).getChildCount() > 1);
        return start;
    }

    @Test
    public void startSetsUpTheDatabaseAndOpensTheMainScreen() throws Exception {
        // 0 is the consentState of a start with nothing stored.
        assertEquals(0, startApp().consentState);
    }

    @Test
    public void unlicensedStartAsksForConsentAndStillOpensTheMainScreen() throws Exception {
        // commit writes synchronously, so the value is stored before the start activity reads it.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.FCMRC_CMTX_7013), 1).commit();
        assertEquals(1, startApp().consentState);
    }

    @Test
    @Config(qualifiers = "en")
    public void startOnALocaleWithoutCountryStillWritesTheDefaultSettings() throws Exception {
        // The qualifier gives a language without a country; AppConfigActivity then shows the
        // stored pay unit, which must equal the default string.
        startApp();
        AppConfigActivity settings = Robolectric.buildActivity(AppConfigActivity.class).setup().get();
        assertEquals(app.getString(R.string.text_defaultPayUnit),
                ((TextView) settings.findViewById(R.id.payment_units_et)).getText().toString());
    }
}
