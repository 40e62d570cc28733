// Stand-in for the Play Billing client, under the member names its callers use: the app store answers unpaid (nothing owned, every purchase flow cancelled).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers on the main thread, as the billing service does. Setup succeeds; subscriptions and
 * product details are supported; product details come for every product asked; nothing is owned,
 * so a purchase query lists none and acknowledging or consuming answers not owned; a purchase
 * flow ends cancelled by the user.
 */
public class BillingClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** The builder. */
    public static Builder g(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /** Enables pending purchases. */
        public Builder b() {
            return this;
        }

        /** Sets the purchase update listener. */
        public Builder c(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even when no listener was set, where Play Billing's build throws
         * IllegalArgumentException.
         */
        public BillingClient a() {
            return new BillingClient(listener);
        }
    }

    /** Starts the connection. */
    public void k(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /** Whether a feature is supported: "subscriptions" and "fff" (product details) are. */
    public BillingResult d(String feature) {
        if ("subscriptions".equals(feature) || "fff".equals(feature))
            return new BillingResult(BillingResponseCode.OK, "");
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    /** Queries the owned purchases of one product type: there are none. */
    public void j(QueryPurchasesParams params, PurchasesResponseListener listener) {
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>()));
    }

    /** Queries product details. */
    public void h(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products)
            details.add(new ProductDetails(product.productId, product.productType));
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /** Launches the purchase flow: it opens, and the user cancels it. */
    public BillingResult f(Activity activity, BillingFlowParams params) {
        if (params.productDetailsParams.isEmpty())
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product to buy.");
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase cancelled."), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Acknowledges a purchase: none is owned. */
    public void a(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned: " + params.purchaseToken)));
    }

    /** Consumes a purchase: none is owned. */
    public void b(ConsumeParams params, ConsumeResponseListener listener) {
        mainHandler.post(() -> listener.onConsumeResponse(
                new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned."), params.purchaseToken));
    }
}
