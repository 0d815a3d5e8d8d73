/*
 * Base for the AppsFlyer wrapper that apps use. Subclasses supply the identifiers, event sending
 * and conversion callbacks, while a shared static flag decides whether the SDK chooses the
 * AppsFlyer customer user id itself.
 */
package games.my.mrgs.analytics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public abstract class MRGSAppsFlyer {

    protected static final String TAG = "MRGSAppsFlyer";
    protected static boolean isMRGSUserIdEnabled = true;

    /**
     * Clears the shared flag before setting the id. The implementation's init then skips its own
     * id assignment and its setCustomerUserId calls return early, so the app's id stays in place.
     */
    public static void forceCustomerUserId(@Nullable String openUDID) {
        isMRGSUserIdEnabled = false;
        AppsFlyerLib.getInstance().setCustomerUserId(openUDID);
        Log.v(TAG, "forceCustomerUserId: " + openUDID);
    }

    @NonNull
    public abstract String getAppsFlyerId();

    @NonNull
    public abstract String getCustomerUserId();

    public abstract void setConversionListener(@NonNull MRGSAppsFlyerConversionListener conversionListener);

    public abstract void sendEvent(@NonNull String eventName, String jsonEventValues);
    public abstract void sendEvent(@NonNull String eventName, Map eventValues);

    public interface MRGSAppsFlyerConversionListener {
        void onConversionDataSuccess(String conversionData);
        void onConversionDataFail(String errorMessage);
        void onAppOpenAttribution(String attributionData);
        void onAttributionFailure(String errorMessage);
    }

}
