/*
 * Fetches the cloud game's purchases, turns each JSON entry into a Purchase and keeps only those
 * whose SKU is in the products map. The kept list goes to onSuccess, and a Facebook error goes to
 * onFailed.
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.facebook.FacebookRequestError;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.Collector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The purchases the user owns among the known products: those not consumed yet, and those of
 * non-consumable ("cons" is consumable) products.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class OwnedPurchasesCollector implements Collector<List<Purchase>> {
    private final Context context;
    private final Map<String, Product> products;

    public OwnedPurchasesCollector(@NonNull Context context, @NonNull Map<String, Product> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public void collect(@NonNull ResultCallback<List<Purchase>> callback) {
        InAppPurchaseLibrary.getPurchases(context, null, response -> {
            final FacebookRequestError error = response.getError();
            if (error != null) {
                callback.onFailed(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()));
                return;
            }
            final List<Purchase> owned = new ArrayList<>();
            final JSONArray purchases = response.getJSONArray();
            // A null array in the response gives an empty, successful list rather than a failure.
            for (int i = 0; purchases != null && i < purchases.length(); i++) {
                final Purchase purchase = Purchase.from(purchases.optJSONObject(i));
                final Product product = products.get(purchase.getSku());
                // Worked cases: an unconsumed "cons" purchase is kept, a consumed "cons" one is
                // dropped, and a consumed purchase of any other type is kept because it stays
                // owned. Unknown SKUs are always dropped.
                if (product != null && (!purchase.isConsumed() || !"cons".equals(product.getType()))) {
                    owned.add(purchase);
                }
            }
            callback.onSuccess(owned);
        });
    }
}
