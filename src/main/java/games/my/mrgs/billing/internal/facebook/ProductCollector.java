/*
 * Fetches the whole catalogue, then keeps only the entries whose productID was requested, building
 * a Product for each with its requested type. A store error goes to onFailed; everything else,
 * even an empty list, goes to onSuccess.
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.facebook.FacebookRequestError;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The requested products that the cloud game's catalogue holds, each typed by the group it was requested under.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ProductCollector implements Collector<List<Product>> {
    private final Context context;
    private final MRGSBankProductsRequest request;

    public ProductCollector(@NonNull Context context, @NonNull MRGSBankProductsRequest request) {
        this.context = context;
        this.request = request;
    }

    @Override
    public void collect(@NonNull ResultCallback<List<Product>> callback) {
        InAppPurchaseLibrary.getCatalog(context, null, response -> {
            final FacebookRequestError error = response.getError();
            if (error != null) {
                callback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
                return;
            }
            // Maps each SKU to its type from the request's pairs; if a SKU is listed twice, the
            // later type wins.
            final Map<String, String> types = new HashMap<>();
            for (MRGSPair<String, String> item : request.getItems()) {
                types.put(item.first, item.second);
            }
            final List<Product> products = new ArrayList<>();
            final JSONArray catalog = response.getJSONArray();
            // A null catalogue array ends the loop at once, giving an empty list.
            for (int i = 0; catalog != null && i < catalog.length(); i++) {
                final JSONObject entry = catalog.optJSONObject(i);
                // Non-object entries are skipped, and products that were requested but are absent
                // from the catalogue simply do not appear, with no error. An entry lacking
                // productID is read as "" and matches only if "" was requested.
                if (entry != null && types.containsKey(entry.optString("productID"))) {
                    products.add(new Product(entry, types.get(entry.optString("productID"))));
                }
            }
            callback.onSuccess(products);
        });
    }
}
