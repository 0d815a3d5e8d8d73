package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

/**
 * Stub реализация интерфейса {@link MRGSBilling}.
 *<p>
 *     Ничего не покупает, на запросы отвечает делегату ошибкой.
 *     Для случаев, когда билинг недоступен, а функциональность обязательна.
 * </p>
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingStub extends MRGSBilling {

    /**
     * Used both by the debug log and by every error sent to the delegate.
     */
    private final String errorMessage = "billing wasn't initialized";
    private Optional<MRGSBillingDelegate> delegateOptional = Optional.empty();

    BillingStub() {
    }

    @NonNull
    public static BillingStub newInstance() {
        return new BillingStub();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {

        MRGSLog.function();
        logWarning();
        // A null delegate empties the Optional, which turns later failure reports into no-ops.
        delegateOptional = Optional.ofNullable(delegate);
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(final String sku) {
        MRGSLog.function();
        logWarning();

        // Always null, because no product info is ever loaded.
        return null;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {

        MRGSLog.function();
        logWarning();
        // The request contents are ignored; the delegate receives one error response however many
        // SKUs were asked for.
        failedProductsRequest();
    }

    @Override
    public void buyItem(final String sku) {
        MRGSLog.function();
        logWarning();
        failedPurchaseRequest(sku, "");
    }

    @Override
    public void buyItem(final String sku, String payload) {
        MRGSLog.function();
        logWarning();
        failedPurchaseRequest(sku, payload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        logWarning();
        // The request's own payload is not read; an empty payload goes into the failure result.
        failedPurchaseRequest(request.getProductId(), "");
    }

    @Override
    public void redeemPromoCode(final String code) {
        MRGSLog.function();
        logWarning();
        // The promo code is reported as the product identifier of the failed purchase.
        failedPurchaseRequest(code, "");
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        logWarning();
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.function();
        logWarning();
    }

    @Override
    public String getBillingName() {
        MRGSLog.function();
        logWarning();
        return "unknown";
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        logWarning();
        return false;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBilling.MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        logWarning();
        if (callback != null) {
            // The callback runs at once with false, and a null callback is tolerated.
            callback.onAvailable(false);
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        MRGSLog.function();
        logWarning();
    }

    private void logWarning() {
        MRGSLog.d(errorMessage);
    }

    private void failedProductsRequest() {

        // The check covers delegateOptional itself being null as well as it being empty.
        if (delegateOptional != null && delegateOptional.isPresent()) {

            final BankProductsResponse response =
                    BankProductsResponse.newInstance(
                            MRGSBillingError.MRGSBillingError(
                                    MRGSBillingError.UnknownError,
                                    errorMessage
                            ));

            delegateOptional.get().onReceiveProductsError(response);
        }
    }

    private void failedPurchaseRequest(final String productIdentifier, final String payload) {

        if (delegateOptional != null && delegateOptional.isPresent()) {

            final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.UnknownError, errorMessage);

            // No product and no transaction are attached, so getPurchaseItem returns null and
            // isError is true because an error is set.
            final BankPurchaseResult result =
                    new BankPurchaseResult(
                            productIdentifier,
                            null,
                            error,
                            payload);

            delegateOptional.get().onReceiveFailedPurchase(result);
        }
    }
}
