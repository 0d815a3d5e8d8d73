/*
 * Holds the Facebook app id, an accompanying encrypt string and a growing set of permissions for
 * the authentication module.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AppSettings
{
	@NonNull
	private final String facebookId;
	@NonNull
	private final String encryptString;
	/**
	 * A set, so a permission added twice is stored once, and insertion order is not kept.
	 */
	private final HashSet<String> permissions = new HashSet<>();

	public AppSettings(@NonNull String facebookId, @NonNull String encryptString)
	{
		this.facebookId = facebookId;
		this.encryptString = encryptString;
	}

	public String getFacebookId()
	{
		return facebookId;
	}

	public String getEncryptString()
	{
		return encryptString;
	}

	/**
	 * Returns a fresh list each call, so callers changing it do not touch the stored set.
	 */
	public List<String> getPermissions()
	{
		return new ArrayList<>(permissions);
	}

	public void addPermissions(List<String> permissions)
	{
		this.permissions.addAll(permissions);
	}
}
