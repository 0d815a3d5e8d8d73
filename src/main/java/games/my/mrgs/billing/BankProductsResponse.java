/*
 * Holds the outcome of a product-info request: either lists of found and unknown products, or a
 * single error, and the shown constructors never fill both. The static newInstance factories only
 * call the matching package-private constructors. isError tells the two shapes apart by checking
 * whether error was set.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Реализация со-результата запроса информации по продуктам
 *
 * @see MRGSBilling
 *
 */

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {

    /**
     * Null when the response was built from an error; otherwise a list copied from the caller's
     * collection.
     */
    @Nullable
    private ArrayList<MRGSBillingProduct> validItems;

    @Nullable
    private ArrayList<String> invalidItems;

    @Nullable
    private MRGSError error;

    /**
     * Конструктор для удачного ответа
     */
    @VisibleForTesting
    BankProductsResponse(@NonNull Collection<? extends MRGSBillingProduct> validItems,
                         @NonNull Collection<String> invalidItems) {
        // Copying into new lists means later changes to the passed collections do not show through
        // the getters.
        this.validItems = new ArrayList<>(validItems);
        this.invalidItems = new ArrayList<>(invalidItems);
    }

    /**
     * Конструктор для неудачного ответа
     */
    @VisibleForTesting
    BankProductsResponse(@NonNull MRGSError error) {
        // Both item lists stay null here, so callers should check isError before reading them.
        this.error = error;
    }

    @NonNull
    public static BankProductsResponse newInstance(@NonNull Collection<? extends MRGSBillingProduct> validItems,
                                                   @NonNull Collection<String> invalidItems) {
        return new BankProductsResponse(validItems, invalidItems);
    }

    @NonNull
    public static BankProductsResponse newInstance(@NonNull MRGSError error) {
        return new BankProductsResponse(error);
    }

    @Nullable
    @Override
    public List<MRGSBillingProduct> getValidItems() {
        return validItems;
    }

    @Nullable
    @Override
    public List<String> getInvalidItems() {
        return invalidItems;
    }

    @Nullable
    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public boolean isError() {
        // Success or failure depends only on whether an error is present, not on whether the lists
        // are empty.
        return error != null;
    }
}
