/*
 * Static helpers that turn Facebook Graph user data into MRGSUser objects and build the avatar,
 * redirect and browser-action strings the login code needs. Avatar URLs depend on getGraphBase,
 * which reads the one shared graphBase field set through setGraphBase. A single setGraphBase call
 * therefore changes the host for every later URL, on any thread.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FacebookUtils
{
	private static final String J_USER_ID = "id";
	private static final String J_USER_FIRST_NAME = "first_name";
	private static final String J_USER_MIDDLE_NAME = "middle_name";
	private static final String J_USER_LAST_NAME = "last_name";
	private static final String J_USER_NAME = "name";
	private static final String J_USER_BIRTHDAY = "birthday";
	private static final String J_USER_GENDER = "gender";

	/**
	 * Null means no override. The field is volatile so a value set on one thread is seen by
	 * readers on other threads without locking.
	 */
	@Nullable
	private static volatile String graphBase;

	/**
	 * Reads each field with a default, so a missing id becomes "-1" and missing name, birthday or
	 * gender fields become empty strings. The same id feeds the avatar URL, so a user without an
	 * id gets a URL ending in /-1/picture. The casts require the map to hold strings under these
	 * keys.
	 */
	@NonNull
	public static MRGSUser parseUser(MRGSMap jUser, boolean gameLogin)
	{
		String id = (String) jUser.get(J_USER_ID, "-1");
		return AuthUser.builder(id, "facebook")
				.withFirstName((String) jUser.get(J_USER_FIRST_NAME, ""))
				.withLastName((String) jUser.get(J_USER_LAST_NAME, ""))
				.withMiddleName((String) jUser.get(J_USER_MIDDLE_NAME, ""))
				.withFullName((String) jUser.get(J_USER_NAME, ""))
				.withBirthDate((String) jUser.get(J_USER_BIRTHDAY, ""))
				.withGender((String) jUser.get(J_USER_GENDER, ""))
				.withAvatarUrl(getAvatarUrl(id, gameLogin))
				.build();
	}

	/**
	 * Converts month/day/year to day.month.year; for example, "03/15/1990" becomes "15.03.1990". A
	 * missing or empty value, a null parse result or any exception gives an empty string, and
	 * exceptions are logged.
	 */
	@NonNull
	@VisibleForTesting
	static String parseBirthday(@NonNull MRGSMap mrgsMap)
	{
		String birthday = ((String) mrgsMap.get(J_USER_BIRTHDAY, null));
		if (MRGSStringUtils.isEmpty(birthday))
		{
			return "";
		}
		SimpleDateFormat formatFacebook = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		try
		{
			Date date = formatFacebook.parse(birthday);
			SimpleDateFormat formatMailRu = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
			return date != null ? formatMailRu.format(date) : "";
		}
		catch (Exception ex)
		{
			MRGSLog.error("FacebookUtils#parseBirthday failed: " + ex);
			return "";
		}
	}

	public static String getAvatarUrl(String id, boolean isGameLogin)
	{
		return getAvatarUrl(id, 0, 0, isGameLogin);
	}

	/**
	 * Only zero for both sizes yields the plain picture path. Any other pair, even with one zero,
	 * adds both as query parameters; for example, 100 and 0 give ?width=100&height=0.
	 */
	public static String getAvatarUrl(String id, int width, int height, boolean isGameLogin)
	{
		String base = getGraphBase(isGameLogin);
		if (width == 0 && height == 0)
			return String.format(Locale.US, "%s/%s/%s/picture", base, "v11.0", id);
		else
			return String.format(Locale.US, "%s/%s/%s/picture?width=%d&height=%d", base, "v11.0", id, width, height);
	}

	/**
	 * The Graph base address: the one set, else the game-login host for a game login and the
	 * standard Graph host otherwise.
	 */
	@NonNull
	public static String getGraphBase(boolean isGameLogin)
	{
		// Read once into a local so a concurrent setGraphBase cannot change the value between the
		// null check and the return.
		String base = graphBase;
		return base != null ? base : isGameLogin ? "https://graph.fb.gg" : "https://graph.facebook.com";
	}

	/**
	 * Points the Graph requests and avatar URLs at another address (no trailing slash); null
	 * restores the public hosts.
	 */
	public static void setGraphBase(@Nullable String base)
	{
		graphBase = base;
	}

	public static String getRedirectUrl(String appId)
	{
		return "fb" + appId + "://authorize";
	}

	public static String getActionViewUrl(String appId)
	{
		return "fbconnect://cct." + appId;
	}

	private FacebookUtils()
	{
	}
}
