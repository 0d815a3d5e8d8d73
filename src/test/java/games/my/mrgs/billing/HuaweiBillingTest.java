/*
 * Runs the shared store tests of StoreBillingTest against the Huawei store, filling its catalogue
 * through IapClient's static product list and marking the next purchase paid through IapClient. It
 * also checks behaviour that only this platform is tested for here: a paid purchase is logged to
 * AppsFlyer as af_purchase, and a receipt check that the game server refuses or cannot answer
 * turns a paid purchase into a failure.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;

import com.appsflyer.AppsFlyerLib;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.ProductInfo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HuaweiBillingTest extends StoreBillingTest {
    @Override
    MRGSPlatform platform() {
        return MRGSPlatform.HUAWEI;
    }

    @Override
    String billingName() {
        return MRGSBilling.BILLING_HUAWEI;
    }

    @Override
    void addProduct(String sku, boolean consumable) {
        // Price label, currency and title are the same for every sku added here, so the assertions
        // on 0.99 and USD below hold for whichever product is bought.
        IapClient.addProduct(new ProductInfo(sku, consumable ? IapClient.CONSUMABLE : 1, "$0.99", 990000, "USD", sku, "A " + sku));
    }

    @Override
    void payNextPurchase() {
        IapClient.payNextPurchase();
    }

    @Test
    public void paidPurchaseReachesAppsFlyerAsAfPurchase() throws Exception {
        loadProducts("gold");
        payNextPurchase();
        billing.buyItem("gold");
        // Waiting for the success callback first ensures delegate.purchase and its transaction id
        // exist before the AppsFlyer events are searched.
        delegate.await("success", 1);

        String orderId = delegate.purchase.getTransaction().getTransactionIdentifier();
        // The af_purchase event can be logged after the delegate hears of success, so the test
        // polls until one with this order id appears, and then checks only the matching events so
        // that other purchases' events don't interfere.
        TestSdk.await(() -> AppsFlyerLib.getInstance().getLoggedEvents("af_purchase").stream()
                .anyMatch(values -> orderId.equals(values.get("af_order_id"))));
        for (Map<String, Object> values : AppsFlyerLib.getInstance().getLoggedEvents("af_purchase")) {
            if (orderId.equals(values.get("af_order_id"))) {
                assertEquals("gold", values.get("af_content_id"));
                assertEquals(0.99, (Double) values.get("af_revenue"), 1e-9);
                assertEquals("USD", values.get("af_currency"));
                assertEquals(1, values.get("af_quantity"));
            }
        }
    }

    @Test
    public void serverRefusalFailsThePaidPurchase() throws Exception {
        // The handler answers the receipt check with only an action and an errorText; the purchase
        // must fail as invalid, and the delegate must get that text after the [SrvAns] prefix.
        server.on("BankCheckReceipt", request -> {
            MRGSMap reply = new MRGSMap("action", "BankCheckReceipt");
            reply.put("errorText", "bad receipt");
            return reply;
        });
        // gems is not among the products setUp adds, so it is added before being loaded.
        addProduct("gems", true);
        loadProducts("gems");
        payNextPurchase();
        billing.buyItem("gems");

        delegate.await("failed", 1);
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, delegate.purchase.getError().getErrorCode());
        assertEquals("[SrvAns]bad receipt", delegate.purchase.getError().getErrorText());
    }

    @Test
    public void unreachableServerFailsThePaidPurchase() throws Exception {
        addProduct("gems", true);
        loadProducts("gems");
        // The server closes only after the products have loaded, so only the receipt check fails;
        // this must be reported as pending validation, not as an invalid purchase.
        server.close();
        payNextPurchase();
        billing.buyItem("gems");

        delegate.await("failed", 1);
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable, delegate.purchase.getError().getErrorCode());
        assertEquals("gems", delegate.purchase.getProductIdentifier());
    }
}
