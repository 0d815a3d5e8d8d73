package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Stand-in for the Amazon Appstore In-App Purchasing service (not served here). It keeps a
 * catalogue that the run gives ({@link #addProduct}) and the receipts it has issued, and answers
 * the registered listener on its own thread. A purchase ends unpaid (FAILED, as when the user
 * closes the dialog) unless a test has called {@link #payNextPurchase()}. A receipt stays owned
 * until it is fulfilled; an entitlement stays owned after that too.
 */
public final class PurchasingService {
    private static final ExecutorService STORE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "amazon-iap");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, Product> catalog = new HashMap<>();
    private static final Map<String, Receipt> owned = new LinkedHashMap<>();
    private static volatile PurchasingListener listener;
    private static boolean payNext;

    private PurchasingService() {
    }

    /**
     * The context is ignored, and the requests below return nothing, where the Amazon SDK returns
     * a RequestId to match each answer.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        // Always SUCCESSFUL, and without the user id and marketplace that the Amazon answer
        // carries.
        answer(l -> l.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL)));
    }

    public static void getProductData(Set<String> skus) {
        answer(l -> {
            Map<String, Product> products = new HashMap<>();
            synchronized (PurchasingService.class) {
                for (String sku : skus) {
                    if (catalog.containsKey(sku)) {
                        products.put(sku, catalog.get(sku));
                    }
                }
            }
            l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
        });
    }

    public static void purchase(String sku) {
        answer(l -> {
            PurchaseResponse response;
            synchronized (PurchasingService.class) {
                if (!catalog.containsKey(sku)) {
                    response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null);
                } else if (payNext) {
                    payNext = false;
                    Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku);
                    owned.put(receipt.getReceiptId(), receipt);
                    response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
                } else {
                    response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
                }
            }
            l.onPurchaseResponse(response);
        });
    }

    /**
     * The receipts still owned, in one page.
     */
    public static void getPurchaseUpdates(boolean reset) {
        // reset is ignored and every call lists all owned receipts, where Amazon with reset false
        // gives only those since the last call.
        answer(l -> {
            ArrayList<Receipt> receipts;
            synchronized (PurchasingService.class) {
                receipts = new ArrayList<>(owned.values());
            }
            l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts));
        });
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Receipt receipt = owned.get(receiptId);
        // The result argument is ignored; only a consumable's receipt leaves the owned list.
        if (receipt != null && catalog.get(receipt.getSku()).getProductType() == Product.ProductType.CONSUMABLE) {
            owned.remove(receiptId);
        }
    }

    /**
     * The run's catalogue: a product that this store sells.
     */
    public static synchronized void addProduct(Product product) {
        catalog.put(product.getSku(), product);
    }

    /**
     * A test's own call: the next purchase is paid.
     */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    private static void answer(Consumer<PurchasingListener> call) {
        PurchasingListener current = listener;
        if (current != null) {
            STORE.execute(() -> call.accept(current));
        }
    }
}
