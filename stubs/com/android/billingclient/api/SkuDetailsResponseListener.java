package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Play Billing library's listener for the product details
 * (SkuDetailsResponseListener), see BillingClient.
 */
public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
