/*
 * MyGamesBilling is the public face: every MRGSMyGamesBilling method, including the network
 * request callbacks, goes straight to a private Store, a StoreBilling subclass that does the work.
 * Store reaches the MyGames billing endpoints through send, which first gets the user's access
 * token and then maps the JSON replies into BillingProduct and StorePurchase. A purchase opens the
 * payment page through the login controller. When the redirect names an order, the owned purchases
 * are reloaded, and the one whose token equals that order id is reported as purchased. Consumables
 * are then consumed with a consume call carrying that order id.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.authentication.mygames.internal.request.HttpRequest;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * The MyGames store, for the user logged in with MyGames. Its catalogue and payments are at the
 * MyGames host (billing/); the payment page opens the way the MyGames login opens its page, and its
 * redirect names the paid order. The flow is StoreBilling's, through the inner store that this
 * class hands each call to.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MyGamesBilling extends MRGSMyGamesBilling implements OnPurchaseValidationListener {
    /**
     * The outer class keeps no state of its own; everything it receives goes to this one Store,
     * created together with it.
     */
    private final Store store = new Store();

    MyGamesBilling() {
        super();
    }

    /**
     * Makes this store the one that MRGSBilling.getInstance() serves.
     */
    @Override
    public void useAsMainBilling() {
        MRGSLog.d(TAG + ": use MyGames billing as main.");
        ((BillingWrapper) MRGSBilling.getInstance()).setBase(this);
    }

    @Override
    public void setDelegate(@Nullable MRGSBillingDelegate delegate) {
        store.setDelegate(delegate);
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return store.getProductInfo(productId);
    }

    @Override
    public void requestProductsInfo(MRGSBankProductsRequest request) {
        store.requestProductsInfo(request);
    }

    @Override
    public void buyItem(String itemId) {
        store.buyItem(itemId);
    }

    @Override
    public void buyItem(String itemId, String developerPayload) {
        store.buyItem(itemId, developerPayload);
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest request) {
        store.buyItem(request);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        store.redeemPromoCode(promoCode);
    }

    @Override
    public void restoreTransaction() {
        store.restoreTransaction();
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        store.autoRestoreTransactions(enable);
    }

    @Override
    public String getBillingName() {
        return store.getBillingName();
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return store.isBillingAvailable(context);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback availableListener) {
        store.isBillingAvailable(context, availableListener);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        store.openSubscriptionManager(activity);
    }

    @Override
    public void requestSuccess(String responseAsString, String eventId, MRGSMap request) {
        // Network results arriving at this object are passed on to the store, like every other
        // call.
        store.requestSuccess(responseAsString, eventId, request);
    }

    @Override
    public void requestFail(int errorCode, String errorText, String eventId, MRGSMap request) {
        store.requestFail(errorCode, errorText, eventId, request);
    }

    private static final class Store extends StoreBilling {

        Store() {
            // Uses MRGService's application context, the same one the other stores use.
            super(MRGService.getAppContext());
        }

        @Override
        public String getBillingName() {
            return BILLING_MY_GAMES;
        }

        @Override
        public boolean isBillingAvailable(Context context) {
            // Availability means only that a MyGames user is logged in; no request is made to the
            // store.
            return MRGSMyGames.getInstance().isLoggedIn();
        }

        @Override
        void checkAvailable(@NonNull MRGSBillingAvailableCallback callback) {
            // Answers synchronously, with the same login test as the boolean form above.
            callback.onAvailable(MRGSMyGames.getInstance().isLoggedIn());
        }

        @Override
        void loadProducts(@NonNull List<String> skus, @NonNull Collector.ResultCallback<List<BillingProduct>> callback) {
            // The SKUs are joined by commas into one query value, e.g. [a, b] becomes "a,b" before
            // encoding, and the request is a GET because the form is null.
            send("products?ids=" + Utility.encodeUrl(String.join(",", skus)), null, (reply, error) -> {
                if (error != null) {
                    callback.onFailed(error);
                    return;
                }
                final List<BillingProduct> products = new ArrayList<>();
                // A reply without "products" yields an empty list, so the load succeeds with no
                // products rather than failing.
                for (Object entry : (MRGSList) reply.get("products", new MRGSList())) {
                    final MRGSMap json = (MRGSMap) entry;
                    final BillingProduct item = new BillingProduct(String.valueOf(json.get("productId")));
                    // The type falls back to whatever the BillingProduct constructor set; every
                    // other field falls back to the empty string.
                    item.type = String.valueOf(json.get("type", item.type));
                    item.price = String.valueOf(json.get("price", ""));
                    item.priceMicros = String.valueOf(json.get("price_amount_micros", ""));
                    item.currency = String.valueOf(json.get("price_currency_code", ""));
                    item.title = String.valueOf(json.get("title", ""));
                    item.description = String.valueOf(json.get("description", ""));
                    products.add(item);
                }
                callback.onSuccess(products);
            });
        }

        /**
         * Opens the payment page in a Custom Tab, or in a WebView when the brand is hidden or no
         * browser has Custom Tabs, as the login does.
         */
        @Override
        void purchase(@NonNull Activity activity, @NonNull BillingProduct item, @NonNull MRGSBankPurchaseRequest request) {
            // The token is fetched first because it goes into the page URL. A token error fails
            // the purchase without opening any page.
            MRGSMyGames.getInstance().getAccessToken((token, tokenError) -> {
                if (tokenError != null) {
                    onPurchaseFailed(item, MRGSBillingError.MyGamesBillingError(tokenError.getErrorCode(), tokenError.getErrorText()));
                    return;
                }
                // Each query value is URL-encoded, and an absent developer payload is sent as the
                // empty string.
                final String url = host() + "pay?product_id=" + Utility.encodeUrl(item.getSku())
                        + "&payload=" + Utility.encodeUrl(request.getDeveloperPayload().orElse(""))
                        + "&redirect_uri=" + Utility.encodeUrl(MyGamesLoginController.REDIRECT_URI)
                        + "&access_token=" + Utility.encodeUrl(token.getAccessToken());
                final boolean inWebView = MRGSMyGames.getInstance().shouldHideBrandOccurrences()
                        || !Utility.isCustomTabSupported(activity);
                // The page is opened on the UI thread, since the token callback's thread is not
                // assumed to be it.
                MRGSThreadUtil.runOnUiThread(() -> MyGamesLoginController.open(activity, url, inWebView, (response, error) -> {
                    // Any error from the page, closing it included, counts as a cancellation
                    // rather than a failure; the error code is kept and the text is fixed.
                    if (error != null) {
                        onPurchaseCanceled(item, MRGSBillingError.MyGamesBillingError(error.getErrorCode(), "User canceled purchase"));
                    } else if (!response.containsKey("order_id")) {
                        onPurchaseFailed(item, MRGSBillingError.MyGamesBillingError(1, response.getString("error", "payment failed")));
                    } else {
                        // The redirect only names the order; the purchase itself is read back from
                        // the store in onOrderPaid.
                        onOrderPaid(item, response.getString("order_id"));
                    }
                }));
            });
        }

        /**
         * Reloads all owned purchases and reports the one whose token equals orderId. The match
         * works because loadOwnedPurchases sets each token to the order id. If none matches, the
         * purchase fails with code 1 and the order id in its text.
         */
        private void onOrderPaid(@NonNull BillingProduct item, @NonNull String orderId) {
            loadOwnedPurchases(new Collector.ResultCallback<List<StorePurchase>>() {
                @Override
                public void onSuccess(@NonNull List<StorePurchase> result) {
                    for (StorePurchase purchase : result) {
                        // The first match wins, and the loop stops there.
                        if (purchase.token.equals(orderId)) {
                            onPurchased(purchase);
                            return;
                        }
                    }
                    onPurchaseFailed(item, MRGSBillingError.MyGamesBillingError(1, "paid order not found: " + orderId));
                }

                @Override
                public void onFailed(@NonNull MRGSError error) {
                    // A failed reload fails the purchase with the reload's own error.
                    onPurchaseFailed(item, error);
                }
            });
        }

        @Override
        void loadOwnedPurchases(@NonNull Collector.ResultCallback<List<StorePurchase>> callback) {
            // A GET, since the form is null.
            send("purchases", null, (reply, error) -> {
                if (error != null) {
                    callback.onFailed(error);
                    return;
                }
                final List<StorePurchase> purchases = new ArrayList<>();
                // A reply without "purchases" gives an empty list, not a failure.
                for (Object entry : (MRGSList) reply.get("purchases", new MRGSList())) {
                    final MRGSMap json = (MRGSMap) entry;
                    // The order id serves as both the transaction id and the token, so finish
                    // consumes by order id and onOrderPaid matches by it.
                    final String orderId = String.valueOf(json.get("orderId"));
                    final BankTransaction transaction = new BankTransaction();
                    transaction.setTransactionId(orderId);
                    // The entry's whole JSON becomes the raw purchase result carried with the
                    // transaction.
                    transaction.setRawPurchaseResult(json.asJsonString());
                    purchases.add(new StorePurchase(String.valueOf(json.get("productId")), transaction,
                            String.valueOf(json.get("developerPayload", "")), orderId));
                }
                callback.onSuccess(purchases);
            });
        }

        @Override
        void finish(@NonNull StorePurchase purchase, @NonNull BillingProduct item, @NonNull Collector.ResultCallback<StorePurchase> callback) {
            // Non-consumables succeed at once with no request; only "cons" items are consumed on
            // the server.
            if (!item.type.equals("cons")) {
                callback.onSuccess(purchase);
                return;
            }
            // A POST whose form body names the order, since the token is the order id.
            send("consume", "order_id=" + Utility.encodeUrl(purchase.token), (reply, error) -> {
                if (error != null) {
                    callback.onFailed(error);
                } else {
                    callback.onSuccess(purchase);
                }
            });
        }

        @NonNull
        private static String host() {
            // The cast holds only while MRGSMyGames.getInstance() returns a MyGamesWrapper. The
            // pay URL is built from this host, while send uses a relative billing/ path, so both
            // stay under billing/.
            return ((MyGamesWrapper) MRGSMyGames.getInstance()).getHost() + "billing/";
        }

        /**
         * One call to the store with the user's access token, off the main thread.
         *
         * @param form the POST body (form-encoded); null sends a GET
         */
        private static void send(@NonNull String path, @Nullable String form, @NonNull BiConsumer<MRGSMap, MRGSError> callback) {
            // A token is fetched for every call. On a token error the reply is null and only the
            // error is set, which is why every caller checks the error first.
            MRGSMyGames.getInstance().getAccessToken((token, tokenError) -> {
                if (tokenError != null) {
                    callback.accept(null, MRGSBillingError.MyGamesBillingError(tokenError.getErrorCode(), tokenError.getErrorText()));
                    return;
                }
                // HTTP errors are rewrapped as MyGamesBillingError with the same code and text; on
                // success the error passed on is null.
                HttpRequest.send("billing/" + path, form, token.getAccessToken(), (reply, error) -> callback.accept(reply,
                        error == null ? null : MRGSBillingError.MyGamesBillingError(error.getErrorCode(), error.getErrorText())));
            });
        }
    }
}
