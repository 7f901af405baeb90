// Stand-in for Google Play Billing (no store here): a subscription purchase recorded by a test.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final ArrayList<String> skus = new ArrayList<>();
    private final String purchaseToken = UUID.randomUUID().toString();
    boolean acknowledged;

    Purchase(String sku) {
        skus.add(sku);
    }

    public int getPurchaseState() {
        // Always PURCHASED, never PENDING as a real purchase can be.
        return PurchaseState.PURCHASED;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Fixed true, where a real purchase reports its renewal state.
     */
    public boolean isAutoRenewing() {
        return true;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("productId", skus.get(0)).put("purchaseToken", purchaseToken)
                    .put("acknowledged", acknowledged).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
