/*
 * Performs Amazon login through the Amazon SDK and keeps the resulting token both in memory and in
 * encrypted storage. login sends an authorize request whose result arrives at authorizeListener.
 * That listener saves a one-hour token, reports the login to MRGSSocial, then fetches the user
 * profile to hand Credentials to the login callback. Token reads go through refreshToken, which
 * answers at once when the token is fresh and otherwise asks the SDK for a new one, sharing one
 * request among concurrent callers. A failed or empty refresh clears the token and tells the
 * external logout listener, or remembers the logout until a listener is set.
 */
package games.my.mrgs.authentication.amazon.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthInfoStorage;
import games.my.mrgs.authentication.internal.AuthInfoUtils;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AmazonImpl extends MRGSAmazon {

    /**
     * Consumers waiting for a token refresh, guarded by locking on this list. A non-empty list
     * means a getToken request is already in flight, which is how refreshToken avoids sending a
     * second one.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();
    /**
     * Created once with the app context; authorize results from login arrive only through the
     * listener registered on it in the constructor.
     */
    private final RequestContext requestContext;
    private final AuthorizeListener authorizeListener = new AuthorizeListener() {

        @Override
        public void onSuccess(AuthorizeResult authorizeResult) {
            // A login always produces a token valid for one hour from now; see
            // authInfoFromAuthorizeResult.
            final MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(authorizeResult);

            setToken(authInfo);

            // The token is stored before the login is reported and before the profile fetch,
            // because sendUserInfoToMRGS in that fetch reads authInfoOptional.
            MRGSSocial.onLogin(SOCIAL_ID);

            // Success reaches the caller only after the profile fetch. If that fetch fails, the
            // login callback gets the fetch error even though the token was already saved.
            if (loginCallback != null) {
                getCurrentUser(new OnUserResultCallbackProxy(loginCallback, authInfo));
            }

        }

        @Override
        public void onError(AuthError authError) {
            if (loginCallback != null) {
                // The SDK error type and message are copied into an MRGSError, and the callback is
                // posted to the UI thread.
                final MRGSError error = new MRGSError(authError.getType().value(), authError.getMessage());

                MRGSThreadUtil.invokeInUiThread(
                    () -> loginCallback.onError(error)
                );
            }
        }

        @Override
        public void onCancel(AuthCancellation cancellation) {
            if (loginCallback != null) {
                // A user cancel is reported through onError, using the shared canceled error.
                MRGSThreadUtil.invokeInUiThread(
                        () -> loginCallback.onError(AuthErrors.canceled())
                );
            }
        }
    };

    /**
     * Base scopes for every request. Scopes passed to login are added here and kept for later
     * logins and token refreshes; because this is a set, repeated names collapse.
     */
    private final Set<String> scopes = new HashSet<>(Arrays.asList("profile", "postal_code"));
    private final AuthInfoStorage storage;
    @NonNull
    private Optional<MRGSAuthInfo> authInfoOptional;
    /**
     * Callback of the most recent login. A new login replaces it, so the result of an earlier
     * login still in flight goes to the newest callback.
     */
    private MRGSLoginCallback loginCallback;
    /**
     * Set when a logout is detected while no listener is registered, so it can be delivered once a
     * listener arrives.
     */
    private boolean pendingExternalLogout;
    @Nullable
    private OnExternalLogoutListener logoutListener;

    @NonNull
    public static AmazonImpl newInstance(@NonNull final String encryptString) {
        return new AmazonImpl(encryptString);
    }

    @VisibleForTesting
    AmazonImpl(@NonNull String encryptString) {
        this.storage = AuthInfoStorage.createAmazonStorage(encryptString);
        this.requestContext = RequestContext.create(MRGService.getAppContext());
        this.requestContext.registerListener(authorizeListener);
        // The token must be loaded before isLoggedIn below, which reads authInfoOptional.
        this.authInfoOptional = loadToken();

        // A saved, unexpired token is refreshed at once if it is near expiry. The empty consumer
        // ignores the result, but a failed refresh still clears the token and signals logout.
        if (isLoggedIn()) {
            refreshToken(Consumers.emptyBiConsumer());
        }
    }

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        return SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // All login variants end in login(scopes, callback); an empty list keeps the current scope
        // set unchanged.
        loginWithScopes(Collections.emptyList(), callback);
    }

    @Override
    public void loginWithScopes(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(scopes, callback);
    }

    @Override
    public void login(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        // Null adds nothing. Example: after login(["foo"]) the request asks for profile,
        // postal_code and foo, and later requests keep foo.
        if (scopes != null) {
            this.scopes.addAll(scopes);
        }
        // Stored before authorize so the listener can find it when the result arrives.
        this.loginCallback = callback;
        final Scope[] scopeArray = getScopes(this.scopes);
        AuthorizationManager.authorize(new AuthorizeRequest.Builder(this.requestContext)
                                               .addScopes(scopeArray)
                                               .build());
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // On success the auth info is emptied in memory and in storage. On error it is kept and the
        // error is logged.
        AuthorizationManager.signOut(MRGService.getAppContext(), new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(Void response) {
                resetToken();
            }

            @Override
            public void onError(AuthError ae) {
                MRGSLog.error("MRGSAmazon error logout" + ae);
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();

        final MRGSAuthInfo authInfo = authInfoOptional.orElse(null);
        // Expiry is judged locally from the stored time, without contacting Amazon; a token past
        // its time counts as logged out even though it is still held.
        return authInfo != null && !AuthInfoUtils.isExpired(authInfo);
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable final ExternalLogoutCallback callback) {
        MRGSLog.function();
        // Adapts the callback type to a listener through a method reference; null clears the
        // listener.
        setOnExternalLogoutListener(callback != null ? callback::onUserLogout : null);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable final OnExternalLogoutListener listener) {
        MRGSLog.function();
        logoutListener = listener;

        // A logout remembered by notifyAboutLogout is delivered once, to the first non-null
        // listener, then forgotten.
        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        // Returns the cached info without checking expiry or refreshing; the callback form of
        // getAuthInfo refreshes when needed.
        return authInfoOptional.isPresent() ? authInfoOptional.get() : null;
    }

    @Override
    public void getAuthInfo(@NonNull final BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
        MRGSLog.function();
        refreshToken(consumer);
    }

    @Override
    public void getAccessToken(@NonNull final BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        // Converts whatever refreshToken delivers with MRGSAccessTokenImpl.from, including the
        // null auth info of the error cases.
        getAuthInfo((authInfo, error) -> consumer.accept(MRGSAccessTokenImpl.from(authInfo), error));
    }

    /**
     * Three outcomes. With no token, the callback gets a not-logged-in error. A token not yet
     * almost expired is returned as is. Otherwise a new token is fetched. The first two answer
     * synchronously on the caller's thread.
     */
    private void refreshToken(@NonNull final BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        final MRGSAuthInfo currentAuthInfo = authInfoOptional.orElse(null);
        if (currentAuthInfo == null) {
            MRGSLog.d("MRGSAmazon skip refresh token, cause: user is logout.");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        if (!AuthInfoUtils.isAlmostExpired(currentAuthInfo)) {
            MRGSLog.d("MRGSAmazon skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(currentAuthInfo, null);
            return;
        }

        // Only the caller that finds the queue empty starts getToken; later callers join the queue
        // and are answered by the same result.
        final boolean alreadyQueued;
        synchronized (authInfoCallbacks) {
            alreadyQueued = !authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }
        if (alreadyQueued) {
            return;
        }

        // Uses the accumulated scopes, including any added by earlier logins.
        final Scope[] scopeArray = getScopes(scopes);

        AuthorizationManager.getToken(MRGService.getAppContext(), scopeArray, new Listener<AuthorizeResult, AuthError>() {
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {
                // An answer without an access token is handled like an error: the token is
                // cleared, logout is signalled and waiting callers get not-logged-in.
                if (authorizeResult.getAccessToken() != null) {
                    final MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(authorizeResult);
                    setToken(authInfo);
                    notifyRefreshToken(authInfo, null);
                } else {
                    resetToken();
                    notifyAboutLogout();
                    notifyRefreshToken(null, AuthErrors.notLoggedIn());
                }
            }

            @Override
            public void onError(AuthError ae) {
                MRGSLog.d("MRGSAmazon#getToken error: " + ae);
                resetToken();
                notifyAboutLogout();
                notifyRefreshToken(null, AuthErrors.notLoggedIn());
            }
        });
    }

    private void notifyRefreshToken(@Nullable MRGSAuthInfo authInfo, @Nullable MRGSError error) {
        final List<BiConsumer<MRGSAuthInfo, MRGSError>> callbacks;
        synchronized (authInfoCallbacks) {
            // The queue is copied and cleared before callbacks run, so a callback that asks for
            // auth info again starts a new refresh instead of joining the batch being delivered.
            // The callbacks run while the lock is held, on the thread that called this method.
            callbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();

            for (BiConsumer<MRGSAuthInfo, MRGSError> item : callbacks) {
                item.accept(authInfo, error);
            }
        }
    }

    @Override
    public void getCurrentUser(@NonNull final UserCallback callback) {
        MRGSLog.function();
        User.fetch(MRGService.getAppContext(), new Listener<User,AuthError>() {
            @Override
            public void onSuccess(final User amazonUser) {
                // Maps the Amazon user id, name and postal code into an MRGSUser; the postal code
                // becomes the location.
                final MRGSUser user = AuthUser.builder(amazonUser.getUserId(), getSocialId())
                                                 .withFullName(amazonUser.getUserName())
                                                 .withLocation(amazonUser.getUserPostalCode())
                                                 .build();

                // User info is sent to MRGS before the callback is posted to the UI thread.
                sendUserInfoToMRGS(user);
                MRGSThreadUtil.invokeInUiThread(
                        () -> callback.onSuccess(user)
                );
            }

            @Override
            public void onError(AuthError ae) {
                final MRGSError error = new MRGSError(ae.getType().value(), ae.getMessage());
                MRGSThreadUtil.invokeInUiThread(
                        () -> callback.onError(error)
                );
            }
        });
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser userProfile, @NonNull final MRGSAvatarCallback callback) {
        // Width and height are ignored; every overload ends in the one below.
        getUserAvatar(userProfile, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser userProfile, @NonNull final MRGSAvatarCallback callback, int width, int height) {
        getUserAvatar(userProfile, width, height, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser userProfile, int width, int height, @NonNull final MRGSAvatarCallback callback) {
        MRGSLog.function();
        // Always fails, and calls back directly on the caller's thread rather than the UI thread.
        callback.onError(AuthErrors.notSupported("Avatar not supported for Amazon login."));
    }

    private void notifyAboutLogout() {
        // Reads the field once so the null check and the call use the same listener.
        final OnExternalLogoutListener listener = logoutListener;
        if (listener != null) {
            listener.onUserLogout(getSocialId());
        } else {
            pendingExternalLogout = true;
        }
    }

    private Scope[] getScopes(Collection<String> scopeNames) {
        // The array is sized from the collection, with one Scope per name; for example, the
        // default set gives two entries.
        final Scope[] scopeArray = new Scope[scopeNames.size()];
        int i = 0;
        for (final String scopeName : scopeNames) {
            scopeArray[i++] = new Scope(scopeName);
        }
        return scopeArray;
    }

    private MRGSAuthInfo authInfoFromAuthorizeResult(final AuthorizeResult authorizeResult) {
        // Expiry is now plus 3600 seconds, in Unix seconds; for example, timeUnix 1000 gives 4600.
        // The lifetime in the SDK result is not read.
        final long oneHourFromNow = MRGS.timeUnix() + TimeUnit.HOURS.toSeconds(1);
        return new MRGSAuthInfo(getSocialId(), authorizeResult.getAccessToken(), "", oneHourFromNow);
    }

    private void setToken(final MRGSAuthInfo authInfo) {
        authInfoOptional = Optional.of(authInfo);
        // Memory and storage are updated together; resetToken below clears both.
        storage.save(authInfo);
    }

    private void resetToken() {
        authInfoOptional = Optional.empty();
        storage.clear();
    }

    @NonNull
    private Optional<MRGSAuthInfo> loadToken() {
        // Storage entries are looked up by the social id.
        return storage.load(getSocialId());
    }

    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        final Bundle bundle = UserUtils.toBundle(user, SOCIAL_ID);
        // Adds the current auth info's bundle to the user bundle. It reads authInfoOptional
        // directly, so it relies on a token being stored first.
        bundle.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(bundle);
    }

    /**
     * Joins the auth info captured at login with the fetched profile into Credentials for the
     * login callback. Fetch errors are passed through on the UI thread.
     */
    private class OnUserResultCallbackProxy implements UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        OnUserResultCallbackProxy(final MRGSLoginCallback callback, final MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(@NonNull MRGSUser user) {
            final Credentials credentials = new Credentials(getSocialId());
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(
                () -> callback.onSuccess(credentials)
            );
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(
                () -> callback.onError(error)
            );
        }
    }
}
