package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Google Sign-In: keeps the account last signed in (in memory) and turns the sign-in
 * screen's answer into that account. {@link #answer} is the stand-in's own member: the run calls it
 * to play the user who picks an account on the sign-in screen.
 */
public final class GoogleSignIn {
    private static final String EXTRA_ACCOUNT_ID = "accountId";
    private static final String EXTRA_DISPLAY_NAME = "displayName";
    private static final AtomicInteger issued = new AtomicInteger();

    /**
     * Held only in memory, so it is lost with the process, where Google Sign-In keeps the last
     * account in storage across restarts.
     */
    static volatile GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /**
     * The account that the sign-in screen's result carries, or SIGN_IN_CANCELLED when it carries
     * none (the user backed out).
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ACCOUNT_ID) == null) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        lastAccount = issue(data.getStringExtra(EXTRA_ACCOUNT_ID), data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringArrayListExtra(GoogleSignInClient.EXTRA_SCOPES),
                data.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN_CLIENT),
                data.getStringExtra(GoogleSignInClient.EXTRA_AUTH_CODE_CLIENT));
        return Tasks.forResult(lastAccount);
    }

    /**
     * The result intent of the sign-in screen started with {@code signInIntent} when the user picks
     * the account {@code accountId}: it grants the scopes and tokens that the intent asked for.
     */
    public static Intent answer(Intent signInIntent, String accountId, String displayName) {
        return new Intent(signInIntent).putExtra(EXTRA_ACCOUNT_ID, accountId).putExtra(EXTRA_DISPLAY_NAME, displayName);
    }

    static GoogleSignInAccount issue(String id, String displayName, List<String> scopes,
                                     String idTokenClientId, String authCodeClientId) {
        int serial = issued.incrementAndGet();
        // Id tokens here are plain dotted text, not the signed JWTs Google issues, so a server
        // that verifies them rejects them.
        String idToken = idTokenClientId == null ? null : "id-token." + idTokenClientId + "." + id + "." + serial;
        String authCode = authCodeClientId == null ? null : "auth-code." + authCodeClientId + "." + id + "." + serial;
        return new GoogleSignInAccount(id, displayName, idToken, authCode, new LinkedHashSet<>(scopes));
    }
}
