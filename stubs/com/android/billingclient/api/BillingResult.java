package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's result of a call (BillingResult), see BillingClient.
 */
public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** One of BillingClient.BillingResponseCode. */
    public int getResponseCode() {
        return responseCode;
    }
}
