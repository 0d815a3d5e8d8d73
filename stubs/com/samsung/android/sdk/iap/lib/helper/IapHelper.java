package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Samsung in-app purchases helper (not served here). It keeps a catalogue that
 * the run gives ({@link #addProduct}) and the purchases the user owns, and answers each call on its
 * own thread. A purchase ends unpaid (CANCELED, as when the user closes the payment page) unless a
 * test has called {@link #payNextPurchase()}; in TEST_FAILURE mode every purchase fails. A
 * consumable stays owned until it is consumed.
 */
public final class IapHelper {
    public static final int OK = 0;
    public static final int CANCELED = 1;
    public static final int FAILED = -1002;

    public enum OperationMode { PRODUCTION, TEST, TEST_FAILURE }

    public interface Callback<T> {
        void onResult(int code, String message, T result);
    }

    private static final ExecutorService STORE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "samsung-iap");
        thread.setDaemon(true);
        return thread;
    });
    private static final IapHelper INSTANCE = new IapHelper();
    private final Map<String, ProductVo> catalog = new HashMap<>();
    private final Map<String, PurchaseVo> owned = new LinkedHashMap<>();
    private OperationMode operationMode = OperationMode.PRODUCTION;
    private boolean payNext;

    private IapHelper() {
    }

    public static IapHelper getInstance(Context context) {
        // The context is ignored and one shared instance serves every caller, unlike Samsung's
        // helper, which uses the context to reach the Galaxy Store.
        return INSTANCE;
    }

    public synchronized void setOperationMode(OperationMode mode) {
        operationMode = mode;
    }

    /**
     * The catalogue's products among these ids; ids it does not sell are left out.
     */
    public void getProductsDetails(List<String> itemIds, Callback<List<ProductVo>> callback) {
        STORE.execute(() -> {
            List<ProductVo> products = new ArrayList<>();
            synchronized (this) {
                for (String itemId : itemIds) {
                    if (catalog.containsKey(itemId)) {
                        products.add(catalog.get(itemId));
                    }
                }
            }
            callback.onResult(OK, "", products);
        });
    }

    public void startPayment(String itemId, String passThroughParam, Callback<PurchaseVo> callback) {
        // No payment screen is shown here; the outcome is decided at once from the mode, the
        // catalogue and payNext, unlike Samsung's helper, which opens the store's payment screen.
        STORE.execute(() -> {
            int code = OK;
            String message = "";
            PurchaseVo purchase = null;
            synchronized (this) {
                // Only TEST_FAILURE changes the outcome here, and TEST is treated like PRODUCTION;
                // in Samsung's SDK, TEST mode completes purchases without a real charge.
                if (operationMode == OperationMode.TEST_FAILURE) {
                    code = FAILED;
                    message = "payment failed in test failure mode";
                } else if (!catalog.containsKey(itemId)) {
                    code = FAILED;
                    message = "item not found: " + itemId;
                } else if (!payNext) {
                    code = CANCELED;
                    message = "payment canceled";
                } else {
                    payNext = false;
                    purchase = new PurchaseVo(itemId, UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                            passThroughParam, System.currentTimeMillis());
                    owned.put(purchase.getPurchaseId(), purchase);
                }
            }
            callback.onResult(code, message, purchase);
        });
    }

    public void consumePurchasedItem(String purchaseId, Callback<Void> callback) {
        STORE.execute(() -> {
            boolean consumed;
            synchronized (this) {
                PurchaseVo purchase = owned.get(purchaseId);
                consumed = purchase != null && catalog.get(purchase.getItemId()).isConsumable();
                if (consumed) {
                    owned.remove(purchaseId);
                }
            }
            callback.onResult(consumed ? OK : FAILED, consumed ? "" : "not an owned consumable", null);
        });
    }

    public void getOwnedList(Callback<List<PurchaseVo>> callback) {
        STORE.execute(() -> {
            List<PurchaseVo> purchases;
            synchronized (this) {
                purchases = new ArrayList<>(owned.values());
            }
            callback.onResult(OK, "", purchases);
        });
    }

    /**
     * The run's catalogue: a product that this store sells.
     */
    public static void addProduct(ProductVo product) {
        synchronized (INSTANCE) {
            INSTANCE.catalog.put(product.getItemId(), product);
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
}
