/*
 * Callback of a login: success gives credentials, failure an MRGSError.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

public interface MRGSLoginCallback {
    void onSuccess(@NonNull MRGSCredentials credentials);

    void onError(@NonNull MRGSError error);
}
