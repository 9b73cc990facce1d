package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Stand-in for the Play Billing library's owned purchase (Purchase), see BillingClient.
 */
public class Purchase {

    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;

    Purchase(String sku, String purchaseToken, long purchaseTime) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public ArrayList<String> getSkus() {
        // Always one SKU here, while the library's list can hold several.
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Purchase time in ms since the epoch. */
    public long getPurchaseTime() {
        return purchaseTime;
    }
}
