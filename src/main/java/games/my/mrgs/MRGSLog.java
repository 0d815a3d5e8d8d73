/*
 * Static logger that sends everything to logcat under the tag "MRGService". The function overloads
 * find the calling method from the current stack trace and log it as "SimpleClass.method".
 */
package games.my.mrgs;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Static logger of the SDK. Everything goes to logcat under one tag.
 */
public final class MRGSLog {
    private static final String TAG = "MRGService";

    private MRGSLog() {
    }

    public static void d(String message) {
        // String.valueOf makes a null message the text "null" rather than an error.
        Log.d(TAG, String.valueOf(message));
    }

    public static void v(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    /**
     * Verbose output that may hold private data (payloads, signatures, request params).
     */
    public static void vp(String message) {
        // Goes to logcat at verbose level, the same as v.
        Log.v(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }

    /**
     * Logs the class and method that called it.
     */
    public static void function() {
        Log.d(TAG, caller());
    }

    /**
     * Logs the calling method; a public API call (true) is logged at info level.
     */
    public static void function(boolean publicApi) {
        // Log.println lets the level be chosen at run time: INFO for a public call, DEBUG
        // otherwise.
        Log.println(publicApi ? Log.INFO : Log.DEBUG, TAG, caller());
    }

    @NonNull
    private static String caller() {
        // [0] getStackTrace, [1] caller(), [2] function(..), [3] the method that called function.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // Guards the fixed index below on a trace too short to reach the caller.
        if (trace.length < 4) {
            return "unknown";
        }
        // Index 3 only holds when caller is reached through one function overload; calling caller
        // from anywhere else would name the wrong frame.
        StackTraceElement element = trace[3];
        String className = element.getClassName();
        // Keeps the text after the last dot, e.g. "games.my.mrgs.MRGSUsers" with setCurrentUserId
        // gives "MRGSUsers.setCurrentUserId"; a nested class keeps its "$" part.
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
    }
}
