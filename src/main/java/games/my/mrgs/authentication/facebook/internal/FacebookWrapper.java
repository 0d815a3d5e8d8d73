/*
 * Gives the rest of the library one stable MRGSFacebook object whose behavior can be swapped at
 * runtime. Each override forwards its arguments unchanged to the current base and returns whatever
 * base returns, adding no checks or state of its own. Until setBase is called, base is a
 * FacebookFake, so calls only log that the module wasn't initialized. After setBase, every later
 * call reaches the new object, so callers can keep one reference to the wrapper across
 * initialization.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FacebookWrapper extends MRGSFacebook
{
	/**
	 * Starts as the fake, so the wrapper can be called without null checks before any real
	 * implementation exists.
	 */
	private MRGSFacebook base = new FacebookFake();

	/**
	 * Replaces the delegate wholesale. Calls already running finish on the previous object, and
	 * only calls made afterwards reach the new one.
	 */
	public void setBase(@NonNull MRGSFacebook base)
	{
		this.base = base;
	}

	/**
	 * Returns the delegate's id, which is "facebook" while the fake is in place.
	 */
	@NonNull
	@Override
	public String getSocialId()
	{
		return base.getSocialId();
	}

	@Override
	public void login(@NonNull MRGSLoginCallback callback)
	{
		base.login(callback);
	}

	@Override
	public void loginWithScopes(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback)
	{
		base.loginWithScopes(permissions, callback);
	}

	@Override
	public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback)
	{
		base.login(permissions, callback);
	}

	@Override
	public void logout()
	{
		base.logout();
	}

	/**
	 * Reports false until a real base is set, because the fake always answers false.
	 */
	@Override
	public boolean isLoggedIn()
	{
		return base.isLoggedIn();
	}

	/**
	 * Null while the fake is the base; otherwise whatever the current delegate returns.
	 */
	@Nullable
	@Override
	public MRGSAuthInfo getAuthInfo()
	{
		return base.getAuthInfo();
	}

	@Override
	public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> consumer)
	{
		base.getAuthInfo(consumer);
	}

	@Override
	public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer)
	{
		base.getAccessToken(consumer);
	}

	@Override
	public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback)
	{
		base.getCurrentUser(callback);
	}

	@Override
	public void getUserAvatar(@NonNull MRGSUser mrgsUser, @NonNull MRGSAvatarCallback mrgsAvatarCallback)
	{
		base.getUserAvatar(mrgsUser, mrgsAvatarCallback);
	}

	@Override
	public void getUserAvatar(@NonNull MRGSUser mrgsUser, @NonNull MRGSAvatarCallback mrgsAvatarCallback, int width, int height)
	{
		base.getUserAvatar(mrgsUser, mrgsAvatarCallback, width, height);
	}

	@Override
	public void getUserAvatar(@NonNull MRGSUser mrgsUser, int width, int height, @NonNull MRGSAvatarCallback mrgsAvatarCallback)
	{
		base.getUserAvatar(mrgsUser, width, height, mrgsAvatarCallback);
	}

	@Override
	public void setOnExternalLogoutCallback(@Nullable MRGSAuthentication.ExternalLogoutCallback callback)
	{
		base.setOnExternalLogoutCallback(callback);
	}

	@Override
	public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener)
	{
		base.setOnExternalLogoutListener(listener);
	}

	@Override
	public void getFriends(@NonNull MRGSSocial.FriendsCallback callback)
	{
		base.getFriends(callback);
	}

	@Override
	public void getUserWithId(@NonNull String socialUid, @NonNull MRGSAuthentication.UserCallback callback)
	{
		base.getUserWithId(socialUid, callback);
	}

	@Override
	public void getUsersWithId(@NonNull List<String> socialUids, @NonNull MRGSSocial.FriendsCallback callback)
	{
		base.getUsersWithId(socialUids, callback);
	}

	@Override
	public void sendGameRequest(@Nullable String requestMessage, @Nullable String filterType, boolean allowFiltering, @NonNull MRGSSocial.GameRequestResultCallback callback)
	{
		base.sendGameRequest(requestMessage, filterType, allowFiltering, callback);
	}

	/**
	 * Forwarded as-is, including a null recipientIds list, which this signature allows.
	 */
	@Override
	public void sendGameRequest(@Nullable String requestMessage, @Nullable String filterType, boolean allowFiltering, @Nullable List<String> recipientIds, @NonNull MRGSSocial.GameRequestResultCallback callback)
	{
		base.sendGameRequest(requestMessage, filterType, allowFiltering, recipientIds, callback);
	}

	@Override
	public void getGameRequests(@NonNull MRGSSocial.GameRequestCallback callback)
	{
		base.getGameRequests(callback);
	}

	@Override
	public void deleteGameRequest(@NonNull String requestId, @NonNull MRGSSocial.GameRequestDeleteCallback callback)
	{
		base.deleteGameRequest(requestId, callback);
	}
}
