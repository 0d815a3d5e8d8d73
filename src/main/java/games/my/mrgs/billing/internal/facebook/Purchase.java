/*
 * Wraps one purchase JSON object by reference and reads each field on demand. Every getter
 * re-reads the object, so it reflects any change made through getOriginalPurchase.
 */
package games.my.mrgs.billing.internal.facebook;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

/**
 * A purchase of the cloud game's store, read from its JSON.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Purchase {
    private final JSONObject json;

    private Purchase(@NonNull JSONObject json) {
        this.json = json;
    }

    @NonNull
    public static Purchase from(@NonNull JSONObject json) {
        return new Purchase(json);
    }

    public String getSku() {
        // optString gives "" for a missing key, so callers check for empty strings rather than
        // null; the same holds for the other string getters.
        return json.optString("productID");
    }

    public String getPaymentId() {
        return json.optString("paymentID");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getSignedRequest() {
        return json.optString("signedRequest");
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }

    /**
     * A plain decimal ("0.99"), or "" when the store gave none.
     */
    public String getPrice() {
        return json.optString("priceAmount");
    }

    public String getCurrency() {
        return json.optString("priceCurrencyCode");
    }

    public boolean isConsumed() {
        // A missing isConsumed reads as false, so such a purchase counts as unconsumed.
        return json.optBoolean("isConsumed");
    }

    @NonNull
    public JSONObject getOriginalPurchase() {
        return json;
    }
}
