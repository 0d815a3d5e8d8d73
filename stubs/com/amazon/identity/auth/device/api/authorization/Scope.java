package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

/**
 * Stand-in for Login with Amazon's Scope: a named permission, with optional data.
 */
public interface Scope {
    String getName();

    JSONObject getScopeData();
}
