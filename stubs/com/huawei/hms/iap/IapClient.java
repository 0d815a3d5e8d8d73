package com.huawei.hms.iap;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Huawei in-app purchases client (not served here). It keeps a catalogue that the
 * run gives ({@link #addProduct}) and the purchases the user owns, and answers each call on its own
 * thread. A purchase ends unpaid (CANCELED, as when the user closes the payment page) unless a
 * test has called {@link #payNextPurchase()}. A consumable stays owned until it is consumed; a
 * non-consumable stays owned.
 */
public final class IapClient {
    public static final int OK = 0;
    public static final int CANCELED = 60000;
    public static final int FAILED = -1;
    public static final int CONSUMABLE = 0;

    public interface Callback<T> {
        void onResult(int code, String message, T result);
    }

    private static final ExecutorService STORE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "huawei-iap");
        thread.setDaemon(true);
        return thread;
    });
    private static final IapClient INSTANCE = new IapClient();
    private final Map<String, ProductInfo> catalog = new HashMap<>();
    private final Map<String, PurchaseData> owned = new LinkedHashMap<>();
    private boolean payNext;

    private IapClient() {
    }

    public static IapClient getIapClient(Context context) {
        return INSTANCE;
    }

    public void isEnvReady(Callback<Void> callback) {
        // Always OK here; HMS reports a failure when no HUAWEI ID is signed in or the region is
        // not supported.
        STORE.execute(() -> callback.onResult(OK, "", null));
    }

    /**
     * The catalogue's products among these ids; ids it does not sell are left out.
     */
    public void obtainProductInfo(List<String> productIds, Callback<List<ProductInfo>> callback) {
        STORE.execute(() -> {
            List<ProductInfo> products = new ArrayList<>();
            synchronized (this) {
                for (String productId : productIds) {
                    if (catalog.containsKey(productId)) {
                        products.add(catalog.get(productId));
                    }
                }
            }
            callback.onResult(OK, "", products);
        });
    }

    public void createPurchase(String productId, String developerPayload, Callback<PurchaseData> callback) {
        STORE.execute(() -> {
            PurchaseData purchase = null;
            synchronized (this) {
                ProductInfo product = catalog.get(productId);
                if (product != null && payNext) {
                    payNext = false;
                    purchase = new PurchaseData(productId, UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                            developerPayload, System.currentTimeMillis());
                    owned.put(purchase.getPurchaseToken(), purchase);
                }
                if (product == null) {
                    callback.onResult(FAILED, "product not found: " + productId, null);
                    return;
                }
            }
            if (purchase == null) {
                callback.onResult(CANCELED, "payment canceled", null);
            } else {
                callback.onResult(OK, "", purchase);
            }
        });
    }

    public void consumeOwnedPurchase(String purchaseToken, Callback<Void> callback) {
        STORE.execute(() -> {
            boolean consumed;
            synchronized (this) {
                PurchaseData purchase = owned.get(purchaseToken);
                consumed = purchase != null && catalog.get(purchase.getProductId()).getPriceType() == CONSUMABLE;
                if (consumed) {
                    owned.remove(purchaseToken);
                }
            }
            callback.onResult(consumed ? OK : FAILED, consumed ? "" : "not an owned consumable", null);
        });
    }

    public void obtainOwnedPurchases(Callback<List<PurchaseData>> callback) {
        STORE.execute(() -> {
            List<PurchaseData> purchases;
            synchronized (this) {
                // Every owned purchase of every type comes back; HMS asks for one price type per
                // query.
                purchases = new ArrayList<>(owned.values());
            }
            callback.onResult(OK, "", purchases);
        });
    }

    /**
     * The run's catalogue: a product that this store sells.
     */
    public static void addProduct(ProductInfo product) {
        synchronized (INSTANCE) {
            INSTANCE.catalog.put(product.getProductId(), product);
        }
    }

    /**
     * A test's own call: the next purchase is paid.
     */
    public static void payNextPurchase() {
        synchronized (INSTANCE) {
            INSTANCE.payNext = true;
        }
    }

    /**
     * The store's signature of a purchase's data.
     */
    static String sign(String data) {
        // An unkeyed SHA-256 digest here, unlike HMS, which signs purchase data with an RSA key
        // that the app checks with its public key; a real signature check will not accept this
        // value.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(("huawei-iap:" + data).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
