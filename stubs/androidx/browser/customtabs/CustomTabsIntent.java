// Stand-in for androidx.browser's CustomTabsIntent (androidx.browser is not served here): an ACTION_VIEW
// intent that a browser supporting Custom Tabs opens; only the members the SDK calls.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class CustomTabsIntent {

    /**
     * The extra that marks a VIEW intent as a Custom Tabs request (no session here).
     */
    public static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    @NonNull
    public final Intent intent;

    @Nullable
    public final Bundle startAnimationBundle;

    CustomTabsIntent(@NonNull Intent intent, @Nullable Bundle startAnimationBundle) {
        this.intent = intent;
        this.startAnimationBundle = startAnimationBundle;
    }

    public void launchUrl(@NonNull Context context, @NonNull Uri url) {
        intent.setData(url);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent, startAnimationBundle);
    }

    public static final class Builder {
        @NonNull
        public CustomTabsIntent build() {
            // Only the session extra is set, where the androidx builder also writes further
            // extras, such as the instant-apps setting.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra(EXTRA_SESSION, (Bundle) null);
            return new CustomTabsIntent(intent, null);
        }
    }
}
