// Stand-in for Play Billing product details query parameters, under the member names its callers use: a() builder, Builder.b(products), Builder.a() build; Product.a() builder, b(id), c(type), a() build.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = products;
    }

    public static Builder a() {
        return new Builder();
    }

    public static final class Builder {
        private final List<Product> products = new ArrayList<>();

        public Builder b(List<Product> products) {
            this.products.clear();
            this.products.addAll(products);
            return this;
        }

        /**
         * Accepts an empty list here; Play Billing throws IllegalArgumentException on an empty or
         * mixed-type list.
         */
        public QueryProductDetailsParams a() {
            return new QueryProductDetailsParams(new ArrayList<>(products));
        }
    }

    public static final class Product {
        final String productId;
        final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder a() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;
            private String productType;

            public Builder b(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder c(String productType) {
                this.productType = productType;
                return this;
            }

            /**
             * Null id or type passes here; Play Billing throws when either is missing.
             */
            public Product a() {
                return new Product(productId, productType);
            }
        }
    }
}
