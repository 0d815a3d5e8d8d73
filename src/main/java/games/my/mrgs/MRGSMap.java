/*
 * HashMap with string keys that holds requests, replies and parsed JSON. It adds a default-value
 * lookup, a walk through nested MRGSMaps and conversion to JSON text.
 */
package games.my.mrgs;

import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;

/**
 * String-keyed map of the SDK's requests, replies and parsed JSON.
 */
public class MRGSMap extends HashMap<String, Object> {

    public MRGSMap() {
    }

    public MRGSMap(String key, Object value) {
        put(key, value);
    }

    /**
     * Gives defaultValue only when the key is absent; a key mapped to null gives null.
     */
    public Object get(String key, Object defaultValue) {
        // For example, with {"a": null}, get("a", 5) gives null while get("b", 5) gives 5.
        return containsKey(key) ? get(key) : defaultValue;
    }

    public Object valueForKey(String key) {
        return get(key);
    }

    public Object objectForKey(String key) {
        return get(key);
    }

    /**
     * Walks nested maps, e.g. getFromPath("SENDING_PARAMS", "SEND_NOW"); null when a step is missing.
     */
    @Nullable
    public Object getFromPath(String... keys) {
        Object current = this;
        for (String key : keys) {
            // Only MRGSMap counts as a step, so a nested map of any other type ends the walk with
            // null.
            if (!(current instanceof MRGSMap)) {
                return null;
            }
            current = ((MRGSMap) current).get(key);
        }
        // With no keys this is the map itself; a missing last key gives null, as HashMap.get does.
        return current;
    }

    @Nullable
    public String asJsonString() {
        return MRGSJson.stringWithObject(this);
    }
}
