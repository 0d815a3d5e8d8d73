/*
 * Collects each billing callback by name in a thread-safe list and keeps the latest products
 * response and purchase result, so a test can wait for a callback and then inspect what came with
 * it. Tests call await with a name and a count; as stores call the delegate on the main looper,
 * await idles that looper on every poll.
 */
package games.my.mrgs.billing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A game's billing delegate that records each callback by name, with the last response and result
 * and every successful result.
 */
final class RecordingDelegate implements MRGSBillingDelegate {
    /**
     * Copy-on-write lists and volatile fields allow reads by the waiting code while callbacks add
     * entries.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    volatile MRGSBankProductsResponse products;
    volatile MRGSBankPurchaseResult purchase;
    final List<MRGSBankPurchaseResult> successes = new CopyOnWriteArrayList<>();

    /**
     * Runs the main looper, where stores call delegates, until the named callback has come count times.
     */
    void await(String event, int count) throws InterruptedException {
        TestSdk.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Counts exact name matches over all events, earlier ones included: await("success",
            // 2) returns once the test's second success has arrived, however long ago the first
            // came.
            return events.stream().filter(event::equals).count() >= count;
        });
    }

    @Override
    public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
        products = response;
        events.add("products");
    }

    @Override
    public void onReceiveProductsError(MRGSBankProductsResponse response) {
        products = response;
        events.add("productsError");
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
        // purchase is overwritten by success, failure and cancel alike, so it holds the latest
        // result; successes keeps every successful one.
        purchase = result;
        successes.add(result);
        events.add("success");
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
        purchase = result;
        events.add("failed");
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
        purchase = result;
        events.add("cancelled");
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        events.add("restored");
    }
}
