// Stand-in for Play Billing product details, under the member names its callers use; the stand-in store gives every product its own title and prices.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * What the stand-in store sells: an "inapp" product at 0.99, a "subs" product with a monthly
     * plan at 2.99 and a yearly plan at 19.99 (US dollars).
     */
    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        this.title = "Stand-in " + productId;
        // Any type but "subs", null included, gets the one-time offer here; Play Billing returns
        // details only for products set up in the store.
        if ("subs".equals(productType)) {
            oneTimePurchaseOfferDetails = null;
            subscriptionOfferDetails = new ArrayList<>();
            subscriptionOfferDetails.add(new SubscriptionOfferDetails(productId, "monthly", new PricingPhase("$2.99", 2990000L)));
            subscriptionOfferDetails.add(new SubscriptionOfferDetails(productId, "yearly", new PricingPhase("$19.99", 19990000L)));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails("$0.99");
            subscriptionOfferDetails = null;
        }
    }

    /** The description. */
    public String a() {
        // Made from the title and type here; Play Billing gives the description set for the
        // product.
        return title + " (" + productType + ")";
    }

    public OneTimePurchaseOfferDetails b() {
        return oneTimePurchaseOfferDetails;
    }

    /** The product id. */
    public String c() {
        return productId;
    }

    /** The product type, "inapp" or "subs". */
    public String d() {
        return productType;
    }

    /** The subscription offers, null for an "inapp" product. */
    public List<SubscriptionOfferDetails> e() {
        return subscriptionOfferDetails;
    }

    /** The title. */
    public String f() {
        return title;
    }

    @Override
    public String toString() {
        return "ProductDetails{" + productId + ", " + productType + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        /** The formatted price. */
        public String a() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String productId, String basePlanId, PricingPhase phase) {
            this.basePlanId = basePlanId;
            // Readable product and plan ids here; Play Billing's offer token is opaque and must be
            // passed back unchanged.
            this.offerToken = productId + ":" + basePlanId;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        /** The base plan id. */
        public String a() {
            return basePlanId;
        }

        /** The offer id: null, each plan's base offer only. */
        public String b() {
            return null;
        }

        /** The offer tags. */
        public List<String> c() {
            return Collections.emptyList();
        }

        /** The offer token. */
        public String d() {
            return offerToken;
        }

        public PricingPhases e() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> a() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;

        PricingPhase(String formattedPrice, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
        }

        /** The formatted price. */
        public String a() {
            return formattedPrice;
        }

        /** The price in millionths of the currency unit. */
        public long b() {
            return priceAmountMicros;
        }
    }
}
