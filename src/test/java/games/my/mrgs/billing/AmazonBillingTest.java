/*
 * Runs the shared store tests inherited from StoreBillingTest against Amazon's PurchasingService
 * under Robolectric. The overrides supply the platform to run on, the billing name the wrapper
 * should report, how a catalog product is registered and how the next purchase is made to go
 * through as paid.
 */
package games.my.mrgs.billing;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;

import games.my.mrgs.MRGSPlatform;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest extends StoreBillingTest {
    @Override
    MRGSPlatform platform() {
        return MRGSPlatform.AMAZON;
    }

    @Override
    String billingName() {
        return MRGSBilling.BILLING_AMAZON;
    }

    @Override
    void addProduct(String sku, boolean consumable) {
        // Consumables are registered as CONSUMABLE and everything else as ENTITLED, each with the
        // same fixed "$0.99" string and the sku reused in its text fields.
        PurchasingService.addProduct(new Product(sku, consumable ? Product.ProductType.CONSUMABLE : Product.ProductType.ENTITLED,
                "$0.99", sku, "A " + sku));
    }

    @Override
    void payNextPurchase() {
        PurchasingService.payNextPurchase();
    }
}
