/*
 * Sets up the support module. init builds one shared MRGSMyGamesSupport from the app id and the
 * service host, then registers the profile deletion and cancellation handlers with the service.
 * After that, isInitialized and getInstance hand the shared instance to callers such as the
 * support dialog, which checks both before opening its screen. The remaining methods report the
 * module's name, version and build.
 */
package games.my.mrgs.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.support.internal.api.CancelProfileDeletionHandler;
import games.my.mrgs.support.internal.api.DeleteProfileHandler;

import java.util.Map;

import org.json.JSONObject;

final class MRGSMyGamesSupportModule implements MRGSModule {
    /**
     * Written by init and read by the static accessors; volatile makes the new instance visible to
     * threads that read it later.
     */
    private static volatile MRGSMyGamesSupport instance;

    @Override
    public boolean init(
            @NonNull MRGService service,
            @NonNull MRGServiceParams params,
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> jsonParams
    ) {
        MRGSIntegrationCheck.getInstance().supportEnabled();


        final String appId = MRGSApplication.getInstance().getAppId();

        // The cast assumes the service passed in is an MRGServiceImpl; any other type throws
        // ClassCastException here.
        MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        MRGSHost host = serviceImpl.getHost();
        instance = new MRGSMyGamesSupport(appId, host);

        {
            // One handler object is registered under both the prefixed and the unprefixed request
            // name, so either name reaches the same instance.
            DeleteProfileHandler handler = new DeleteProfileHandler(instance);
            serviceImpl.registerTransferManagerDelegate("support_deleteProfile", handler);
            serviceImpl.registerTransferManagerDelegate("deleteProfile", handler);
        }
        {
            CancelProfileDeletionHandler handler = new CancelProfileDeletionHandler(instance);
            serviceImpl.registerTransferManagerDelegate("support_cancelProfileDeletion", handler);
            serviceImpl.registerTransferManagerDelegate("cancelProfileDeletion", handler);
        }
        return true;
    }

    /**
     * Stays false until init has run.
     */
    static synchronized boolean isInitialized() {
        return instance != null;
    }

    @Nullable
    static synchronized MRGSMyGamesSupport getInstance() {
        // Only logs; null is still returned, so callers must check the result.
        if (instance == null) {
            MRGSLog.error("MRGSGamesSupport#getInstance() called before init!!!");
        }
        return instance;
    }

    @Override
    public String getName() {
        return MRGSModules.MY_GAMES_SUPPORT.moduleName;
    }

    @Override
    public String getBuild() {
        return String.valueOf(11359);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.0.0-a:11359".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getVersion() {
        return "6.0.0-a";
    }

}
