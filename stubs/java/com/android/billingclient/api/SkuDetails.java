// Stand-in for Google Play Billing (no store here): the offered subscription.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku + " (subscription)";
    }
}
