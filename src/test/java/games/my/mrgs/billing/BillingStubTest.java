/*
 * Checks that the billing wrapper, when backed by BillingStub, answers every call with a failure.
 * A product request yields a products error, and a purchase fails with its payload kept.
 * Availability, initialisation and the billing name all report that no store is set.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingStubTest {

    @Test
    public void beforeAStoreIsSetBillingAnswersWithFailures() {
        BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();
        // A fresh stub replaces whatever store the singleton wrapper still holds from earlier
        // tests.
        billing.setBase(BillingStub.newInstance());
        RecordingDelegate delegate = new RecordingDelegate();
        billing.setDelegate(delegate);

        billing.requestProductsInfo(new MRGSBankProductsRequest("gold", "cons"));
        billing.buyItem("gold", "payload");

        // The assertion runs with no waiting, so the stub must report both failures synchronously
        // and in call order.
        assertEquals(Arrays.asList("productsError", "failed"), delegate.events);
        assertEquals("payload", delegate.purchase.getDeveloperPayload());
        assertEquals("billing wasn't initialized", delegate.purchase.getError().getErrorText());
        assertFalse(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
        assertFalse(billing.isInitialised());
        assertEquals(MRGSBilling.BILLING_UNKNOWN, billing.getBillingName());
    }
}
