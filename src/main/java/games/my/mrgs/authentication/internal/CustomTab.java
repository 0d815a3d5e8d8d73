/*
 * Opens one parsed URL in a Custom Tab, either as a plain launch or started for a result so the
 * calling activity gets it back under the given request code.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CustomTab {

    @NonNull
    private final Uri uri;

    public CustomTab(@NonNull String url) {
        uri = Uri.parse(url);
    }

    public void openCustomTab(@NonNull Activity activity) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        // NO_HISTORY keeps the tab off the back stack once the user leaves it; the for-result
        // variant below does not set this flag.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.launchUrl(activity, uri);
    }

    public void openCustomTabForResult(@NonNull Activity activity, int requestCode) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.setData(uri);
        ActivityCompat.startActivityForResult(activity, customTabsIntent.intent, requestCode, customTabsIntent.startAnimationBundle);
    }
}
