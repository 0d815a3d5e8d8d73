/*
 * Drives the billing wrapper against Google Play's BillingClient under Robolectric, with a catalog
 * built from JSON strings by sku(). A LocalServer receives receipt checks. RecordingDelegate
 * collects callbacks and lets each test block on a named event count. The tests cover product
 * types and prices, cancelled and paid purchases, refused receipts, the AppsFlyer purchase event
 * and restore, both manual and automatic. They also cover the payload length limit, reconnecting
 * the store when an activity starts, and the subscription manager's store link. A purchase is paid
 * only when BillingClient.payNextPurchase was called first.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.utils.MRGSJson;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    private final RecordingDelegate delegate = new RecordingDelegate();
    private LocalServer server;
    private BillingWrapper billing;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.start(MRGSPlatform.ANDROID);
        // All products are "inapp" except g.vip, which is "subs"; each costs 1990000 micros in
        // USD.
        BillingClient.setCatalog(sku("g.gold", "inapp"), sku("g.gem", "inapp"), sku("g.coin", "inapp"),
                sku("g.key", "inapp"), sku("g.ruby", "inapp"), sku("g.vip", "subs"));
        billing = (BillingWrapper) MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        MRGSUsers.getInstance().setCurrentUserId("g-player");
        // The activity is kept for launching a billing flow directly and for reading started
        // intents.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void availableProductsOfBothTypesAndInvalidIds() throws Exception {
        AtomicBoolean available = new AtomicBoolean();
        billing.isBillingAvailable(RuntimeEnvironment.getApplication(), available::set);
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // All three skus are requested as "cons", yet g.vip is still reported as "subs", so the
        // type comes from the store's catalog.
        request.add(Arrays.asList("g.gold", "g.vip", "g.unknown"), "cons");
        billing.requestProductsInfo(request);

        delegate.await("products", 1);
        assertTrue(available.get());
        assertEquals(Collections.singletonList("g.unknown"), delegate.products.getInvalidItems());
        assertEquals(2, delegate.products.getValidItems().size());
        assertEquals("subs", billing.getProductInfo("g.vip").getType());
        // The catalog's price_amount_micros of 1990000 is exposed as a string.
        assertEquals("1990000", billing.getProductInfo("g.gold").getPriceMicros());
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        loadProducts("g.gold");
        billing.buyItem("g.gold", "level-3");

        delegate.await("cancelled", 1);
        assertEquals("level-3", delegate.purchase.getDeveloperPayload());
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, delegate.purchase.getError().getErrorCode());
    }

    @Test
    public void paidPurchaseIsValidatedThenConsumed() throws Exception {
        loadProducts("g.gem");
        BillingClient.payNextPurchase();
        billing.buyItem("g.gem", "chest");

        delegate.await("success", 1);
        MRGSMap receipt = server.received("BankCheckReceipt").get(0);
        assertEquals("google", receipt.getFromPath("POST", "billing"));
        // The server gets the price in currency units: 1990000 micros / 1,000,000 = 1.99.
        assertEquals(1.99, (Double) receipt.getFromPath("POST", "price"), 1e-9);
        assertEquals(receipt.getFromPath("POST", "transactionId"), delegate.purchase.getTransaction().getTransactionIdentifier());
        assertEquals("chest", delegate.purchase.getDeveloperPayload());
        billing.restoreTransaction();
        delegate.await("restored", 1);
        // A consumed consumable does not come back from restore, so no second success appears.
        assertEquals(Arrays.asList("products", "success", "restored"), delegate.events);
    }

    @Test
    public void refusedReceiptFailsWithThePurchasesTransaction() throws Exception {
        // A reply carrying errorText makes the receipt check refuse the purchase.
        server.on("BankCheckReceipt", request -> MRGSJson.mapWithString("{\"action\":\"BankCheckReceipt\",\"errorText\":\"bad\"}"));
        loadProducts("g.ruby");
        BillingClient.payNextPurchase();
        billing.buyItem("g.ruby");

        delegate.await("failed", 1);
        MRGSMap receipt = server.received("BankCheckReceipt").get(0);
        // Even a refused purchase carries the same transaction id and raw receipt that were sent
        // for checking.
        assertEquals(receipt.getFromPath("POST", "transactionId"), delegate.purchase.getTransaction().getTransactionIdentifier());
        assertEquals(receipt.getFromPath("POST", "transactionReceipt"), delegate.purchase.getTransaction().getRawPurchaseResult());
    }

    @Test
    public void paidPurchaseReachesAppsFlyer() throws Exception {
        loadProducts("g.coin");
        BillingClient.payNextPurchase();
        billing.buyItem("g.coin");
        delegate.await("success", 1);

        // The AppsFlyer event is logged asynchronously, so the test polls until one with this
        // order id appears before reading its values.
        String orderId = delegate.purchase.getTransaction().getTransactionIdentifier();
        TestSdk.await(() -> AppsFlyerLib.getInstance().getLoggedEvents("af_purchase").stream()
                .anyMatch(values -> orderId.equals(values.get("af_order_id"))));
        Map<String, Object> purchase = AppsFlyerLib.getInstance().getLoggedEvents("af_purchase").stream()
                .filter(values -> orderId.equals(values.get("af_order_id"))).findFirst().get();
        assertEquals("g.coin", purchase.get("af_content_id"));
        // Revenue is 1.99, derived from the 1990000 micros, in the catalog's currency.
        assertEquals(1.99, (Double) purchase.get("af_revenue"), 1e-9);
        assertEquals("USD", purchase.get("af_currency"));
    }

    @Test
    public void subscriptionSeenBeforeIsRestoredWithoutTheServer() throws Exception {
        loadProducts("g.vip");
        BillingClient.payNextPurchase();
        billing.buyItem("g.vip");
        delegate.await("success", 1);

        // Restore reports the owned subscription as a second success without another receipt
        // check, since it was already validated.
        billing.restoreTransaction();

        delegate.await("restored", 1);
        assertEquals(Arrays.asList("products", "success", "success", "restored"), delegate.events);
        assertEquals(1, server.received("BankCheckReceipt").size());
    }

    @Test
    public void autoRestoreReportsAPurchaseMadeWhileAway() throws Exception {
        BillingClient.payNextPurchase();
        // A separate client buys g.key outside the wrapper with an empty listener, leaving an
        // owned purchase the wrapper has not seen.
        BillingClient.newBuilder(activity).setListener((result, purchases) -> {
        }).build().launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails(sku("g.key", "inapp"))).build());
        // With auto restore on, the product response starts a restore that checks g.key and ends
        // with restored.
        billing.autoRestoreTransactions(true);
        billing.requestProductsInfo(new MRGSBankProductsRequest("g.key", "cons"));

        delegate.await("restored", 1);
        assertEquals(Arrays.asList("products", "success", "restored"), delegate.events);
        assertEquals("g.key", server.received("BankCheckReceipt").get(0).getFromPath("POST", "productSku"));
    }

    @Test
    public void payloadOver255BytesFails() throws Exception {
        loadProducts("g.gold");
        // 256 ASCII characters make 256 bytes, one more than the 255 allowed, so the purchase
        // fails with InnerError.
        char[] payload = new char[256];
        Arrays.fill(payload, 'p');
        billing.buyItem("g.gold", new String(payload));

        delegate.await("failed", 1);
        assertEquals(MRGSBillingError.InnerError, delegate.purchase.getError().getErrorCode());
    }

    /**
     * A store that lost its connection makes it again when the game's next activity starts.
     */
    @Test
    public void activityStartReconnectsTheStore() throws Exception {
        // A fresh GoogleBilling set as the base starts unconnected; building a new activity must
        // make it connect, and the await polls until it reports available.
        GoogleBilling store = GoogleBilling.newInstance();
        billing.setBase(store);

        Robolectric.buildActivity(Activity.class).setup();

        TestSdk.await(() -> store.isBillingAvailable(activity));
    }

    @Test
    public void subscriptionManagerOpensTheStorePage() {
        billing.openSubscriptionManager(activity);

        // Robolectric records the started intent instead of opening it, so its action and link can
        // be read back.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://play.google.com/store/account/subscriptions?package="));
    }

    private void loadProducts(String sku) throws Exception {
        billing.requestProductsInfo(new MRGSBankProductsRequest(sku, "cons"));
        delegate.await("products", 1);
    }

    /**
     * Builds the SKU JSON by plain concatenation; productId and type go in unescaped, so they must
     * not contain quotes or backslashes.
     */
    private static String sku(String productId, String type) {
        return "{\"productId\":\"" + productId + "\",\"type\":\"" + type + "\",\"price\":\"$1.99\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"" + productId + "\"}";
    }
}
