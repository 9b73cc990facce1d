/*
 * Lists the app's in-app products from Google Play. For each one it shows the price, or the end
 * date if a purchase is still valid, and its basket button starts the purchase flow. Once the
 * billing connection is set up, loadSkus fetches product details and then purchase history,
 * consumes every purchase it finds, and sends a local broadcast. The receiver then calls
 * refreshSkuList, which pairs each product with its purchase record and posts addSkuView for it on
 * the UI thread. Product and history lists are static, two loaded flags gate the broadcast, and a
 * five-second timer restarts the screen once if the list is not built by then.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import ads.AdsInitializer;
import app.data.LicenseChecker;
import app.data.UiUtils;

public class PurchaseProdAct extends Activity {

    private BillingClient billingClient;
    /**
     * Static, so shared by every instance of this screen. It is cleared at the start of each
     * loadSkus and then replaced by the details query callback.
     */
    private static List<SkuDetails> skuDetailsList;
    /**
     * Set false when a reload starts and true when the details query answers. The refresh
     * broadcast is sent only once both this flag and purchaseHistoryLoaded are true.
     */
    private static boolean skuDetailsLoaded;
    /**
     * Replaced by the history callback, which substitutes an empty list when the library returns
     * null.
     */
    private static List<PurchaseHistoryRecord> purchaseHistoryList;
    private static boolean purchaseHistoryLoaded;
    private Handler handler;
    /**
     * Each row's button takes the next id, so the first row gets 2019. The id must be unique
     * because each row's text column is placed LEFT_OF its own button.
     */
    private int nextButtonId = 2018;
    private LocalBroadcastManager broadcastManager;
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    /**
     * Nonzero while an automatic reload is pending. refreshSkuList sets it back to 0, so the
     * timer's onFinish then does nothing.
     */
    private long lastReloadTime = 0;
    private CountDownTimer timer;

    /**
     * Builds one row for a product and appends it to the sku_list container; because it touches
     * views, it is only called through handler.post. rcd is the purchase record matched to this
     * SKU, or null when none matched.
     */
    private synchronized void addSkuView(SkuDetails skuDetails, String sku, PurchaseHistoryRecord rcd) {
        ImageButton imageButton;

        skuDetails.getSku();

        TextView titleTV = new TextView(getApplicationContext());
        UiUtils.applyTextStyle(getApplicationContext(),titleTV, R.style.dataForm_labelStyle);
        titleTV.setTextColor(UiUtils.getThemeColor(this, R.attr.textWhiteColor));
        titleTV.setText(skuDetails.getTitle());

        TextView priceTV = new TextView(getApplicationContext());
        UiUtils.applyTextStyle(getApplicationContext(),priceTV, R.style.dataForm_labelStyle);
        priceTV.setTextColor(UiUtils.getThemeColor(this, R.attr.textBlueColor));
        priceTV.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
        priceTV.setText(getString(R.string.text_PriceC)+"  "+skuDetails.getPrice());

        // expiry date
        String date = "";
        // Without a record the date stays empty, but toDateTV is added only when a record exists
        // and is not expired, so the empty value never reaches the screen.
        if (rcd != null) {
            date =  LicenseChecker.getExpiryDate(this, sku, rcd.getPurchaseTime());
        }

        TextView toDateTV = new TextView(getApplicationContext());
        UiUtils.applyTextStyle(getApplicationContext(),toDateTV, R.style.dataForm_labelStyle);
        toDateTV.setTextColor(UiUtils.getThemeColor(this, R.attr.textGreenColor));
        toDateTV.setText(getString(R.string.text_ToDateC)+"  "+date);
        toDateTV.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

        // Incremented before use, so paramsLinLayout below can refer to this row's button by the
        // same value.
        nextButtonId++;
        imageButton = new ImageButton(getApplicationContext());
        imageButton.setId(nextButtonId);
        // Theme numbers below 4 use one basket icon and higher numbers use the other.
        if (UiUtils.getSavedTheme(this) < 4) {
            imageButton.setImageResource(R.drawable.ic_shop_basket);
        } else {
            imageButton.setImageResource(R.drawable.ic_shop_basket_thl);
        }
        imageButton.setBackgroundResource(UiUtils.getThemeResourceId(this,R.attr.actFotterBtnBg));
        imageButton.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));


        LicenseChecker licenseChecker = new LicenseChecker();
        // A click listener is attached only when nothing was bought or the purchase has expired. A
        // still-valid product keeps a button without a listener, and that button is also disabled
        // below.
        if (rcd == null || licenseChecker.isExpired(sku, rcd.getPurchaseTime())) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    // The purchase result arrives later in purchasesUpdatedListener, not through
                    // this return value.
                    BillingResult responseCode = billingClient.launchBillingFlow(PurchaseProdAct.this, billingFlowParams);
                    responseCode.getResponseCode();
                }
            });
        }


        // Layout
        LinearLayout.LayoutParams linLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                ,LinearLayout.LayoutParams.WRAP_CONTENT);
        linLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0,
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

        LinearLayout linLayout = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams linLayoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                ,LinearLayout.LayoutParams.WRAP_CONTENT);
        linLayout.setLayoutParams(linLayoutParams2);
        linLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout relLayout = new  RelativeLayout(getApplicationContext());
        relLayout.setBackgroundColor(0x44AAAAAA);
        RelativeLayout.LayoutParams paramstv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        relLayout.setLayoutParams(paramstv);
        relLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

        RelativeLayout.LayoutParams paramsLinLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsLinLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramsLinLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        // Keeps the title and price column from running under the button, which is aligned to the
        // right edge.
        paramsLinLayout.addRule(RelativeLayout.LEFT_OF, nextButtonId);

        RelativeLayout.LayoutParams paramsBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paramsBtn.addRule(RelativeLayout.CENTER_VERTICAL);

        linLayout.addView(titleTV, linLayoutParams2);
        // A valid purchase shows its end date instead of the price. Its time is also written to
        // preferences again, so the stored value is refreshed from the history record each time
        // the list is built.
        if (rcd != null && !licenseChecker.isExpired(sku, rcd.getPurchaseTime())) {
            linLayout.addView(toDateTV, linLayoutParams2);
            imageButton.setEnabled(false);
            savePurchaseTime(sku, rcd.getPurchaseTime());
        } else {
            linLayout.addView(priceTV, linLayoutParams2);
        }
        relLayout.addView(linLayout, paramsLinLayout);
        relLayout.addView(imageButton, paramsBtn);
        LinearLayout skuListHolder = findViewById(R.id.sku_list);
        skuListHolder.addView(relLayout, linLayoutParams);
    }

    /**
     * The action is the package name plus ".pu", the same action the receiver's filter in onCreate
     * listens for. Nothing is sent until onCreate has set broadcastManager.
     */
    private void sendRefreshBroadcast() {
        if (broadcastManager != null) {
            Intent intent = new Intent();
            intent.setAction(getPackageName() + ".pu");
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Runs when the refresh broadcast arrives, after both static lists are filled. For each
     * product it takes the first history record whose SKUs all equal the product's SKU, then posts
     * a row with that record, or with null when none matches.
     */
    private synchronized void refreshSkuList() {
        PurchaseHistoryRecord ph = null;
        Calendar cal = Calendar.getInstance();
        LicenseChecker licenseChecker = new LicenseChecker();

        for (int i1 = 0; i1 < skuDetailsList.size(); i1++) {
            final SkuDetails skuDetails = skuDetailsList.get(i1);

            ph = null;

            // If user has bought code, decide is it still valid
            for (int i2 = 0; i2 < purchaseHistoryList.size(); i2++) {
                Iterator<String> avS = purchaseHistoryList.get(i2).getSkus().iterator();
                // A record is rejected as soon as any of its SKUs differs. A record holding only
                // this SKU matches; one that also holds other SKUs never does.
                boolean badSku = false;
                while (avS.hasNext()) {
                    if (!avS.next().equals(skuDetails.getSku())) {
                        badSku = true;
                    }
                }
                // if found valid purchased SKU in purchased product list
                if (!badSku) {
                    ph = purchaseHistoryList.get(i2);
                    cal.setTimeInMillis(purchaseHistoryList.get(i2).getPurchaseTime());
                    cal.setTimeInMillis(ph.getPurchaseTime());
                    break;
                }
            }
            final PurchaseHistoryRecord historyRecord = ph;

            // Rows are posted in list order, so they appear in the order the details query
            // returned them.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    addSkuView(skuDetails, skuDetails.getSku(), historyRecord);
                }
            });
        }

        // Posted after all the rows, so the progress panel is hidden only once every row has been
        // queued.
        handler.post(new Runnable(){
            @Override
            public void run() {
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
            }
        });
        // Cancels the pending automatic restart, since the list has now been built.
        lastReloadTime = 0; // clear reload timer
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Starts a full reload: it clears the shown rows, checks the network, resets both static lists
     * and flags, then chains the details query and the history query. No rows are built here; that
     * waits for the broadcast sent at the end of the chain.
     */
    private synchronized void loadSkus() {
        // Reload list of in-app products from server

        handler.post(new Runnable(){
            @Override
            public void run() {
                LinearLayout list = findViewById(R.id.sku_list);
                list.removeAllViews();
                findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
            }
        });

        // check internet connection
        if (AdsInitializer.getConnectionType(this) == 0) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.progress_spinner_tv)).setText(getString(R.string.text_NoNetworkConn));
                    ((TextView) findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);
                }
            });
            return;
        } else {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.progress_spinner_tv)).setText("");
                    ((TextView) findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE);
                    findViewById(R.id.progress_spinner).setVisibility(View.VISIBLE);
                }
            });
        }


        // Reset before the queries, so a broadcast can only follow answers from this reload.
        skuDetailsLoaded = false;
        purchaseHistoryLoaded = false;
        // Clear SKU list - before reload from Google Play
        if (skuDetailsList != null) {
            skuDetailsList.clear();
        }
        if (purchaseHistoryList != null) {
            purchaseHistoryList.clear();
        }

        LicenseChecker licenseChecker = new LicenseChecker();
        List<String> productList = licenseChecker.getProductList();

        // List of in-app products
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Asks only for one-time in-app products, using the ids LicenseChecker supplies.
        params.setSkusList(productList).setType(BillingClient.SkuType.INAPP);

        // Load in-app SKU details
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult,
                            List<SkuDetails> skuDetailsListTemp) {
                        // The library's list is kept as returned, including a null value.
                        skuDetailsList = skuDetailsListTemp;
                        if (skuDetailsListTemp != null) {
                            for (SkuDetails skuDetails : skuDetailsListTemp) {
                            }
                        }
                        skuDetailsLoaded = true;
                        // Load purchase histories
                        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                                  List<PurchaseHistoryRecord> list) {
                                // On these three service errors, the progress panel is hidden, a
                                // message is shown, purchaseHistoryLoaded stays false, and no rows
                                // are built. If the reload timer is running, it can still restart
                                // the screen.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
                                    handler.post(new Runnable(){
                                        @Override
                                        public void run() {
                                            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
                                        }
                                    });
                                    UiUtils.showTimedMessage(PurchaseProdAct.this, getString(R.string.text_ServerProblem_TryLater));
                                } else {
                                    if (list == null) {
                                        purchaseHistoryList = new ArrayList<>();
                                    } else {
                                        purchaseHistoryList = list;
                                    }
                                    if (list != null) {
                                        list.isEmpty();
                                    }
                                    // Every record in the history is consumed again, one call per
                                    // SKU. consumeAsync answers later, and the refresh below does
                                    // not wait for it.
                                    Iterator<PurchaseHistoryRecord> phrIterator = purchaseHistoryList.iterator();

                                    // If user has bought code, decide is it still valid
                                    while (phrIterator.hasNext()) {
                                        PurchaseHistoryRecord ph = phrIterator.next();
                                        Iterator<String> avS = ph.getSkus().iterator();
                                        while (avS.hasNext()) {
                                            String sku = avS.next();
                                            handlePurchase(ph.getPurchaseToken(), sku, ph.getPurchaseTime());
                                        }
                                    }
                                    // Any other response code, including errors other than the
                                    // three above, is treated as a loaded history.
                                    purchaseHistoryLoaded = true;
                                    if (skuDetailsLoaded) {
                                        sendRefreshBroadcast();
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Stores the purchase time in milliseconds under the SKU, in the preferences file named after
     * the package. commit writes synchronously, so the value is saved when this returns.
     */
    private synchronized void savePurchaseTime(String productSku, long purchaseTime) {
        SharedPreferences prefsD = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = prefsD.edit();
        prefsEditor.putLong(productSku, purchaseTime);
        prefsEditor.commit();
    }

    /**
     * Starts a five-second countdown whose ticks do nothing. When it ends while lastReloadTime is
     * still set, it presses the reload button, which restarts the screen.
     */
    private void startReloadTimer() {
        lastReloadTime = System.currentTimeMillis();
        timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }
            @Override
            public void onFinish() {
                if (lastReloadTime != 0) {
                    findViewById(R.id.reload_btn).callOnClick();
                }
            }
        };
        timer.start();
    }

    /**
     * Passed to startConnection in onCreate. The product load starts only when setup answers OK,
     * and nothing here reconnects after a disconnect.
     */
    private final BillingClientStateListener billingStateListener =
            new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        loadSkus();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            };

    private final PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(
                        BillingResult billingResult,
                        List<Purchase> purchases) {

                    // Each SKU of each new purchase is consumed and recorded, then the whole list
                    // is reloaded so the bought product shows its date. A cancelled or failed
                    // purchase changes nothing here.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && purchases != null) {
                        for (Purchase purchase : purchases) {
                            // Iterate SKUS
                            Iterator<String> iterator = purchase.getSkus().iterator();
                            while (iterator.hasNext()) {
                                String sku = iterator.next();
                                handlePurchase(purchase.getPurchaseToken(), sku, purchase.getPurchaseTime());
                            }
                        }
                        loadSkus();
                    } else {
                        billingResult.getResponseCode();
                    }
                }
            };

    /**
     * Consumes a purchase by its token so the product can be bought again. On success it stores
     * the purchase time, but only when the SKU is non-empty and LicenseChecker does not count it
     * as expired. Returns at once when there is no billing client.
     */
    synchronized void handlePurchase(String purchaseToken, String sku, long purchaseTime) {
        if (billingClient == null) return;

        // Consume the purchase.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Consumed - store purchase time of a still valid SKU
                    LicenseChecker licenseChecker = new LicenseChecker();
                    // An expired purchase is still consumed, but its time is not stored.
                    if (sku != null && !sku.isEmpty()) {
                        if (!licenseChecker.isExpired(sku, purchaseTime)) {
                            savePurchaseTime(sku, purchaseTime);
                        }
                    }
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.purchases_act);

        // Created on the main thread, so runnables posted from the billing callbacks run on the UI
        // thread.
        handler = new Handler();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        filter = new IntentFilter(getPackageName() + ".pu");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshSkuList();
            }
        };
        // Stays registered until onDestroy unregisters it.
        broadcastManager.registerReceiver(receiver, filter);

        findViewById(R.id.reload_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a 300 ms delay, the screen finishes with RESULT_OK and starts a fresh copy
                // of itself without a transition animation. The "rst" extra marks the copy so it
                // does not start the reload timer again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PurchaseProdAct.this.setResult(RESULT_OK);
                        finish();
                        final PurchaseProdAct currAct;
                        Intent intent = new Intent(currAct = PurchaseProdAct.this, currAct.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("rst", 1);
                        PurchaseProdAct.this.startActivity(intent);
                        PurchaseProdAct.this.overridePendingTransition(0, 0);
                    }
                }, 300);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Create Google Play Billing Library instance
        billingClient = BillingClient.newBuilder(PurchaseProdAct.this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // Start connection
        billingClient.startConnection(billingStateListener);
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchases) {
                    }
                });
        // One reload while the store does not answer: the restarted screen ("rst") sets no timer.
        if (getIntent().getIntExtra("rst", 0) == 0)
            startReloadTimer();
    }


    /**
     * Cancels the timer so it cannot press the reload button of a finished screen, then
     * unregisters the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (timer != null) timer.cancel();
        } catch (Exception ignored) {}

        try {
            if (receiver != null) broadcastManager.unregisterReceiver(receiver);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Apart from the purchases query, only the network message is updated; the product list is not
     * reloaded on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (this.billingClient != null) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult,
                                                             List<Purchase> purchases) {
                        }
                    });
        }

        // check internet connection
        if (AdsInitializer.getConnectionType(this) == 0) {
            ((TextView) findViewById(R.id.progress_spinner_tv)).setText(getString(R.string.text_NoNetworkConn));
            ((TextView) findViewById(R.id.progress_spinner_tv)).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.progress_spinner_tv)).setText("");
            ((TextView) findViewById(R.id.progress_spinner_tv)).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Cancelling the timer here means a screen left within five seconds is not restarted when it
     * comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception ignored) {}
    }
}
