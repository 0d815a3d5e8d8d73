// Stand-in for the Facebook SDK's CloudGameLoginHandler (the SDK is not served here). In the cloud the
// daemon signs the player in; here the run gives the account with setAccount, and init signs it in, or
// throws as the daemon's timeout would when the run gives none. Only the members the SDK calls.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.FacebookException;

public final class CloudGameLoginHandler {
    @Nullable
    private static AccessToken account;
    private static boolean runningInCloud;

    private CloudGameLoginHandler() {
    }

    /**
     * The run's own call: the account the cloud signs in next (null: none, init times out). It also
     * ends an earlier cloud session.
     */
    public static synchronized void setAccount(@Nullable AccessToken token) {
        account = token;
        runningInCloud = false;
        AccessToken.setCurrentAccessToken(null);
    }

    public static synchronized boolean isRunningInCloud() {
        return runningInCloud;
    }

    /**
     * Returns at once and ignores the context and timeout, where the Facebook SDK waits up to
     * timeoutInSec for the cloud daemon.
     */
    public static synchronized AccessToken init(Context context, int timeoutInSec) throws FacebookException {
        if (account == null) {
            throw new FacebookException("No cloud login within " + timeoutInSec + " s");
        }
        AccessToken.setCurrentAccessToken(account);
        runningInCloud = true;
        return account;
    }
}
