/*
 * Forwards every MRGSGoogleGames call to a replaceable delegate, keeping no state besides that
 * delegate. It starts with a GoogleGamesFake instance and switches to whatever setBase supplies.
 * Callers can therefore keep one object while the real implementation is installed later; any call
 * made before setBase goes to the initial delegate.
 */
package games.my.mrgs.authentication.googlegames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GoogleGamesWrapper extends MRGSGoogleGames {

	/**
	 * Read anew on every call, so each call made after setBase goes to the new delegate. This
	 * includes getLeaderBoards and getAchievements, which return that delegate's objects.
	 */
	private MRGSGoogleGames base;

	public GoogleGamesWrapper() {

		base = new GoogleGamesFake();
	}

	/**
	 * Replaces the delegate. Objects obtained earlier, such as a leaderboards instance, still
	 * belong to the previous delegate.
	 */
	public void setBase(@NonNull MRGSGoogleGames base) {

		this.base = base;
	}

	@NonNull
	@Override
	public String getSocialId() {

		return base.getSocialId();
	}

	@Override
	public void login(@NonNull MRGSLoginCallback callback) {

		base.login(callback);
	}

	@Override
	public void loginWithScopes(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {

		base.loginWithScopes(scopes, callback);
	}

	/**
	 * Each login overload is forwarded to its own counterpart rather than one calling another, so
	 * the delegate's handling of each form is kept.
	 */
	@Override
	public void login(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {

		base.login(scopes, callback);
	}

	@Override
	public void logout() {

		base.logout();
	}

	@Override
	public boolean isLoggedIn() {

		return base.isLoggedIn();
	}

	@Nullable
	@Override
	public MRGSAuthInfo getAuthInfo() {

		return base.getAuthInfo();
	}

	@Override
	public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {

		base.getAuthInfo(callback);
	}

	@Override
	public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {

		base.getAccessToken(callback);
	}

	@Override
	public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {

		base.getCurrentUser(callback);
	}

	@Override
	public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {

		base.getUserAvatar(user, callback);
	}

	@Override
	public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {

		base.getUserAvatar(user, callback, width, height);
	}

	@Override
	public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {

		base.getUserAvatar(user, width, height, callback);
	}

	@Override
	public void setOnExternalLogoutCallback(@Nullable MRGSAuthentication.ExternalLogoutCallback callback) {

		base.setOnExternalLogoutCallback(callback);
	}

	@Override
	public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {

		base.setOnExternalLogoutListener(listener);
	}

	@Override
	public MRGSAchievements getAchievements() {

		return base.getAchievements();
	}

	@Override
	public MRGSLeaderBoards getLeaderBoards() {

		return base.getLeaderBoards();
	}

}
