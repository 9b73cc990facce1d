package testsupport;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.db.DatabaseSchemaUpgrader;

import static org.robolectric.Shadows.shadowOf;

/** What the start screen and the device do before a screen opens: permissions and the database. */
public final class AppFixture {

    private AppFixture() {
    }

    /** Grants every permission the manifest asks for, as a user who allowed them all. */
    public static void grantPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** Creates and seeds the tables the way CsAppStartActivity's start thread does. */
    public static DbHelper initDatabase() {
        Context ctx = RuntimeEnvironment.getApplication();
        new ConfigDbSetup(ctx).initDatabase("en");
        DbHelper db = new DbHelper(ctx);
        new DatabaseSchemaUpgrader().createTables(ctx, db);
        return db;
    }
}
