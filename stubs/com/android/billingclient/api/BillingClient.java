/*
 * Clients ignore the context, always connect with OK and never report a lost connection, and the
 * builder validates nothing, unlike the library.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Play Billing library's client (BillingClient, v4 API). It connects to a store
 * that holds no purchases for this device and has no price list: products are answered with
 * their SKU only, a billing flow cannot reach the store, and the app stays unpaid. Only a test's
 * own call (addPurchaseForTest) puts a purchase on the account. Answers come on the main thread.
 */
public class BillingClient {

    /** Product types. */
    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    /** Response codes of BillingResult. */
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** The device's store account: purchases still owned (not consumed), and all ever made. */
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> history = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: records an in-app purchase of the SKU on the account, as the store would. */
    public static void addPurchaseForTest(String sku, long purchaseTime) {
        String token = UUID.randomUUID().toString();
        synchronized (owned) {
            owned.add(new Purchase(sku, token, purchaseTime));
            history.add(new PurchaseHistoryRecord(sku, token, purchaseTime));
        }
    }

    /** For tests only: empties the account again. */
    public static void clearPurchasesForTest() {
        synchronized (owned) {
            owned.clear();
            history.clear();
        }
    }

    /**
     * Setup always finishes with OK and onBillingServiceDisconnected is never called here. The
     * library can report setup failures and calls that method when its service connection drops.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    /** The purchases of the type still owned on the account. */
    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> result = new ArrayList<>();
                if (SkuType.INAPP.equals(skuType)) {
                    synchronized (owned) {
                        result.addAll(owned);
                    }
                }
                listener.onQueryPurchasesResponse(result(), connected ? result : null);
            }
        });
    }

    /** One product per SKU asked for, known by its SKU alone: there is no price list here. */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> result = null;
                if (connected) {
                    result = new ArrayList<>();
                    for (String sku : params.skus) {
                        result.add(new SkuDetails(sku, params.skuType));
                    }
                }
                listener.onSkuDetailsResponse(result(), result);
            }
        });
    }

    /** Every purchase of the type made on the account, consumed or not. */
    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<PurchaseHistoryRecord> result = null;
                if (connected) {
                    result = new ArrayList<>();
                    if (SkuType.INAPP.equals(skuType)) {
                        synchronized (owned) {
                            result.addAll(history);
                        }
                    }
                }
                listener.onPurchaseHistoryResponse(result(), result);
            }
        });
    }

    /**
     * The store's purchase screen cannot be reached here, so no purchase is made: the answer,
     * also given to the purchases listener, is SERVICE_UNAVAILABLE.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult billingResult = connected
                ? new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE) : result();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(billingResult, null);
            }
        });
        return billingResult;
    }

    /** Consumes an owned purchase, found by its token. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int code = connected ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.SERVICE_DISCONNECTED;
                if (connected) {
                    synchronized (owned) {
                        for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
                            if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                                it.remove();
                                code = BillingResponseCode.OK;
                                break;
                            }
                        }
                    }
                }
                listener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
            }
        });
    }

    /** OK once connected, SERVICE_DISCONNECTED before. */
    private BillingResult result() {
        return new BillingResult(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /** Builder of a billing client. */
    public static class Builder {

        private PurchasesUpdatedListener listener;

        Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** No purchase here is ever pending, so there is nothing to enable. */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * No check here, unlike the library's v4 builder, which throws IllegalArgumentException
         * when no listener was set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
