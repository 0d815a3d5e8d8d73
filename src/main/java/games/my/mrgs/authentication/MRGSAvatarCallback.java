/*
 * Callback of an avatar load; the load ends in either onSuccess with the decoded image or onError.
 */
package games.my.mrgs.authentication;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

public interface MRGSAvatarCallback {
    void onSuccess(@NonNull Bitmap bitmap);

    void onError(@NonNull MRGSError error);
}
