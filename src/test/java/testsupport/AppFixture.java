/*
 * Static helpers that ready the shared Robolectric application before a screen is built. They keep
 * no state of their own; each changes the application's permissions, its package manager or its
 * database, so tests call them in setUp before building activities.
 */
package testsupport;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.db.DatabaseSchemaUpgrader;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start screen and the device do before a screen opens: permissions, the database, the
 * SMS companion app; and the days the main screen shows.
 */
public final class AppFixture {

    private AppFixture() {
    }

    /** Grants every permission the manifest asks for, as a user who allowed them all. */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // requestedPermissions is filled only when GET_PERMISSIONS is passed; without that flag it
        // would be null.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Creates and seeds the tables the way CsAppStartActivity's start thread does. */
    public static DbHelper initDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The config database is set up first, then the tables are created through a new helper,
        // which is returned for the caller to share.
        new ConfigDbSetup(ctx).initDatabase("en");
        DbHelper db = new DbHelper(ctx);
        new DatabaseSchemaUpgrader().createTables(ctx, db);
        return db;
    }

    /** The SMS companion app, installed with its service, as on a phone that has it. */
    public static void installSmsApp() {
        PackageInfo lib = new PackageInfo();
        lib.packageName = "gmin.app.libsms";
        lib.applicationInfo = new ApplicationInfo();
        lib.applicationInfo.packageName = lib.packageName;
        ServiceInfo service = new ServiceInfo();
        service.packageName = lib.packageName;
        service.name = "gmin.app.libsms.CsLibSmsSrvc";
        service.applicationInfo = lib.applicationInfo;
        // A package holding exactly one service with the companion's name. installPackage makes it
        // visible to this test's package manager queries.
        lib.services = new ServiceInfo[] {service};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(lib);
    }

    /** Today + days, moved on to Monday from a Sunday, which the main screen's default show_days leave out. */
    public static Calendar shownDay(int days) {
        // Example: on a Saturday, shownDay(1) reaches Sunday and moves to Monday. Only one day is
        // ever added, so shownDay(0) on a Sunday also gives Monday.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            c.add(Calendar.DAY_OF_MONTH, 1);
        return c;
    }
}
