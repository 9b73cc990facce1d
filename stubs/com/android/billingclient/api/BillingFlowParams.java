package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's purchase request (BillingFlowParams), see
 * BillingClient.
 */
public class BillingFlowParams {

    final SkuDetails skuDetails;

    BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builder of a purchase request. */
    public static class Builder {

        private SkuDetails skuDetails;

        Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails);
        }
    }
}
