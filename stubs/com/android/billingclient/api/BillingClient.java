/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), which is not
 * served here. It is the Play store of the device: it sells the catalogue that the run gives
 * (setCatalog, SkuDetails JSON) and keeps the purchases the user owns, per type, until an in-app
 * purchase is consumed. A purchase flow ends cancelled by the user unless the test's own call
 * payNextPurchase() paid it. Answers come on a worker thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BillingClient {
    private static final ExecutorService PLAY = Executors.newSingleThreadExecutor();
    private static final List<SkuDetails> catalog = new ArrayList<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static boolean payNext;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static synchronized void setCatalog(String... skuDetails) throws JSONException {
        catalog.clear();
        for (String json : skuDetails) {
            catalog.add(new SkuDetails(json));
        }
    }

    /**
     * The test's own call: the next purchase flow is paid instead of cancelled.
     */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        PLAY.execute(() -> {
            // Setup always succeeds, and onBillingServiceDisconnected is never called.
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails details : catalog) {
                if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
        }
        PLAY.execute(() -> detailsListener.onSkuDetailsResponse(ok(), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String packageName = activity.getPackageName();
        PLAY.execute(() -> {
            Purchase purchase = buy(packageName, params);
            if (purchase == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "the user cancelled the purchase"), null);
            } else {
                listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
            }
        });
        // Always answers OK and never checks isReady, where Play Billing answers
        // SERVICE_DISCONNECTED when not connected; the real outcome comes later through the
        // listener.
        return ok();
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned(skuType));
        }
        PLAY.execute(() -> purchasesListener.onQueryPurchasesResponse(ok(), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = owned(SkuType.INAPP).removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        BillingResult result = consumed ? ok() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with this token");
        PLAY.execute(() -> consumeListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "no purchase with this token");
        synchronized (BillingClient.class) {
            for (List<Purchase> purchases : owned.values()) {
                for (int i = 0; i < purchases.size(); i++) {
                    if (purchases.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchases.set(i, sign(put(json(purchases.get(i)), "acknowledged", true)));
                        result = ok();
                    }
                }
            }
        }
        BillingResult answer = result;
        PLAY.execute(() -> acknowledgeListener.onAcknowledgePurchaseResponse(answer));
    }

    private static synchronized Purchase buy(String packageName, BillingFlowParams params) {
        if (!payNext) {
            return null;
        }
        payNext = false;
        SkuDetails details = params.getSkuDetails();
        JSONObject json = new JSONObject();
        put(json, "orderId", "GPA." + UUID.randomUUID());
        put(json, "packageName", packageName);
        put(json, "productId", details.getSku());
        put(json, "purchaseTime", System.currentTimeMillis());
        put(json, "purchaseState", 0);
        put(json, "purchaseToken", UUID.randomUUID().toString());
        put(json, "quantity", 1);
        put(json, "acknowledged", false);
        put(json, "obfuscatedAccountId", params.getObfuscatedAccountId());
        put(json, "obfuscatedProfileId", params.getObfuscatedProfileId());
        Purchase purchase = sign(json);
        owned(details.getType()).add(purchase);
        return purchase;
    }

    private static List<Purchase> owned(String skuType) {
        return owned.computeIfAbsent(skuType, type -> new ArrayList<>());
    }

    private static Purchase sign(JSONObject json) {
        String data = json.toString();
        try {
            // The signature is only Base64 of a fixed prefix and the JSON, not one made with the
            // app's Play key, so checking it against that key fails.
            return new Purchase(data, Base64.getEncoder().encodeToString(("signed:" + data).getBytes()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(Purchase purchase) {
        try {
            return new JSONObject(purchase.getOriginalJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // Builds with a null listener and needs no enablePendingPurchases call, where Play
            // Billing's build throws in both cases; the context given to newBuilder is ignored.
            return new BillingClient(listener);
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /**
     * Only three of Play Billing's codes, so this stub never answers with others such as
     * SERVICE_DISCONNECTED or ITEM_ALREADY_OWNED.
     */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }
}
