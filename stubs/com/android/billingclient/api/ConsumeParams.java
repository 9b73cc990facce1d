package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's consume request (ConsumeParams), see BillingClient.
 */
public class ConsumeParams {

    final String purchaseToken;

    ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builder of a consume request. */
    public static class Builder {

        private String purchaseToken;

        Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }
}
