package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's listener for the end of a consume
 * (ConsumeResponseListener), see BillingClient.
 */
public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
