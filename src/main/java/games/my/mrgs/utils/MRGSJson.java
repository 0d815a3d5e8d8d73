package games.my.mrgs.utils;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON text to and from MRGSMap/MRGSList. Numbers that fit come back as Integer, booleans as
 * Boolean, objects as MRGSMap and arrays as MRGSList.
 */
public final class MRGSJson {

    private MRGSJson() {
    }

    /**
     * Parses a JSON object; null for null input or text that is not a JSON object.
     */
    @Nullable
    public static MRGSMap mapWithString(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            Object value = new JSONTokener(json).nextValue();
            return value instanceof JSONObject ? toMap((JSONObject) value) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * JSON text of a map or collection, nested ones included; null when it has no JSON form.
     */
    @Nullable
    public static String stringWithObject(@Nullable Object object) {
        try {
            Object json = object instanceof Map ? new JSONObject((Map<?, ?>) object)
                    : object instanceof Collection ? new JSONArray((Collection<?>) object) : null;
            return json == null ? null : json.toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
