package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing library's listener for the outcome of a billing flow
 * (PurchasesUpdatedListener), see BillingClient.
 */
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
