/*
 * JSON text is fixed at construction; orderId and purchaseDate exist only there, and null strings
 * drop their keys.
 */
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Samsung in-app purchase (not served here): its fields and its JSON.
 */
public final class PurchaseVo {
    private final String itemId;
    private final String purchaseId;
    private final String passThroughParam;
    private final String json;

    public PurchaseVo(String itemId, String purchaseId, String orderId, String passThroughParam, long purchaseDate) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.passThroughParam = passThroughParam;
        try {
            json = new JSONObject().put("mItemId", itemId).put("mPurchaseId", purchaseId).put("mOrderId", orderId)
                    .put("mPassThroughParam", passThroughParam).put("mPurchaseDate", purchaseDate).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    public String getJsonString() {
        return json;
    }
}
