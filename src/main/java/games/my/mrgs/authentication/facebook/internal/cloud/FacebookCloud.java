/*
 * Implements MRGSFacebook for cloud play on top of the SDK's current AccessToken. login first
 * retries CloudGameLoginHandler.init until the SDK reports cloud mode, then fetches the current
 * user and answers through UserInfoInterceptor with both the user and the auth info. The other
 * calls read AccessToken.getCurrentAccessToken each time, convert it with TokenUtils and run a
 * request class from the api package, mostly posting results to the UI thread. The first fetched
 * user is kept in currentUser and also pushed to MRGSSocial.setUserInfo.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.share.model.GameRequestContent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Facebook sign-in for cloud play. Cloud login is started through CloudGameLoginHandler before any
 * user request. Logout and external-logout hooks only log.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FacebookCloud extends MRGSFacebook {

    private static final String TAG = "FacebookCloud";
    /**
     * Base init timeout in seconds. Each failed try adds another multiple of it.
     */
    private static final int DEFAULT_TIMEOUT_IN_SEC = 60;
    /**
     * Number of thrown init failures after which login stops and reports an error.
     */
    private static final int MAX_TRY = 3;

    /**
     * This counts failed cloud init attempts of the current login call.
     */
    private int currentTry = 0;

    /**
     * The first user fetched successfully is cached here. Nothing in this class clears it.
     */
    @Nullable
    private MRGSUser currentUser = null;

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // An empty scope list is passed so that all login overloads end in the same method.
        loginWithScopes(Collections.emptyList(), callback);
    }

    @Override
    public void loginWithScopes(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // Scopes are handed on as they are. The cloud path never reads them.
        login(permissions, callback);
    }

    /**
     * The init retries run on the calling thread before any request starts. Only the user fetch at
     * the end is asynchronous.
     */
    @Override
    public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // Reset on every call, so failures from an earlier login do not shorten this one.
        currentTry = 0;
        // Cloud login is initialized by the SDK; retry with a growing timeout
        while (!CloudGameLoginHandler.isRunningInCloud() && currentTry < MAX_TRY) {
            try {
                // The timeout grows by 60 s per failed attempt: 60, 120, then 180 s for tries 0, 1
                // and 2.
                int timeOutInSec = DEFAULT_TIMEOUT_IN_SEC + currentTry * DEFAULT_TIMEOUT_IN_SEC;
                CloudGameLoginHandler.init(MRGService.getAppContext(), timeOutInSec);

            } catch (FacebookException e) {
                // Only a thrown FacebookException counts as an attempt. A call that returns
                // normally loops again with the same timeout until isRunningInCloud() is true.
                currentTry += 1;

                // After the third failure the caller gets an error and no user request is made.
                if (currentTry >= MAX_TRY) {
                    MRGSLog.d(TAG + " login failed: " + e);
                    String errorMessage = e.getMessage();
                    // Errors without a message still get non-empty text.
                    if (MRGSStringUtils.isEmpty(errorMessage)) {
                        errorMessage = "Unknown error";
                    }

                    callback.onError(AuthErrors.apiError(errorMessage));
                    return;
                }

                // Tries 1 and 2 only log, and the loop goes on with the next, longer timeout.
                MRGSLog.d(TAG + " login failed, step: " + currentTry);
                MRGSLog.d(TAG + " login failed: " + e);
            }
        }

        // User info is fetched first, then wrapped with the auth info read here. The login
        // callback therefore gets credentials that carry both.
        MRGSAuthentication.UserCallback interceptor = new UserInfoInterceptor(getAuthInfo(), callback);
        // With a cached currentUser this answers at once on the calling thread. Otherwise the
        // answer comes later on the UI thread.
        getCurrentUser(interceptor);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        MRGSLog.d(TAG + " logout not supported.");
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        // Logged in means a current token exists and has not expired. Either missing or expired
        // counts as logged out.
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        return currentAccessToken != null && !currentAccessToken.isExpired();
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        MRGSLog.d(TAG + " setOnExternalLogoutCallback not supported.");
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        MRGSLog.d(TAG + " setOnExternalLogoutListener not supported.");
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        // A new MRGSAuthInfo is built on every call from whatever token the SDK currently holds.
        // Nothing is cached.
        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        // Without a current token there is no auth info. Callers turn null into a not-logged-in
        // error.
        if (currentAccessToken == null) {
            return null;
        }

        String token = currentAccessToken.getToken();
        // The SDK gives expiry as milliseconds. MRGS takes seconds, so 90_500 ms becomes 90 s.
        long expiresAt = currentAccessToken.getExpires().getTime() / 1000;

        // getSocialId fixes the network id at facebook, matching the id used in user bundles.
        MRGSAuthInfo info = new MRGSAuthInfo(getSocialId(), token, "", expiresAt);
        // The token's permission set is copied into a list, so later changes to the info do not
        // touch the SDK token.
        List<String> permissions = new ArrayList<>(currentAccessToken.getPermissions());
        info.setGrantedScopes(permissions);
        return info;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        // Answers synchronously on the caller's thread, since getAuthInfo() only reads the SDK's
        // current token.
        MRGSAuthInfo info = getAuthInfo();
        if (info != null) {
            callback.accept(info, null);
        } else {
            MRGSLog.d(TAG + " getCurrentUser failed: User not logged in");
            callback.accept(null, AuthErrors.notLoggedIn());
        }
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // The error is passed through unchanged. On failure the token comes from a null auth info.
        getAuthInfo((mrgsAuthInfo, mrgsError) -> callback.accept(MRGSAccessTokenImpl.from(mrgsAuthInfo), mrgsError));
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null");
        // An expired token is rejected here, even though getAuthInfo would still build info from
        // it.
        if (!isLoggedIn()) {
            MRGSLog.d(TAG + " getCurrentUser failed: User not logged in");
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // When a user is cached, it is answered without a network request, even if the token has
        // changed since. Failed requests are not cached, so the next call tries again.
        if (currentUser != null) {
            callback.onSuccess(currentUser);
            return;
        }

        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        // The token was checked by isLoggedIn just above. It is read again here and converted into
        // the api package's Token.
        Token credentials = TokenUtils.from(currentAccessToken);
        // The token's own user id is requested rather than me. UserRequest posts its answer to the
        // UI thread, which is why these callbacks are marked @UiThread.
        UserRequest request = new UserRequest(credentials, currentAccessToken.getUserId());
        request.execute(new UserRequest.UserRequestCallback() {
            @UiThread
            @Override
            public void onSuccess(@NonNull MRGSUser user) {
                MRGSLog.d(TAG + " getCurrentUser success: " + user);
                // The user is cached before reporting, so a call made from inside the callback
                // hits the cache.
                currentUser = user;
                // Only a freshly fetched user is reported. Cached answers return before this
                // point, so the info is sent once for the cached user.
                sendUserInfoToMRGS(user);
                callback.onSuccess(user);
            }

            @UiThread
            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSLog.d(TAG + " getCurrentUser failed: " + error);
                callback.onError(error);
            }
        });
    }

    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        MRGSLog.function();
        // Auth info is read again at this moment rather than reused from login, so the bundle
        // reflects the token current when the user arrived.
        MRGSAuthInfo info = getAuthInfo();
        // The user info is reported only while a token exists. Otherwise nothing is sent and
        // nothing is logged.
        if (info != null) {
            Bundle networkInfo = UserUtils.toBundle(user, getSocialId());
            // Auth info is put in after the user fields, so it wins on any key both bundles share.
            networkInfo.putAll(info.toBundle());
            MRGSSocial.setUserInfo(networkInfo);
            MRGSLog.d(TAG + "sendUserInfoToMRGS completed");
        }
    }


    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null.");
        if (!isLoggedIn()) {
            MRGSLog.d(TAG + " getCurrentUser failed: User not logged in");
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }


        // The token is converted only to learn whether this is a game login. The access token
        // itself is not given to AvatarRequest.
        Token token = TokenUtils.from(AccessToken.getCurrentAccessToken());
        // Avatar requests differ for game logins, so the token flag is handed on.
        AvatarRequest request = new AvatarRequest(user.getUserId(), token.isGameLogin());
        getUserAvatar(request, callback);
    }


    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {
        // This overload only puts the arguments in a different order.
        getUserAvatar(user, width, height, callback);
    }


    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null.");

        if (!isLoggedIn()) {
            MRGSLog.d(TAG + " getCurrentUser failed: User not logged in");
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        Token token = TokenUtils.from(AccessToken.getCurrentAccessToken());
        // Width and height go to AvatarRequest as given. The overload without a size leaves the
        // size choice to AvatarRequest.
        AvatarRequest avatarRequest = new AvatarRequest(user.getUserId(), width, height, token.isGameLogin());
        getUserAvatar(avatarRequest, callback);
    }

    /**
     * Avatar results always reach the caller on the UI thread, whatever thread the request answers
     * on.
     */
    private void getUserAvatar(AvatarRequest request, MRGSAvatarCallback callback) {
        // The wrapper only changes the thread. Bitmaps and errors pass through unchanged.
        MRGSAvatarCallback subCallback = new MRGSAvatarCallback() {
            @Override
            public void onSuccess(@NonNull Bitmap bitmap) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(bitmap));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        };

        request.execute(subCallback);
    }


    @Override
    public void getUserWithId(@NonNull String userId, @NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // These checks run before the login check, so a bad id or callback fails even when logged
        // out.
        Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            // Unlike getCurrentUser, nothing is logged here and the result is never cached, so
            // each call goes to the network.
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        Token credentials = TokenUtils.from(currentAccessToken);
        // The given id becomes the Graph path, so Graph is asked for that user with the shared
        // field list.
        UserRequest request = new UserRequest(credentials, userId);
        request.execute(new UserRequest.UserRequestCallback() {
            @UiThread
            @Override
            public void onSuccess(@NonNull MRGSUser user) {
                // UserRequest already posts to the UI thread, so the answer is forwarded without
                // another hop.
                callback.onSuccess(user);
            }

            @UiThread
            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getUsersWithId(@NonNull List<String> userIds,
                               @NonNull games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }


        // Users are looked up from the friends list, not one by one. IDs that are not friends are
        // dropped silently, and an empty userIds gives an empty result.
        games.my.mrgs.authentication.MRGSSocial.FriendsCallback subCallback =
                new games.my.mrgs.authentication.MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(@NonNull List<MRGSUser> friends) {
                // The result keeps the friends-list order, not the order of userIds. Duplicate IDs
                // in userIds do not duplicate users.
                List<MRGSUser> users = new ArrayList<>(userIds.size());
                for (MRGSUser friend : friends) {
                    // For userIds [b, a, a] and friends [a, b, c] the result is [a, b]: each
                    // friend is kept at most once, in friend-list order. contains scans the whole
                    // list, so the cost grows with friends times ids.
                    if (userIds.contains(friend.getUserId())) {
                        users.add(friend);
                    }
                }
                // getFriends already delivers on the UI thread, so this filtered list arrives
                // there too.
                callback.onSuccess(users);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        };

        // getFriends repeats the login check and makes the one network call.
        getFriends(subCallback);
    }

    @Override
    public void getFriends(@NonNull games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        Token credentials = TokenUtils.from(currentAccessToken);
        // FriendsRequest answers on a worker thread, which is why both outcomes are posted below.
        FriendsRequest request = new FriendsRequest(credentials);
        request.execute(new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(List<MRGSUser> friends) {
                // Both outcomes are posted to the UI thread.
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(friends));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    @Override
    public void sendGameRequest(@Nullable String title, @Nullable String message,
                                boolean excludeUsersWhoHaveGame,
                                @NonNull games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
        // No suggested friends means the dialog's own recipient picker is used.
        sendGameRequest(title, message, excludeUsersWhoHaveGame, Collections.emptyList(), callback);
    }

    @Override
    public void sendGameRequest(@Nullable String title, @Nullable String message, boolean excludeUsersWhoHaveGame,
                                @Nullable List<String> suggestedFriends,
                                @NonNull games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "GameRequestResultCallback cannot be null.");
        MRGService service = MRGService.getInstance();
        Activity activity = service.getCurrentActivity();
        // The dialog needs a live activity. Without one the caller gets an error at once and no
        // dialog is shown.
        if (activity == null) {
            // This method never checks the login state. A missing activity is reported as an
            // apiError with a fixed message.
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }

        GameRequestDialog requestDialog = new GameRequestDialog(activity);
        // The callback is registered before show() so the dialog's result is delivered.
        requestDialog.registerCallback(CallbackManager.Factory.create(), new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // Only the recipient id list chosen in the dialog is passed on to the caller.
                callback.onSuccess(result.getRequestRecipients());
            }

            @Override
            public void onCancel() {
                // Closing the dialog is reported as a canceled error, not as an empty success.
                callback.onError(AuthErrors.canceled());
            }

            @Override
            public void onError(FacebookException error) {
                MRGSLog.d("FriendFinderDialog error: " + error);
                String errorMessage = error.getMessage();
                if (MRGSStringUtils.isEmpty(errorMessage)) {
                    errorMessage = "Unknown error";
                }

                callback.onError(AuthErrors.apiError(errorMessage));
            }
        });

        GameRequestContent.Builder builder = new GameRequestContent.Builder();
        // Title and message are passed as given, even when null. With excludeUsersWhoHaveGame the
        // picker is limited to APP_NON_USERS; otherwise no filter is set and any friend can be
        // picked.
        GameRequestContent content = builder
                .setTitle(title)
                .setMessage(message)
                .setActionType(GameRequestContent.ActionType.INVITE)
                .setRecipients(suggestedFriends)
                .setFilters(excludeUsersWhoHaveGame ?
                        GameRequestContent.Filters.APP_NON_USERS :
                        null)
                .build();
        // Shown on the current activity. The outcome arrives later through the callback registered
        // above.
        requestDialog.show(content);

    }

    @Override
    public void getGameRequests(@NonNull games.my.mrgs.authentication.MRGSSocial.GameRequestCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "GameRequestCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        Token credentials = TokenUtils.from(currentAccessToken);
        // GameRequests answers on its worker thread and hands over the raw data array unparsed.
        GameRequests gameRequests = new GameRequests(credentials);
        gameRequests.execute(new games.my.mrgs.authentication.MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(@NonNull MRGSList result) {
                // Results and errors are posted to the UI thread.
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(result));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    @Override
    public void deleteGameRequest(@NonNull String requestId,
                                  @NonNull games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback callback) {
        MRGSLog.function();
        // The id must be non-empty because it becomes the whole Graph path of the DELETE.
        Preconditions.checkStringNotEmpty(requestId, "requestId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "GameRequestDeleteCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
        Token credentials = TokenUtils.from(currentAccessToken);
        // The token was just read after the login check, so the delete is authorized by the token
        // current at this moment.
        DeleteGameRequest deleteGameRequest = new DeleteGameRequest(credentials, requestId);
        deleteGameRequest.execute(new games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                // Success and error both reach the caller on the UI thread.
                MRGSThreadUtil.invokeInUiThread(callback::onSuccess);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    @NonNull
    @Override
    public String getSocialId() {
        // The same network ID is used in auth info, user bundles and login credentials.
        return "facebook";
    }
}
