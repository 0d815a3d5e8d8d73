/*
 * Drives the billing wrapper against the Facebook Cloud store under Robolectric.
 * InAppPurchaseLibrary serves a fixed catalog, and a LocalServer returned by TestSdk.start
 * receives the SDK's requests. Each test records delegate callbacks in RecordingDelegate and
 * blocks on a named event count. It then checks the order of those callbacks and which
 * BankCheckReceipt, BankFinishReceipt or payLog requests reached the server. Purchases only
 * succeed after InAppPurchaseLibrary.payNextPurchase; otherwise they come back cancelled.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookCloudBillingTest {
    private final RecordingDelegate delegate = new RecordingDelegate();
    private LocalServer server;
    private BillingWrapper billing;

    @Before
    public void setUp() throws Exception {
        // Later assertions read received requests from this server, and tearDown closes it after
        // every test.
        server = TestSdk.start(MRGSPlatform.FACEBOOK_CLOUD);
        JSONArray catalog = new JSONArray();
        for (String sku : new String[]{"fb.gold", "fb.sword", "fb.gem", "fb.coin", "fb.key", "fb.gems50", "fb.gems500"}) {
            // Every product costs 0.99 USD, so the wrapper must turn priceAmount 0.99 into
            // priceMicros "990000" (0.99 × 1,000,000).
            catalog.put(new JSONObject().put("productID", sku).put("title", sku).put("price", "$0.99")
                    .put("priceAmount", 0.99).put("priceCurrencyCode", "USD"));
        }
        InAppPurchaseLibrary.setCatalog(catalog);
        billing = (BillingWrapper) MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        // A known user id is needed to buy; unknownUserCannotBuy clears it to reach the
        // PurchasesAreUnavailableForUser failure.
        MRGSUsers.getInstance().setCurrentUserId("fb-player");
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void availableProductsAndInvalidIds() throws Exception {
        AtomicBoolean available = new AtomicBoolean();
        // The callback form records availability whenever it arrives; it is read only after the
        // products event, by which time it must have been set.
        billing.isBillingAvailable(RuntimeEnvironment.getApplication(), available::set);
        MRGSBankProductsRequest request = new MRGSBankProductsRequest("fb.gold", "cons");
        request.add("fb.unknown", "cons");
        billing.requestProductsInfo(request);

        delegate.await("products", 1);
        assertTrue(available.get());
        assertTrue(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
        // A sku missing from the catalog comes back in the invalid list rather than turning the
        // whole request into an error.
        assertEquals(Collections.singletonList("fb.unknown"), delegate.products.getInvalidItems());
        MRGSBillingProduct gold = delegate.products.getValidItems().get(0);
        assertEquals("990000", gold.getPriceMicros());
        assertEquals("USD", gold.getCurrency());
        assertEquals("facebook-cloud", billing.getBillingName());
    }

    @Test
    public void unpaidPurchaseIsCancelledWithItsPayload() throws Exception {
        loadProducts("fb.gold", "cons");
        billing.buyItem("fb.gold", "level-3");

        // No payNextPurchase was queued, so the library leaves the purchase unpaid and the wrapper
        // reports it as cancelled with USER_CANCEL, still carrying the payload.
        delegate.await("cancelled", 1);
        assertEquals("level-3", delegate.purchase.getDeveloperPayload());
        assertEquals(InAppPurchaseLibrary.USER_CANCEL, delegate.purchase.getError().getErrorCode());
    }

    @Test
    public void paidPurchaseIsValidatedThenConsumed() throws Exception {
        loadProducts("fb.gem", "cons");
        InAppPurchaseLibrary.payNextPurchase();
        billing.buyItem("fb.gem", "chest");

        delegate.await("success", 1);
        // The receipt check names the billing, the current user and the same transaction id the
        // delegate got.
        MRGSMap receipt = server.received("BankCheckReceipt").get(0);
        assertEquals("facebook-cloud", receipt.getFromPath("POST", "billing"));
        assertEquals("fb-player", receipt.getFromPath("POST", "userId"));
        assertEquals(receipt.getFromPath("POST", "transactionId"), delegate.purchase.getTransaction().getTransactionIdentifier());
        assertEquals("chest", delegate.purchase.getDeveloperPayload());
        // Restoring after a consumable was validated and consumed must not report it again: only
        // one success is counted.
        billing.restoreTransaction();
        delegate.await("restored", 1);
        assertEquals(1, delegate.events.stream().filter("success"::equals).count());
    }

    @Test
    public void nonConsumableSeenBeforeIsRestoredWithoutTheServer() throws Exception {
        loadProducts("fb.sword", "noncons");
        InAppPurchaseLibrary.payNextPurchase();
        billing.buyItem("fb.sword");
        delegate.await("success", 1);

        // The second success comes from restore, yet the server still saw only one receipt check,
        // so an already validated non-consumable is reported without sending it again.
        billing.restoreTransaction();

        delegate.await("restored", 1);
        assertEquals(Arrays.asList("products", "success", "success", "restored"), delegate.events);
        assertEquals(1, server.received("BankCheckReceipt").size());
    }

    @Test
    public void autoRestoreCompletesAfterEveryOwnedPurchase() throws Exception {
        // These purchases go straight through the library with an empty callback, so they are
        // owned but the wrapper has never seen them.
        for (String sku : new String[]{"fb.coin", "fb.key"}) {
            InAppPurchaseLibrary.payNextPurchase();
            InAppPurchaseLibrary.purchase(RuntimeEnvironment.getApplication(), new JSONObject().put("productID", sku), response -> {
            });
        }
        // Auto restore is switched on before products are requested; the product response then
        // starts a restore that validates both purchases (two receipt checks) and ends with one
        // restored event.
        billing.autoRestoreTransactions(true);
        MRGSBankProductsRequest request = new MRGSBankProductsRequest("fb.coin", "cons");
        request.add("fb.key", "cons");
        billing.requestProductsInfo(request);

        delegate.await("restored", 1);
        assertEquals(Arrays.asList("products", "success", "success", "restored"), delegate.events);
        assertEquals(2, server.received("BankCheckReceipt").size());
    }

    /**
     * Two consumables paid while the server was away stay unconsumed; the next start's restore
     * reports each once, with its own transaction.
     */
    @Test
    public void restoreAtTheNextStartReportsEachUnconsumedPurchaseOnce() throws Exception {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest("fb.gems50", "cons");
        request.add("fb.gems500", "cons");
        billing.requestProductsInfo(request);
        delegate.await("products", 1);
        // With the server closed, every receipt check fails, so each purchase ends as "failed" and
        // stays unconsumed in the library.
        server.close();
        String[] skus = {"fb.gems50", "fb.gems500"};
        for (int i = 0; i < skus.length; i++) {
            InAppPurchaseLibrary.payNextPurchase();
            billing.buyItem(skus[i]);
            // The count is cumulative: the first loop waits for one failure, the second for two.
            delegate.await("failed", i + 1);
        }
        // The new server has an empty request log, so only checks made by the coming restore are
        // counted below.
        server = TestSdk.start(MRGSPlatform.FACEBOOK_CLOUD);
        billing.setDelegate(delegate);
        billing.requestProductsInfo(request);
        delegate.await("products", 2);
        billing.restoreTransaction();

        delegate.await("restored", 1);
        // Maps each checked sku to its transaction id; matching it with the delegate's successes
        // shows each purchase was reported once, with its own transaction.
        Map<Object, Object> checked = new HashMap<>();
        for (MRGSMap check : server.received("BankCheckReceipt")) {
            checked.put(check.getFromPath("POST", "productSku"), check.getFromPath("POST", "transactionId"));
        }
        assertEquals(2, checked.size());
        assertEquals(checked, delegate.successes.stream().collect(Collectors.toMap(
                MRGSBankPurchaseResult::getProductIdentifier, r -> r.getTransaction().getTransactionIdentifier())));
    }

    @Test
    public void unknownUserCannotBuy() throws Exception {
        loadProducts("fb.gold", "cons");
        MRGSUsers.getInstance().setCurrentUserId(null);
        billing.buyItem("fb.gold");

        delegate.await("failed", 1);
        assertEquals(MRGSBillingError.PurchasesAreUnavailableForUser, delegate.purchase.getError().getErrorCode());
        // The failed purchase still sends exactly one payLog request to the server.
        assertEquals(1, TestSdk.awaitRequests(server, "payLog", 1).size());
    }

    @Test
    public void consumeNoticeReachesTheServer() throws Exception {
        // A consume notice is sent as a BankFinishReceipt whose transactionIdentifier is the given
        // id.
        billing.notifyMRGSAboutConsume("fb-tx-1", "signature");

        MRGSMap finish = TestSdk.awaitRequests(server, "BankFinishReceipt", 1).get(0);
        assertEquals("fb-tx-1", finish.getFromPath("POST", "transactionIdentifier"));
    }

    /**
     * Waits for the first products event only, so each test may call it just once.
     */
    private void loadProducts(String sku, String type) throws Exception {
        billing.requestProductsInfo(new MRGSBankProductsRequest(sku, type));
        delegate.await("products", 1);
    }
}
