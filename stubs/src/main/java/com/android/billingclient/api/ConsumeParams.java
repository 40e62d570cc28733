// Stand-in for Play Billing consume parameters, under the member names its callers use: b() builder, Builder.b(token), Builder.a() build.
package com.android.billingclient.api;

public final class ConsumeParams {
    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams a() {
            // Builds even with no token set, giving null; Play Billing's build throws
            // IllegalArgumentException here.
            return new ConsumeParams(purchaseToken);
        }
    }
}
