package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

/**
 * Stand-in for Google Sign-In's client. The sign-in intent is a plain intent that carries the
 * options; the run plays the sign-in screen and answers it with {@link GoogleSignIn#answer}.
 */
public final class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_ID_TOKEN_CLIENT = "idTokenClientId";
    static final String EXTRA_AUTH_CODE_CLIENT = "serverAuthCodeClientId";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * Carries the options as plain extras and names no activity, where Google Sign-In's intent
     * starts its own sign-in screen.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(options.scopes))
                .putExtra(EXTRA_ID_TOKEN_CLIENT, options.idTokenClientId)
                .putExtra(EXTRA_AUTH_CODE_CLIENT, options.serverAuthCodeClientId);
    }

    /**
     * Signs in again, with fresh tokens, the account last signed in, when it already granted every
     * scope these options ask for; otherwise fails with SIGN_IN_REQUIRED.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount last = GoogleSignIn.lastAccount;
        if (last == null || !last.grantedScopeNames().containsAll(options.scopes)) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_REQUIRED, "sign in required"));
        }
        GoogleSignIn.lastAccount = GoogleSignIn.issue(last.getId(), last.getDisplayName(),
                new ArrayList<>(last.grantedScopeNames()), options.idTokenClientId, options.serverAuthCodeClientId);
        return Tasks.forResult(GoogleSignIn.lastAccount);
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }
}
