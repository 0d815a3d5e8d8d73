/*
 * Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing), which is not
 * served here: a product of the store, read from its JSON (productId, type, price, price_amount_micros,
 * price_currency_code, title, description, and the optional original_price, original_price_micros,
 * introductoryPrice, introductoryPriceAmountMicros, introductoryPricePeriod, introductoryPriceCycles).
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no getPriceAmountMicros, getPriceCurrencyCode, getSubscriptionPeriod or getFreeTrialPeriod,
 * which Play Billing's SkuDetails offers.
 */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getOriginalPrice() {
        return json.optString("original_price", getPrice());
    }

    public long getOriginalPriceAmountMicros() {
        return json.optLong("original_price_micros", json.optLong("price_amount_micros"));
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getIntroductoryPrice() {
        return json.optString("introductoryPrice");
    }

    public long getIntroductoryPriceAmountMicros() {
        return json.optLong("introductoryPriceAmountMicros");
    }

    public String getIntroductoryPricePeriod() {
        return json.optString("introductoryPricePeriod");
    }

    public int getIntroductoryPriceCycles() {
        return json.optInt("introductoryPriceCycles");
    }
}
