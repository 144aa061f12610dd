// Stand-in for Google Play Billing: a client that finds no products and never takes payment,
// not the real library.
//
// deliverPurchaseForTest(Purchase) is ONLY for tests: it makes the most recently built client
// report the given purchase to its PurchasesUpdatedListener. Nothing else delivers a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    private static volatile BillingClient lastBuilt;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook only: hands the purchase to the listener of the most recently built client. */
    public static void deliverPurchaseForTest(Purchase purchase) {
        BillingClient client = lastBuilt;
        if (client == null || client.listener == null) return;
        post(() -> client.listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.OK), List.of(purchase)));
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports OK on the main looper without connecting to anything;
        // onBillingServiceDisconnected is never called.
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        post(() -> responseListener.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK),
                new QueryProductDetailsResult(Collections.emptyList())));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
    }

    /**
     * Consume and acknowledge always report OK, for any token or none.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        post(() -> responseListener.onConsumeResponse(
                new BillingResult(BillingResponseCode.OK), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        post(() -> responseListener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.OK)));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            // Builds without a listener or without enablePendingPurchases, both of which make Play
            // Billing's build() throw.
            BillingClient client = new BillingClient(listener);
            lastBuilt = client;
            return client;
        }
    }
}
