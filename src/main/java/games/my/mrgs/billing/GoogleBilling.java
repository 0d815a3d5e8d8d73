/*
 * Connects to Google Play through BillingClient and turns its events into MRGSBillingDelegate
 * callbacks on the UI thread. Products are loaded into a cache that buying, restoring and server
 * answers all depend on. A bought or restored purchase goes through proceedPurchase. Either it is
 * reported at once, when this user's transaction was already saved, or it is queued to the MRGS
 * server with its JSON and signature. The server's answer arrives in requestSuccess or
 * requestFail. On success, an "inapp" purchase is consumed, and any other type is acknowledged and
 * saved per user. During a restore, every success or failure report counts down the restore queue.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The Google Play store. In-app products ("inapp") are consumed after the server's check;
 * subscriptions ("subs") are acknowledged and, as non-consumables, remembered per user.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleBilling extends MRGSBilling
        implements BillingStarter, OnLifecycleListener, OnPurchaseValidationListener {
    private static final String TAG = "GoogleBilling";
    private static final String SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions";
    private final Context context;
    private final BillingClient client;
    @NonNull
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * SKU to product, filled only by requestProductsInfo and never cleared. Buying, restoring and
     * answers for SKUs missing here all fail or are skipped.
     */
    private final Map<String, MRGSGoogleBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * The purchases still to be reported in a running restore. Only its size matters, because
     * callTransactionRestoreCompleteIfNeed polls one entry per report.
     */
    final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();
    /**
     * The last purchase request. A failed or canceled flow, which brings no purchase, uses it to
     * name the product.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Transaction ids saved per user after an acknowledged non-consumable. proceedPurchase checks
     * them to skip the server.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    /**
     * Also the lock for isConnecting, so queuing a check and starting a connection cannot
     * interleave.
     */
    private final List<MRGSBillingAvailableCallback> checkBillingCallbacks = new ArrayList<>();
    private boolean isConnecting = false;
    /**
     * Purchase tokens sent to the server and not answered yet.
     */
    private final Set<String> purchasesOnVerification = Collections.synchronizedSet(new HashSet<String>());
    private final PayloadStorage payloads = new PayloadStorage();
    private boolean autoRestoreTransactions;
    volatile boolean isRestoreTransactionRunning;

    GoogleBilling(@NonNull Context context) {
        this.context = context;
        // Every purchase flow's result arrives through this listener in onPurchasesUpdated.
        this.client = BillingClient.newBuilder(context).setListener(this::onPurchasesUpdated).build();
    }

    @NonNull
    public static GoogleBilling newInstance() {
        return new GoogleBilling(MRGService.getAppContext());
    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public String getBillingName() {
        return BILLING_GOOGLE;
    }

    @Override
    public void autoRestoreTransactions(boolean auto) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (auto ? "enabled" : "disabled"));
        autoRestoreTransactions = auto;
    }

    /**
     * Connects to the store; the checks waiting for the connection are answered when it is set up.
     */
    @Override
    public void startConnection() {
        MRGSLog.function();
        synchronized (checkBillingCallbacks) {
            // Only one connection attempt runs at a time. callAvailableCallbacks clears the flag
            // when setup finishes or the service disconnects.
            if (isConnecting) {
                return;
            }
            isConnecting = true;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                MRGSLog.d(TAG + " onBillingSetupFinished: " + billingResult.getResponseCode());
                // Answers every queued availability check with the setup result.
                callAvailableCallbacks(billingResult.getResponseCode() == BillingResponseCode.OK);
            }

            @Override
            public void onBillingServiceDisconnected() {
                MRGSLog.d(TAG + " onBillingServiceDisconnected");
                // A disconnect fails the checks still waiting. onStart reconnects later.
                callAvailableCallbacks(false);
            }
        });
    }

    /**
     * A connection lost while the game was away is made again when an activity starts.
     */
    @Override
    public void onStart() {
        if (!client.isReady()) {
            startConnection();
        }
    }

    /**
     * The connection stays: a purchase flow stops the game's activity while it runs.
     */
    @Override
    public void onStop() {
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return client.isReady();
    }

    @Override
    public void isBillingAvailable(@NonNull Context context,
                                   @Nullable MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        if (callback == null) {
            return;
        }
        synchronized (checkBillingCallbacks) {
            checkBillingCallbacks.add(callback);
        }
        if (client.isReady()) {
            // Answering at once also answers any checks still queued from an earlier attempt.
            callAvailableCallbacks(true);
        } else {
            startConnection();
        }
    }

    private void callAvailableCallbacks(boolean isAvailable) {
        final List<MRGSBillingAvailableCallback> callbacksExecuteNow;
        synchronized (checkBillingCallbacks) {
            // The list is copied and cleared under the lock, and the callbacks run outside it. A
            // callback that queues a new check therefore lands in the next batch, not in the list
            // being iterated.
            callbacksExecuteNow = new ArrayList<>(checkBillingCallbacks);
            checkBillingCallbacks.clear();
            isConnecting = false;
        }
        for (MRGSBillingAvailableCallback listener : callbacksExecuteNow) {
            listener.onAvailable(isAvailable);
        }
    }

    /**
     * Opens the store's subscriptions page of this app.
     */
    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.function();
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(SUBSCRIPTIONS_URL + "?package=" + activity.getPackageName())));
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String skuId) {
        return getProductInfoInternal(skuId).orElse(null);
    }

    @NonNull
    private Optional<MRGSGoogleBillingProduct> getProductInfoInternal(String skuId) {
        MRGSLog.function();
        if (skuId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(products.get(skuId));
    }

    /**
     * Loads the products of both types from the store.
     */
    @Override
    public void requestProductsInfo(final MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadBankProductsCalled();
        if (request.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "productsRequest with empty products")));
            return;
        }
        final List<String> skus = new ArrayList<>();
        for (MRGSPair<String, String> product : request.getItems()) {
            skus.add(product.first);
        }
        isBillingAvailable(context, isAvailable -> {
            if (!isAvailable) {
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                        MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                                "requestProductsInfoWithRequest failed, case service unavailable")));
                return;
            }
            // Queries "inapp" and then "subs" with the same SKUs, and each SKU is found under its
            // own type. The second query starts only after the first answers.
            client.querySkuDetailsAsync(skuDetailsParams(SkuType.INAPP, skus), (inAppResult, inApp) ->
                    client.querySkuDetailsAsync(skuDetailsParams(SkuType.SUBS, skus), (subsResult, subs) -> {
                        // Picks the in-app result if it failed, otherwise the subs result. If the
                        // subs result is OK, the next check passes.
                        final BillingResult failed =
                                inAppResult.getResponseCode() != BillingResponseCode.OK ? inAppResult : subsResult;
                        if (failed.getResponseCode() != BillingResponseCode.OK) {
                            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                                    MRGSBillingError.GoogleBillingError(failed.getResponseCode(),
                                            failed.getDebugMessage())));
                            return;
                        }
                        final List<MRGSGoogleBillingProduct> result = new ArrayList<>();
                        // Invalid means requested minus found. For example, a request for [a, b,
                        // c] where in-app finds a and subs finds c gives invalid [b].
                        final List<String> invalidProducts = new LinkedList<>(skus);
                        for (List<SkuDetails> details : Arrays.asList(inApp, subs)) {
                            for (SkuDetails skuDetails : details) {
                                final MRGSGoogleBillingProduct product =
                                        MRGSGoogleBillingProduct.fromGoogleDetails(skuDetails);
                                products.put(product.getSku(), product);
                                result.add(product);
                                invalidProducts.remove(product.getSku());
                            }
                        }
                        callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(result, invalidProducts));
                    }));
        });
    }

    @NonNull
    private static SkuDetailsParams skuDetailsParams(String type, List<String> skus) {
        return SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build();
    }

    final void callLoadProductsFinishedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            // An automatic restore runs here, after products load, because restoreTransaction does
            // nothing while the cache is empty.
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    final void callLoadProductsFinishedFailedDelegate(final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    /**
     * Reports again the purchases the user owns among the loaded products: in-app purchases not
     * consumed yet and subscriptions. Completion comes once each has been reported.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().bankRestoreProductsCalled();
        // With no products loaded, no purchase could be matched, and no completion is reported.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (isRestoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // Set before the asynchronous check, so a second call made while the store answers is
        // refused.
        isRestoreTransactionRunning = true;
        isBillingAvailable(context, isAvailable -> {
            if (!isAvailable) {
                isRestoreTransactionRunning = false;
                MRGSLog.d("restoreTransaction failed, case service unavailable");
                return;
            }
            // Cleared before counting starts, so leftovers from an earlier restore cannot delay
            // completion.
            purchasesToBeRestored.clear();
            client.queryPurchasesAsync(SkuType.INAPP, (inAppResult, inApp) ->
                    client.queryPurchasesAsync(SkuType.SUBS, (subsResult, subs) -> {
                        if (inAppResult.getResponseCode() != BillingResponseCode.OK
                                || subsResult.getResponseCode() != BillingResponseCode.OK) {
                            isRestoreTransactionRunning = false;
                            MRGSLog.d("restoreTransaction error, cause: " + inAppResult.getDebugMessage()
                                    + subsResult.getDebugMessage());
                            return;
                        }
                        for (List<Purchase> purchases : Arrays.asList(inApp, subs)) {
                            for (Purchase purchase : purchases) {
                                // Only the first SKU of each purchase is matched. Purchases of
                                // products not in the cache are not restored.
                                if (products.containsKey(purchase.getSkus().get(0))) {
                                    purchasesToBeRestored.add(purchase);
                                }
                            }
                        }
                        if (purchasesToBeRestored.isEmpty()) {
                            MRGSLog.d("restoreTransaction list is empty");
                            isRestoreTransactionRunning = false;
                            // Nothing to report, so completion is reported here instead of in the
                            // countdown.
                            callTransactionRestoreComplete();
                        } else {
                            for (Purchase purchase : purchasesToBeRestored) {
                                // Each purchase reports success or failure later, and each report
                                // counts down purchasesToBeRestored.
                                proceedPurchase(purchase);
                            }
                        }
                    }));
        });
    }

    final void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    @Override
    public void buyItem(final String skuId) {
        MRGSLog.function();
        buyItem(skuId, "");
    }

    @Override
    public void buyItem(String skuId, String developerPayload) {
        MRGSLog.function();
        if (skuId == null) {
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
        // Stored before any check can fail, so onPurchasesUpdated can name the product of a flow
        // that ends without purchases.
        currentPurchaseRequest = Optional.of(purchaseRequest);
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final Optional<MRGSGoogleBillingProduct> product = getProductInfoInternal(purchaseRequest.getProductId());
        if (!product.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "Invalid SKU: " + purchaseRequest.getProductId()),
                    new BillingProduct(purchaseRequest.getProductId()));
            return;
        }
        final MRGSGoogleBillingProduct item = product.get();
        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: activity is null"), item);
            return;
        }
        // A purchase needs a logged-in MRGS user, who becomes the buyer sent to the server.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item);
            return;
        }
        final String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);
        // Counts bytes in the platform's default charset. For example, 200 two-byte characters
        // make 400 bytes, which fails the 255-byte limit.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item);
            return;
        }
        // The store keeps no payload: it is kept here, with the buyer, until the purchase is checked.
        payloads.putPayload(purchaseRequest.getProductId(), developerPayload);
        isBillingAvailable(context, isAvailable -> {
            if (!isAvailable) {
                requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InnerError,
                        "buyItem failed, case service unavailable"), item);
                return;
            }
            BillingMetrics.logPurchasingEvent();
            final BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(item.getSkuDetails());
            if (purchaseRequest.getObfuscatedAccountId() != null) {
                params.setObfuscatedAccountId(purchaseRequest.getObfuscatedAccountId());
            }
            if (purchaseRequest.getObfuscatedProfileId() != null) {
                params.setObfuscatedProfileId(purchaseRequest.getObfuscatedProfileId());
            }
            final BillingResult result = client.launchBillingFlow(activity, params.build());
            // Only a failed launch is reported here. The flow's outcome arrives later in
            // onPurchasesUpdated.
            if (result.getResponseCode() != BillingResponseCode.OK) {
                BillingMetrics.logFailedEvent();
                requestFail(MRGSBillingError.GoogleBillingError(result.getResponseCode(), result.getDebugMessage()), item);
            }
        });
    }

    /**
     * The end of a purchase flow: the bought purchases, or why there are none.
     */
    private void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        MRGSLog.function();
        // Every purchase in the list goes on, including several at once.
        if (result.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            for (Purchase purchase : purchases) {
                proceedPurchase(purchase);
            }
            return;
        }
        // Without a current request, the SKU is "" and the product is null.
        final String skuId = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
        final MRGSBillingProduct item = getProductInfoInternal(skuId).orElse(null);
        final MRGSError error = MRGSBillingError.GoogleBillingError(result.getResponseCode(), result.getDebugMessage());
        // A cancel is reported separately and does not count toward a running restore.
        if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            callPurchaseCanceledDelegate(new BankPurchaseResult(skuId, item, error,
                    payloads.getPayload(skuId).orElse("")));
        } else {
            MRGSLog.d(TAG + " purchase failed: " + result.getDebugMessage());
            BillingMetrics.logFailedEvent();
            requestFail(error, item);
        }
    }

    /**
     * A subscription already checked for this user is reported at once; any other purchase goes to the server.
     */
    final void proceedPurchase(@NonNull final Purchase purchase) {
        MRGSLog.function();
        // Only the first SKU of a purchase is used, here and in every later step.
        final String skuId = purchase.getSkus().get(0);
        final Optional<MRGSGoogleBillingProduct> product = getProductInfoInternal(skuId);
        if (!product.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(3,
                    "[MRGS] purchaseComplete failed, case product item is null"), new BillingProduct(skuId));
            return;
        }
        final MRGSGoogleBillingProduct item = product.get();
        final BankTransaction transaction = BankTransaction.fromPurchase(purchase);
        // "" when nobody is logged in, which is the key a transaction saved without a user would
        // have.
        final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        if (transactions.isTransactionSent(transaction.getTransactionIdentifier(), userId)) {
            // Only acknowledged non-consumables are saved, so a repeat report for this user skips
            // the server.
            callPurchaseSuccessfulDelegate(purchaseResult(item, transaction));
        } else {
            sendRequestToServer(item, purchase, transaction);
        }
    }

    /**
     * Sends the purchase for the server's check, unless it is on verification already. The request
     * keeps the product, the purchase and its signature for analytics and for the answer.
     */
    private void sendRequestToServer(@NonNull MRGSGoogleBillingProduct item,
                                     @NonNull Purchase purchase,
                                     @NonNull BankTransaction transaction) {
        // Set.add returns false for a token already waiting. The same purchase arriving from both
        // a restore and a flow is therefore sent only once.
        if (!purchasesOnVerification.add(purchase.getPurchaseToken())) {
            return;
        }
        final String skuId = item.getSku();
        final MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);
        if (MRGSStringUtils.isNotEmpty(item.getPriceMicros())) {
            // Micros to units. For example, "4990000" gives 4.99 in the product's currency.
            params2Send.setPrice(Long.parseLong(item.getPriceMicros()) / 1_000_000.0, item.getCurrency());
        }
        params2Send
                .setProductDescription(item.getDescription())
                .setProductTitle(item.getTitle())
                .setProductSku(skuId)
                .setTransactionReceipt(purchase.getOriginalJson())
                .setTransactionId(transaction.getTransactionIdentifier())
                .setDeveloperPayload(payloads.getPayload(skuId).orElse(""))
                .setBilling(getBillingName());
        final String currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        // A consumable's buyer is the user who started the purchase.
        params2Send.setUserId(isConsumable(item)
                ? payloads.retrieveUserFromPayload(skuId).orElse(currentUserId) : currentUserId);
        params2Send.setProductType(item.getType());
        final MRGSMap request = params2Send.build();
        // The server answer carries this request back, and purchaseFrom rebuilds the Purchase from
        // GOOGLE_DATA and GOOGLE_SIGNATURE stored here.
        final MRGSMap sendingParams = (MRGSMap) request.get("SENDING_PARAMS");
        sendingParams.put("GOOGLE_ITEM", item.getSkuDetailsOriginalJson());
        sendingParams.put("GOOGLE_DATA", purchase.getOriginalJson());
        sendingParams.put("GOOGLE_SIGNATURE", purchase.getSignature());
        sendingParams.put("quantity", purchase.getQuantity());
        MRGSLog.vp("billing params2Send = " + request);
        // Queued for sending. The answer comes back through requestSuccess or requestFail.
        MRGSTransferManager.addToSendingBuffer(request);
    }

    private static boolean isConsumable(@NonNull MRGSBillingProduct item) {
        // Only "inapp" products count as consumable. Subscriptions and any other type are
        // acknowledged instead.
        return SkuType.INAPP.equals(item.getType());
    }

    @NonNull
    private MRGSBankPurchaseResult purchaseResult(@NonNull MRGSGoogleBillingProduct item,
                                                  @NonNull MRGSBankTransaction transaction) {
        return new BankPurchaseResult(item.getSku(), item, transaction,
                payloads.getPayload(item.getSku()).orElse(""));
    }

    // --- verify validation callbacks
    @Override
    public void requestSuccess(String answer, String skuId, MRGSMap request) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);
        final Optional<Purchase> purchase = purchaseFrom(request);
        // The SKU from the rebuilt purchase wins over the one passed in.
        final Optional<MRGSGoogleBillingProduct> product =
                getProductInfoInternal(purchase.isPresent() ? purchase.get().getSkus().get(0) : skuId);
        if (!purchase.isPresent() || !product.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + skuId), new BillingProduct(skuId));
            return;
        }
        // The token leaves the in-flight set, so a later report of the same purchase can be
        // checked again.
        purchasesOnVerification.remove(purchase.get().getPurchaseToken());
        if (isConsumable(product.get())) {
            consumeBoughtItemAsync(product.get(), purchase.get());
        } else {
            acknowledgeBoughtItemAsync(product.get(), purchase.get());
        }
    }

    @Override
    public void requestFail(int errorCode, String description, String skuId, MRGSMap request) {
        final Optional<Purchase> purchase = purchaseFrom(request);
        if (purchase.isPresent()) {
            purchasesOnVerification.remove(purchase.get().getPurchaseToken());
            skuId = purchase.get().getSkus().get(0);
        }
        final MRGSBillingProduct product = getProductInfoInternal(skuId).orElse(null);
        // The transaction comes from the real purchase when it can be rebuilt, otherwise from the
        // product alone.
        requestFail(MRGSBillingError.MRGSBillingError(errorCode, description), product, purchase.isPresent()
                ? BankTransaction.fromPurchase(purchase.get()) : BillingUtils.toTransaction(product));
    }

    /**
     * The purchase that a receipt request was sent for.
     */
    @NonNull
    private static Optional<Purchase> purchaseFrom(@Nullable MRGSMap request) {
        // Any failure counts as no purchase: a null request, missing paths, or JSON that the
        // Purchase constructor rejects.
        try {
            return Optional.of(new Purchase(
                    (String) request.getFromPath("SENDING_PARAMS", "GOOGLE_DATA"),
                    (String) request.getFromPath("SENDING_PARAMS", "GOOGLE_SIGNATURE")));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private void consumeBoughtItemAsync(@NonNull final MRGSGoogleBillingProduct item,
                                        @NonNull final Purchase purchase) {
        MRGSLog.function();
        // Consuming makes the product buyable again. Success is reported only after the store
        // confirms it.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (result, purchaseToken) -> {
                    if (result.getResponseCode() != BillingResponseCode.OK) {
                        requestFail(MRGSBillingError.GoogleBillingError(result.getResponseCode(),
                                result.getDebugMessage()), item);
                        return;
                    }
                    callPurchaseSuccessfulDelegate(purchaseResult(item, BankTransaction.fromPurchase(purchase)));
                });
    }

    private void acknowledgeBoughtItemAsync(@NonNull final MRGSGoogleBillingProduct item,
                                            @NonNull final Purchase purchase) {
        MRGSLog.function();
        // A purchase that is already acknowledged, such as a restored subscription, skips the
        // store call but is still saved and reported.
        if (purchase.isAcknowledged()) {
            saveAndCallPurchaseSuccessful(item, purchase);
            return;
        }
        client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                result -> {
                    if (result.getResponseCode() != BillingResponseCode.OK) {
                        requestFail(MRGSBillingError.GoogleBillingError(result.getResponseCode(),
                                result.getDebugMessage()), item);
                        return;
                    }
                    saveAndCallPurchaseSuccessful(item, purchase);
                });
    }

    private void saveAndCallPurchaseSuccessful(@NonNull MRGSGoogleBillingProduct item, @NonNull Purchase purchase) {
        final BankTransaction transaction = BankTransaction.fromPurchase(purchase);
        // Saved under the current user, so proceedPurchase reports this transaction directly for
        // the same user next time.
        transactions.saveTransaction(transaction.getTransactionIdentifier(),
                MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        callPurchaseSuccessfulDelegate(purchaseResult(item, transaction));
    }

    private void requestFail(MRGSError error, @Nullable MRGSBillingProduct product) {
        requestFail(error, product, BillingUtils.toTransaction(product));
    }

    private void requestFail(MRGSError error, @Nullable MRGSBillingProduct product,
                             @Nullable MRGSBankTransaction transaction) {
        MRGSLog.function(true);
        {
            // --- PAYLOG
            MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }
        final String sku = product != null ? product.getSku() : "";
        callPurchaseFailedDelegate(new BankPurchaseResult(
                sku,
                product,
                transaction,
                error,
                payloads.getPayload(product != null ? product.getSku() : null).orElse("")
        ));
    }

    private void callPurchaseSuccessfulDelegate(@NonNull final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(result);
            }
            // During a restore, each success counts one restored purchase.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            // Failures count as well, so a restore still completes when some purchases fail.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseCanceledDelegate(final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * Each success or failure reported during a restore counts one restored purchase; the last one
     * completes the restore.
     */
    @MainThread
    private void callTransactionRestoreCompleteIfNeed() {
        if (isRestoreTransactionRunning) {
            // Removes one entry whichever purchase was reported. For example, with 3 queued, the
            // third report empties the queue and completes the restore.
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                isRestoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    @Override
    public void redeemPromoCode(String code) {
        // Does nothing beyond logging. No delegate callback follows.
        MRGSLog.d("Not supported for google billing: promo codes are redeemed in the store");
    }
}
