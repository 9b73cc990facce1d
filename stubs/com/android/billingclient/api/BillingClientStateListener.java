package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's listener for the connection's state
 * (BillingClientStateListener), see BillingClient.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
