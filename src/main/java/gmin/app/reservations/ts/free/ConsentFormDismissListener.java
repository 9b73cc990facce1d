/*
 * Callback handed to consentForm.a() by ConsentFormLoadListener. When its a() runs, it opens the
 * main screen only if consentInformation.a() returns 3 and AdRequests reports basic ad consent;
 * otherwise it calls loadConsentForm again, so the form keeps coming back until both hold.
 */
package gmin.app.reservations.ts.free;

import app.data.AdRequests;

class ConsentFormDismissListener implements j5.b_2.a_2 {

    /**
     * Gives access to the owning CsAppStartActivity and to the activity the form was shown on.
     */
    final ConsentFormLoadListener loadListener;

    ConsentFormDismissListener(ConsentFormLoadListener inLoadListener) {
        loadListener = inLoadListener;
    }

    @Override
    public void a(j5.e_2 formError) {
        if(loadListener.owner.consentInformation.a() == 3) {
            AdRequests adRequests = new AdRequests();
            if(true == adRequests.hasBasicAdConsent(loadListener.hostActivity))
                loadListener.owner.openMainActivity(loadListener.hostActivity,
                        "onConsentFormDismissed()");
            else
                loadListener.owner.loadConsentForm(loadListener.hostActivity);
        }
        else
            loadListener.owner.loadConsentForm(loadListener.hostActivity);
    }
}
