package com.huawei.hms.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Huawei in-app purchase's data (not served here): its fields, its JSON and the
 * store's signature of that JSON.
 */
public final class PurchaseData {
    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final String developerPayload;
    private final String json;

    PurchaseData(String productId, String orderId, String purchaseToken, String developerPayload, long purchaseTime) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
        try {
            // Only these fields; HMS purchase data also carries fields such as purchaseState, kind
            // and packageName, which code reading this JSON will not find here.
            json = new JSONObject().put("productId", productId).put("orderId", orderId)
                    .put("purchaseToken", purchaseToken).put("developerPayload", developerPayload)
                    .put("purchaseTime", purchaseTime).put("quantity", 1).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getInAppPurchaseData() {
        return json;
    }

    public String getInAppDataSignature() {
        return IapClient.sign(json);
    }
}
