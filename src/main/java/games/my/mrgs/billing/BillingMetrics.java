/*
 * Records billing lifecycle events by sending fixed integer codes to MRGSMetrics under the BANK
 * group. Each method is a stateless one-line call, and the methods differ only in the values
 * passed after the group.
 */
package games.my.mrgs.billing;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMetrics;

/**
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class BillingMetrics {

    private final static int BANK = -2;

    private static final int BANK_STATE_PURCHASING = 0;
    private static final int BANK_STATE_PURCHASED = 1;
    private static final int BANK_STATE_FAILED = 2;
    private static final int BANK_STATE_USER_CANCELED = 12;

    /**
     * The private constructor keeps this a static-only utility.
     */
    private BillingMetrics() {
    }

    public static void logPurchasingEvent() {
        MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_FAILED, 2);
    }

    public static void logPurchasedEvent() {
        MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASED, 3);
    }

    public static void logCanceledEvent() {
        MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_FAILED, 12);
    }

    public static void logFailedEvent() {
        MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_FAILED, 4);
    }
}
