/*
 * Looks up the device's default user agent and caches it in a static Optional, preferring
 * WebView's default from Jelly Bean MR1 and falling back to the http.agent system property when
 * that call throws or the platform is older.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

/**
 Helper class to obtain a default useragent value.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UserAgentUtils {

    private static Optional<String> userAgent = Optional.empty();

    public static Optional<String> getUserAgent(@NonNull Context context) {
        // Only a present value stays cached, so if both sources give null the lookup runs again on
        // every call.
        if(!userAgent.isPresent()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    userAgent = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
                } catch (Throwable e) {
                    MRGSLog.vp("MRGSAdvertisingUtils.getUserAgent exception: " + e);
                    userAgent = Optional.ofNullable(System.getProperty("http.agent"));
                }
            } else {
                userAgent = Optional.ofNullable(System.getProperty("http.agent"));
            }
        }
        return userAgent;
    }
}
