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
 * product details are supported; product details come for every product asked; a purchase query
 * lists the owned purchases of that type, of which there are none unless a test adds one; a
 * purchase flow ends cancelled by the user.
 */
public class BillingClient {
    private static final List<Purchase> ownedInApp = new ArrayList<>();
    private static final List<Purchase> ownedSubscriptions = new ArrayList<>();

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

    /** For tests only: the store records the purchase as owned, under "inapp" or "subs". */
    public static void addOwnedPurchase(String productType, Purchase purchase) {
        synchronized (ownedInApp) {
            ("subs".equals(productType) ? ownedSubscriptions : ownedInApp).add(purchase);
        }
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

    /** Queries the owned purchases of one product type. */
    public void j(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned;
        synchronized (ownedInApp) {
            owned = new ArrayList<>("subs".equals(params.productType) ? ownedSubscriptions : ownedInApp);
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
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

    /** Acknowledges an owned purchase. */
    public void a(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = findOwned(params.purchaseToken, false);
        if (purchase != null) purchase.acknowledge();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(purchase != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.")));
    }

    /** Consumes an owned purchase: the store no longer lists it. */
    public void b(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = findOwned(params.purchaseToken, true);
        mainHandler.post(() -> listener.onConsumeResponse(purchase != null
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned."), params.purchaseToken));
    }

    private static Purchase findOwned(String purchaseToken, boolean remove) {
        synchronized (ownedInApp) {
            for (List<Purchase> owned : List.of(ownedInApp, ownedSubscriptions))
                for (Purchase purchase : owned)
                    if (purchase.e() != null && purchase.e().equals(purchaseToken)) {
                        if (remove) owned.remove(purchase);
                        return purchase;
                    }
        }
        return null;
    }
}
