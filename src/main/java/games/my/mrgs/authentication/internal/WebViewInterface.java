/*
 * Lets a page controller close its host, such as CustomTabMainActivity for ShareController,
 * without depending on the Activity class.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.RestrictTo;

/**
 * The host of a web page (the SDK's web view activity): a controller closes the page through it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface WebViewInterface {
    void dismiss();
}
