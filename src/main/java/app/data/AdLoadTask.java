/*
 * Drives one round of ad setup. doInBackground hands all its work to the supplied Handler, which
 * initializes the ad libraries and requests a banner into the optional AdView. When a stored
 * preference is non-zero it also requests a full-screen ad, whose result lands in the interstitial
 * field. tryShowInterstitial later uses that field under the same preference check. The adEnabled
 * flag, set by disableAds, enableAds or adStateCallback, gates every step, and its value counts
 * when the posted Runnable runs, not when the task is executed.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import gmin.app.reservations.ts.free.R;

import ads.AdsInitializer;

public class AdLoadTask extends AsyncTask<Object, Void, Integer> {

    Activity activity;
    Handler handler;
    final String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    private AdView adView;
    private p2.a_2 interstitial;
    LinearLayout contentALayout = null;
    LinearLayout contentBLayout = null;
    /**
     * Maps a message's arg1 onto adEnabled: 0 turns ads off and 1 turns them on. Any other value,
     * or a null message, leaves the flag as it is, and the method always returns false.
     */
    Handler.Callback adStateCallback    = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if(msg == null) return false;
            if(msg.arg1 == 0){

                adEnabled = false;
            }
            else if(msg.arg1 == 1){
                adEnabled = true;
            }
            return false;
        }
    };

    private boolean busy = false;
    /**
     * Starts true, so a task that is never told otherwise requests ads.
     */
    private boolean adEnabled = true;

    public AdLoadTask(Activity activity, Handler handler, AdView adView){
        super();
        this.activity = activity;
        this.adView = adView;
        this.interstitial = null;
        this.handler = handler;
        this.contentALayout  = activity.findViewById(R.id.content_A_ll);
        this.contentBLayout  = activity.findViewById(R.id.content_B_ll);
    }

    /**
     * Without an AdView the banner branch in doInBackground is skipped, leaving only the
     * preference-gated request.
     */
    public AdLoadTask(Activity activity, Handler handler){
        super();
        this.activity = activity;
        this.adView = null;
        this.interstitial = null;
        this.handler = handler;
        this.contentALayout  = activity.findViewById(R.id.content_A_ll);
        this.contentBLayout  = activity.findViewById(R.id.content_B_ll);
    }

    @Override
    protected void onPreExecute(){

    }

    @Override
    protected Integer doInBackground(Object... values) {

        // Only the posting happens on the worker thread; everything inside the Runnable runs later
        // on the Handler's thread. The task returns 1 at once, whether or not any request later
        // succeeds.
        handler.post(new Runnable() {
            @Override
            public void run() {

                MobileAds.a(activity, new k2.c_2() {
                    @Override
                    public void a(k2.b_2 initializationStatus) {}
                });

                AdRequests adRequests = new AdRequests();

                AdsInitializer.init(activity);

                // Both conditions are read when the Runnable runs, so disableAds called between
                // execute and that moment still suppresses the banner.
                if(adView != null && adEnabled) {
                    adView.setAdListener(new e2.c_2() {
                        @Override
                        public void Y() {
                            super.Y();
                        }

                        @Override
                        public void e(e2.l_2 loadAdError) {
                            super.e(loadAdError);
                        }

                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                        }

                        @Override
                        public void h() {
                            super.h();
                        }

                        @Override
                        public void n() {
                            super.n();
                        }
                    });
                    // build add request
                    e2.f_2 adRequest = adRequests.createAdRequest(activity);

                    // Load the banner ads.
                    if (null != adRequest) {
                        adView.b(adRequest);
                    }
                }

                // try show ads
                try {
                    // A second request object is built here rather than reusing adRequest, so this
                    // branch works even when the banner branch was skipped.
                    final e2.f_2 FINAL_adRequest = adRequests.createAdRequest(activity);

                    SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                    // The same preference key gates tryShowInterstitial; a missing entry reads as
                    // 0 and blocks both.
                    long bMAxShow = sharedPref.getLong(activity.getString(R.string.FCMRC_CMTX_7113), 0);
                    if((null != FINAL_adRequest) && (bMAxShow != 0) && adEnabled) {

                        p2.a_2.b(activity, adUnitId, FINAL_adRequest, new p2.b_2() {
                            @Override
                            public void a(e2.l_2 loadAdError) {
                                // Clearing the field on failure makes tryShowInterstitial return 1
                                // instead of using a stale object.
                                interstitial = null;
                            }

                            @Override
                            public void b(p2.a_2 interstitialAd_) {

                                // Stores the delivered object so tryShowInterstitial can use it
                                // later, then registers the callbacks below on it.
                                interstitial = interstitialAd_;
                                interstitial.c(new e2.k_2() {

                                    @Override
                                    public void b() {

                                        if(activity != null){

                                            try {
                                                // Finishes the activity 600 ms after this callback,
                                                // posted on the same Handler; the catch ignores any
                                                // failure to post.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        activity.finish();
                                                    }
                                                }, 600L);
                                            }catch (Exception ex){

                                            }
                                        }
                                    }

                                    @Override
                                    public void c(e2.a_2 e) {

                                    }

                                    @Override
                                    public void e() {

                                        // Once this runs the field is null, so tryShowInterstitial
                                        // returns 1 until a later doInBackground run stores a new
                                        // object.
                                        interstitial = null;
                                    }

                                });
                            }
                        });
                    }
                }catch (Exception ex){

                }
            }
        });

        return 1;
    }

    public void disableAds(){

        this.adEnabled = false;
    }

    public void enableAds(){

        this.adEnabled = true;

        // Passes adStateCallback, so a reply with arg1 0 or 1 can overwrite the true just set.
        new RemoteConfigHelper().fetchRemoteConfig(activity, adStateCallback);
    }

    /**
     * Returns 0 only if interstitial and activity are non-null, adEnabled is true, the stored
     * preference is non-zero and interstitial.e returned without throwing. Every other path,
     * including a swallowed exception, returns 1; for example, a preference of 0 gives 1 even with
     * a loaded object.
     */
    public int tryShowInterstitial(){

        boolean bShown = true;

        boolean bMAxShow = false;
        if(null != interstitial && (null != activity) && adEnabled) {

            try {
                SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                long maxShowValue = sharedPref.getLong(activity.getString(R.string.FCMRC_CMTX_7113), 0);
                if (maxShowValue != 0) {
                    bMAxShow = true;
                }

                if(bMAxShow) {
                    interstitial.e(activity);
                    bShown = false;
                }
            }catch (Exception ex){

            }
        }

        if(bShown) return 1;

        return 0;
    }
}
