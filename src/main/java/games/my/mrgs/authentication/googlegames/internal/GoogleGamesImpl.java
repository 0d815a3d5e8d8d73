/*
 * Implements the Google Games network on the Google Sign-In and Play Games clients. login builds
 * GoogleSignInOptions from GooglePlayGamesParams and the requested scopes. It tries a silent
 * sign-in first and falls back to the sign-in Intent run through ResultReceiverActivity.
 * onSignedIn then stores the account, notifies MRGSSocial and loads the current player to build
 * Credentials. The account field is the only login state: isLoggedIn, getAuthInfo and
 * getCurrentUser read it, logout clears it, and setAccount swaps the achievements and leaderboards
 * objects when the account id changes.
 */
package games.my.mrgs.authentication.googlegames.internal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams.GooglePlayGamesParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.ResultReceiverActivity;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play Games login through Google Sign-In. The signed-in account lives in memory; the
 * achievements and leaderboards objects belong to it and are replaced when the account changes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GoogleGamesImpl extends MRGSGoogleGames {

    /**
     * Fixed at construction. It picks the sign-in preset, the client id, and whether a login
     * yields an id token or a server auth code.
     */
    @NonNull
    private final GooglePlayGamesParams params;
    /**
     * Empty until a sign-in succeeds, and again after logout. Nothing in this class restores it,
     * so a new instance is logged out until login runs.
     */
    @NonNull
    private Optional<GoogleSignInAccount> account = Optional.empty();
    /**
     * Declared after account so this initializer sees its empty value. setAccount replaces both
     * objects once a different account signs in.
     */
    @NonNull
    private GoogleGamesAchievements achievements = new GoogleGamesAchievements(account);
    @NonNull
    private GoogleGamesLeaderBoards leaderBoards = new GoogleGamesLeaderBoards(this, account);

    public GoogleGamesImpl(@NonNull GooglePlayGamesParams params) {
        this.params = params;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // Passes an empty list rather than null; signInOptions adds no scopes in either case.
        login(Collections.emptyList(), callback);
    }

    @Override
    public void loginWithScopes(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(scopes, callback);
    }

    /**
     * Signs in silently when the last account already granted these scopes, else through the
     * sign-in screen, then reads the current player.
     */
    @Override
    public void login(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");

        // The activity is needed both to build the sign-in client and to launch the sign-in
        // screen, so without one the callback fails at once.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        // The same client serves the silent attempt and the interactive Intent, so both use the
        // same options.
        final GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions(scopes));
        // Any silent failure, whatever its cause, falls through to the interactive sign-in.
        client.silentSignIn().addOnCompleteListener(silent -> {
            if (silent.isSuccessful()) {
                onSignedIn(silent.getResult(), callback);
                return;
            }
            ResultReceiverActivity.startIntentForResult(activity, client.getSignInIntent(), new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The sign-in screen's result Intent is read from the RESULT key and parsed by
                    // getSignedInAccountFromIntent.
                    final Intent data = resultData.getParcelable(ResultReceiverActivity.RESULT);
                    GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            onSignedIn(task.getResult(), callback);
                        } else if (task.getException() instanceof ApiException
                                && ((ApiException) task.getException()).getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                            // Only the SIGN_IN_CANCELLED status counts as a user cancel. Every
                            // other failure is reported as an API error carrying the exception
                            // message.
                            callback.onError(AuthErrors.canceled());
                        } else {
                            callback.onError(AuthErrors.apiError("Google sign in failed: " + task.getException().getMessage()));
                        }
                    });
                }
            });
        });
    }

    /**
     * SIGN_IN or GAMES_SIGN_IN, asking for an id token or a server auth code for the client id, and
     * the login's scopes.
     */
    @NonNull
    private GoogleSignInOptions signInOptions(@Nullable List<String> scopes) {
        // SIGN_IN selects DEFAULT_SIGN_IN. Any other setting selects DEFAULT_GAMES_SIGN_IN.
        final GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
                params.getSignInOptions() == GooglePlayGamesParams.SignInOptions.SIGN_IN
                        ? GoogleSignInOptions.DEFAULT_SIGN_IN : GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // getAuthInfo uses the same switch to pick which value to read back. TOKEN requests and
        // returns the id token; any other type requests and returns the server auth code.
        if (params.getLoginType() == GooglePlayGamesParams.LoginType.TOKEN) {
            builder.requestIdToken(params.getClientId());
        } else {
            builder.requestServerAuthCode(params.getClientId());
        }
        // Each string becomes one Scope, so ["a", "b"] adds two. A null or empty list adds none,
        // and logout passes null.
        if (scopes != null) {
            for (String scope : scopes) {
                builder.requestScopes(new Scope(scope));
            }
        }
        return builder.build();
    }

    private void onSignedIn(@NonNull GoogleSignInAccount signedIn, @NonNull MRGSLoginCallback callback) {
        // The account is stored before the player is fetched, because getCurrentUser and
        // getAuthInfo both read it.
        setAccount(signedIn);
        // MRGSSocial hears of the login before the player is fetched. If that fetch fails, the
        // callback gets an error while isLoggedIn is already true.
        MRGSSocial.onLogin(SOCIAL_ID);
        getCurrentUser(new UserCallback() {
            @Override
            public void onSuccess(@NonNull MRGSUser user) {
                // Built from the account just stored; which token it holds depends on the login
                // type.
                final MRGSAuthInfo authInfo = getAuthInfo();
                final Credentials credentials = new Credentials(SOCIAL_ID);
                credentials.setAuthInfo(authInfo);
                credentials.setUserId(user.getUserId());
                credentials.setUser(user);
                // The user bundle and the auth info bundle are merged for MRGSSocial.setUserInfo,
                // and Bundle.putAll lets auth info keys overwrite user keys of the same name.
                final Bundle bundle = UserUtils.toBundle(user, SOCIAL_ID);
                bundle.putAll(authInfo.toBundle());
                MRGSSocial.setUserInfo(bundle);
                callback.onSuccess(credentials);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Keeps the achievements and leaderboards objects (and their paging anchors) while the same
     * account stays signed in.
     */
    private void setAccount(@Nullable GoogleSignInAccount signedIn) {
        // The old id is read before reassigning, so the comparison below sees the previous
        // account.
        final String oldId = account.isPresent() ? account.get().getId() : null;
        account = Optional.ofNullable(signedIn);
        // Signing in again as id "42" while "42" is stored keeps both objects. Id "43", or a
        // logout with null, builds new ones bound to the new Optional.
        if (signedIn == null || !signedIn.getId().equals(oldId)) {
            achievements = new GoogleGamesAchievements(account);
            leaderBoards = new GoogleGamesLeaderBoards(this, account);
        }
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Uses the application context and options without scopes, so logout needs no current
        // activity. The returned task is not awaited, and the account is cleared at once.
        GoogleSignIn.getClient(MRGService.getAppContext(), signInOptions(null)).signOut();
        setAccount(null);
    }

    @Override
    public boolean isLoggedIn() {
        return account.isPresent();
    }

    /**
     * The id token or the server auth code, by login type, with no known expiry.
     */
    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        // Returns null when nobody is logged in; the callback overload turns that into
        // notLoggedIn.
        if (!account.isPresent()) {
            return null;
        }
        final GoogleSignInAccount signedIn = account.get();
        final String token = params.getLoginType() == GooglePlayGamesParams.LoginType.TOKEN
                ? signedIn.getIdToken() : signedIn.getServerAuthCode();
        final MRGSAuthInfo authInfo = new MRGSAuthInfo(SOCIAL_ID, token, "", 0);
        final List<String> scopes = new ArrayList<>();
        // Granted scopes are copied as their URI strings.
        for (Scope scope : signedIn.getGrantedScopes()) {
            scopes.add(scope.getScopeUri());
        }
        authInfo.setGrantedScopes(scopes);
        return authInfo;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        final MRGSAuthInfo authInfo = getAuthInfo();
        // Exactly one of the two arguments is non-null.
        callback.accept(authInfo, authInfo != null ? null : AuthErrors.notLoggedIn());
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        // When nobody is logged in, a null authInfo goes to MRGSAccessTokenImpl.from alongside the
        // notLoggedIn error.
        getAuthInfo((authInfo, error) -> callback.accept(MRGSAccessTokenImpl.from(authInfo), error));
    }

    /**
     * The current player of the signed-in account, on the UI thread.
     */
    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        MRGSLog.function();
        if (!account.isPresent()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // Uses the application context and the stored account, so no activity is needed. Both
        // outcomes are posted through MRGSThreadUtil.invokeInUiThread.
        Games.getPlayersClient(MRGService.getAppContext(), account.get()).getCurrentPlayer().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The player is converted before the hop, so the callback receives a ready
                // MRGSUser.
                final MRGSUser user = Utils.toMRGSUser(task.getResult());
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(user));
            } else {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(AuthErrors.apiError("Couldn't get current player.")));
            }
        });
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        // A width and height of 0 mean no scaling. The overloads differ only in argument order.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {
        getUserAvatar(user, width, height, callback);
    }

    /**
     * Loads the user's image URI through Play services' ImageManager, scaled to width x height when
     * both are given, and answers on the UI thread; a user without an image URI gets an error.
     */
    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        // Checked on the calling thread, so this error arrives synchronously, unlike the load
        // result.
        if (MRGSStringUtils.isEmpty(user.getAvatarUrl())) {
            callback.onError(AuthErrors.apiError("The user has no avatar."));
            return;
        }
        // ImageManager is created and asked to load on the UI thread. Its listener reports whether
        // the requested drawable was loaded.
        MRGSThreadUtil.runOnUiThread(() -> ImageManager.create(MRGService.getAppContext()).loadImage((uri, drawable, isRequestedDrawable) -> {
            if (isRequestedDrawable) {
                final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // Scaling needs both sizes positive. For example, 128 x 0 returns the original
                // bitmap, while 128 x 128 returns a filtered 128 x 128 copy.
                callback.onSuccess(width > 0 && height > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap);
            } else {
                callback.onError(AuthErrors.apiError("Couldn't load the avatar."));
            }
        }, Uri.parse(user.getAvatarUrl())));
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable ExternalLogoutCallback callback) {
        // Accepted and ignored: the callback is never stored or called.
        MRGSLog.d("MRGSGoogleGames: external logout is not reported.");
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener) {
        MRGSLog.d("MRGSGoogleGames: external logout is not reported.");
    }

    @Override
    public MRGSAchievements getAchievements() {
        // Returns the object current at call time. A new one replaces it after an account change,
        // so a reference held across logins may not match the current account.
        return achievements;
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return leaderBoards;
    }
}
