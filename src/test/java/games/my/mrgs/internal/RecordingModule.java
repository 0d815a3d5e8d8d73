/*
 * Records in the static calls list each init, lifecycle hook and user id the core hands a module,
 * and keeps the params map and the latest remote config in static fields for MRGServiceImplTest to
 * read. The state is static because the test adds the module to the core's list by class name and
 * never holds the instance. Throwing shares all of it but fails in init.
 */
package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * A module that records what the core calls on it.
 */
class RecordingModule extends MRGSLifecycleModule implements AppsFlyerProvider, MRGSRemoteConfig.OnUpdateConfigListener {
    /**
     * Entries are strings such as init, onStart or user player-7, compared as a whole list in
     * tests, so their order matters.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    static Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams;
    static volatile MRGSConfig config;

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> jsonParams) {
        // The map is kept as given, so the test reads exactly what the core passed.
        RecordingModule.moduleParams = moduleParams;
        calls.add("init");
        return true;
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        calls.add("onAppStart");
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        calls.add("onStart");
    }

    @Override
    public void onStop(@NonNull Activity activity) {
        calls.add("onStop");
    }

    @NonNull
    @Override
    public String getAppsFlyerId() {
        // An empty id is returned; the tests only use setCustomerUserId.
        return "";
    }

    @Override
    public void setCustomerUserId(@NonNull String userId) {
        calls.add("user " + userId);
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        RecordingModule.config = config;
    }

    @Override
    public String getName() {
        return "Recording";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public String getBuild() {
        return "1";
    }

    @Override
    public String getVersionString() {
        return "1:1";
    }

    /**
     * Its init throws, as a module with bad settings does.
     */
    static final class Throwing extends RecordingModule {
        @Override
        public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                            @NonNull Map<String, JSONObject> jsonParams) {
            // Fails init so the core's handling of a failing module is exercised; the test expects
            // a log line and a skip, with the other modules still started.
            throw new IllegalArgumentException("bad settings");
        }
    }
}
