/*
 * Resolves AppsFlyer settings for the analytics module. Explicitly supplied AppsFlyerParams take
 * priority; otherwise the settings are built from the AppsFlyer section of the JSON configuration.
 * A null result means that section is missing or disabled.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;

import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AppsFlyerUtils {

    private static final String J_APPSFLYER = "AppsFlyer";
    private static final String J_ENABLE = "enable";
    private static final String J_DEBUG = "debug";
    private static final String J_APPSFLYER_FORWARD_METRICS = "forwardMetrics";
    private static final String J_APPSFLYER_DONOT_FORWARD_PAYMENTS = "dontForwardReportedPayments";
    private static final String J_APPSFLYER_APP_KEY = "app_key";
    private static final String J_APPSFLYER_USER_ID_SETTABLE = "userIdSettable";
    private static final String J_APPSFLYER_USER_ID_WAIT_ENABLED = "userIdWaitEnabled";
    private static final String J_APPSFLYER_INVITE_ONE_LINK = "appInviteOneLinkID";

    public static MRGSExternalSDKParams.AppsFlyerParams findParams(@NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> sdk,
                                             @NonNull Map<String, JSONObject> properties)
    {
        // A registered params object wins even when the JSON also has an AppsFlyer section. The
        // lookup key is the exact AppsFlyerParams class.
        return sdk.containsKey(MRGSExternalSDKParams.AppsFlyerParams.class)
                ? (MRGSExternalSDKParams.AppsFlyerParams) sdk.get(MRGSExternalSDKParams.AppsFlyerParams.class)
                : fromJson(properties.get(J_APPSFLYER));
    }

    @Nullable
    private static MRGSExternalSDKParams.AppsFlyerParams fromJson(@Nullable JSONObject obj) throws IllegalArgumentException {
        // A missing section, or an enable key that is absent or false, yields null. Other missing
        // flags default to false and missing strings to empty, as org.json's opt methods do.
        if (obj == null || !obj.optBoolean(J_ENABLE, false))
            return null;

        MRGSExternalSDKParams.AppsFlyerParams params = MRGSExternalSDKParams.AppsFlyerParams.init(obj.optString(J_APPSFLYER_APP_KEY));
        params.setAppInviteOneLink(obj.optString(J_APPSFLYER_INVITE_ONE_LINK));
        params.setDebuggable(obj.optBoolean(J_DEBUG, false));
        params.setForwardMetricsEnabled(obj.optBoolean(J_APPSFLYER_FORWARD_METRICS, false));
        // The JSON stores the opposite flag, so an absent key means payments are forwarded.
        params.setForwardPaymentsEnabled(!obj.optBoolean(J_APPSFLYER_DONOT_FORWARD_PAYMENTS, false));
        params.setForwardUserIdEnabled(obj.optBoolean(J_APPSFLYER_USER_ID_SETTABLE, false));
        params.setWaitForCustomerUserIdEnabled(obj.optBoolean(J_APPSFLYER_USER_ID_WAIT_ENABLED, false));
        return params;
    }

    private AppsFlyerUtils() {
    }
}
