/*
 * Holds one Facebook access token, its absolute expiry time in the same units as MRGS.timeUnix(),
 * and the list of granted scopes, and can travel through an Android Parcel. A token is built from
 * a login Bundle via fromBundle or restored from a Parcel, then updated in place by refresh and
 * updateGrantedPermissions. The getters, checks and updaters are synchronized on the instance, so
 * one token can be shared across threads.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Token implements Parcelable
{

	public static final String FRIENDS_SCOPE = "user_friends";

	public static final String ACCESS_TOKEN_KEY = "access_token";
	public static final String EXPIRES_IN_KEY = "expires_in";
	public static final String GRANTED_SCOPE_KEY = "granted_scope";

	private String token;
	private long expireDate;
	private List<String> grantedScope;

	/**
	 * The bundle carries a relative lifetime, so expireDate is now plus expires_in; for example,
	 * timeUnix 1000 and expires_in 3600 give 4600. granted_scope is split on commas without
	 * trimming, so "email,user_friends" gives two scopes, and a missing value gives an empty list.
	 */
	public static Token fromBundle(Bundle bundle)
	{
		String token = bundle.getString(ACCESS_TOKEN_KEY);
		long ttl = Utility.getBundleLong(bundle, EXPIRES_IN_KEY);
		long expireDate = MRGS.timeUnix() + ttl;

		List<String> permissions = new ArrayList<>();
		String grantedScope = bundle.getString(GRANTED_SCOPE_KEY);

		if(grantedScope != null)
		{
			String[] split = grantedScope.split(",");
			permissions.addAll(Arrays.asList(split));
		}

		return new Token(token, expireDate, permissions);
	}

	public Token(String token, long expire, List<String> scope)
	{
		this.token = token;
		expireDate = expire;
		// Copied so later changes to the caller's list do not alter this token.
		grantedScope = new ArrayList<>(scope);
	}

	/**
	 * Unlike fromBundle, reads expires_at as an absolute time that replaces expireDate. An empty
	 * token, or a missing or non-positive expiry, leaves the old value. The cast requires
	 * expires_at to be stored as an Integer.
	 */
	public synchronized void refresh(MRGSMap map)
	{
		String accessToken = (String) map.get(ACCESS_TOKEN_KEY);
		if(!MRGSStringUtils.isEmpty(accessToken))
		{
			token = accessToken;
		}

		Integer expire = (Integer) map.get("expires_at");
		if(expire != null && expire > 0)
		{
			expireDate = expire;
		}
	}
	public synchronized boolean hasScope(String requestedScope)
	{
		return grantedScope.contains(requestedScope);
	}

	public synchronized void updateGrantedPermissions(List<String> permissions)
	{
		grantedScope.clear();
		grantedScope.addAll(permissions);
	}

	/**
	 * Returns the internal list itself rather than a copy, so it reflects later
	 * updateGrantedPermissions calls.
	 */
	public synchronized List<String> getGrantedScope()
	{
		return grantedScope;
	}

	public synchronized String getAccessToken()
	{
		return token;
	}

	public synchronized long getExpireDate()
	{
		return expireDate;
	}

	/**
	 * Valid only when a token exists and the expiry is strictly after now; equal times count as
	 * expired.
	 */
	public synchronized boolean isValid()
	{
		return token != null && expireDate > MRGS.timeUnix();
	}

	public synchronized boolean isGameLogin()
	{
		return token != null && token.startsWith("GG");
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; changing one order without the
	 * other corrupts restored tokens.
	 */
	protected Token(Parcel in)
	{
		token = in.readString();
		expireDate = in.readLong();
		grantedScope = in.createStringArrayList();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(token);
		dest.writeLong(expireDate);
		dest.writeStringList(grantedScope);
	}

	public static final Creator<Token> CREATOR = new Creator<Token>()
	{
		@Override
		public Token createFromParcel(Parcel in)
		{
			return new Token(in);
		}

		@Override
		public Token[] newArray(int size)
		{
			return new Token[size];
		}
	};
}
