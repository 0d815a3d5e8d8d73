package com.appsflyer;

import java.util.Map;

/**
 * Stand-in for the AppsFlyer Android SDK's attribution callback (the SDK is not served here).
 * AppsFlyerLib calls it with the install's conversion data.
 */
public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
