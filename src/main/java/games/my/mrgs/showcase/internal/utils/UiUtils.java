/*
 * Android UI helpers for the showcase code: switching a window to full screen with hidden status
 * and navigation bars, converting dp to pixels, reading colours, rendering a drawable resource
 * into a bitmap of a given size, and toggling view visibility. Each helper is static and keeps no
 * state, and several branch on the running SDK level where the platform API changed.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.content.res.ResourcesCompat;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UiUtils {

    /**
     * Builds the legacy system UI visibility flags; from KitKat onward IMMERSIVE_STICKY is added
     * so bars swiped into view hide again by themselves, while older releases get the same set
     * without it.
     */
    private static int fullScreenFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    public static void applyFullScreenMode(@Nullable Window window) {
        if (window == null) {
            return;
        }
        // From Android R the insets controller replaces the deprecated visibility flags;
        // setDecorFitsSystemWindows(false) lets content draw under the hidden bars, and if the
        // controller is null only that step takes effect and the bars stay as they are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            window.getDecorView().setSystemUiVisibility(fullScreenFlags());
        }
    }

    public static float convertDpToPx(@NonNull Resources resources, float valueInDp) {
        // Scales by the display density, e.g. 16 dp at density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp,
                resources.getDisplayMetrics());
    }

    public static int getColor(@NonNull Resources resources, @ColorRes int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return resources.getColor(id, null);
        }
        //noinspection deprecation
        return resources.getColor(id);
    }

    @Nullable
    public static Bitmap getBitmap(@NonNull Resources resources, @DrawableRes int res, int width, int height) {
        // The drawable is stretched to exactly width by height and drawn into a new ARGB_8888
        // bitmap; a resource that yields no drawable returns null, and non-positive sizes make
        // createBitmap throw.
        Drawable drawable = ResourcesCompat.getDrawable(resources, res, null);
        if (drawable == null) {
            return null;
        }
        drawable.setBounds(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void hideIf(boolean isHidden, @NonNull View... views) {
        // Null entries in the varargs are skipped; hidden means GONE, so the view also gives up
        // its layout space.
        for (View v : views) {
            if (v != null) {
                v.setVisibility(isHidden ? View.GONE : View.VISIBLE);
            }
        }
    }
}
