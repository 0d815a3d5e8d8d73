/*
 * Sells and restores in-game products through the Facebook cloud-gaming InAppPurchaseLibrary and
 * reports every outcome to an optional billing delegate. Loaded products are cached by SKU, and
 * buying, restoring and verification all look products up in that cache, so requestProductsInfo
 * has to succeed before anything else can. A purchase result is stored per SKU, and the receipt is
 * queued for server verification. When the server answers, the purchase is fetched again and
 * consumed if needed, and only then does the delegate hear of success. Delegate calls are posted
 * to the UI thread. During a restore, each success or failure callback removes one entry from a
 * shared queue, and the restore is reported complete when that queue is empty.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.facebook.OwnedPurchasesCollector;
import games.my.mrgs.billing.internal.facebook.Product;
import games.my.mrgs.billing.internal.facebook.ProductCollector;
import games.my.mrgs.billing.internal.facebook.Purchase;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnPurchaseValidationListener so that the server's verification answers reach
 * requestSuccess and requestFail(int, String, String, MRGSMap), which continue or end the purchase
 * flow.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class FacebookCloudBilling extends MRGSBilling implements OnPurchaseValidationListener {
    private static final String TAG = "FacebookCloudBilling";
    /**
     * Compared with the FacebookRequestError code in onPurchasesUpdated so that this code takes
     * the cancel path instead of the failure path.
     */
    private static final int CODE_USER_CANCEL = 2581004;
    private final Context context;
    @NonNull
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * SKU-to-product cache, written by addProductInfo from collector callbacks and read by the
     * buy, restore and verification paths; a SKU missing here fails any purchase or verification
     * for it.
     */
    private final Map<String, Product> products = new ConcurrentHashMap<>();
    /**
     * Owned purchases found by restoreTransaction; while a restore runs, each success or failure
     * delegate callback polls one entry, and the restore is reported complete when it becomes
     * empty.
     */
    final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * Most recent buy request, used by the server-failure callback to recover a SKU when the
     * server answer carries none.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Result built in purchaseComplete for each SKU, delivered to the delegate only after
     * consumption; a SKU with no entry yields Optional.empty, so no success callback is sent.
     */
    private final Map<String, Optional<MRGSBankPurchaseResult>> currentPurchaseResult =
            new ConcurrentHashMap<>();
    /**
     * Remembers transaction and user pairs whose verification finished; purchaseComplete checks it
     * so that a restored non-consumable already recorded goes straight to success without another
     * server round trip.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Callbacks waiting for the single onReady query in flight; all of them are answered by that
     * one response.
     */
    private final List<MRGSBillingAvailableCallback> checkBillingCallbacks = new ArrayList<>();
    /**
     * Set while an onReady query is pending so that later availability checks join the waiting
     * list instead of starting another query.
     */
    private volatile boolean isBillingAvailableRunning = false;
    /**
     * SKUs whose receipt has been queued for verification; sendRequestToServer skips a SKU already
     * listed, and a server answer removes its SKU, or clears the whole list when the SKU is
     * unknown.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Developer payload per SKU, stored at buy time and read back for cancel and failure results
     * and, for consumables, for the user id sent with the receipt.
     */
    private final PayloadStorage payloads = new PayloadStorage();
    /**
     * When true, every successful products load ends by calling restoreTransaction.
     */
    private boolean autoRestoreTransactions;
    /**
     * Makes the success and failure delegate paths count down purchasesToBeRestored; also keeps a
     * second restore from starting while one is running.
     */
    volatile boolean isRestoreTransactionRunning;

    FacebookCloudBilling(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public static FacebookCloudBilling newInstance() {
        // Uses the application context from MRGService rather than an Activity, so the instance
        // does not hold a screen.
        return new FacebookCloudBilling(MRGService.getAppContext());
    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public String getBillingName() {
        return "facebook-cloud";
    }

    @Override
    public void autoRestoreTransactions(boolean auto) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (auto ? "enabled" : "disabled"));
        autoRestoreTransactions = auto;
    }

    /**
     * Only checks that the library class can be loaded; it does not contact the service, unlike
     * the callback overload below.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void isBillingAvailable(@NonNull Context context,
                                   @Nullable MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        // A null callback returns early, so no query starts and the running flag stays as it was.
        if (callback == null) {
            return;
        }
        synchronized (checkBillingCallbacks) {
            checkBillingCallbacks.add(callback);
        }
        // Only the caller that finds no query running starts onReady; callbacks added meanwhile
        // are answered by the same response.
        if (!isBillingAvailableRunning) {
            isBillingAvailableRunning = true;
            InAppPurchaseLibrary.onReady(context, null, response -> {
                MRGSLog.d(TAG + " isBillingAvailable response: " + response);
                final List<MRGSBillingAvailableCallback> callbacksExecuteNow;
                synchronized (checkBillingCallbacks) {
                    // The list is copied and cleared, and the flag reset, under one lock, so a
                    // callback added while these are being run waits for a fresh query instead of
                    // being lost or called twice.
                    callbacksExecuteNow = new ArrayList<>(checkBillingCallbacks);
                    checkBillingCallbacks.clear();
                    isBillingAvailableRunning = false;
                }
                // Any error reports unavailable to every waiting callback.
                if (response.getError() != null) {
                    for (MRGSBillingAvailableCallback listener : callbacksExecuteNow) {
                        listener.onAvailable(false);
                    }
                    return;
                }
                final JSONObject result = response.getJSONObject();
                // Available only when the response holds a non-null JSON object with no keys: {}
                // gives true, {"a":1} gives false, and a missing object gives false.
                final boolean isEmpty = (result != null && result.length() == 0);
                for (MRGSBillingAvailableCallback listener : callbacksExecuteNow) {
                    listener.onAvailable(isEmpty);
                }
            });
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        // No subscription UI exists for this billing; the call only logs.
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String skuId) {
        return getProductInfoInternal(skuId).orElse(null);
    }

    /**
     * Returns empty for a null SKU or one not in the cache, so callers never handle null products.
     */
    @NonNull
    private Optional<Product> getProductInfoInternal(String skuId) {
        MRGSLog.function();
        if (skuId == null || !products.containsKey(skuId)) {
            MRGSLog.d("getProductInfoInternal item is: " + null);
            return Optional.empty();
        }
        Product item = products.get(skuId);
        MRGSLog.d("getProductInfoInternal item is: " + item);
        return Optional.ofNullable(item);
    }

    /**
     * Load products information from server.
     *
     * @param products SKU's
     */
    @Override
    public void requestProductsInfo(final MRGSBankProductsRequest products) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        // An empty request fails at once without checking availability or calling the delegate's
        // success path.
        if (products.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(
                    BankProductsResponse.newInstance(MRGSBillingError
                            .MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                                    "productsRequest with empty products")));
            return;
        }
        // Availability is checked first; an unavailable service reports a products error and never
        // starts the collector.
        isBillingAvailable(context, isAvailable -> {
            if (!isAvailable) {
                callLoadProductsFinishedFailedDelegate(
                        BankProductsResponse.newInstance(MRGSBillingError
                                .MRGSBillingError(MRGSBillingError.InnerError,
                                        "requestProductsInfoWithRequest failed, case service unavailable")));
                return;
            }
            new ProductCollector(context, products)
                    .collect(new Collector.ResultCallback<List<Product>>() {
                        @Override
                        public void onSuccess(@NonNull List<Product> result) {
                            // Every returned product is cached before the delegate is told, so the
                            // delegate can buy any of them from its callback.
                            for (Product product : result) {
                                addProductInfo(product);
                            }
                            // Requested SKUs missing from the result are reported as invalid:
                            // requesting A, B and C and receiving A and C gives the invalid list
                            // [B].
                            List<String> invalidProducts = new LinkedList<>();
                            Set<String> resultSkuSet = new HashSet<>();
                            for (Product currentSkuDetail : result) {
                                resultSkuSet.add(currentSkuDetail.getSku());
                            }
                            for (MRGSPair<String, String> product : products.getItems()) {
                                if (!resultSkuSet.contains(product.first)) {
                                    invalidProducts.add(product.first);
                                }
                            }
                            BankProductsResponse productsResponse =
                                    BankProductsResponse.newInstance(result, invalidProducts);
                            callLoadProductsFinishedDelegate(productsResponse);
                        }

                        @Override
                        public void onFailed(@NonNull MRGSError error) {
                            callLoadProductsFinishedFailedDelegate(
                                    BankProductsResponse.newInstance(error));
                        }
                    });
        });
    }

    /**
     * Replaces any earlier entry for the same SKU, so reloading products refreshes the cached
     * data.
     */
    final void addProductInfo(@NonNull Product item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * The delegate runs first and an automatic restore follows on the same UI-thread task, so the
     * delegate always has the product list before restored purchases arrive.
     */
    final void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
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
     * A failed load never starts the automatic restore.
     */
    final void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    /**
     * Restore transactions
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();
        // Restore depends on the cache, because owned purchases are matched against cached
        // products and purchaseComplete needs each SKU's product.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (isRestoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // The flag is set before the asynchronous availability check, so a second call made during
        // the wait returns at once.
        isRestoreTransactionRunning = true;
        isBillingAvailable(context, isAvailable -> {
            if (!isAvailable) {
                // An unavailable service ends the restore silently; the delegate gets no
                // completion callback.
                isRestoreTransactionRunning = false;
                MRGSLog.d("restoreTransaction failed, case service unavailable");
                return;
            }
            // Entries left from an earlier restore are dropped before the new owned list is added.
            purchasesToBeRestored.clear();
            // The collector gets a read-only view of the live cache rather than a copy.
            new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products))
                    .collect(new Collector.ResultCallback<List<Purchase>>() {
                        @Override
                        public void onSuccess(@NonNull List<Purchase> result) {
                            purchasesToBeRestored.addAll(result);
                            // With nothing owned, the restore completes at once.
                            if (purchasesToBeRestored.isEmpty()) {
                                MRGSLog.d("restoreTransaction list is empty");
                                isRestoreTransactionRunning = false;
                                callTransactionRestoreComplete();
                            } else {
                                // Each owned purchase goes through the same path as a fresh
                                // purchase, and every delegate callback it causes counts down the
                                // queue.
                                for (Purchase item : purchasesToBeRestored) {
                                    proceedPurchase(item);
                                }
                            }
                        }

                        @Override
                        public void onFailed(@NonNull MRGSError error) {
                            // A collector failure only resets the flag and logs; no delegate
                            // callback is made, and restore can be called again.
                            isRestoreTransactionRunning = false;
                            MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                        }
                    });
        });
    }

    final void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * Starts buying for skuId and sends request to purchase
     *
     * @param skuId ID of the product
     * @see #requestProductsInfo(MRGSBankProductsRequest)
     */
    @Override
    public void buyItem(final String skuId) {
        MRGSLog.function();
        // Delegates with an empty payload, which the size check passes.
        buyItem(skuId, "");
    }

    @Override
    public void buyItem(String skuId, String developerPayload) {
        MRGSLog.function();
        if (skuId == null) {
            // A null SKU is reported as a failed purchase with no product, so the result has an
            // empty SKU.
            requestFail(
                    MRGSBillingError
                            .MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                                    "Sku can not be null"),
                    null);
            return;
        }
        buyItemInternal(new MRGSBankPurchaseRequest(skuId, developerPayload));
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "MRGSBankPurchaseRequest can not be null"),
                    null);
            return;
        }
        buyItemInternal(purchaseRequest);
    }

    /**
     * Checks run in order: cached product, current activity, known user, payload size, then
     * service availability; each failure is reported through requestFail with as much product data
     * as is known.
     */
    private void buyItemInternal(@NonNull final MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankBuyProductCalled();
        // Recorded before any check, so a later server failure without a SKU is tied to this
        // request.
        currentPurchaseRequest = Optional.of(purchaseRequest);
        // The activity is only checked for presence; the purchase itself is started with the
        // application context.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final Optional<Product> product = getProductInfoInternal(purchaseRequest.getProductId());
        if (!product.isPresent()) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "Invalid SKU: " + purchaseRequest.getProductId()),
                    new BillingProduct(purchaseRequest.getProductId()));
            return;
        }
        final Product item = product.get();
        if (activity == null) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                            "[MRGS] BuyItem: activity is null"),
                    item);
            return;
        }
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.PurchasesAreUnavailableForUser,
                            "[MRGS] BuyItem: current user is unknown! Payment is not available!"),
                    item);
            return;
        }
        final String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset, not characters: 128 two-byte
        // characters make 256 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(
                    MRGSBillingError
                            .MRGSBillingError(MRGSBillingError.InnerError,
                                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"),
                    item);
            return;
        }
        // Stored before the asynchronous purchase so that cancel, failure and verification
        // handling can find the payload by SKU.
        payloads.putPayload(purchaseRequest.getProductId(), developerPayload);
        isBillingAvailable(context, isAvailable -> {
            if (!isAvailable) {
                isRestoreTransactionRunning = false;
                requestFail(
                        MRGSBillingError
                                .MRGSBillingError(MRGSBillingError.InnerError,
                                        "buyItem failed, case service unavailable"),
                        item);
                return;
            }
            BillingMetrics.logPurchasingEvent();
            // The purchase options hold the product id, plus the developer payload when the
            // request has one.
            final JSONObject options = new JSONObject();
            try {
                options.put("productID", item.getSku());
                if (purchaseRequest.hasDeveloperPayload()) {
                    options.put("developerPayload", purchaseRequest.getDeveloperPayload().get());
                }
            } catch (JSONException e) {
                requestFail(
                        MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                                "buyItem failed, can't create request: " + e),
                        item);
                return;
            }
            // The library's completion is handed to onPurchasesUpdated with the product captured
            // at buy time.
            InAppPurchaseLibrary.purchase(context, options, response -> {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, onCompleted");
                onPurchasesUpdated(item, response);
            });
        });
    }

    /**
     * Sorts a purchase response into four outcomes: null response, library error (cancel or
     * failure), success without a JSON body, and a parsed purchase sent on for verification.
     */
    public void onPurchasesUpdated(@NonNull Product item,
                                   @Nullable GraphResponse response) {
        MRGSLog.function();
        if (response == null) {
            MRGSLog.d(TAG + " Purchase response is null");
            requestFail(MRGSBillingError.facebookError(
                    1, "Purchase response is null"), item);
            return;
        }
        final FacebookRequestError error = response.getError();
        if (error != null) {
            // Cancellation goes only to the canceled delegate; unlike a failure it does not count
            // down a running restore.
            if (error.getErrorCode() == CODE_USER_CANCEL) {
                BillingMetrics.logCanceledEvent();
                userCanceledPurchases(item, error);
            } else {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + error);
                BillingMetrics.logFailedEvent();
                requestFail(MRGSBillingError
                        .facebookError(error.getErrorCode(), error.getErrorMessage()), item);
            }
            return;
        }
        final JSONObject jPurchase = response.getJSONObject();
        if (jPurchase == null) {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null");
            requestFail(MRGSBillingError
                    .facebookError(0, "purchase response is null"), item);
        } else {
            BillingMetrics.logPurchasedEvent();
            // Both fresh and restored purchases reach purchaseComplete through proceedPurchase.
            final Purchase purchase = Purchase.from(jPurchase);
            proceedPurchase(purchase);
        }
    }

    private void userCanceledPurchases(@NonNull Product item,
                                       @NonNull FacebookRequestError error) {
        MRGSLog.function();
        // The library error code is kept, but the message is replaced with a fixed text.
        final MRGSError mrgsError = MRGSBillingError
                .facebookError(error.getErrorCode(), "User canceled purchase");
        callPurchaseCanceledDelegate(new BankPurchaseResult(
                item.getSku(),
                item,
                mrgsError,
                payloads.getPayload(item.getSku()).orElse("")
        ));
    }

    final void proceedPurchase(@NonNull final Purchase purchase) {
        MRGSLog.function();
        purchaseComplete(purchase);
    }

    // --- handle responce
    private void purchaseComplete(@NonNull final Purchase purchase) {
        MRGSLog.function();
        final String skuId = purchase.getSku();
        Optional<Product> optional = getProductInfoInternal(skuId);
        if (optional.isPresent()) {
            final Product item = optional.get();
            // These fields live on the shared cached product; consumption later reads
            // purchaseToken from it, so a later purchase of the same SKU overwrites what an
            // earlier one stored.
            item.transactionId = purchase.getPaymentId();
            item.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
            item.purchaseToken = purchase.getPurchaseToken();
            final String dataSignature = purchase.getSignedRequest();
            final String developerPayload = purchase.getDeveloperPayload();
            logPurchase(dataSignature, developerPayload);
            // --- create verification data
            final BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getPaymentId());
            transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            transaction.setSignature(dataSignature);
            // --- finalize purchase request
            final Optional<MRGSBankPurchaseResult> bankPurchaseResultOptional = Optional
                    .<MRGSBankPurchaseResult>of(
                            new BankPurchaseResult(
                                    item.getSku(),
                                    item,
                                    transaction,
                                    developerPayload
                            )
                    );
            final String transactionId = transaction.getTransactionIdentifier();
            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            // A transaction already recorded for the current user skips verification and
            // consumption; the empty string stands for a missing user on both the save and the
            // check.
            if (transactions.isTransactionSent(transactionId, userId)) {
                callPurchaseSuccessfulDelegate(bankPurchaseResultOptional);
            } else {
                // Kept per SKU, as verification is. Both consume paths report the result of their
                // SKU to the delegate when consumption finishes.
                this.currentPurchaseResult.put(item.getSku(), bankPurchaseResultOptional);
                sendRequestToServer(item, purchase, developerPayload);
            }
        } else {
            // Here getProductInfo returns null because the SKU is not cached, so the failure
            // result carries an empty SKU.
            requestFail(
                    MRGSBillingError
                            .MRGSBillingError(3,
                                    "[MRGS] purchaseComplete failed, case product item is null"),
                    getProductInfo(skuId));
        }
    }

    /**
     * Logged only through MRGSLog.vp.
     */
    private void logPurchase(final String dataSignature, final String payload) {
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + payload);
    }

    /**
     * Sends the purchase receipt for server verification unless the product is already being verified.
     *
     * @param item     product item
     * @param purchase purchase to verify
     * @param payload  developer payload
     */
    private void sendRequestToServer(@NonNull Product item,
                                     @NonNull Purchase purchase,
                                     String payload) {
        // One receipt per SKU at a time; the mark is cleared by the server-answer callbacks.
        if (!productsOnVerification.contains(item.getSku())) {
            final MRGSRequest.BankCheckReceipt params2Send =
                    new MRGSRequest.BankCheckReceipt(false);
            String strPrice = purchase.getPrice();
            // The price is sent only when the string is not empty; a non-numeric value makes
            // Double.parseDouble throw NumberFormatException out of this method.
            if (MRGSStringUtils.isNotEmpty(strPrice)) {
                params2Send.setPrice(Double.parseDouble(strPrice), purchase.getCurrency());
            }
            params2Send
                    .setProductDescription(item.getDescription())
                    .setProductTitle(item.getTitle())
                    .setProductSku(item.getSku())
                    .setTransactionReceipt(purchase.getSignedRequest())
                    .setTransactionId(purchase.getPaymentId())
                    .setDeveloperPayload(payload)
                    .setBilling(getBillingName());
            // For consumables the user comes from the payload storage for the SKU, then the
            // current user, then an empty string; other types use the current user or an empty
            // string.
            if (item.type.equals("cons")) {
                params2Send.setUserId(payloads.retrieveUserFromPayload(purchase.getSku())
                        .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                params2Send.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional()
                        .orElse(""));
            }
            params2Send.setProductType(item.getType());
            MRGSLog.vp("billing params2Send = " + params2Send.build());
            // The SKU is marked before the request is queued, so a repeat purchase arriving
            // meanwhile is not sent twice.
            productsOnVerification.add(purchase.getSku());
            // Only queued here; the answer arrives later through requestSuccess or
            // requestFail(int, String, String, MRGSMap).
            MRGSTransferManager.addToSendingBuffer(params2Send);
            MRGSLog.d("Product info was send");
        }
    }

    /**
     * Logs the error through MRGSPayLog, then reports a failed purchase built from whatever
     * product is known.
     */
    private void requestFail(MRGSError error, @Nullable MRGSBillingProduct product) {
        MRGSLog.function(true);
        {
            // --- PAYLOG
            MRGSPayLog.log("requestFail",
                    "Answer from server " + error.getErrorText(),
                    product);
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }
        // A null product gives an empty SKU and a payload lookup with a null key, whose result
        // falls back to an empty string.
        final String sku = product != null ? product.getSku() : "";
        final MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        final Optional<String> developerPayload =
                payloads.getPayload(product != null ? product.getSku() : null);
        callPurchaseFailedDelegate(new BankPurchaseResult(
                sku,
                product,
                transaction,
                error,
                developerPayload.orElse("")
        ));
    }

    /**
     * @param bankPurchaseResultOptional result
     */
    private void callPurchaseSuccessfulDelegate(@NonNull Optional<MRGSBankPurchaseResult>
                                                        bankPurchaseResultOptional) {
        // An empty result, such as a SKU with no stored result, sends no callback and does not
        // count down a running restore.
        if (!bankPurchaseResultOptional.isPresent()) {
            return;
        }
        final MRGSBankPurchaseResult result = bankPurchaseResultOptional.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(result);
            }
            // Runs after the delegate on the same UI-thread task, so restore completion always
            // follows that purchase's own callback.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Cancellations leave the restore queue untouched.
     */
    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * Counts completions rather than matching purchases: poll removes the head whatever purchase
     * finished, so three restored purchases complete the restore on the third success or failure
     * callback.
     */
    @MainThread
    private void callTransactionRestoreCompleteIfNeed() {
        if (isRestoreTransactionRunning) {
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                isRestoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    // --- verify validation callbacks
    @Override
    public void requestSuccess(String answer, String skuId, MRGSMap extras) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);
        final Optional<Product> product = getProductInfoInternal(skuId);
        if (!product.isPresent()) {
            final MRGSError error = MRGSBillingError
                    .MRGSBillingError(3, "Unknown sku: " + skuId);
            productsOnVerification.clear();
            requestFail(error, new BillingProduct(skuId));
            return;
        }
        productsOnVerification.remove(skuId);
        requestSuccess(product.get());
    }

    private void requestSuccess(@NonNull Product item) {
        MRGSLog.function(true);
        consumeBoughtItemAsync(item);
    }

    /**
     * Lists the purchases still held, picks the first entry for this SKU, and either reports
     * success directly when the library marks it consumed or consumes it first.
     */
    private void consumeBoughtItemAsync(@NonNull final Product item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            InAppPurchaseLibrary.getPurchases(context, null, response -> {
                // Each error below goes through requestFail, which also counts down a running
                // restore.
                if (response == null) {
                    requestFail(
                            MRGSBillingError
                                    .facebookError(1,
                                            "InAppPurchaseLibrary.consumePurchase, failed: " +
                                                    "response is null"),
                            item);
                    return;
                }
                final FacebookRequestError error = response.getError();
                if (error != null) {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                    requestFail(
                            MRGSBillingError
                                    .facebookError(error.getErrorCode(), error.getErrorMessage()),
                            item);
                    return;
                }
                final JSONArray jPurchases = response.getJSONArray();
                if (jPurchases == null) {
                    requestFail(
                            MRGSBillingError
                                    .facebookError(1,
                                            "InAppPurchaseLibrary.getPurchases didn't have " +
                                                    "unconsumed purchases"),
                            item);
                    return;
                }
                Purchase expectedPurchase = null;
                // Entries that fail to parse are logged and skipped; the first entry whose SKU
                // matches is used.
                for (int i = 0; i < jPurchases.length(); i++) {
                    try {
                        final Purchase purchase = Purchase.from(jPurchases.getJSONObject(i));
                        if (item.getSku().equals(purchase.getSku())) {
                            expectedPurchase = purchase;
                            break;
                        }
                    } catch (Throwable t) {
                        MRGSLog.d(TAG + " couldn't parse unconsumed purchase: " + t);
                    }
                }
                if (expectedPurchase == null) {
                    requestFail(
                            MRGSBillingError
                                    .facebookError(1,
                                            "InAppPurchaseLibrary.getPurchases didn't contain " +
                                                    "expected purchase"),
                            item);
                    return;
                }
                if (expectedPurchase.isConsumed()) {
                    // Only non-consumables are recorded, so consumables are always sent for
                    // verification again if they are seen later.
                    if (!item.type.equals("cons")) {
                        final String transactionId = expectedPurchase.getPaymentId();
                        final String userId =
                                MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                        transactions.saveTransaction(transactionId, userId);
                    }
                    // The stored per-SKU result is delivered; a SKU with no stored result sends no
                    // callback.
                    callPurchaseSuccessfulDelegate(
                            currentPurchaseResult.getOrDefault(item.getSku(), Optional.empty()));
                } else {
                    this.consumeBoughtItemAsync(item, expectedPurchase);
                }
            });
        });
    }

    /**
     * Consumes using the token purchaseComplete stored on the cached product, not the token of the
     * purchase passed in.
     */
    private void consumeBoughtItemAsync(@NonNull final Product item,
                                        @NonNull final Purchase purchase) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            final JSONObject params = new JSONObject();
            try {
                // JSONObject.put only throws JSONException for a null key or a non-finite number,
                // so this branch is only reached in those cases.
                params.put("purchaseToken", item.purchaseToken);
            } catch (JSONException e) {
                requestFail(
                        MRGSBillingError.MRGSBillingError(1,
                                "consume purchase failed, can't create request: " + e),
                        item);
                return;
            }
            InAppPurchaseLibrary.consumePurchase(context, params, response -> {
                if (response == null) {
                    requestFail(
                            MRGSBillingError
                                    .facebookError(1,
                                            "InAppPurchaseLibrary.consumePurchase, failed: " +
                                                    "response is null"),
                            item);
                    return;
                }
                FacebookRequestError error = response.getError();
                if (error != null) {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                    requestFail(
                            MRGSBillingError
                                    .facebookError(error.getErrorCode(), error.getErrorMessage()),
                            item);
                    return;
                }
                // After a successful consume, non-consumables are recorded with the current user,
                // as on the already-consumed path.
                if (!item.type.equals("cons")) {
                    String transactionId = purchase.getPaymentId();
                    String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                    transactions.saveTransaction(transactionId, userId);
                }
                callPurchaseSuccessfulDelegate(
                        currentPurchaseResult.getOrDefault(item.getSku(), Optional.empty()));
            });
        });
    }

    @Override
    public void requestFail(int errorCode, String description,
                            String skuId, MRGSMap extras) {
        if (skuId == null) {
            skuId = currentPurchaseRequest.isPresent()
                    ? currentPurchaseRequest.get().getProductId()
                    : null;
        }
        final Optional<Product> product = getProductInfoInternal(skuId);
        if (product.isPresent()) {
            productsOnVerification.remove(skuId);
        } else {
            productsOnVerification.clear();
        }
        // The failure result carries the cached product when there is one, otherwise an empty SKU.
        requestFail(
                MRGSBillingError.MRGSBillingError(errorCode, description),
                product.isPresent() ? product.get() : null);
    }

    @Override
    public void redeemPromoCode(String code) {
        // stub
    }
}
