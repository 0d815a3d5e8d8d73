/*
 * Static helpers for the billing module: converting a product into a transaction and resolving
 * Samsung billing settings. findSamsungParams prefers a SamsungBillingParams object already in the
 * module params map. Only when none is there does it parse the "SamsungBilling" JSON block, where
 * an enable flag gates the result and a mode name selects the operation mode.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingUtils {

    private BillingUtils() {
    }

    private static final String J_SAMSUNG_BILLING = "SamsungBilling";

    private static final String J_ENABLE = "enable";

    private static final String J_SAMSUNG_BILLING_MODE = "mode";

    @Nullable
    public static MRGSBillingEntities.MRGSBankTransaction toTransaction(@Nullable MRGSBillingProduct billingProduct) {
        BankTransaction transaction = null;
        // Only BillingProduct instances carry the transaction id and raw info; any other
        // implementation, or null, yields null.
        if (billingProduct instanceof BillingProduct) {
            BillingProduct product = (BillingProduct) billingProduct;
            transaction = new BankTransaction();
            transaction.setTransactionId(product.transactionId);
            transaction.setRawPurchaseResult(product.rawPurchaseInfo);
        }

        return transaction;
    }

    @Nullable
    static MRGSExternalSDKParams.SamsungBillingParams findSamsungParams(@NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> params,
                                                  @NonNull Map<String, JSONObject> jsonParams) {
        // Typed params take priority over the JSON config, even when the JSON is also present.
        if (params.containsKey(MRGSExternalSDKParams.SamsungBillingParams.class)) {
            return (MRGSExternalSDKParams.SamsungBillingParams) params.get(MRGSExternalSDKParams.SamsungBillingParams.class);
        }

        final JSONObject json = jsonParams.get(J_SAMSUNG_BILLING);
        return parseSamsungBilling(json);
    }

    @Nullable
    @VisibleForTesting
    static MRGSExternalSDKParams.SamsungBillingParams parseSamsungBilling(@Nullable JSONObject json) {
        // Missing JSON, or an enable flag that is absent or false, means Samsung billing isn't
        // configured, so null is returned.
        if (json == null || !json.optBoolean(J_ENABLE, false)) {
            return null;
        }

        // optString returns an empty string for a missing mode key, which readOperationMode maps
        // to PRODUCTION.
        return MRGSExternalSDKParams.SamsungBillingParams.init(readOperationMode(json.optString(J_SAMSUNG_BILLING_MODE)));
    }

    @NonNull
    private static MRGSExternalSDKParams.SamsungBillingParams.OperationMode readOperationMode(@Nullable String modeName) {
        // Matches on the exact, case-sensitive modeName; for example, an unknown name "x" matches
        // no mode and falls through to PRODUCTION.
        if (MRGSStringUtils.isNotEmpty(modeName)) {
            for (MRGSExternalSDKParams.SamsungBillingParams.OperationMode mode : MRGSExternalSDKParams.SamsungBillingParams.OperationMode.values()) {
                if (mode.modeName.equals(modeName)) {
                    return mode;
                }
            }
        }

        return MRGSExternalSDKParams.SamsungBillingParams.OperationMode.PRODUCTION;
    }
}
