package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.PlayGamesServer;

/**
 * Stand-in for Play services' ImageManager: loads the image that the run gave the Play Games
 * stand-in for a URI and hands it to the listener on the main thread; a URI without one answers
 * no drawable, not the requested one.
 */
public final class ImageManager {
    private final Context context;

    private ImageManager(Context context) {
        this.context = context;
    }

    /**
     * A new manager on every call, where Play services' create hands back one shared instance.
     */
    public static ImageManager create(Context context) {
        return new ImageManager(context.getApplicationContext());
    }

    public void loadImage(OnImageLoadedListener listener, Uri uri) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap image = PlayGamesServer.image(uri);
            Drawable drawable = image != null ? new BitmapDrawable(context.getResources(), image) : null;
            listener.onImageLoaded(uri, drawable, drawable != null);
        });
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }
}
