/*
 * Answer channel for a Facebook login. LoginController calls exactly one of these methods per
 * redirect, on the UI thread.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.data;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;

/**
 * The outcome of a login or of a token refresh.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface FacebookLogin {
    void onSuccess(Token token);

    void onError(MRGSError error);
}
