/*
 * Copies the catalogue entry's fields into BillingProduct; a missing text key is read as an empty
 * string.
 */
package games.my.mrgs.billing.internal.facebook;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

/**
 * A product of the cloud game's catalogue (productID, title, description, price, priceAmount,
 * priceCurrencyCode), with the MRGS type the game requested it under ("cons" when none).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Product extends BillingProduct {

    public Product(@NonNull JSONObject json, @Nullable String type) {
        super(json.optString("productID"));
        title = json.optString("title");
        description = json.optString("description");
        price = json.optString("price");
        currency = json.optString("priceCurrencyCode");
        if (json.has("priceAmount")) {
            // Scales the decimal price to micros and rounds away floating-point error: 0.99 times
            // 1_000_000 is 989999.99… as a double, which rounds to 990000.
            priceMicros = Long.toString(Math.round(json.optDouble("priceAmount") * 1_000_000));
        }
        // An empty or null type leaves the type that BillingProduct already holds.
        if (MRGSStringUtils.isNotEmpty(type)) {
            this.type = type;
        }
    }
}
