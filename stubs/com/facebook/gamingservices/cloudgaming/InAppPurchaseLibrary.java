/*
 * Stand-in for the Facebook SDK's cloud-gaming InAppPurchaseLibrary (com.facebook:facebook-gamingservices),
 * which is not served here. It is the store of a cloud game: it sells the catalogue that the run gives
 * (setCatalog: entries with productID, title, description, price, priceAmount, priceCurrencyCode) and
 * keeps the purchases made, newest first. A purchase is cancelled by the user (code 2581004) unless the
 * test's own call payNextPurchase() paid it. Answers come on a worker thread.
 */
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import androidx.annotation.Nullable;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InAppPurchaseLibrary {
    public static final int USER_CANCEL = 2581004;
    public static final int INVALID_PARAMETER = 2581001;

    private static final ExecutorService DAEMON = Executors.newSingleThreadExecutor();
    private static JSONArray catalog = new JSONArray();
    private static final List<JSONObject> purchases = new LinkedList<>();
    private static boolean payNext;

    private InAppPurchaseLibrary() {
    }

    public static synchronized void setCatalog(JSONArray products) {
        catalog = products;
    }

    /**
     * The test's own call: the next purchase is paid instead of cancelled.
     */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * Answers at once with an empty object, where the Facebook SDK waits for the cloud daemon to
     * report ready.
     */
    public static void onReady(Context context, @Nullable JSONObject parameters, DaemonRequest.Callback callback) {
        answer(callback, new GraphResponse(new JSONObject(), null, null));
    }

    public static void getCatalog(Context context, @Nullable JSONObject parameters, DaemonRequest.Callback callback) {
        synchronized (InAppPurchaseLibrary.class) {
            answer(callback, new GraphResponse(null, catalog, null));
        }
    }

    /**
     * No payment screen is shown; the outcome depends only on the catalogue and payNextPurchase,
     * where the Facebook SDK asks the player in the cloud.
     */
    public static void purchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        answer(callback, buy(parameters.optString("productID"), parameters.optString("developerPayload")));
    }

    public static void getPurchases(Context context, @Nullable JSONObject parameters, DaemonRequest.Callback callback) {
        synchronized (InAppPurchaseLibrary.class) {
            JSONArray copies = new JSONArray();
            for (JSONObject purchase : purchases) {
                copies.put(copy(purchase));
            }
            answer(callback, new GraphResponse(null, copies, null));
        }
    }

    public static void consumePurchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        String token = parameters.optString("purchaseToken");
        synchronized (InAppPurchaseLibrary.class) {
            for (JSONObject purchase : purchases) {
                if (token.equals(purchase.optString("purchaseToken")) && !purchase.optBoolean("isConsumed")) {
                    put(purchase, "isConsumed", true);
                    answer(callback, new GraphResponse(new JSONObject(), null, null));
                    return;
                }
            }
        }
        answer(callback, error(INVALID_PARAMETER, "no unconsumed purchase with this token"));
    }

    private static synchronized GraphResponse buy(String productId, String developerPayload) {
        JSONObject product = null;
        for (int i = 0; i < catalog.length(); i++) {
            if (productId.equals(catalog.optJSONObject(i).optString("productID"))) {
                product = catalog.optJSONObject(i);
            }
        }
        if (product == null) {
            return error(INVALID_PARAMETER, "unknown productID " + productId);
        }
        if (!payNext) {
            return error(USER_CANCEL, "the user cancelled the purchase");
        }
        payNext = false;
        JSONObject purchase = new JSONObject();
        put(purchase, "productID", productId);
        put(purchase, "paymentID", UUID.randomUUID().toString());
        put(purchase, "purchaseToken", UUID.randomUUID().toString());
        put(purchase, "purchaseTime", System.currentTimeMillis() / 1000);
        put(purchase, "developerPayload", developerPayload);
        put(purchase, "priceAmount", product.opt("priceAmount"));
        put(purchase, "priceCurrencyCode", product.opt("priceCurrencyCode"));
        put(purchase, "isConsumed", false);
        // The signature part is the fixed word "signature" and the payload is standard padded
        // Base64. Facebook's signed requests carry an HMAC-SHA256 made with the app secret, over
        // unpadded base64url, so server-side verification of this value fails.
        put(purchase, "signedRequest", "signature." + Base64.getEncoder().encodeToString(purchase.toString().getBytes()));
        purchases.add(0, purchase);
        return new GraphResponse(copy(purchase), null, null);
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, null, new FacebookRequestError(code, message));
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(DaemonRequest.Callback callback, GraphResponse response) {
        DAEMON.execute(() -> callback.onCompleted(response));
    }
}
