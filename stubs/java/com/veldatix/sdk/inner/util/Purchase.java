// Billing stand-in: an owned in-app purchase with its purchase JSON (unsigned: no key).
package com.veldatix.sdk.inner.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String sku, orderId, developerPayload, purchaseData;

    Purchase(String sku, String orderId, String developerPayload, String token) {
        this.sku = sku;
        this.orderId = orderId;
        this.developerPayload = developerPayload;
        try {
            // Google Play's purchase JSON also carries packageName, purchaseTime and
            // purchaseState.
            purchaseData = new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        // Always empty; Google Play signs purchase data.
        return "";
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase: " + purchaseData;
    }
}
