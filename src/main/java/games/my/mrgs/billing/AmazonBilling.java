/*
 * Adapts the Amazon In-App Purchasing service to StoreBilling. The service reports every answer to
 * the one registered listener. For each kind of request, the callback is queued before the call,
 * and the matching listener method answers the oldest waiting callback. Purchases have no queue:
 * their result goes to StoreBilling's onPurchased, onPurchaseCanceled or onPurchaseFailed. finish
 * notifies fulfillment and reports success at once.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.internal.Collector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Amazon Appstore store, over the In-App Purchasing service. The service answers one listener,
 * in the order of the calls, so each kind of call keeps a queue of the callbacks that wait for it.
 * A paid purchase is fulfilled after the server's success.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AmazonBilling extends StoreBilling implements BillingStarter, PurchasingListener {
    /**
     * Callbacks in call order. Each response polls the head, relying on the service answering in
     * the same order.
     */
    private final Queue<MRGSBillingAvailableCallback> availableCallbacks = new ConcurrentLinkedQueue<>();
    private final Queue<Collector.ResultCallback<List<BillingProduct>>> productCallbacks = new ConcurrentLinkedQueue<>();
    private final Queue<Collector.ResultCallback<List<StorePurchase>>> ownedCallbacks = new ConcurrentLinkedQueue<>();

    private AmazonBilling(@NonNull Context context) {
        super(context);
    }

    @NonNull
    public static AmazonBilling newInstance() {
        return new AmazonBilling(MRGService.getAppContext());
    }

    @Override
    public void startConnection() {
        // The service reports every call below to this listener, so it must be registered before
        // any of them.
        PurchasingService.registerListener(context, this);
    }

    @Override
    public String getBillingName() {
        return BILLING_AMAZON;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            // Billing counts as available when the Amazon IAP classes are on the classpath,
            // without contacting the service.
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    void checkAvailable(@NonNull MRGSBillingAvailableCallback callback) {
        // Queued before the call, so that the response always finds it waiting.
        availableCallbacks.add(callback);
        PurchasingService.getUserData();
    }

    @Override
    void loadProducts(@NonNull List<String> skus, @NonNull Collector.ResultCallback<List<BillingProduct>> callback) {
        productCallbacks.add(callback);
        // The HashSet drops duplicate SKUs before the service sees them.
        PurchasingService.getProductData(new HashSet<>(skus));
    }

    @Override
    void purchase(@NonNull Activity activity, @NonNull BillingProduct item, @NonNull MRGSBankPurchaseRequest request) {
        // No callback is queued. The answer arrives in onPurchaseResponse.
        PurchasingService.purchase(item.getSku());
    }

    @Override
    void loadOwnedPurchases(@NonNull Collector.ResultCallback<List<StorePurchase>> callback) {
        ownedCallbacks.add(callback);
        // true asks the service for all receipts rather than only those since the last call.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    void finish(@NonNull StorePurchase purchase, @NonNull BillingProduct item, @NonNull Collector.ResultCallback<StorePurchase> callback) {
        // The service is told that the item was granted. Success is reported without waiting for
        // any answer.
        PurchasingService.notifyFulfillment(purchase.token, FulfillmentResult.FULFILLED);
        callback.onSuccess(purchase);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        MRGSLog.d("AmazonBilling user data: " + response.getRequestStatus());
        // Drains every waiting check with the one answer. For example, two checks queued before
        // the first response are both answered by it, and a later response finds the queue empty.
        for (MRGSBillingAvailableCallback callback; (callback = availableCallbacks.poll()) != null; ) {
            callback.onAvailable(response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL);
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        // One response answers one callback, the oldest. A response with no caller waiting is
        // dropped.
        final Collector.ResultCallback<List<BillingProduct>> callback = productCallbacks.poll();
        if (callback == null) {
            return;
        }
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // The status ordinal serves as the error code.
            callback.onFailed(MRGSBillingError.AmazonError(response.getRequestStatus().ordinal(),
                    "getProductData failed: " + response.getRequestStatus()));
            return;
        }
        final List<BillingProduct> result = new ArrayList<>();
        for (Product product : response.getProductData().values()) {
            final BillingProduct item = new BillingProduct(product.getSku());
            // CONSUMABLE becomes "cons". Other types use their lowercased enum name, for example
            // SUBSCRIPTION becomes "subscription".
            item.type = product.getProductType() == Product.ProductType.CONSUMABLE ? "cons" : product.getProductType().name().toLowerCase();
            item.price = product.getPrice();
            item.title = product.getTitle();
            item.description = product.getDescription();
            result.add(item);
        }
        callback.onSuccess(result);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        MRGSLog.d("AmazonBilling purchase: " + response.getRequestStatus());
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            final String sku = response.getReceipt().getSku();
            // The payload is looked up by SKU, with "" when none was stored. The receipt id is the
            // token that finish later passes to notifyFulfillment.
            onPurchased(new StorePurchase(sku, BankTransaction.fromPurchase(response),
                    payloads.getPayload(sku).orElse(""), response.getReceipt().getReceiptId()));
        } else if (status == PurchaseResponse.RequestStatus.FAILED) {
            // The service does not tell a closed dialog from a failed payment.
            onPurchaseCanceled(currentItem(), MRGSBillingError.AmazonError(status.ordinal(), "User canceled purchase"));
        } else {
            onPurchaseFailed(currentItem(), MRGSBillingError.AmazonError(status.ordinal(), "purchase failed: " + status));
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        final Collector.ResultCallback<List<StorePurchase>> callback = ownedCallbacks.poll();
        if (callback == null) {
            return;
        }
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            callback.onFailed(MRGSBillingError.AmazonError(response.getRequestStatus().ordinal(),
                    "getPurchaseUpdates failed: " + response.getRequestStatus()));
            return;
        }
        final List<StorePurchase> result = new ArrayList<>();
        for (Receipt receipt : response.getReceipts()) {
            // Only the receipt id and raw receipt JSON are filled in. These are receipts from the
            // history, not from a live purchase response.
            final BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(receipt.getReceiptId());
            transaction.setRawPurchaseResult(receipt.toJSON().toString());
            result.add(new StorePurchase(receipt.getSku(), transaction, payloads.getPayload(receipt.getSku()).orElse(""),
                    receipt.getReceiptId()));
        }
        callback.onSuccess(result);
    }
}
