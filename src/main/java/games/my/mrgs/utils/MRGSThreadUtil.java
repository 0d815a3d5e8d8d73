package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread or on a worker thread.
 */
public final class MRGSThreadUtil {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private MRGSThreadUtil() {
    }

    /**
     * Posts to the main looper, even when called on the main thread.
     */
    public static void invokeInUiThread(@NonNull Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnUiThread(@NonNull Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            invokeInUiThread(runnable);
        }
    }

    public static void invokeInBackground(@NonNull Runnable runnable) {
        BACKGROUND.execute(runnable);
    }
}
