/*
 * Contract a web view controller implements: its URL, load interception, Bundle state saving and
 * dismissal.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface WebViewController {

    String getUrl();
    boolean shouldOverrideUrlLoading(String url);
    void saveStateToBundle(Bundle bundle);
    void dismiss();

}
