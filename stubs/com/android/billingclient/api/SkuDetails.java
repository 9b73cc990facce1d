package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing library's product details (SkuDetails), see BillingClient. With
 * no store catalogue, a product is known by its SKU alone: that is its title, and it has no
 * price.
 */
public class SkuDetails {

    private final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    /** The formatted price; empty, as there is no price list. */
    public String getPrice() {
        return "";
    }
}
