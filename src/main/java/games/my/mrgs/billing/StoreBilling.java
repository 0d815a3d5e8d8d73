/*
 * Loaded products are cached by SKU, and a buy is checked locally before it is handed to the
 * store. Each paid purchase is queued to the server as a receipt check, and the answer comes back
 * through requestSuccess or requestFail. Pending checks are kept by transaction id, so the
 * answer's request map finds its purchase again. After the server accepts a purchase, the store
 * finishes it, and non-consumables are then remembered per user so they are later reported without
 * a new check. A restore counts its purchases and ends once each one has been reported as a
 * success or a failure; every delegate call is posted to the UI thread.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The flow that the Amazon, Huawei, Samsung and MyGames stores share, after FacebookCloudBilling's:
 * products are cached by SKU; a buy needs a cached product, an activity, a known user and a payload
 * of at most 255 bytes; each paid purchase is checked with the server (BankCheckReceipt) and
 * finished in the store after the server's success; a restore runs the owned purchases through the
 * same steps and then reports its end. Each store gives its own calls below.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
abstract class StoreBilling extends MRGSBilling implements OnPurchaseValidationListener {
    /**
     * Context handed to each availability check made from this class.
     */
    final Context context;
    /**
     * Every delegate call checks presence first, so with no delegate set, results are dropped.
     */
    @NonNull
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Filled only by a successful products load; a buy, a restore or a server answer whose SKU is
     * missing here fails.
     */
    private final Map<String, BillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Purchases sent to the server, by transaction id, until its answer.
     */
    private final Map<String, StorePurchase> purchasesOnVerification = new ConcurrentHashMap<>();
    /**
     * Set to the number of owned purchases when a restore starts, and lowered once per reported
     * result.
     */
    private final AtomicInteger purchasesToBeRestored = new AtomicInteger();
    /**
     * Records, per user, the non-consumable transactions that the server accepted and the store
     * finished.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Payload per SKU, stored at buy time; read back for cancel and failure results and for the
     * buyer of a consumable.
     */
    final PayloadStorage payloads = new PayloadStorage();
    @NonNull
    Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * When true, each successful products load starts a restore.
     */
    private boolean autoRestoreTransactions;
    /**
     * Set before the asynchronous availability check and cleared on every exit path, so calls made
     * while a restore is pending are ignored.
     */
    volatile boolean isRestoreTransactionRunning;

    StoreBilling(@NonNull Context context) {
        this.context = context;
    }

    /**
     * A store's paid purchase: its SKU, transaction, payload and the token that finishes it.
     */
    static final class StorePurchase {
        final String sku;
        final BankTransaction transaction;
        final String developerPayload;
        /**
         * Passed to finish so the store can consume or fulfil the purchase.
         */
        final String token;

        StorePurchase(String sku, BankTransaction transaction, String developerPayload, String token) {
            this.sku = sku;
            this.transaction = transaction;
            this.developerPayload = developerPayload;
            this.token = token;
        }
    }

    /**
     * Asks the store whether it serves this user now.
     */
    abstract void checkAvailable(@NonNull MRGSBillingAvailableCallback callback);

    /**
     * The store's products among these SKUs.
     */
    abstract void loadProducts(@NonNull List<String> skus, @NonNull Collector.ResultCallback<List<BillingProduct>> callback);

    /**
     * Starts the store's payment; it ends in onPurchased, onPurchaseCanceled or onPurchaseFailed.
     */
    abstract void purchase(@NonNull Activity activity, @NonNull BillingProduct item, @NonNull MRGSBankPurchaseRequest request);

    /**
     * The paid purchases that the store still holds for this user.
     */
    abstract void loadOwnedPurchases(@NonNull Collector.ResultCallback<List<StorePurchase>> callback);

    /**
     * Consumes or fulfils a purchase that the server has accepted.
     */
    abstract void finish(@NonNull StorePurchase purchase, @NonNull BillingProduct item, @NonNull Collector.ResultCallback<StorePurchase> callback);

    /**
     * Adds the store's own values to the receipt check.
     */
    void fillReceipt(@NonNull MRGSRequest.BankCheckReceipt receipt, @NonNull StorePurchase purchase, @NonNull BillingProduct item) {
    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null removes the delegate.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void autoRestoreTransactions(boolean auto) {
        MRGSLog.d(getBillingName() + " autoRestoreTransactions is " + (auto ? "enabled" : "disabled"));
        autoRestoreTransactions = auto;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        // With a null callback the store is not asked at all; the context argument is not passed
        // on.
        if (callback != null) {
            checkAvailable(callback);
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.d("Not supported for " + getBillingName() + " billing");
    }

    @Override
    public void redeemPromoCode(String code) {
        // not supported by these stores
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String skuId) {
        // Returns null for a null or uncached SKU.
        return skuId == null ? null : products.get(skuId);
    }

    @Override
    public void requestProductsInfo(final MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        // An empty request fails before the store is contacted.
        if (request.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "productsRequest with empty products")));
            return;
        }
        // Availability is asked first; if the store is unavailable, the load fails without calling
        // loadProducts.
        isBillingAvailable(context, isAvailable -> {
            if (!isAvailable) {
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                        MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                                "requestProductsInfoWithRequest failed, case service unavailable")));
                return;
            }
            // Duplicates collapse: items A, A and B ask the store for A and B only.
            final Set<String> skus = new HashSet<>();
            for (MRGSPair<String, String> product : request.getItems()) {
                skus.add(product.first);
            }
            loadProducts(new ArrayList<>(skus), new Collector.ResultCallback<List<BillingProduct>>() {
                @Override
                public void onSuccess(@NonNull List<BillingProduct> result) {
                    // Cached before the delegate runs; invalid are the requested SKUs not returned.
                    final Set<String> invalidProducts = new HashSet<>(skus);
                    for (BillingProduct product : result) {
                        products.put(product.getSku(), product);
                        invalidProducts.remove(product.getSku());
                    }
                    callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(result, invalidProducts));
                }

                @Override
                public void onFailed(@NonNull MRGSError error) {
                    callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
                }
            });
        });
    }

    private void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        // The delegate sees the products before an auto-restore starts, and the restore needs the
        // cache that was filled just before.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    /**
     * A failed load starts no auto-restore.
     */
    private void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    /**
     * Runs the store's owned purchases of cached products through the server check; needs products.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();
        // Only owned purchases of cached SKUs are processed, so with an empty cache there would be
        // nothing to match.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (isRestoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        isRestoreTransactionRunning = true;
        isBillingAvailable(context, isAvailable -> {
            if (!isAvailable) {
                isRestoreTransactionRunning = false;
                MRGSLog.d("restoreTransaction failed, case service unavailable");
                return;
            }
            loadOwnedPurchases(new Collector.ResultCallback<List<StorePurchase>>() {
                @Override
                public void onSuccess(@NonNull List<StorePurchase> result) {
                    final List<StorePurchase> owned = new ArrayList<>();
                    for (StorePurchase purchase : result) {
                        // Owned purchases of uncached SKUs are skipped without any report.
                        if (products.containsKey(purchase.sku)) {
                            owned.add(purchase);
                        }
                    }
                    // The count is set before any purchaseComplete call, so each result lowers it
                    // from the full total: three owned purchases end the restore on the third
                    // result.
                    purchasesToBeRestored.set(owned.size());
                    // With nothing to process no result would lower the count, so completion is
                    // reported here at once.
                    if (owned.isEmpty()) {
                        isRestoreTransactionRunning = false;
                        callTransactionRestoreComplete();
                    }
                    for (StorePurchase purchase : owned) {
                        // Each purchase is either reported at once as already accepted or sent to
                        // the server; both paths end in a counted result.
                        purchaseComplete(purchase);
                    }
                }

                @Override
                public void onFailed(@NonNull MRGSError error) {
                    // A failed owned-items load ends the restore without telling the delegate.
                    isRestoreTransactionRunning = false;
                    MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                }
            });
        });
    }

    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    @Override
    public void buyItem(final String skuId) {
        MRGSLog.function();
        // The one-argument buy always uses an empty payload.
        buyItem(skuId, "");
    }

    @Override
    public void buyItem(String skuId, String developerPayload) {
        MRGSLog.function();
        if (skuId == null) {
            // The failure carries no product, and the payload lookup gets no SKU.
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "Sku can not be null"), null);
            return;
        }
        buyItemInternal(new MRGSBankPurchaseRequest(skuId, developerPayload));
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        buyItemInternal(purchaseRequest);
    }

    private void buyItemInternal(@NonNull final MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        currentPurchaseRequest = Optional.of(purchaseRequest);
        // The activity is read now and used later, after the asynchronous availability check.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final BillingProduct item = products.get(purchaseRequest.getProductId());
        if (item == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "Invalid SKU: " + purchaseRequest.getProductId()),
                    new BillingProduct(purchaseRequest.getProductId()));
            return;
        }
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: activity is null"), item);
            return;
        }
        // A buy needs a known user because the receipt check and the stored transactions are tied
        // to the user id.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item);
            return;
        }
        final String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the default charset, UTF-8 on Android, so 128 two-byte
        // Cyrillic letters make 256 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item);
            return;
        }
        // Stored before the store call and keyed by SKU, so a second buy of the same SKU replaces
        // the first payload.
        payloads.putPayload(purchaseRequest.getProductId(), developerPayload);
        isBillingAvailable(context, isAvailable -> {
            if (!isAvailable) {
                requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                        "buyItem failed, case service unavailable"), item);
                return;
            }
            // Logged only once the store is known to be available, just before the payment starts.
            BillingMetrics.logPurchasingEvent();
            purchase(activity, item, purchaseRequest);
        });
    }

    /**
     * Called by a store after a successful payment; it takes the same server path as a restored
     * purchase.
     */
    final void onPurchased(@NonNull StorePurchase purchase) {
        BillingMetrics.logPurchasedEvent();
        purchaseComplete(purchase);
    }

    final void onPurchaseCanceled(@NonNull BillingProduct item, @NonNull MRGSError error) {
        BillingMetrics.logCanceledEvent();
        // The payload saved at buy time is returned to the game, with an empty string when there
        // is none.
        final BankPurchaseResult result = new BankPurchaseResult(item.getSku(), item, error,
                payloads.getPayload(item.getSku()).orElse(""));
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    final void onPurchaseFailed(@NonNull BillingProduct item, @NonNull MRGSError error) {
        BillingMetrics.logFailedEvent();
        // Failures go through requestFail, so they also count toward a running restore.
        requestFail(error, item);
    }

    /**
     * The cached product of the current buy, or a placeholder for its SKU.
     */
    @NonNull
    final BillingProduct currentItem() {
        final String sku = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
        // A cache miss yields a new placeholder, never null.
        final BillingProduct item = products.get(sku);
        return item != null ? item : new BillingProduct(sku);
    }

    private void purchaseComplete(@NonNull final StorePurchase purchase) {
        MRGSLog.function();
        final BillingProduct item = products.get(purchase.sku);
        if (item == null) {
            // Error code 3 with no product; the result is still counted toward a running restore.
            requestFail(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete failed, case product item is null"), null);
            return;
        }
        // The cached product object itself is updated, so it reflects the latest purchase of its
        // SKU.
        item.transactionId = purchase.transaction.getTransactionIdentifier();
        item.rawPurchaseInfo = purchase.transaction.getRawPurchaseResult();
        item.purchaseToken = purchase.token;
        // Without a user the lookup uses an empty id.
        final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        // A non-consumable that the server accepted before is reported without a new check.
        if (transactions.isTransactionSent(purchase.transaction.getTransactionIdentifier(), userId)) {
            callPurchaseSuccessfulDelegate(purchase, item);
        } else {
            sendRequestToServer(item, purchase);
        }
    }

    private void sendRequestToServer(@NonNull BillingProduct item, @NonNull StorePurchase purchase) {
        final String transactionId = purchase.transaction.getTransactionIdentifier();
        // A purchase already on verification is answered by that check.
        if (purchasesOnVerification.containsKey(transactionId)) {
            return;
        }
        final MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);
        // The price is sent only when micros are known: "990000" becomes 0.99 in the product's
        // currency.
        if (MRGSStringUtils.isNotEmpty(item.getPriceMicros())) {
            params2Send.setPrice(Long.parseLong(item.getPriceMicros()) / 1e6, item.getCurrency());
        }
        params2Send
                .setProductDescription(item.getDescription())
                .setProductTitle(item.getTitle())
                .setProductSku(item.getSku())
                .setTransactionReceipt(purchase.transaction.getRawPurchaseResult())
                .setTransactionId(transactionId)
                .setDeveloperPayload(purchase.developerPayload)
                .setBilling(getBillingName());
        // For "cons" products, the user is the buyer stored at buy time, then the current user.
        if (item.type.equals("cons")) {
            params2Send.setUserId(payloads.retrieveUserFromPayload(purchase.sku)
                    .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
        } else {
            params2Send.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }
        params2Send.setProductType(item.getType());
        // The store's hook runs after the common fields, so it can add to them or override them.
        fillReceipt(params2Send, purchase, item);
        MRGSLog.vp("billing params2Send = " + params2Send.build());
        // Registered before queueing, so that the answer can always find the purchase by its
        // transaction id.
        purchasesOnVerification.put(transactionId, purchase);
        // Queued for sending; the answer arrives later through requestSuccess or requestFail.
        MRGSTransferManager.addToSendingBuffer(params2Send);
    }

    /**
     * The store's item for analytics: SAMSUNG_ITEM or HUAWEI_ITEM.
     */
    @NonNull
    static MRGSMap analyticsItem(@NonNull StorePurchase purchase, @NonNull BillingProduct item) {
        final MRGSMap map = new MRGSMap("productId", item.getSku());
        map.put("price_amount_micros", item.getPriceMicros());
        map.put("price_currency_code", item.getCurrency());
        map.put("type", item.getType());
        // Quantity comes from the transaction, boxed for the map.
        map.put("quantity", Integer.valueOf(purchase.transaction.getQuantity()));
        map.put("transaction_id", purchase.transaction.getTransactionIdentifier());
        return map;
    }

    // --- verify validation callbacks
    @Override
    public void requestSuccess(String answer, String skuId, MRGSMap extras) {
        MRGSLog.function(true);
        // The pending purchase is found through the sent request and removed, so a second answer
        // for it finds nothing and fails as unknown.
        final StorePurchase purchase = takePurchaseOnVerification(extras);
        final BillingProduct item = purchase != null ? products.get(purchase.sku) : null;
        // Also null when the SKU has left the cache since the check was sent; the third argument
        // only names the failure.
        if (item == null) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + skuId), new BillingProduct(skuId));
            return;
        }
        finish(purchase, item, new Collector.ResultCallback<StorePurchase>() {
            @Override
            public void onSuccess(@NonNull StorePurchase result) {
                // Only non-consumables are remembered, so a restored consumable always goes to the
                // server again.
                if (!item.type.equals("cons")) {
                    transactions.saveTransaction(purchase.transaction.getTransactionIdentifier(),
                            MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                }
                callPurchaseSuccessfulDelegate(purchase, item);
            }

            @Override
            public void onFailed(@NonNull MRGSError error) {
                // The server accepted the purchase, but if the store cannot finish it, the game
                // receives a failure.
                requestFail(error, item);
            }
        });
    }

    @Override
    public void requestFail(int errorCode, String description, String skuId, MRGSMap extras) {
        final StorePurchase purchase = takePurchaseOnVerification(extras);
        // Without a pending purchase, the given id is used as the SKU, and the product is usually
        // null.
        final String sku = purchase != null ? purchase.sku : skuId;
        // If the SKU is not cached, the failure carries no product.
        requestFail(MRGSBillingError.MRGSBillingError(errorCode, description), getProductInfo(sku));
    }

    @Nullable
    private StorePurchase takePurchaseOnVerification(@Nullable MRGSMap request) {
        // The transaction id is read from the POST section of the sent request; toString turns the
        // stored object into the map key.
        final Object transactionId = request != null ? request.getFromPath("POST", "transactionId") : null;
        return transactionId != null ? purchasesOnVerification.remove(transactionId.toString()) : null;
    }

    private void requestFail(MRGSError error, @Nullable MRGSBillingProduct product) {
        MRGSLog.function(true);
        // The failure is both logged locally and sent to the server.
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());
        final String sku = product != null ? product.getSku() : "";
        // The transaction is built from the product's last purchase fields, which purchaseComplete
        // wrote.
        final BankPurchaseResult result = new BankPurchaseResult(sku, product, BillingUtils.toTransaction(product), error,
                payloads.getPayload(product != null ? sku : null).orElse(""));
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            // Runs after the delegate, so the restore-completed call comes after the last purchase
            // result.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseSuccessfulDelegate(@NonNull StorePurchase purchase, @NonNull BillingProduct item) {
        // The game gets the purchase's own payload rather than the stored one.
        final MRGSBankPurchaseResult result = new BankPurchaseResult(purchase.sku, item, purchase.transaction,
                purchase.developerPayload);
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(result);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Each success or failure while a restore runs counts one of its purchases; the last one ends it.
     */
    @MainThread
    private void callTransactionRestoreCompleteIfNeed() {
        // Outside a restore, the short circuit leaves the count untouched; using <= instead of ==
        // also ends the restore if the count has gone below zero.
        if (isRestoreTransactionRunning && purchasesToBeRestored.decrementAndGet() <= 0) {
            isRestoreTransactionRunning = false;
            callTransactionRestoreComplete();
        }
    }
}
