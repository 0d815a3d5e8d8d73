/*
 * Implements the mygames login provider. A login opens either a web view or a custom tab through
 * MyGamesLoginController. The result then passes through two proxies: the first saves the token
 * and requests the user with UserRequest, and the second reports the user to MRGSSocial and posts
 * Credentials to the caller on the UI thread. getAuthInfo and getAccessToken both go through
 * refreshToken, which calls back with the cached info unless it is almost expired. A refresh
 * failure other than a lost connection clears the session and notifies the external logout
 * listener, or marks the logout as pending if no listener is set. getHost builds the oauth2 base
 * URL from the settings.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthInfoStorage;
import games.my.mrgs.authentication.internal.AuthInfoUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.authentication.mygames.internal.request.UserRequest;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps auth info and user in memory, mirrored to storage encoded with the encrypt string.
 * Refreshes the token when it is almost expired. Concurrent refreshes are merged into one request.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MyGamesImpl extends MRGSMyGames {

    private static final String DEFAULT_DOMAIN = "my.games";
    private static final String DEFAULT_HOST = "https://account.%s/oauth2/";
    /**
     * Callbacks waiting for the running refresh. A non-empty list means a request is in flight.
     * All access synchronizes on the list itself.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();

    /**
     * Supplies the client id, the dev-environment flag and an optional host for getHost.
     */
    private final MRGSExternalSDKParams.MyGamesAuthParams settings;
    private final UserStorage userStorage;
    private final AuthInfoStorage authStorage;
    private final String appId;

    /**
     * Both optionals start from storage in the constructor; an empty optional means nothing is
     * stored.
     */
    private Optional<MRGSUser> userOptional;
    private Optional<MRGSAuthInfo> authInfoOptional;
    /**
     * Set when a refresh failure logs the user out while no listener is registered.
     * setOnExternalLogoutListener delivers it and clears it.
     */
    private boolean pendingExternalLogout;
    /**
     * Off by default, so getLocale returns null and logins get no locale until
     * setLocalisationEnabled(true) is called.
     */
    private boolean isLocalizationEnabled = false;
    /**
     * When true, login always uses the web view and passes the flag into it; the custom-tab path
     * never receives it.
     */
    private boolean shouldHideBrandOccurrences = false;

    @Nullable
    private OnExternalLogoutListener externalLogoutListener;

    public MyGamesImpl(@NonNull final String mrgsAppId,
                       @NonNull final String encryptString,
                       @NonNull MRGSExternalSDKParams.MyGamesAuthParams settings
    ) {
        this.appId = mrgsAppId;
        this.settings = settings;
        this.userStorage = UserStorage.createMyGamesStorage(encryptString);
        this.authStorage = AuthInfoStorage.createMyGamesStorage(encryptString);
        // Restoring the saved session here lets isLoggedIn be true right after construction, which
        // the refresh check below relies on.
        this.userOptional = userStorage.load();
        this.authInfoOptional = authStorage.load(getSocialId());

        // Result is discarded. Still, a failed refresh other than a lost connection clears the
        // session and raises an external logout. Posted, so that the request reaches the host of
        // this instance once the module has set it into the wrapper.
        if (isLoggedIn()) {
            MRGSThreadUtil.invokeInUiThread(() -> refreshToken(Consumers.emptyBiConsumer()));
        }
    }

    /**
     * Affects only logins started afterwards, through getLocale.
     */
    public void setLocalisationEnabled(boolean isLocalizationEnabled) {
        MRGSLog.function();
        this.isLocalizationEnabled = isLocalizationEnabled;
    }

    @NonNull
    public String getHost() {
        String host;
        String prefix = settings.isDevEnvironment() ? "dev-" : "";

        if (MRGSStringUtils.isEmpty(settings.getHost())) {
            host = String.format(DEFAULT_HOST, prefix + DEFAULT_DOMAIN);
        } else if (settings.getHost().startsWith("http://") || settings.getHost().startsWith("https://")) {
            host = settings.getHost();
        } else {
            host = String.format(DEFAULT_HOST, prefix + settings.getHost());
        }
        return host;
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
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");

        // Without a current activity the error goes to the callback at once on the calling thread,
        // not posted to the UI thread.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached."));
            return;
        }

        String clientId = settings.getClientId();
        boolean isDev = settings.isDevEnvironment();
        final OnLoginCallbackProxy proxy = new OnLoginCallbackProxy(callback);
        // The web view is chosen when brands must be hidden or custom tabs are unsupported. Both
        // paths get the same locale and dev flag.
        if (shouldHideBrandOccurrences || !Utility.isCustomTabSupported(activity)) {
            MyGamesLoginController.loginInWebView(activity, appId, clientId, getLocale(), shouldHideBrandOccurrences, isDev, proxy);
        } else {
            MyGamesLoginController.loginInChromeTabs(activity, appId, clientId, getLocale(), isDev, proxy);
        }
    }

    /**
     * Scopes are ignored; this is the same as login(callback).
     */
    @Override
    public void loginWithScopes(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(callback);
    }

    /**
     * Permissions are ignored too, so it behaves exactly like login(callback).
     */
    @Override
    public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(callback);
    }

    /**
     * Returns null when localization is off or the device language is empty. "en" maps to "en_US",
     * and any other value is paired with its upper-case form, so "fr" becomes "fr_FR".
     */
    @Nullable
    private String getLocale() {
        if (!isLocalizationEnabled) {
            return null;
        }
        String deviceLocale = MRGSDevice.getInstance().getLanguage();
        if (MRGSStringUtils.isEmpty(deviceLocale))
            return null;
        if (deviceLocale.equals("en"))
            return "en_US";
        return deviceLocale + "_" + deviceLocale.toUpperCase();
    }

    /**
     * Clears the token and the user in memory and in storage. It does not notify the external
     * logout listener or MRGSSocial.
     */
    @Override
    public void logout() {
        MRGSLog.function();
        authInfoOptional = Optional.empty();
        resetToken();
        resetUser();
    }

    /**
     * Needs stored auth info with a non-empty access token. A cached user is not required.
     */
    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        return authInfoOptional.isPresent() && !MRGSStringUtils.isEmpty(authInfoOptional.get().accessToken());
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable final ExternalLogoutCallback callback) {
        MRGSLog.function();
        // A method reference adapts the callback to the listener interface. A null callback clears
        // the listener.
        final OnExternalLogoutListener listener = callback != null ? callback::onUserLogout : null;
        setOnExternalLogoutListener(listener);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener externalLogoutListener) {
        MRGSLog.function();
        this.externalLogoutListener = externalLogoutListener;
        // A logout that happened while no listener was set is delivered here at once, on the
        // calling thread, and only one such pending logout is kept.
        if (pendingExternalLogout && externalLogoutListener != null) {
            externalLogoutListener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    /**
     * Returns the cached value without refreshing it, so it can be expired or null.
     */
    @NonNull
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        return authInfoOptional.orElse(null);
    }

    /**
     * The callback runs synchronously when the user is logged out or the token is still fresh.
     * When a refresh request is needed, it is posted to the UI thread later.
     */
    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        refreshToken(callback);
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // Relies on getAuthInfo for refresh and error handling and only converts the result with
        // MRGSAccessTokenImpl.from.
        getAuthInfo((authInfo, error) ->
            callback.accept(MRGSAccessTokenImpl.from(authInfo), error)
        );
    }

    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        MRGSLog.function();

        // Both a valid token and a cached user are required. The answer is given synchronously,
        // with no network request.
        if (!isLoggedIn() || !userOptional.isPresent()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        callback.onSuccess(userOptional.get());
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        // Every avatar overload ends in the four-argument version, which always reports not
        // supported, so the sizes have no effect.
        this.getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int dpWidth, int dpHeight) {
        this.getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        callback.onError(AuthErrors.notSupported("Avatar not supported for MyGames login."));
    }

    @Override
    public void setHideBrandOccurrences(boolean shouldHideBrandOccurrences) {
        MRGSLog.function();
        this.shouldHideBrandOccurrences = shouldHideBrandOccurrences;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MRGSLog.function();
        return shouldHideBrandOccurrences;
    }

    /**
     * These four helpers keep the in-memory optionals and storage in step; change both together.
     */
    private void setToken(MRGSAuthInfo authInfo) {
        authInfoOptional = Optional.of(authInfo);
        authStorage.save(authInfo);
    }

    private void resetToken() {
        authInfoOptional = Optional.empty();
        authStorage.clear();
    }

    private void setUser(@NonNull MRGSUser user) {
        this.userOptional = Optional.of(user);
        this.userStorage.save(user);
    }

    private void resetUser() {
        this.userOptional = Optional.empty();
        userStorage.clear();
    }

    /**
     * Expects auth info to be present; OnLoginCallbackProxy saves it before the user request
     * starts. The social bundle carries both user and token fields.
     */
    private void sendUserInfoToMRGS(MRGSUser user) {
        final Bundle bundle = UserUtils.toBundle(user, SOCIAL_ID);
        bundle.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(bundle);
    }

    private void fetchUser(String token, UserCallback callback) {
        // The dev flag picks the environment for the user request.
        UserRequest request = new UserRequest(appId, token, settings.isDevEnvironment());
        request.getUser(callback);
    }

    private void refreshToken(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSAuthInfo authInfo = authInfoOptional.orElse(null);

        if (authInfo == null) {
            MRGSLog.d("MRGSMyGames skip refresh token cause: the user is logout");
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        // Only an almost-expired token triggers a request; otherwise the cached info comes back
        // with no error.
        if (!AuthInfoUtils.isAlmostExpired(authInfo)) {
            MRGSLog.d("MRGSMyGames skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(authInfo, null);
            return;
        }

        boolean shouldExecuteRequest;
        // Only the caller that finds the list empty sends the request. For example, two
        // getAuthInfo calls made while the token is almost expired produce one
        // RefreshTokenRequest, and both callbacks receive its result.
        synchronized (authInfoCallbacks) {
            shouldExecuteRequest = authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(callback);
        }
        if (!shouldExecuteRequest) {
            return;
        }

        // Uses the token secret of the snapshot read at the top of the method.
        new RefreshTokenRequest(appId, authInfo.tokenSecret()).getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(@NonNull MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");
                setToken(credentials.getAuthInfo());
                // The refresh response may omit the user; in that case the cached user stays as it
                // was.
                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }
                // Reads back what setToken just stored. An error is reported only if that read
                // yields nothing.
                final MRGSAuthInfo authInfo = authInfoOptional.orElse(null);
                final MRGSError error = authInfo == null ? AuthErrors.apiError("Unknown error") : null;
                notifyRefreshToken(authInfo, error);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + error.toString());
                // A lost connection keeps the session so a later call can retry. Any other error
                // ends it, and the logout is signalled to the listener.
                if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                    resetToken();
                    resetUser();
                    notifyAboutLogout();
                }
                // The waiting callbacks are always released, after any logout handling has run.
                notifyRefreshToken(null, error);
            }
        });
    }

    private void notifyAboutLogout() {
        // The listener is read into a local once, so the posted task uses the listener set at
        // failure time even if the field changes before it runs.
        final OnExternalLogoutListener listener = externalLogoutListener;
        if (listener != null) {
            MRGSThreadUtil.invokeInUiThread(() -> listener.onUserLogout(getSocialId()));
        } else {
            pendingExternalLogout = true;
        }
    }

    /**
     * The list is copied and cleared under the lock, so the next almost-expired call starts a new
     * request instead of joining one that has finished.
     */
    private void notifyRefreshToken(@Nullable MRGSAuthInfo authInfo, @Nullable MRGSError error) {
        synchronized (authInfoCallbacks) {
            final List<BiConsumer<MRGSAuthInfo, MRGSError>> callbackList = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (BiConsumer<MRGSAuthInfo, MRGSError> callback : callbackList) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.accept(authInfo, error));
            }
        }
    }

    /**
     * Receives the login controller's result. It saves the token before asking for the user, so
     * the token is already stored while the user request is running.
     */
    private class OnLoginCallbackProxy implements MRGSLoginCallback {

        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(@NonNull MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            MRGSSocial.onLogin(SOCIAL_ID);
            // Carries the token of this login into the user step, which builds the final
            // Credentials from it.
            final OnUserCallbackProxy proxy = new OnUserCallbackProxy(this.callback, credentials.getAuthInfo());
            setToken(credentials.getAuthInfo());
            fetchUser(credentials.getAuthInfo().accessToken(), proxy);
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            MRGSLog.vp("MRGSMyGames login error: " + error.toString());
            // Nothing is stored on failure; the error is posted to the caller on the UI thread.
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Finishes the login after the user request: on success it builds Credentials from the carried
     * token and the user; on error it drops the stored token.
     */
    private class OnUserCallbackProxy implements UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        OnUserCallbackProxy(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(@NonNull MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");
            Credentials credentials = new Credentials(getSocialId());
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            // User info reaches MRGSSocial before the success callback is posted.
            sendUserInfoToMRGS(user);
            // The user is cached on the UI thread just before the caller receives success, so
            // getCurrentUser works from inside that callback.
            MRGSThreadUtil.invokeInUiThread(() -> {
                setUser(credentials.getUser());
                callback.onSuccess(credentials);
            });
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + error.toString());
            // The login failed, so the token saved for the user step goes too.
            resetToken();
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }
}
