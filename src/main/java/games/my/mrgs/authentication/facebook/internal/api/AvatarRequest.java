/*
 * Loads a user's picture as a Bitmap. The URL is fixed when the request is built, and execute
 * sends a GET through Graph.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;

/**
 * Loads a user's picture from FacebookUtils.getAvatarUrl as a Bitmap; answers on a worker thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AvatarRequest {
    /**
     * Built once in the constructor, so every execute call fetches the same URL again.
     */
    private final String url;

    public AvatarRequest(@NonNull String userId, boolean isGameLogin) {
        url = FacebookUtils.getAvatarUrl(userId, isGameLogin);
    }

    public AvatarRequest(@NonNull String userId, int width, int height, boolean isGameLogin) {
        url = FacebookUtils.getAvatarUrl(userId, width, height, isGameLogin);
    }

    public void execute(@NonNull MRGSAvatarCallback callback) {
        Graph.send("GET", url, new Graph.Reply() {
            @Override
            public void onSuccess(@NonNull byte[] body) {
                // decodeByteArray gives null for bytes that are not a decodable image, which
                // becomes an API error instead of a null bitmap.
                Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                if (bitmap != null) {
                    callback.onSuccess(bitmap);
                } else {
                    callback.onError(AuthErrors.apiError("The avatar is not an image."));
                }
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                // Transport errors from Graph are passed on unchanged.
                callback.onError(error);
            }
        });
    }
}
