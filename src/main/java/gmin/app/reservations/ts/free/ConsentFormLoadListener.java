/*
 * Success callback handed to j5.f_2.b by CsAppStartActivity.loadConsentForm. It stores the
 * received j5.b_2 in the owner's consentForm, then either shows it on hostActivity with a
 * ConsentFormDismissListener or forwards straight to the main screen.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;

import app.data.AdRequests;

class ConsentFormLoadListener implements j5.f_2.b_2 {
    /**
     * Package-visible so that ConsentFormDismissListener can reach the owner and the activity
     * through this listener.
     */
    final CsAppStartActivity owner;
    final Activity hostActivity;

    ConsentFormLoadListener(CsAppStartActivity inOwner, Activity inActivity) {
        owner = inOwner;
        hostActivity = inActivity;
    }

    @Override
    public void a(j5.b_2 loadedForm) {

        // The form is shown when a() is 2 or when AdRequests finds no basic ad consent; only when
        // a() is not 2 and basic consent exists does the main screen open.
        AdRequests adRequests = new AdRequests();
        // Consent form loaded successfully.
        owner.consentForm = loadedForm;
        // consent status 2: consent required
        if (owner.consentInformation.a() == 2
                || !adRequests.hasBasicAdConsent(hostActivity)) {
            // Show the consent form with the request forwarded to ConsentFormDismissListener()
            owner.consentState = owner.valueTwo;
            owner.consentForm.a(hostActivity, new ConsentFormDismissListener(this));
        }
        else
            owner.openMainActivity(hostActivity,"onConsentFormLoadSuccess() ConsentStatus != REQUIRED");
    }
}
