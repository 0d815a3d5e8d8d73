/*
 * MRGServiceImpl builds each implementation reflectively through a no-argument constructor and
 * calls init once. It keeps the module for lifecycle and remote-config hooks even when init
 * returns false.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * A module that the core loads by name at start.
 */
public interface MRGSModule {

    /**
     * @param moduleParams copies of the game's per-SDK params, keyed by their class
     * @param jsonParams   the game's per-SDK JSON sections, keyed by section name
     * @return false when the module could not be set up
     */
    boolean init(@NonNull MRGService service,
                 @NonNull MRGServiceParams params,
                 @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                 @NonNull Map<String, JSONObject> jsonParams);

    String getName();

    String getVersion();

    String getBuild();

    /**
     * MRGServiceImpl logs this next to getName when the module starts.
     */
    String getVersionString();
}
