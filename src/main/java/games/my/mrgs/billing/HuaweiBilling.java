/*
 * Adapts Huawei's IapClient to the StoreBilling hooks: each hook makes one asynchronous client
 * call and turns the (code, message, result) reply into the base class's products, purchases or
 * callbacks. Any code other than IapClient.OK becomes a HuaweiError with the store's code and
 * message, except that a CANCELED purchase is reported as a cancellation. toPurchase is the one
 * mapping from PurchaseData to StorePurchase, shared by new and owned purchases. So both carry the
 * order id as their transaction id, and the purchase token that finish later consumes.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.ProductInfo;
import com.huawei.hms.iap.PurchaseData;

import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.internal.MRGSRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The Huawei store, over its in-app purchases client. A paid consumable is consumed after the
 * server's success; the receipt check carries HUAWEI_ITEM for analytics.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class HuaweiBilling extends StoreBilling {
    /**
     * Made once from the context given to the base class, and used by every hook below.
     */
    private final IapClient client;

    private HuaweiBilling(@NonNull Context context) {
        super(context);
        client = IapClient.getIapClient(context);
    }

    @NonNull
    public static HuaweiBilling newInstance() {
        // Built on MRGService's application context; an Activity is needed only for purchase.
        return new HuaweiBilling(MRGService.getAppContext());
    }

    @Override
    public String getBillingName() {
        return BILLING_HUAWEI;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            // Only checks that the HMS IAP classes are on the classpath; whether the device's
            // environment is ready is asked separately through checkAvailable.
            Class.forName("com.huawei.hms.iap.IapClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    void checkAvailable(@NonNull MRGSBillingAvailableCallback callback) {
        // Only IapClient.OK counts as available; the message and result are dropped, so the
        // callback learns nothing of why the environment is not ready.
        client.isEnvReady((code, message, result) -> callback.onAvailable(code == IapClient.OK));
    }

    @Override
    void loadProducts(@NonNull List<String> skus, @NonNull Collector.ResultCallback<List<BillingProduct>> callback) {
        client.obtainProductInfo(skus, (code, message, result) -> {
            if (code != IapClient.OK) {
                callback.onFailed(MRGSBillingError.HuaweiError(code, message));
                return;
            }
            final List<BillingProduct> products = new ArrayList<>();
            for (ProductInfo info : result) {
                final BillingProduct item = new BillingProduct(info.getProductId());
                // Every price type other than CONSUMABLE, subscriptions included, becomes
                // "noncons", which finish never consumes.
                item.type = info.getPriceType() == IapClient.CONSUMABLE ? "cons" : "noncons";
                item.price = info.getPrice();
                // The store's micros amount is turned into its decimal text, e.g. 990000 becomes
                // "990000".
                item.priceMicros = String.valueOf(info.getMicrosPrice());
                item.currency = info.getCurrency();
                item.title = info.getProductName();
                item.description = info.getProductDesc();
                products.add(item);
            }
            callback.onSuccess(products);
        });
    }

    @Override
    void purchase(@NonNull Activity activity, @NonNull BillingProduct item, @NonNull MRGSBankPurchaseRequest request) {
        // An absent developer payload is sent as the empty string.
        client.createPurchase(item.getSku(), request.getDeveloperPayload().orElse(""), (code, message, result) -> {
            if (code == IapClient.OK) {
                onPurchased(toPurchase(result));
            } else if (code == IapClient.CANCELED) {
                // The cancellation keeps the store code but replaces the store message with a
                // fixed text.
                onPurchaseCanceled(item, MRGSBillingError.HuaweiError(code, "User canceled purchase"));
            } else {
                onPurchaseFailed(item, MRGSBillingError.HuaweiError(code, message));
            }
        });
    }

    @Override
    void loadOwnedPurchases(@NonNull Collector.ResultCallback<List<StorePurchase>> callback) {
        client.obtainOwnedPurchases((code, message, result) -> {
            if (code != IapClient.OK) {
                callback.onFailed(MRGSBillingError.HuaweiError(code, message));
                return;
            }
            final List<StorePurchase> purchases = new ArrayList<>();
            for (PurchaseData data : result) {
                // Every owned purchase is mapped and passed on; none is filtered by product type
                // here.
                purchases.add(toPurchase(data));
            }
            callback.onSuccess(purchases);
        });
    }

    @Override
    void finish(@NonNull StorePurchase purchase, @NonNull BillingProduct item, @NonNull Collector.ResultCallback<StorePurchase> callback) {
        // Non-consumables succeed at once without a store call. A consumable is consumed by its
        // purchase token, and if that fails the callback gets the store error instead of the
        // purchase.
        if (!item.type.equals("cons")) {
            callback.onSuccess(purchase);
            return;
        }
        client.consumeOwnedPurchase(purchase.token, (code, message, result) -> {
            if (code == IapClient.OK) {
                callback.onSuccess(purchase);
            } else {
                callback.onFailed(MRGSBillingError.HuaweiError(code, message));
            }
        });
    }

    @Override
    void fillReceipt(@NonNull MRGSRequest.BankCheckReceipt receipt, @NonNull StorePurchase purchase, @NonNull BillingProduct item) {
        // The value is what the base class's analyticsItem builds from this purchase and product.
        receipt.setSendingParam("HUAWEI_ITEM", analyticsItem(purchase, item));
    }

    @NonNull
    private static StorePurchase toPurchase(@NonNull PurchaseData data) {
        final BankTransaction transaction = new BankTransaction();
        // The order id becomes the transaction id, and the raw purchase JSON and its signature are
        // kept for the receipt check.
        transaction.setTransactionId(data.getOrderId());
        transaction.setRawPurchaseResult(data.getInAppPurchaseData());
        transaction.setSignature(data.getInAppDataSignature());
        return new StorePurchase(data.getProductId(), transaction, data.getDeveloperPayload(), data.getPurchaseToken());
    }
}
