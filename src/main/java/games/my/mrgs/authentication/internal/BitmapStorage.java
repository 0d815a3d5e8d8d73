/*
 * Saves the current user's avatar as a PNG file in the auth directory and reports the file's path.
 * The public method first fetches the current user, then requests that user's avatar at the given
 * size, then compresses and writes it in a task passed to invokeInBackground. An error at any step
 * goes to the callback's onError and ends the chain. The file name is fixed, so each save
 * overwrites the previous avatar.
 */
package games.my.mrgs.authentication.internal;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BitmapStorage {

    public void saveAvatarToFile(@NonNull final MRGSAuthentication authentication, final int width, final int height, @NonNull final BitmapStorageCallback callback) {
        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(@NonNull MRGSUser result) {
                saveAvatarToFile(authentication, result, width, height, callback);
            }

            @Override
            public void onError(@NonNull MRGSError e) {
                callback.onError(e);
            }
        });
    }

    private void saveAvatarToFile(MRGSAuthentication authentication, MRGSUser user, int width, int height, BitmapStorageCallback callback) {
        authentication.getUserAvatar(user, width, height, new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull Bitmap result) {
                saveBitmapToFileAsync(result, callback);
            }

            @Override
            public void onError(@NonNull MRGSError e) {
                callback.onError(e);
            }
        });
    }

    private void saveBitmapToFileAsync(Bitmap bmp, BitmapStorageCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            File authDir = new File(MRGSFileManager.getAuthPath());
            File avatar = new File(authDir, "avatar.png");

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so the quality argument of 0 does not change the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
                final byte[] bytes = stream.toByteArray();

                // try-with-resources closes the stream even if write fails, and the IOException
                // then reaches the catch below.
                try (FileOutputStream fileOutputStream = new FileOutputStream(avatar)) {
                    fileOutputStream.write(bytes);
                    fileOutputStream.flush();
                }
                // Both callbacks run inside the task handed to invokeInBackground and are not
                // moved to another thread.
                callback.onSuccess(avatar.getAbsolutePath());
            } catch (IOException e) {
                final String message = e.getMessage();
                // An IOException with no message is reported as "Unknown error." under the
                // API_ERROR code.
                callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Unknown error." : message));
            }
        });
    }

    /**
     * onSuccess receives the avatar's absolute path. onError receives the failure from whichever
     * step failed.
     */
    public interface BitmapStorageCallback {
        void onSuccess(String filePath);
        void onError(MRGSError error);
    }
}
