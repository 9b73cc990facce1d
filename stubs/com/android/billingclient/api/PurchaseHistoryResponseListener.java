package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing library's listener for the purchase history
 * (PurchaseHistoryResponseListener), see BillingClient.
 */
public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records);
}
