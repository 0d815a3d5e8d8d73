/*
 * Stands in for the Facebook module when it has not been initialized. Every method logs its own
 * call through MRGSLog.function() and then logs the same debug message saying MRGSFacebook wasn't
 * initialized. No method forwards to another object or invokes the callback, listener or consumer
 * it receives, so a caller waiting on one never hears back. The three methods with return values
 * give fixed results: the "facebook" id, false for login state and null auth info.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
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
final class FacebookFake extends MRGSFacebook
{
	/**
	 * A single message shared by every method, so the log text is the same whatever was called.
	 */
	private static final String ERROR_MESSAGE = "MRGSFacebook wasn't initialized.";

	@NonNull
	@Override
	public String getSocialId()
	{
		MRGSLog.function();
		printInitializationProblem();
		return "facebook";
	}

	/**
	 * No login is attempted and the callback is dropped, so any flow that waits for it to fire
	 * will not continue.
	 */
	@Override
	public void login(@NonNull MRGSLoginCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void loginWithScopes(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void logout()
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	/**
	 * Always false, so callers branching on login state take the logged-out path.
	 */
	@Override
	public boolean isLoggedIn()
	{
		MRGSLog.function();
		printInitializationProblem();
		return false;
	}


	@Nullable
	@Override
	public MRGSAuthInfo getAuthInfo()
	{
		MRGSLog.function();
		printInitializationProblem();
		return null;
	}

	/**
	 * The consumer is never called, neither with a result nor with an MRGSError.
	 */
	@Override
	public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> consumer)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void getUserAvatar(@NonNull MRGSUser mrgsUser, @NonNull MRGSAvatarCallback mrgsAvatarCallback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void getUserAvatar(@NonNull MRGSUser mrgsUser, @NonNull MRGSAvatarCallback mrgsAvatarCallback, int width, int height)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void getUserAvatar(@NonNull MRGSUser mrgsUser, int width, int height, @NonNull MRGSAvatarCallback mrgsAvatarCallback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void setOnExternalLogoutCallback(@Nullable MRGSAuthentication.ExternalLogoutCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	/**
	 * Like the other social calls here, the callback gets neither a list nor an error.
	 */
	@Override
	public void getFriends(@NonNull MRGSSocial.FriendsCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void getUserWithId(@NonNull String socialUid, @NonNull MRGSAuthentication.UserCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void getUsersWithId(@NonNull List<String> socialUids, @NonNull MRGSSocial.FriendsCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void sendGameRequest(@Nullable String requestMessage, @Nullable String filterType, boolean allowFiltering, @NonNull final MRGSSocial.GameRequestResultCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void sendGameRequest(@Nullable String requestMessage, @Nullable String filterType, boolean allowFiltering, List<String> recipientIds, @NonNull final MRGSSocial.GameRequestResultCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();

	}

	@Override
	public void getGameRequests(@NonNull final MRGSSocial.GameRequestCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	@Override
	public void deleteGameRequest(@NonNull String requestId, @NonNull final MRGSSocial.GameRequestDeleteCallback callback)
	{
		MRGSLog.function();
		printInitializationProblem();
	}

	/**
	 * Called after MRGSLog.function() in each override, so the log shows which method ran before
	 * the warning.
	 */
	private void printInitializationProblem()
	{
		MRGSLog.d(ERROR_MESSAGE);
	}
}
