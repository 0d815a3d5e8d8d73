/*
 * Static entry point and holder of the running service and the application context. start builds
 * an MRGServiceImpl from the params and passes it the external SDK settings. Other classes reach
 * it through getInstance, which is null until start runs.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's entry point: a game calls {@link #start} once, with its Application context.
 */
public abstract class MRGService {
    private static volatile MRGService instance;
    private static volatile Context appContext;

    protected MRGService() {
    }

    /**
     * Starts the SDK and the modules that are present.
     *
     * @param externalJson optional per-SDK sections, e.g. "AppsFlyer" → {"enable":true,"app_key":"…"};
     *                     a params object given in externalParams wins over its section.
     */
    public static synchronized void start(@NonNull Context context,
                                          @NonNull MRGServiceParams params,
                                          @NonNull MRGSExternalSDKParams externalParams,
                                          @Nullable Map<String, JSONObject> externalJson) {
        // A second call is not refused: it logs, then replaces the service and the context.
        if (instance != null) {
            MRGSLog.error("MRGService.start called again: the SDK starts anew");
        }
        // The application context is stored rather than the given one, so an Activity passed in is
        // not held.
        appContext = context.getApplicationContext();
        // The app id is set before the service starts, so modules can read it during their start.
        MRGSApplication.getInstance().setAppId(params.getAppId());
        MRGServiceImpl service = new MRGServiceImpl(params);
        // Set before service.start, so code that runs during start and calls getInstance, such as
        // MRGSUsers, already finds the new service.
        instance = service;
        service.start(externalParams, externalJson == null ? new HashMap<>() : externalJson);
    }

    @Nullable
    public static MRGService getInstance() {
        return instance;
    }

    /**
     * Null before the first start.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The activity in the foreground, or null.
     */
    @Nullable
    public abstract Activity getCurrentActivity();
}
