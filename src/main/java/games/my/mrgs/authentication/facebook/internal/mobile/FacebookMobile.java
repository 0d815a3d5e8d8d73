/*
 * Signs a user in to Facebook through a browser custom tab and then serves that user's social
 * calls: users, friends, avatars and game requests. One token is held in memory and mirrored to
 * TokenStorage. Login runs through LoginController, then OnLoginCallbackProxy, then
 * UpdatePermissions, then MRGSLoginPermissions, which stores the token. It then loads the user via
 * getCurrentUser, and MRGSUserInfoCallbackInterceptor turns the result into Credentials. A token
 * near expiry is renewed by one shared TokenRequest whose result goes to every waiting caller.
 * Most network results are reposted to the UI thread before reaching the caller.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.AppSettings;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.TokenRequest;
import games.my.mrgs.authentication.facebook.internal.api.UpdatePermissions;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.GameRequestController;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.LoginController;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthInfoUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Mobile Facebook backend. The token, currentUser and cachedUsers fields are shared by every
 * public call, and the private login step classes write to them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FacebookMobile extends MRGSFacebook {

    /**
     * Supplies the Facebook app id and the permission set that grows with each request. It also
     * supplies the string TokenStorage is built with.
     */
    private final AppSettings appSettings;
    /**
     * Persistent copy of the token. The constructor loads it, setToken saves it and resetToken
     * clears it, so memory and storage change together.
     */
    private final TokenStorage storage;
    /**
     * Empty when logged out. Public methods call token.get() only after isLoggedIn() has confirmed
     * that a valid token is present.
     */
    private Optional<Token> token;
    /**
     * Current user, cached after the first successful getCurrentUser. It is emptied by logout and
     * by every login result, so a new token loads its user again.
     */
    private Optional<MRGSUser> currentUser = Optional.empty();
    /**
     * Users keyed by id, filled by getUserWithId and by the friends fetch in getUsersWithId.
     * getUsersWithId answers from it alone once all requested ids are present.
     */
    private final HashMap<String, MRGSUser> cachedUsers = new HashMap<>();
    /**
     * Callers waiting on a token refresh. A non-empty list means a refresh is already running.
     * Every access synchronizes on the list itself.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();

    @Nullable
    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;
    /**
     * Set when a forced logout happens while no listener is registered. It is delivered once, to
     * the next non-null listener.
     */
    private boolean pendingExternalLogout;

    /**
     * Loads any saved token. If that token is still valid, a refresh starts with an empty callback
     * so that a near-expiry token is renewed at startup.
     */
    public FacebookMobile(@NonNull AppSettings appSettings) {
        this.appSettings = appSettings;
        storage = new TokenStorage(appSettings.getEncryptString());
        token = storage.load();
        if (isLoggedIn()) {
            refreshToken(Consumers.emptyBiConsumer());
        }
    }

    @Override
    @NonNull
    public String getSocialId() {
        MRGSLog.function();
        // Used as the social id in auth info and when reporting the login to MRGS.
        return "facebook";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // An empty list adds no permissions, but the login still requests the whole accumulated
        // set.
        loginWithScopes(Collections.<String>emptyList(), callback);
    }

    @Override
    public void loginWithScopes(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(permissions, callback);
    }

    @Override
    public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        // The custom tab needs a live activity. Without one, the error is delivered on the
        // caller's thread, not posted to the UI thread.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }
        MRGSLog.vp("Facebook, permissions requested: " + permissions);
        // Requested permissions are added to the ones already accumulated. Every login asks for
        // the whole accumulated set, not just this call's list. A null list adds none.
        if (permissions != null) {
            appSettings.addPermissions(permissions);
        }
        if (Utility.isCustomTabSupported(activity)) {
            // Passes a copy of the permission set. OnLoginCallbackProxy carries the result through
            // the rest of the login chain.
            LoginController.loginInChromeTabs(activity, appSettings.getFacebookId(), new ArrayList<>(appSettings.getPermissions()),
                    new OnLoginCallbackProxy(this, callback));
        } else {
            // Devices that cannot open a custom tab get browserNotFound, posted to the UI thread.
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(AuthErrors.browserNotFound()));
        }
    }

    @Override
    public void logout() {
        // Local only: the token, its stored copy and the current user are dropped, and Facebook is
        // not contacted.
        MRGSLog.function();
        resetToken();
        currentUser = Optional.empty();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        // A held token that is no longer valid counts as logged out, even though it stays in
        // memory.
        return token.isPresent() && token.get().isValid();
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        // Adapts the older callback type to the listener form, so a pending forced logout is
        // delivered the same way.
        setOnExternalLogoutListener(callback != null ? callback::onUserLogout : null);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        externalLogoutListener = listener;
        // A null listener leaves the pending flag set, so a later registration still receives the
        // logout.
        if (pendingExternalLogout && listener != null) {
            listener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        // Built from whatever token is held, with no validity or expiry check. Use the callback
        // variant to get a refreshed token.
        return token.isPresent() ? getAuthInfoFromToken(token.get()) : null;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // Goes through refreshToken. The caller gets either current info, the result of a refresh,
        // or not-logged-in.
        refreshToken(callback);
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // The error is passed through unchanged alongside the converted token.
        getAuthInfo((authInfo, error) -> callback.accept(MRGSAccessTokenImpl.from(authInfo), error));
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // The request carries the token's game-login flag along with the user id.
        getUserAvatar(new AvatarRequest(user.getUserId(), token.get().isGameLogin()), callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {
        // Same as the width-and-height overload below; only the parameter order differs.
        getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        getUserAvatar(new AvatarRequest(user.getUserId(), width, height, token.get().isGameLogin()), callback);
    }

    private void getUserAvatar(@NonNull AvatarRequest request, @NonNull MRGSAvatarCallback callback) {
        // The request's outcome is reposted to the UI thread, whatever thread it arrives on.
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull Bitmap bitmap) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(bitmap));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    private void setToken(Token token) {
        // Only a non-null valid token is kept and saved. A null or invalid token acts as a logout
        // and also clears the stored copy.
        if (token != null && token.isValid()) {
            this.token = Optional.of(token);
            storage.save(token);
        } else {
            resetToken();
        }
    }

    private void resetToken() {
        token = Optional.empty();
        storage.clear();
    }

    @NonNull
    private MRGSAuthInfo getAuthInfoFromToken(@NonNull Token token) {
        // The third argument is passed as an empty string, and the expiry date comes from the
        // token.
        MRGSAuthInfo authInfo = new MRGSAuthInfo(getSocialId(), token.getAccessToken(), "", token.getExpireDate());
        // Granted scopes are copied so callers can see which permissions were actually given.
        authInfo.setGrantedScopes(token.getGrantedScope());
        return authInfo;
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // A cached user is returned at once on the caller's thread. Otherwise the answer comes
        // through UserRequest's callback, which is marked as UI thread.
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        if (currentUser.isPresent()) {
            callback.onSuccess(currentUser.get());
            return;
        }
        new UserRequest(token.get()).execute(new UserRequest.UserRequestCallback() {
            @Override
            @UiThread
            public void onSuccess(@NonNull MRGSUser user) {
                // A logout while the user was loading ends the call as not logged in.
                if (!token.isPresent()) {
                    callback.onError(AuthErrors.notLoggedIn());
                    return;
                }
                // Caches the user and reports it to MRGS. sendUserInfoToMRGS reads token.get(),
                // which the check above keeps safe.
                currentUser = Optional.of(user);
                sendUserInfoToMRGS(user);
                callback.onSuccess(user);
            }

            @Override
            @UiThread
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getUserWithId(@NonNull String userId, @NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // An empty or null id throws before the login check.
        Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // A cached hit answers at once on the caller's thread. A miss makes one UserRequest for
        // that id.
        MRGSUser cachedUser = cachedUsers.get(userId);
        if (cachedUser != null) {
            MRGSLog.d("MRGSFacebook#getUserWithId return cached result.");
            callback.onSuccess(cachedUser);
        } else {
            new UserRequest(token.get(), userId).execute(new UserRequest.UserRequestCallback() {
                @Override
                @UiThread
                public void onSuccess(@NonNull MRGSUser user) {
                    // Stored under the id the response carries. If that differs from the requested
                    // id, later calls for the requested id miss the cache again.
                    cachedUsers.put(user.getUserId(), user);
                    callback.onSuccess(user);
                }

                @Override
                @UiThread
                public void onError(@NonNull MRGSError error) {
                    callback.onError(error);
                }
            });
        }
    }

    @Override
    public void getUsersWithId(@NonNull List<String> userIds, @NonNull MRGSSocial.FriendsCallback callback) {
        // Example: ids [a, b] with only a cached. That is a miss, so the whole friends list is
        // fetched and cached, and the result holds a and b if both are friends. Ids not found
        // among friends are dropped, so the list can be shorter than the input.
        Preconditions.checkNotNull(userIds, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // An empty list is reported as an API error rather than as an empty success.
        if (userIds.isEmpty()) {
            callback.onError(AuthErrors.apiError("User ids is empty"));
        } else if (cachedUsers.keySet().containsAll(userIds)) {
            // All ids are cached, so no request is made and the answer comes on the caller's
            // thread.
            callback.onSuccess(getCachedFriends(userIds));
        } else {
            getFriends(new MRGSSocial.FriendsCallback() {
                @Override
                public void onSuccess(@NonNull List<MRGSUser> friends) {
                    addUsersToCache(friends);
                    callback.onSuccess(getCachedFriends(userIds));
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    callback.onError(error);
                }
            });
        }
    }


    private void addUsersToCache(@NonNull List<MRGSUser> users) {
        for (MRGSUser user : users) {
            cachedUsers.put(user.getUserId(), user);
        }
    }

    @NonNull
    private List<MRGSUser> getCachedFriends(@NonNull List<String> userIds) {
        // Keeps the order of userIds. A repeated id yields the same user twice, and an uncached id
        // is skipped.
        List<MRGSUser> result = new ArrayList<>(userIds.size());
        for (String id : userIds) {
            MRGSUser user = cachedUsers.get(id);
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }

    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        // The user's fields and the current auth info are merged into one bundle for MRGS. This
        // needs a token to be present.
        Bundle data = UserUtils.toBundle(user, "facebook");
        data.putAll(getAuthInfoFromToken(token.get()).toBundle());
        games.my.mrgs.MRGSSocial.setUserInfo(data);
    }

    @Override
    public void getFriends(@NonNull final MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final FriendsRequest.FriendsRequestCallback requestCallback = new FriendsRequest.FriendsRequestCallback() {

            @Override
            public void onSuccess(List<MRGSUser> friends) {
                // The friend count is reported to MRGS before the caller is answered.
                games.my.mrgs.MRGSSocial.setFriends("facebook", friends.size(), new Bundle());
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(friends));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        };

        // With the user_friends scope the list is fetched directly. Without it, a new browser
        // login must first grant that scope.
        if (token.get().hasScope("user_friends")) {
            FriendsRequest request = new FriendsRequest(token.get());
            request.execute(requestCallback);
        } else {
            // Added to the accumulated set before the activity check, so it stays requested even
            // if no login happens here.
            appSettings.addPermissions(Collections.singletonList("user_friends"));

            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                // This error and browserNotFound below are delivered on the caller's thread, while
                // request results are posted to the UI thread.
                callback.onError(AuthErrors.apiError("No activity attached"));
                return;
            }

            FacebookLogin loginCallback = new FacebookLogin() {
                @Override
                public void onSuccess(Token token) {
                    // The new token replaces the current one and is saved. The fetch then uses the
                    // token just returned.
                    setToken(token);
                    FriendsRequest request = new FriendsRequest(token);
                    request.execute(requestCallback);
                }

                @Override
                public void onError(MRGSError error) {
                    MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
                }
            };
            if (Utility.isCustomTabSupported(activity)) {
                LoginController.loginInChromeTabs(activity, appSettings.getFacebookId(), new ArrayList<>(appSettings.getPermissions()), loginCallback);
            } else {
                callback.onError(AuthErrors.browserNotFound());
            }

        }
    }

    @Override
    public void sendGameRequest(@Nullable String message, @Nullable String title,
                                boolean smart, @NonNull MRGSSocial.GameRequestResultCallback callback) {
        // With no preselected friends, recipient choice is left to the dialog; smart is passed
        // through unchanged.
        sendGameRequest(message, title, smart, Collections.emptyList(), callback);
    }

    @Override
    public void sendGameRequest(@Nullable String message, @Nullable String title, boolean smart,
                                @Nullable List<String> friendsIds,
                                @NonNull MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        // Game requests need an activity and custom tab support but do not check the login state.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }

        if (Utility.isCustomTabSupported(activity)) {
            GameRequestController.requestWithChromeTabs(activity, appSettings.getFacebookId(), message,
                    title, smart, friendsIds, new MRGSSocial.GameRequestResultCallback() {
                        @Override
                        public void onSuccess(@NonNull List<String> requestIds) {
                            // The number of request ids created is reported to MRGS as invites
                            // before the caller is answered.
                            games.my.mrgs.MRGSSocial.onInvite("facebook", requestIds.size());
                            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(requestIds));
                        }

                        @Override
                        public void onError(@NonNull MRGSError error) {
                            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
                        }
                    });
        } else {
            callback.onError(AuthErrors.browserNotFound());
        }
    }

    @Override
    public void getGameRequests(@NonNull final MRGSSocial.GameRequestCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // Reads the held token, so the isLoggedIn check above must come first.
        GameRequests request = new GameRequests(token.get());
        request.execute(new MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(@NonNull MRGSList requests) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(requests));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    @Override
    public void deleteGameRequest(@NonNull String requestId, @NonNull final MRGSSocial.GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // The request id is passed through as given; its format is not checked here.
        DeleteGameRequest deleteGameRequest = new DeleteGameRequest(token.get(), requestId);
        deleteGameRequest.execute(new MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                MRGSThreadUtil.invokeInUiThread(callback::onSuccess);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }


    /**
     * Delivers a forced logout now if a listener exists. Otherwise it is remembered until
     * setOnExternalLogoutListener registers one.
     */
    private void notifyExternalLogout() {
        if (externalLogoutListener != null) {
            externalLogoutListener.onUserLogout(getSocialId());
        } else {
            pendingExternalLogout = true;
        }
    }

    // region token refresher

    private void refreshToken(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        // Three outcomes. No token gives not-logged-in at once. A token not near expiry gives its
        // info at once with no network call. Otherwise the caller joins the refresh queue.
        MRGSAuthInfo authInfo = getAuthInfo();
        if (authInfo == null) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: user is logout.");
            callback.accept(null, AuthErrors.notLoggedIn());
        } else if (!AuthInfoUtils.isAlmostExpired(authInfo)) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: Auth data is up-to-date.");
            callback.accept(authInfo, null);
        } else {
            boolean isEmpty;
            // Only the caller that finds the queue empty starts a TokenRequest. Example: three
            // calls during one refresh make one request, and all three callbacks get its single
            // result.
            synchronized (authInfoCallbacks) {
                isEmpty = authInfoCallbacks.isEmpty();
                authInfoCallbacks.add(callback);
            }
            if (!isEmpty) {
                return;
            }
            // The request renews the token held at this moment. Later callers do not restart it
            // and share its result.
            new TokenRequest(appSettings.getFacebookId(), token.get())
                    .execute(new FacebookLogin() {
                        @Override
                        public void onSuccess(Token token) {
                            MRGSLog.vp("MRGSFacebook refresh toke success");
                            // The refreshed token becomes current and is saved here. Waiters are
                            // not answered until its granted permissions are reloaded.
                            setToken(token);
                            updatePermissions();
                        }

                        @Override
                        public void onError(MRGSError error) {
                            MRGSLog.d("MRGSFacebook refresh toke error: " + error);
                            // Any error other than no connection is treated as a lost session: the
                            // user is logged out and the external logout is signalled. A
                            // no-connection error keeps the token so a later call can retry.
                            if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                                logout();
                                notifyExternalLogout();
                            }
                            // Waiters get the error in every case, so the queue empties and the
                            // next call can start a fresh refresh.
                            notifyRefreshToken(null, error);
                        }
                    });
        }
    }

    private void updatePermissions() {
        // setToken resets to empty when the refreshed token is invalid, so the waiters get
        // not-logged-in here.
        if (!token.isPresent()) {
            MRGSLog.d("MRGSFacebook skip update permissions, cause: user is logout.");
            notifyRefreshToken(null, AuthErrors.notLoggedIn());
        } else {
            new UpdatePermissions(token.get()).execute(new UpdatePermissions.PermissionsCallback() {
                @Override
                public void onSuccess(@NonNull List<String> permissions) {
                    MRGSLog.vp("MRGSFacebook update permissions success");
                    // The token may have been dropped by a logout while permissions loaded. In
                    // that case the waiters get an unknown-error API error instead of auth info.
                    if (token.isPresent()) {
                        token.get().updateGrantedPermissions(permissions);
                    }
                    MRGSAuthInfo authInfo = token.isPresent() ?
                            getAuthInfoFromToken(token.get()) :
                            null;
                    MRGSError error = (authInfo == null) ? AuthErrors.apiError("Unknown error") : null;
                    notifyRefreshToken(authInfo, error);
                }

                @Override
                public void onError(MRGSError error) {
                    MRGSLog.d("MRGSFacebook update permissions error: " + error);
                    notifyRefreshToken(null, error);
                }
            });
        }
    }

    private void notifyRefreshToken(@Nullable MRGSAuthInfo authInfo, @Nullable MRGSError error) {
        synchronized (authInfoCallbacks) {
            // Copies and clears under the lock, so a waiter that calls refreshToken from its
            // callback starts a new refresh. Java monitors are reentrant, so that call does not
            // block. Callbacks run on the thread that delivered the result, not on the UI thread.
            List<BiConsumer<MRGSAuthInfo, MRGSError>> callbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (BiConsumer<MRGSAuthInfo, MRGSError> callback : callbacks) {
                callback.accept(authInfo, error);
            }
        }
    }

    //endregion

    //region internal

    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {

        /**
         * Last login step: it turns the loaded user plus the new auth info into Credentials for
         * the login caller.
         */
        private final MRGSLoginCallback callback;
        /**
         * Auth info built from the token after its permissions were updated, so its granted scopes
         * match what the login was given.
         */
        private final MRGSAuthInfo authInfo;

        MRGSUserInfoCallbackInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(@NonNull MRGSUser user) {
            // Credentials carry the social id, auth info, user id and user. The user is also
            // reported to MRGS before success is posted.
            Credentials credentials = new Credentials(getSocialId());
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            // The login failed, so the token stored for the user step goes too.
            resetToken();
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    /**
     * First step after the browser login. The token is not saved yet; it is saved only once its
     * granted permissions are known.
     */
    private class OnLoginCallbackProxy implements FacebookLogin {

        private final FacebookMobile facebook;
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(@NonNull FacebookMobile facebook, MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Token token) {
            // Clears the old user so that getCurrentUser later loads the user of the new token.
            currentUser = Optional.empty();
            // The login is reported to MRGS before the permissions or the user are loaded, so it
            // is reported even if a later step fails.
            games.my.mrgs.MRGSSocial.onLogin("facebook");
            UpdatePermissions task = new UpdatePermissions(token);
            task.execute(new MRGSLoginPermissions(facebook, token, callback));
        }

        @Override
        public void onError(MRGSError error) {
            currentUser = Optional.empty();
            // A failed browser login also clears the cached user, but leaves any held token in
            // place.
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Second login step: it records the granted permissions on the new token, stores it, then
     * loads the user.
     */
    private class MRGSLoginPermissions implements UpdatePermissions.PermissionsCallback {

        private final FacebookMobile facebook;
        private final Token token;
        private final MRGSLoginCallback callback;

        MRGSLoginPermissions(FacebookMobile facebook, @NonNull Token token, MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void onSuccess(List<String> permissions) {
            // Permissions go onto the token before setToken, so the saved copy includes them.
            token.updateGrantedPermissions(permissions);
            // An invalid token is not kept here. getCurrentUser then reports not-logged-in, and
            // the interceptor's onError ends the login with that error.
            setToken(token);
            MRGSAuthInfo authInfo = getAuthInfoFromToken(token);
            facebook.getCurrentUser(new MRGSUserInfoCallbackInterceptor(callback, authInfo));
        }

        @Override
        public void onError(MRGSError error) {
            // Permission loading failed. The token was never stored, so the login ends with this
            // error and the earlier token state is left as it was.
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    //endregion
}
