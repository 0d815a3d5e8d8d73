/*
 * Adapts the Samsung in-app purchase helper to the shared store flow. Each abstract step of the
 * base class becomes one helper call, and its callback turns the status code into a result or a
 * Samsung error. Product details become cached products. Payments and owned items become purchases
 * that carry the purchase id both as transaction id and as finishing token. The base flow calls
 * purchase after its local checks and sends each result to the server before it calls finish.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.internal.MRGSRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The Samsung store, over its in-app purchases helper, in the operation mode of the game's
 * SamsungBillingParams (production when none). A paid consumable is consumed after the server's
 * success; the receipt check carries SAMSUNG_ITEM for analytics.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class SamsungBilling extends StoreBilling {
    /**
     * Obtained via IapHelper.getInstance in the constructor; every store call goes through it.
     */
    private final IapHelper helper;

    private SamsungBilling(@NonNull Context context, @NonNull MRGSExternalSDKParams.SamsungBillingParams.OperationMode mode) {
        super(context);
        helper = IapHelper.getInstance(context);
        // The mode is matched by enum constant name, so each operation mode of the params needs an
        // IapHelper constant of the same name, or valueOf throws IllegalArgumentException.
        helper.setOperationMode(IapHelper.OperationMode.valueOf(mode.name()));
    }

    @NonNull
    public static SamsungBilling newInstance(@Nullable MRGSExternalSDKParams.SamsungBillingParams params) {
        // Without params the helper runs in production mode.
        return new SamsungBilling(MRGService.getAppContext(), params != null ? params.getOperationMode()
                : MRGSExternalSDKParams.SamsungBillingParams.OperationMode.PRODUCTION);
    }

    @Override
    public String getBillingName() {
        return BILLING_SAMSUNG;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            // Available means only that the Samsung library class can be loaded; neither the
            // device nor the context is consulted.
            Class.forName("com.samsung.android.sdk.iap.lib.helper.IapHelper");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    void checkAvailable(@NonNull MRGSBillingAvailableCallback callback) {
        callback.onAvailable(isBillingAvailable(context));
    }

    @Override
    void loadProducts(@NonNull List<String> skus, @NonNull Collector.ResultCallback<List<BillingProduct>> callback) {
        // All SKUs go in one call; a non-OK code fails the whole load and no partial list is
        // returned.
        helper.getProductsDetails(skus, (code, message, result) -> {
            if (code != IapHelper.OK) {
                callback.onFailed(MRGSBillingError.SamsungError(code, message));
                return;
            }
            final List<BillingProduct> products = new ArrayList<>();
            for (ProductVo vo : result) {
                final BillingProduct item = new BillingProduct(vo.getItemId());
                // The "cons" type later decides whether finish consumes the item and which user is
                // sent with the receipt.
                item.type = vo.isConsumable() ? "cons" : "noncons";
                item.price = vo.getItemPriceString();
                // The price is kept as a micros string: 0.99 times 1e6 rounds to 990000, and the
                // rounding absorbs floating error such as 989999.9999.
                item.priceMicros = String.valueOf(Math.round(vo.getItemPrice() * 1e6));
                item.currency = vo.getCurrencyCode();
                item.title = vo.getItemName();
                item.description = vo.getItemDesc();
                products.add(item);
            }
            callback.onSuccess(products);
        });
    }

    @Override
    void purchase(@NonNull Activity activity, @NonNull BillingProduct item, @NonNull MRGSBankPurchaseRequest request) {
        // An absent payload is sent as an empty string; the helper hands it back as the
        // pass-through param, which toPurchase makes the purchase's payload.
        helper.startPayment(item.getSku(), request.getDeveloperPayload().orElse(""), (code, message, result) -> {
            if (code == IapHelper.OK) {
                onPurchased(toPurchase(result));
            } else if (code == IapHelper.CANCELED) {
                // A cancellation gets a fixed message instead of the helper's.
                onPurchaseCanceled(item, MRGSBillingError.SamsungError(code, "User canceled purchase"));
            } else {
                onPurchaseFailed(item, MRGSBillingError.SamsungError(code, message));
            }
        });
    }

    @Override
    void loadOwnedPurchases(@NonNull Collector.ResultCallback<List<StorePurchase>> callback) {
        // Every owned item is returned; the base restore drops those whose SKU is not cached.
        helper.getOwnedList((code, message, result) -> {
            if (code != IapHelper.OK) {
                callback.onFailed(MRGSBillingError.SamsungError(code, message));
                return;
            }
            final List<StorePurchase> purchases = new ArrayList<>();
            for (PurchaseVo vo : result) {
                purchases.add(toPurchase(vo));
            }
            callback.onSuccess(purchases);
        });
    }

    @Override
    void finish(@NonNull StorePurchase purchase, @NonNull BillingProduct item, @NonNull Collector.ResultCallback<StorePurchase> callback) {
        // Non-consumables need no store call and succeed at once.
        if (!item.type.equals("cons")) {
            callback.onSuccess(purchase);
            return;
        }
        // The token is the purchase id set in toPurchase.
        helper.consumePurchasedItem(purchase.token, (code, message, result) -> {
            if (code == IapHelper.OK) {
                callback.onSuccess(purchase);
            } else {
                callback.onFailed(MRGSBillingError.SamsungError(code, message));
            }
        });
    }

    @Override
    void fillReceipt(@NonNull MRGSRequest.BankCheckReceipt receipt, @NonNull StorePurchase purchase, @NonNull BillingProduct item) {
        // Adds the analytics item under SAMSUNG_ITEM next to the common receipt fields.
        receipt.setSendingParam("SAMSUNG_ITEM", analyticsItem(purchase, item));
    }

    @NonNull
    private static StorePurchase toPurchase(@NonNull PurchaseVo vo) {
        final BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(vo.getPurchaseId());
        transaction.setRawPurchaseResult(vo.getJsonString());
        // The purchase id serves both as transaction id, which keys the server check, and as
        // token, which consumes the item; the raw JSON becomes the receipt.
        return new StorePurchase(vo.getItemId(), transaction, vo.getPassThroughParam(), vo.getPurchaseId());
    }
}
