package games.my.mrgs.billing;

import androidx.annotation.RestrictTo;

/**
 * Запуск подключения к billing.
 * <p>
 * @see MRGSBilling
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface BillingStarter {
    /**
     * Begins the billing connection; being void, it reports no outcome here.
     */
    void startConnection();
}
