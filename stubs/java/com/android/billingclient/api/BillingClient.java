// Stand-in for Google Play Billing (no store here). The connection succeeds and the subscription
// "ad_remove_all" is offered, but nothing is bought: a billing flow ends with USER_CANCELED.
// Only a test's own call to setTestPurchase records a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    static final String OFFERED_SUBSCRIPTION = "ad_remove_all";

    private static Purchase purchase;

    /** For tests only: records a purchase of the subscription sku, or clears it with null. */
    public static void setTestPurchase(String sku) {
        // Static, so one recorded purchase serves every client in the process until set again.
        purchase = sku == null ? null : new Purchase(sku);
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always reports OK and onBillingServiceDisconnected is never called, where
                // the real client can fail or lose the connection.
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (purchase != null && SkuType.SUBS.equals(skuType)) {
            list.add(purchase);
        }
        return new Purchase.PurchasesResult(list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (SkuType.SUBS.equals(params.type) && params.skus.contains(OFFERED_SUBSCRIPTION)) {
            details.add(new SkuDetails(OFFERED_SUBSCRIPTION));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    /**
     * No purchase screen is shown: OK comes back at once and then USER_CANCELED is posted unless a
     * test purchase has the sku, where the real flow waits on the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase bought = purchase != null && purchase.getSkus().contains(params.skuDetails.getSku()) ? purchase : null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bought != null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(bought));
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        if (purchase != null && purchase.getPurchaseToken().equals(params.purchaseToken)) {
            purchase.acknowledged = true;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }
}
