/*
 * Startup screen that prepares the local database on a background thread, then opens
 * CsAppMl21Activity either directly or after a consent step. onCreate reads the language extra,
 * shows the version and builds startTask; onStart or onRequestPermissionsResult starts
 * startThread. The task sets up the config database and tables, closes dbHelper and posts to the
 * UI thread, where requestConsent runs unless LicenseChecker reports an active license.
 * consentState links the two paths: once it is valueOne, forwarding is left to the callbacks in
 * requestConsent, loadConsentForm and the two listener classes, each of which ends in
 * openMainActivity or another loadConsentForm.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import app.data.AdRequests;
import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.LicenseChecker;
import app.data.PermissionHelper;
import app.db.DatabaseSchemaUpgrader;

public class CsAppStartActivity extends Activity {

    /**
     * Assigned in requestConsent and read by both listener classes through the owner, so it must
     * be set before loadConsentForm runs; consentForm is filled by ConsentFormLoadListener.
     */
    j5.c_2 consentInformation;
    j5.b_2 consentForm;

    ConfigDbSetup configStore = null;
    DbHelper dbHelper = null;
    /**
     * The setup block in startTask runs only while this is 0 and raises it afterwards.
     */
    int startCount =  0;
    /**
     * startTask is built once in onCreate and wrapped by startThread; a Thread starts only once,
     * so every start site checks its state and finishes the activity if start throws.
     */
    Runnable startTask = null;
    Thread startThread = null;
    /**
     * A no-argument Handler is tied to the looper of the constructing thread, here the main
     * thread; it is passed to PermissionHelper.
     */
    Handler handler = new Handler();
    /**
     * Language code from the previous activity, passed on to CsAppMl21Activity; startTask replaces
     * null with an empty string before using it.
     */
    String startLang = null;
    Activity hostActivity = this;

    /**
     * Result of PermissionHelper.requestPermissionGroup; when it is false, onStart starts the
     * thread itself, otherwise starting waits for onRequestPermissionsResult.
     */
    private boolean permissionsGranted =false;
    /**
     * Stays 0 until requestConsent sets valueOne; ConsentFormLoadListener sets valueTwo just
     * before showing the form.
     */
    int consentState = 0;

    final int valueOne = 1;
    final int valueTwo = 2;
    final int valueThree = 3;

    public CsAppStartActivity() {
        super();
    }

    /**
     * Fetches consentInformation from j5.f_2.a and hands consentInformation.c the params plus a
     * success and a failure callback. Every callback path ends in loadConsentForm or
     * openMainActivity, so the startup screen always gets forwarded.
     */
    private void requestConsent(Activity activity) {

        // Set before the asynchronous request, so the start task leaves forwarding to the
        // consent callbacks when it checks this right after.
        consentState=valueOne;

        j5.d_2 params =
                new j5.d_2.a_2().b(false).a();

        consentInformation = j5.f_2.a(activity);
        consentInformation.c(activity, params, new j5.c_2.b_2() {
            @Override
            public void a() {
                // Only when b() is true is the form loaded; otherwise the user goes straight to
                // the main screen.
                if (consentInformation.b()) {
                    loadConsentForm(activity);
                } else {
                    openMainActivity(activity, "onConsentInfoUpdateSuccess() no form");
                }
            }
        }, new j5.c_2.a_2() {
            @Override
            public void a(j5.e_2 formError) {

                // error code 2: internet error
                if (formError.a() == 2) {
                    openMainActivity(activity,
                        "onConsentInfoUpdateFailure() INTERNET_ERROR");
                } else {
                    openMainActivity(activity, "onConsentInfoUpdateFailure()");
                }
            }
        });

    }

    /**
     * Builds the Intent from hostActivity but starts it from, and finishes, the given activity;
     * all shown callers pass hostActivity, so the startup screen leaves the back stack.
     */
    final void openMainActivity(Activity activity, String hint) {

        Intent mainActivity = new Intent(hostActivity, CsAppMl21Activity.class);
        mainActivity.putExtra("start_lang", startLang);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // REORDER_TO_FRONT brings an existing CsAppMl21Activity in the task to the front instead
        // of stacking a second one.
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(mainActivity);
        activity.finish();
    }

    /**
     * Each call makes fresh listeners: a ConsentFormLoadListener for success and an inline failure
     * callback that forwards without the form. ConsentFormDismissListener calls this again after a
     * dismissal.
     */
    public void loadConsentForm(Activity activity) {

        AdRequests adRequests = new AdRequests();

        j5.f_2.b(
            activity,
                new ConsentFormLoadListener(this,activity),
                new j5.f_2.a_2() {
                    @Override
                    public void b(j5.e_2 formError) {
                        openMainActivity(activity, "onConsentFormLoadFailure()");
                    }
                });

    }

    /**
     * Creates the database tables through DatabaseSchemaUpgrader using dbHelper and always returns
     * true; startTask calls it off the UI thread before closing dbHelper.
     */
    public boolean initAdsSdk() {

        DatabaseSchemaUpgrader upgrader = new DatabaseSchemaUpgrader();
        upgrader.createTables(getApplicationContext(),dbHelper);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning activity closes the startup screen, whatever its request or result code.
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get language code string from previous activity
        Intent previousActivity = getIntent();
        // May be null when the previous activity sent no language; startTask handles that case.
        startLang = previousActivity.getStringExtra("start_lang");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_start_activity);

        String versionName = "";
        PackageManager pm = hostActivity.getPackageManager();
        if (pm != null) {
            try {
                // If the lookup throws NameNotFoundException, label2 keeps its layout text.
                PackageInfo packageInfo = pm.getPackageInfo(hostActivity.getPackageName(), 0);
                versionName = packageInfo.versionName;
                TextView vInfo = (TextView) findViewById(R.id.label2);
                vInfo.setText("v" + versionName);

            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // Both are created here on the UI thread but first used by startTask on startThread.
        configStore = new ConfigDbSetup(getApplicationContext());
        dbHelper = new DbHelper(hostActivity);

        if (startTask == null) {
            startTask = new Runnable() {
                @Override
                public void run() {

                    long timeRef = System.currentTimeMillis();

                    if (startCount == 0) {
                        if (startLang == null)
                            startLang = "";
                        configStore.initDatabase(startLang);

                        initAdsSdk();

                        startCount++;
                    }

                    // Closed as soon as setup ends; onDestroy closes it again when it is non-null.
                    dbHelper.close();

                    // Once the database is set up, the consent step (without an active license)
                    // and the forwarding run on the UI thread. Forwarding is left to the consent
                    // callbacks while consent is being requested.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (LicenseChecker.hasActiveLicense(hostActivity) == false) {
                                requestConsent(hostActivity);
                            }
                            // Trace: with an active license, requestConsent is skipped,
                            // consentState stays 0 and the main screen opens here; without one,
                            // requestConsent sets valueOne first, so this branch is skipped.
                            if (consentState != valueOne) {
                                openMainActivity(hostActivity, "onCreate()");
                            }
                        }
                    });
                }
            };
        }

        // Created but not started; starting waits for onStart or onRequestPermissionsResult.
        if (startThread == null)
            startThread = new Thread(startTask);

        permissionsGranted = PermissionHelper.requestPermissionGroup(this, handler, 0);
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

      // A result of 1 closes the startup screen without running setup; any other value goes on to
      // start startThread.
      int result = PermissionHelper.onPermissionsResult(this, handler, requestCode,permissions,grantResults);
      if(result == 1) {
          finish();
          return;
      }
      // start the startup thread unless it is already running
        if (startThread.getState() != Thread.State.RUNNABLE
                && startThread.getState() != Thread.State.WAITING
                && startThread.getState() != Thread.State.TIMED_WAITING
                && startThread.getState() != Thread.State.BLOCKED) {
            try {
                startThread.start();
            }
            catch(Exception e) {
                finish();
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on each onStart while permissionsGranted is false; a thread that has already run is
        // TERMINATED, so start throws and the catch calls finish().
        if (permissionsGranted==false) {
            // start the startup thread unless it is already running
            if (startThread.getState() != Thread.State.RUNNABLE
                    && startThread.getState() != Thread.State.WAITING
                    && startThread.getState() != Thread.State.TIMED_WAITING
                    && startThread.getState() != Thread.State.BLOCKED) {
                try {
                    startThread.start();
                } catch (Exception e) {
                    finish();
                }
            }

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
