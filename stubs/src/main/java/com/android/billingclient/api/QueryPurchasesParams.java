// Stand-in for Play Billing purchase query parameters, under the member names its callers use: a() builder, Builder.b(product type), Builder.a() build.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder b(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * Null type passes here; Play Billing's build throws without one.
         */
        public QueryPurchasesParams a() {
            return new QueryPurchasesParams(productType);
        }
    }
}
