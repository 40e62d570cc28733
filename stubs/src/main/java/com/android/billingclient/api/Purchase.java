// Stand-in for a Play Billing purchase, under the member names its callers use: a() order id, b() JSON, c() product ids, d() state, e() token, f() signature, g() acknowledged.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Read from its JSON: "orderId", "productIds" (an array) or "productId", "purchaseState" (a
 * {@link PurchaseState} value, PURCHASED when absent), "purchaseToken" and "acknowledged".
 * The app only receives purchases that a test added with BillingClient.addOwnedPurchase.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String orderId;
    private final List<String> productIds = new ArrayList<>();
    private final int purchaseState;
    private final String purchaseToken;
    private boolean acknowledged;

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        JSONObject json = new JSONObject(originalJson);
        orderId = json.optString("orderId", null);
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) productIds.add(ids.getString(i));
        } else if (json.has("productId")) {
            productIds.add(json.getString("productId"));
        }
        purchaseState = json.optInt("purchaseState", PurchaseState.PURCHASED);
        purchaseToken = json.optString("purchaseToken", null);
        acknowledged = json.optBoolean("acknowledged", false);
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

    void acknowledge() {
        acknowledged = true;
    }
}
