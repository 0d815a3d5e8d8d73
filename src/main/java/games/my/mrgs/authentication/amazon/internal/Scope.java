/*
 * Adapts a plain scope name to the Amazon SDK Scope interface so AmazonImpl can build authorize
 * and token requests from strings; it carries no extra scope data.
 */
package games.my.mrgs.authentication.amazon.internal;

import androidx.annotation.RestrictTo;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class Scope implements com.amazon.identity.auth.device.api.authorization.Scope {

    private final String scopeName;

    Scope(final String scopeName) {
        this.scopeName = scopeName;
    }

    @Override
    public String getName() {
        return scopeName;
    }

    @Override
    public JSONObject getScopeData() {
        return null;
    }
}
