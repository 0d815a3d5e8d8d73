/*
 * Connects the MRGS analytics entry point to a single AppsFlyerImpl. init validates the AppsFlyer
 * settings and initialises the wrapper, start and sendEvent delegate to it, and the purchase
 * methods turn store product data into AppsFlyer purchase events. init has to succeed first,
 * because the wrapper ignores start, events and purchases until it has stored its settings. Each
 * purchase path reads the same four product fields, drops the purchase if any of them is missing,
 * and converts the price from micros to currency units.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;
import java.util.Objects;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AnalyticsImpl extends MRGSAnalytics {

    private static final String TAG = MRGSAnalytics.class.getSimpleName();
    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();

    boolean init(@NonNull MRGServiceParams params,
                 @Nullable MRGSExternalSDKParams.AppsFlyerParams appsFlyerParams)
    {
        if (appsFlyerParams == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "AppsFlyerParams is null");
            MRGSLog.error(TAG + " initialisation failed, cause: AppsFlyerParams is null");
            return false;
        }
        // OAID collection is set before init because the wrapper passes this flag to the AppsFlyer
        // SDK during its own init.
        boolean collectOaid = params.getPlatform() == MRGSPlatform.HUAWEI;
        appsFlyer.setCollectOaid(collectOaid);
        // A RuntimeException from the wrapper or the SDK is reported to the integration check and
        // becomes a false result instead of propagating.
        try {
            appsFlyer.init(MRGService.getAppContext(), appsFlyerParams);
        } catch (RuntimeException e) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "init error: " + e);
            MRGSLog.error(TAG + " init error", e);
            return false;
        }

        return true;
    }

    @NonNull
    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    @Override
    public void sendEvent(@NonNull String eventName, Map<String, Object> values) {
        appsFlyer.sendEvent(eventName, values);
    }

    void start(@NonNull Activity activity) {
        appsFlyer.start(activity);
    }

    /**
     * Google Play path: the product and the purchase arrive as JSON strings. A null parse result
     * or a missing field ends the call without sending anything.
     */
    void trackPurchase(String jsonProduct, String purchaseJson, String purchaseJsonSignature, int quantity) {
        MRGSMap product = MRGSJson.mapWithString(jsonProduct);
        if (product == null) {
            return;
        }
        Object productId = product.get("productId");
        Object priceMicros = product.get("price_amount_micros");
        Object currencyCode = product.get("price_currency_code");
        Object type = product.get("type");

        if (Objects.isNull(productId) || Objects.isNull(priceMicros) || Objects.isNull(currencyCode) || Objects.isNull(type)) {
            return;
        }

        String productIdString = productId.toString();
        String transactionId = getGoogleOrderId(purchaseJson);
        // Example: price_amount_micros 1990000 gives 1990000 * 1e-06 = 1.99.
        double price = Double.valueOf(priceMicros.toString()) * 1e-06;
        String currency = currencyCode.toString();
        appsFlyer.sendPurchase(productIdString, transactionId, currency, quantity, price);
    }

    @NonNull
    private String getGoogleOrderId(String purchaseJson) {
        try {
            MRGSMap purchaseMap = MRGSJson.mapWithString(purchaseJson);
            if (purchaseMap != null) {
                return (String) purchaseMap.get("orderId", "");
            }
        } catch(Exception ignored) {}
        return "";
    }

    /**
     * Samsung path: the product is already a map and quantity defaults to 1 when absent. The
     * transaction id comes from the product itself rather than from a separate purchase JSON.
     */
    void trackSamsungPurchase(@NonNull MRGSMap product) {
        Object productId = product.get("productId");
        Object priceMicros = product.get("price_amount_micros");
        Object currencyCode = product.get("price_currency_code");
        Object type = product.get("type");
        int quantity = (Integer) product.get("quantity", Integer.valueOf(1));

        if (Objects.isNull(productId) || Objects.isNull(priceMicros) || Objects.isNull(currencyCode) || Objects.isNull(type)) {
            return;
        }

        String productIdString = productId.toString();
        String transactionId = getTransactionId(product);
        double price = Double.valueOf(priceMicros.toString()) * 1e-06;
        String currency = currencyCode.toString();
        appsFlyer.sendPurchase(productIdString, transactionId, currency, quantity, price);
    }

    /**
     * Huawei path, identical to the Samsung one: same fields, same quantity default of 1 and same
     * transaction id lookup.
     */
    void trackHuaweiPurchase(@NonNull MRGSMap product) {
        Object productId = product.get("productId");
        Object priceMicros = product.get("price_amount_micros");
        Object currencyCode = product.get("price_currency_code");
        Object type = product.get("type");
        int quantity = (Integer) product.get("quantity", Integer.valueOf(1));

        if (Objects.isNull(productId) || Objects.isNull(priceMicros) || Objects.isNull(currencyCode) || Objects.isNull(type)) {
            return;
        }

        String productIdString = productId.toString();
        String transactionId = getTransactionId(product);
        double price = Double.valueOf(priceMicros.toString()) * 1e-06;
        String currency = currencyCode.toString();
        appsFlyer.sendPurchase(productIdString, transactionId, currency, quantity, price);
    }

    @NonNull
    private String getTransactionId(@NonNull MRGSMap product) {
        try {
            return (String) product.get("transaction_id", "");
        } catch(Exception ignored) {}
        return "";
    }

}
