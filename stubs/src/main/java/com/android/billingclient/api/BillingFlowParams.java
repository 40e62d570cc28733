// Stand-in for Play Billing purchase flow parameters, under the member names its callers use (a() builders and build, b/c setters, f(int) replacement mode).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> productDetailsParams;
    final SubscriptionUpdateParams subscriptionUpdateParams;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParams, SubscriptionUpdateParams subscriptionUpdateParams) {
        this.productDetailsParams = productDetailsParams;
        this.subscriptionUpdateParams = subscriptionUpdateParams;
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private final List<ProductDetailsParams> productDetailsParams = new ArrayList<>();
        private SubscriptionUpdateParams subscriptionUpdateParams;

        /** Sets the products to buy. */
        public Builder b(List<ProductDetailsParams> productDetailsParams) {
            this.productDetailsParams.clear();
            this.productDetailsParams.addAll(productDetailsParams);
            return this;
        }

        /** Sets the subscription that the purchase replaces. */
        public Builder c(SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }

        /**
         * Builds with an empty product list, which Play Billing's build refuses with
         * IllegalArgumentException; here an empty list is only caught when BillingClient.f returns
         * DEVELOPER_ERROR.
         */
        public BillingFlowParams a() {
            return new BillingFlowParams(new ArrayList<>(productDetailsParams), subscriptionUpdateParams);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails productDetails;
        final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            /** Sets the product. */
            public Builder c(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /** Sets the subscription offer's token. */
            public Builder b(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            /**
             * Nothing is checked here; Play Billing's build throws when the product is missing, or
             * when a subscription product has no offer token.
             */
            public ProductDetailsParams a() {
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }

    public static final class SubscriptionUpdateParams {
        final String oldPurchaseToken;
        final int replacementMode;

        private SubscriptionUpdateParams(String oldPurchaseToken, int replacementMode) {
            this.oldPurchaseToken = oldPurchaseToken;
            this.replacementMode = replacementMode;
        }

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private String oldPurchaseToken;
            private int replacementMode;

            /** Sets the replacement mode. */
            public Builder f(int replacementMode) {
                this.replacementMode = replacementMode;
                return this;
            }

            /** Sets the purchase token of the subscription being replaced. */
            public Builder b(String oldPurchaseToken) {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            /**
             * Accepts a missing old purchase token, which Play Billing's build rejects with an
             * exception.
             */
            public SubscriptionUpdateParams a() {
                return new SubscriptionUpdateParams(oldPurchaseToken, replacementMode);
            }
        }
    }
}
