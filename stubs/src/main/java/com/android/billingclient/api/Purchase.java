// Stand-in for a Play Billing purchase, under the member names its callers use: a() order id, b() JSON, c() product ids, d() state, e() token, f() signature, g() acknowledged.
package com.android.billingclient.api;

import java.util.List;

/**
 * The purchase as the app reads it. The stand-in store owns nothing, so it never hands one out.
 */
public class Purchase {
    /**
     * Nothing sets these, so getters give null, 0 or false; Play Billing fills them from purchase
     * JSON.
     */
    private String originalJson;
    private String signature;
    private String orderId;
    private List<String> productIds;
    private int purchaseState;
    private String purchaseToken;
    private boolean acknowledged;

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public String a() {
        return orderId;
    }

    public String b() {
        return originalJson;
    }

    public List<String> c() {
        return productIds;
    }

    public int d() {
        return purchaseState;
    }

    public String e() {
        return purchaseToken;
    }

    public String f() {
        return signature;
    }

    public boolean g() {
        return acknowledged;
    }
}
