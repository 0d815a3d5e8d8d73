/*
 * Turns a receipt-check server response into an analytics purchase event. As a transfer delegate,
 * uploadFinished parses the response and drops it when the request or action is missing, when
 * errorText is present, or when isAlreadySent says the purchase was counted before. It then reads
 * the original SENDING_PARAMS map from the request and tries the store trackers in a fixed order.
 * The first tracker whose data is present sends the purchase through the shared AnalyticsImpl
 * instance, and params that match none of them are logged as errors.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    /**
     * Response key that, when present, replaces the plain status test in isAlreadySent.
     */
    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";

    @Override
    public void uploadFinished(String response, MRGSMap request) {
        if (request == null) {
            return;
        }

        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null || map.valueForKey("action") == null) {
            return;
        }

        if (map.valueForKey("errorText") != null) {
            return;
        }

        if (isAlreadySent(map)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + map);
            return;
        }

        MRGSLog.vp("MRGSAnalytics trackPurchase: " + map);
        // The purchase data comes from the stored request, not from the response; the response
        // only decides whether tracking happens.
        MRGSMap params = (MRGSMap) request.get("SENDING_PARAMS");
        if (params == null) {
            return;
        }

        // Each tracker returns true once it has sent, so at most one store event goes out per
        // response; this order decides precedence if the params carry keys for more than one
        // store.
        if (trackGooglePurchase(params)) {
            return;
        }
        if (trackSamsungPurchase(params)) {
            return;
        }
        if (trackHuaweiPurchase(params)) {
            return;
        }
        MRGSLog.error("MRGSAnalytics unknown params: " + params);
    }

    /**
     * Failed uploads are ignored, so no purchase is tracked for them.
     */
    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap request) {

    }

    /**
     * Returns true when the purchase must not be tracked. A missing status defaults to -1 and
     * counts as sent. If isFirstClientValidation exists, it alone decides; otherwise only status 0
     * counts as new. Examples: status 0 with no flag gives false and the purchase is tracked;
     * status 3 with flag true gives false and it is tracked; status 0 with flag false gives true
     * and it is skipped.
     */
    private boolean isAlreadySent(@NonNull MRGSMap map) {
        int status = (Integer) map.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status < 0) {
            return true;
        }

        if (map.containsKey(J_FIRST_CLIENT_VALIDATION)) {
            boolean isFirst = (Boolean) map.get(J_FIRST_CLIENT_VALIDATION, false);
            MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirst);
            return !isFirst;
        }

        return status != 0;
    }

    private boolean trackGooglePurchase(@NonNull MRGSMap params) {
        final String skuDetails = (String) params.get("GOOGLE_ITEM");
        final String purchaseData = (String) params.get("GOOGLE_DATA");
        final String dataSignature = (String) params.get("GOOGLE_SIGNATURE");
        // quantity defaults to 1 when the params lack it.
        final int quantity = (Integer) params.get("quantity", 1);

        if (checkGooglePurchaseParams(skuDetails, purchaseData, dataSignature)) {
            AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
            analytics.trackPurchase(skuDetails, purchaseData, dataSignature, quantity);
            return true;
        }
        return false;
    }

    /**
     * All three strings must be non-empty; the first empty one is logged and ends the check with
     * false.
     */
    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }

        if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }

        return true;
    }

    /**
     * Succeeds whenever SAMSUNG_ITEM holds a map, and passes that map on without inspecting its
     * contents.
     */
    private boolean trackSamsungPurchase(@NonNull MRGSMap params) {
        MRGSMap map = (MRGSMap) params.get("SAMSUNG_ITEM");
        if (map != null) {
            AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
            analytics.trackSamsungPurchase(map);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Follows the same rule as trackSamsungPurchase, using HUAWEI_ITEM; it is the last tracker
     * tried.
     */
    private boolean trackHuaweiPurchase(@NonNull MRGSMap params) {
        MRGSMap map = (MRGSMap) params.get("HUAWEI_ITEM");
        if (map != null) {
            AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
            analytics.trackHuaweiPurchase(map);
            return true;
        } else {
            return false;
        }
    }
}
