package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Login with Amazon's AuthorizeRequest: the scopes to ask for, and the request
 * context whose listener gets the outcome.
 */
public final class AuthorizeRequest {
    final RequestContext context;
    final Set<String> scopes;

    private AuthorizeRequest(Builder builder) {
        context = builder.context;
        scopes = builder.scopes;
    }

    public static final class Builder {
        private final RequestContext context;
        private final Set<String> scopes = new LinkedHashSet<>();

        public Builder(RequestContext context) {
            this.context = context;
        }

        public Builder addScopes(Scope... scopes) {
            for (Scope scope : Arrays.asList(scopes)) {
                // Only the scope's name is kept, so any scope data is dropped from the request.
                this.scopes.add(scope.getName());
            }
            return this;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(this);
        }
    }
}
