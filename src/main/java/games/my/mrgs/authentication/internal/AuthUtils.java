/*
 * Resolves the settings for each supported login provider (Amazon, Facebook, Google Play Games and
 * MyGames) from two sources. An entry in moduleParams keyed by the provider's params class takes
 * precedence; otherwise the provider's JSON section is parsed. Each parser returns null unless its
 * section exists and has enable set to true, so a missing or disabled provider yields null. The
 * find methods are the entry points, and the parse methods are package-visible for tests.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;

import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AuthUtils {
    /**
     * Top-level keys in jsonByName, one per provider. The field keys below are read from inside
     * that provider's own object.
     */
    private static final String J_AMAZON = "Amazon";

    private static final String J_FACEBOOK = "Facebook";
    private static final String J_FACEBOOK_APP_ID = "appId";

    private static final String J_GOOGLE_GAMES = "GoogleGames";
    /**
     * Same key string as the MyGames clientId, but it is read from a different section object.
     */
    private static final String J_GOOGLE_GAMES_CLIENT_ID = "clientId";
    private static final String J_GOOGLE_GAMES_REQUEST_TOKEN = "RequestToken";
    private static final String J_GOOGLE_GAMES_ONLY_SIGN_IN = "onlySignIn";

    private static final String J_MY_GAMES = "MyGames";
    private static final String J_MY_GAMES_CLIENT_ID = "clientId";
    private static final String J_MY_GAMES_HOST = "host";
    private static final String J_MY_GAMES_USE_DEV_ENVIRONMENT = "devEnvironmentEnabled";

    /**
     * Shared by every provider section. Because optBoolean is given false as its default here, a
     * section without this key is disabled.
     */
    private static final String J_ENABLE = "enable";

    private AuthUtils() {
    }

    @Nullable
    public static MRGSExternalSDKParams.AmazonAuthParams findAmazonParams(
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> jsonByName) {
        // Uses containsKey rather than a null check on get, so a key present in moduleParams wins
        // even over an enabled JSON section.
        if (moduleParams.containsKey(MRGSExternalSDKParams.AmazonAuthParams.class)) {
            return (MRGSExternalSDKParams.AmazonAuthParams) moduleParams.get(MRGSExternalSDKParams.AmazonAuthParams.class);
        }
        // A missing "Amazon" key gives null from get, which parseAmazonAuth turns into a null
        // result.
        return parseAmazonAuth(jsonByName.get(J_AMAZON));
    }

    @Nullable
    @VisibleForTesting
    static MRGSExternalSDKParams.AmazonAuthParams parseAmazonAuth(
            @Nullable JSONObject amazonAuth) {
        // Amazon needs no fields beyond the enable flag.
        if (amazonAuth != null && amazonAuth.optBoolean(J_ENABLE, false)) {
            return MRGSExternalSDKParams.AmazonAuthParams.init();
        }
        return null;
    }

    @Nullable
    public static MRGSExternalSDKParams.FacebookParams findFacebookParams(
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> jsonByName) {
        if (moduleParams.containsKey(MRGSExternalSDKParams.FacebookParams.class)) {
            return (MRGSExternalSDKParams.FacebookParams) moduleParams.get(MRGSExternalSDKParams.FacebookParams.class);
        }
        return parseFacebook(jsonByName.get(J_FACEBOOK));
    }

    @Nullable
    @VisibleForTesting
    static MRGSExternalSDKParams.FacebookParams parseFacebook(
            @Nullable JSONObject facebook) {
        if (facebook != null && facebook.optBoolean(J_ENABLE, false)) {
            // optString gives an empty string when appId is absent, so an enabled section without
            // an appId still yields params.
            return MRGSExternalSDKParams.FacebookParams.init(facebook.optString(J_FACEBOOK_APP_ID));
        }
        return null;
    }

    @Nullable
    public static MRGSExternalSDKParams.GooglePlayGamesParams findGoogleParams(
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> jsonByName) {
        // Same precedence as findAmazonParams: the moduleParams entry first, then the
        // "GoogleGames" section.
        if (moduleParams.containsKey(MRGSExternalSDKParams.GooglePlayGamesParams.class)) {
            return (MRGSExternalSDKParams.GooglePlayGamesParams) moduleParams.get(MRGSExternalSDKParams.GooglePlayGamesParams.class);
        }
        return parseGoogleGames(jsonByName.get(J_GOOGLE_GAMES));
    }

    @Nullable
    @VisibleForTesting
    static MRGSExternalSDKParams.GooglePlayGamesParams parseGoogleGames(
            @Nullable JSONObject googleGames) {
        if (googleGames != null && googleGames.optBoolean(J_ENABLE, false)) {
            final MRGSExternalSDKParams.GooglePlayGamesParams params = MRGSExternalSDKParams.GooglePlayGamesParams.init(googleGames.optString(J_GOOGLE_GAMES_CLIENT_ID));
            // RequestToken defaults to true, so a section without it uses TOKEN. Only an explicit
            // false selects SERVER_AUTH_CODE.
            params.setLoginType(googleGames.optBoolean(J_GOOGLE_GAMES_REQUEST_TOKEN, true) ?
                    MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN :
                    MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.SERVER_AUTH_CODE);
            // onlySignIn defaults to false, which gives GAMES_SIGN_IN unless the section sets it
            // to true.
            params.setSignInOptions(googleGames.optBoolean(J_GOOGLE_GAMES_ONLY_SIGN_IN, false) ?
                    MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.SIGN_IN :
                    MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.GAMES_SIGN_IN);
            return params;
        }
        return null;
    }

    @Nullable
    public static MRGSExternalSDKParams.MyGamesAuthParams findMyGamesParams(
            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            @NonNull Map<String, JSONObject> jsonByName) {
        if (moduleParams.containsKey(MRGSExternalSDKParams.MyGamesAuthParams.class)) {
            return (MRGSExternalSDKParams.MyGamesAuthParams) moduleParams.get(MRGSExternalSDKParams.MyGamesAuthParams.class);
        }
        return parseMyGamesAuth(jsonByName.get(J_MY_GAMES));
    }

    @Nullable
    @VisibleForTesting
    static MRGSExternalSDKParams.MyGamesAuthParams parseMyGamesAuth(
            @Nullable JSONObject myGamesAuth) {
        if (myGamesAuth != null && myGamesAuth.optBoolean(J_ENABLE, false)) {
            MRGSExternalSDKParams.MyGamesAuthParams params = MRGSExternalSDKParams.MyGamesAuthParams.init(myGamesAuth.optString(J_MY_GAMES_CLIENT_ID));
            // host and clientId fall back to empty strings when absent, and the dev environment
            // flag defaults to false.
            params.setHost(myGamesAuth.optString(J_MY_GAMES_HOST));
            params.setDevEnvironment(myGamesAuth.optBoolean(J_MY_GAMES_USE_DEV_ENVIRONMENT, false));
            return params;
        }
        return null;
    }
}
