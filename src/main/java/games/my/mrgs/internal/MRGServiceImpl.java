/*
 * start registers for activity callbacks, loads and inits every class in MODULE_CLASSES, then
 * starts the remote config and the integration check. Afterwards the instance is the registry that
 * MRGSTransferManager asks for reply delegates and the host address. The activity callbacks count
 * started activities to tell when the app enters and leaves the foreground. They also pass hooks
 * on to lifecycle modules and add foreground time to a user default.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The started SDK: loads the modules, routes server replies to their delegates and follows the
 * game's activities.
 */
public final class MRGServiceImpl extends MRGService implements Application.ActivityLifecycleCallbacks {
    /**
     * User default with the seconds the app has spent in the foreground, written each time it goes
     * to the background.
     */
    public static final String ALL_SESSION_KEY = "allSessionKey";

    /**
     * The module classes that start loads, in order; tests add their own.
     */
    @VisibleForTesting
    static final List<String> MODULE_CLASSES = new CopyOnWriteArrayList<>();

    static {
        // The static block fills the list in enum order, so modules start in that order.
        for (MRGSModules module : MRGSModules.values()) {
            MODULE_CLASSES.add(module.className);
        }
    }

    @NonNull
    private final MRGServiceParams params;
    @NonNull
    private final MRGSHost host;
    /**
     * Maps an action name to its delegates; guarded by this object's lock through the two
     * synchronized methods.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> delegates = new HashMap<>();
    private final List<MRGSModule> modules = new CopyOnWriteArrayList<>();
    /**
     * Holds only the modules whose init returned true; only these receive the current user for
     * AppsFlyer.
     */
    private final List<MRGSModule> initializedModules = new CopyOnWriteArrayList<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    @NonNull
    private volatile Provider<List<MRGSMap>> credentialsProvider = ArrayList::new;
    /**
     * Started minus stopped activities; 0 means the app is in the background. Only the activity
     * callbacks change it.
     */
    private int startedActivities = 0;
    private long foregroundSince;

    public MRGServiceImpl(@NonNull MRGServiceParams params) {
        this.params = params;
        this.host = new MRGSHost(params.getServerUrl());
    }

    /**
     * Loads each module by name, inits it with copies of the game's params, then asks for the
     * remote config and sends the integration check.
     */
    public void start(@NonNull MRGSExternalSDKParams externalParams, @NonNull Map<String, JSONObject> jsonParams) {
        ((Application) getAppContext()).registerActivityLifecycleCallbacks(this);
        // Keyed by each params object's runtime class; null params are left out, so modules find
        // only what the game set.
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams = new HashMap<>();
        for (MRGSModuleParams moduleParam : new MRGSModuleParams[]{externalParams.facebookParams,
                externalParams.googlePlayGamesParams, externalParams.gameCenterParams,
                externalParams.samsungBillingParams, externalParams.myGamesAuthParams,
                externalParams.amazonAuthParams, externalParams.appsFlyerParams}) {
            if (moduleParam != null) {
                moduleParams.put(moduleParam.getClass(), moduleParam.copy());
            }
        }
        List<MRGSRemoteConfig.OnUpdateConfigListener> configListeners = new ArrayList<>();
        for (String className : MODULE_CLASSES) {
            try {
                // A module class needs a no-argument constructor; that constructor may be
                // non-public because newInstance makes it accessible.
                MRGSModule module = (MRGSModule) newInstance(Class.forName(className));
                boolean initialized = module.init(this, params, moduleParams, jsonParams);
                MRGSLog.d("MRGService: " + module.getName() + " " + module.getVersionString()
                        + (initialized ? " started" : " started without its SDK"));
                // Modules whose init returned false are still kept, so their lifecycle hooks run.
                modules.add(module);
                if (initialized) {
                    initializedModules.add(module);
                }
                if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                    configListeners.add((MRGSRemoteConfig.OnUpdateConfigListener) module);
                }
            } catch (ClassNotFoundException e) {
                // A module not packaged in the app is skipped; this debug line is all that records
                // it.
                MRGSLog.d("MRGService: " + className + " is not in the app");
            } catch (Throwable e) {
                // Any other failure, including one thrown by init, skips only this module; the
                // rest still load.
                MRGSLog.error("MRGService: " + className + " failed to start and is skipped", e);
            }
        }
        // Created after the loop so that it holds every module that listens for config updates.
        MRGSRemoteConfig remoteConfig = new MRGSRemoteConfig(configListeners);
        // Registered before request() so that the config reply finds its delegate whenever it
        // arrives.
        registerTransferManagerDelegate(MRGSRemoteConfig.ACTION, remoteConfig);
        remoteConfig.request();
        MRGSIntegrationCheck.getInstance().check(this, params.getPlatform().name());
    }

    private static Object newInstance(Class<?> moduleClass) throws ReflectiveOperationException {
        Constructor<?> constructor = moduleClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    public synchronized void registerTransferManagerDelegate(@NonNull String name,
                                                             @NonNull MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        // Several delegates may share an action, and each hears every reply in registration order.
        // A delegate registered twice hears each reply twice.
        delegates.computeIfAbsent(name, key -> new ArrayList<>()).add(delegate);
    }

    @NonNull
    synchronized List<MRGSTransferManager.MRGSTransferManagerDelegate> getTransferManagerDelegates(@NonNull String name) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = delegates.get(name);
        // Returns a copy so the sender thread can iterate while other threads register; an unknown
        // name gives an empty list.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    @NonNull
    public MRGSHost getHost() {
        return host;
    }

    /**
     * The authentication module hands over the logged-in networks' tokens, as {network, token}.
     */
    public void setCredentialsProvider(@NonNull Provider<List<MRGSMap>> credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    @NonNull
    public List<MRGSMap> getCredentials() {
        return credentialsProvider.get();
    }

    /**
     * Hands the game's current user to AppsFlyer, when analytics started with it.
     */
    public void onCurrentUserChanged(@NonNull String userId) {
        for (MRGSModule module : initializedModules) {
            if (module instanceof AppsFlyerProvider) {
                ((AppsFlyerProvider) module).setCustomerUserId(userId);
            }
        }
    }

    @Nullable
    @Override
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // Post-increment: only the start that takes the count from 0 to 1 records the foreground
        // time and calls onAppStart, ahead of the regular onStart.
        if (startedActivities++ == 0) {
            foregroundSince = SystemClock.elapsedRealtime();
            for (MRGSModule module : modules) {
                if (module instanceof MRGSLifecycleModule) {
                    ((MRGSLifecycleModule) module).onAppStart(activity);
                }
            }
        }
        for (MRGSModule module : modules) {
            if (module instanceof MRGSLifecycleModule) {
                ((MRGSLifecycleModule) module).onStart(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Also set on resume, so the activity returning to the front becomes current again.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        for (MRGSModule module : modules) {
            if (module instanceof MRGSLifecycleModule) {
                ((MRGSLifecycleModule) module).onStop(activity);
            }
        }
        // When the last started activity stops, the foreground span is added to the stored total.
        // E.g. a start at 10_000 ms and a stop at 75_500 ms adds 65 seconds; integer division
        // drops the half second.
        if (--startedActivities == 0) {
            long seconds = (SystemClock.elapsedRealtime() - foregroundSince) / 1000;
            MRGS.setUserDefaults(ALL_SESSION_KEY, MRGS.getUserDefaults(ALL_SESSION_KEY, 0L) + seconds);
        }
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Clears only when the destroyed activity is the current one, so destroying a background
        // activity keeps the reference.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }
}
