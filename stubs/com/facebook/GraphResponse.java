/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook:facebook-core), which is not served here:
 * the answer to a request, holding a JSON object or array, or an error.
 */
package com.facebook;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject jsonObject;
    private final JSONArray jsonArray;
    private final FacebookRequestError error;

    public GraphResponse(@Nullable JSONObject jsonObject, @Nullable JSONArray jsonArray, @Nullable FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.jsonArray = jsonArray;
        this.error = error;
    }

    @Nullable
    public final JSONObject getJSONObject() {
        return jsonObject;
    }

    @Nullable
    public final JSONArray getJSONArray() {
        return jsonArray;
    }

    @Nullable
    public final FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: object: " + jsonObject + ", array: " + jsonArray + ", error: " + error + "}";
    }
}
