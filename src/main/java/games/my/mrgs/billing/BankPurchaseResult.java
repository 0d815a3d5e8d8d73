/*
 * Carries the outcome of a single purchase attempt: the product identifier, an optional product
 * and transaction, an optional error and the developer payload. Three constructors cover success
 * (transaction, no error), failure (error, no transaction) and the case that has both. Fields are
 * public and mutable, and isError looks only at error.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;

/**
 * @see MRGSBilling
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {

    @NonNull
    public String productIdentifier;

    @Nullable
    public MRGSBillingProduct purchaseItem;

    @Nullable
    public MRGSBillingEntities.MRGSBankTransaction transaction;

    @Nullable
    public MRGSError error;

    @Nullable
    public String developerPayload;

    /**
     * Success form: error stays null, so isError returns false.
     */
    public BankPurchaseResult(@NonNull String productIdentifier,
                              @Nullable MRGSBillingProduct purchaseItem,
                              @Nullable MRGSBillingEntities.MRGSBankTransaction transaction,
                              @Nullable String developerPayload) {
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.developerPayload = developerPayload;
    }

    /**
     * Failure form, which BillingStub uses with a null product; transaction stays null.
     */
    public BankPurchaseResult(@NonNull String productIdentifier,
                              @Nullable MRGSBillingProduct purchaseItem,
                              @Nullable MRGSError error,
                              @Nullable String developerPayload) {
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    public BankPurchaseResult(@NonNull String productIdentifier,
                              @Nullable MRGSBillingProduct purchaseItem,
                              @Nullable MRGSBillingEntities.MRGSBankTransaction transaction,
                              @Nullable MRGSError error,
                              @Nullable String developerPayload) {
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @NonNull
    @Override
    public String getProductIdentifier() {
        return productIdentifier;
    }

    @Nullable
    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Nullable
    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return purchaseItem;
    }

    @Nullable
    @Override
    public MRGSError getError() {
        return error;
    }

    @NonNull
    @Override
    public String getDeveloperPayload() {
        // A null payload is mapped to an empty string so callers never receive null, while the
        // field itself still holds null.
        return developerPayload == null ? "" : developerPayload;
    }

    @Override
    public boolean isError() {
        // A result built with both a transaction and an error still counts as an error.
        return error != null;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the raw payload field, so an absent payload appears here as null rather than as
        // the empty string that getDeveloperPayload returns.
        return "MRGSBankPurchaseResult{" +
                "productIdentifier='" + productIdentifier + '\'' +
                ", purchaseItem=" + purchaseItem +
                ", transaction=" + transaction +
                ", error=" + error +
                ", developerPayload='" + developerPayload + '\'' +
                '}';
    }
}
