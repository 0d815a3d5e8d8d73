/*
 * Wires authentication into the core. The init method first registers a credentials provider. It
 * then handles Amazon, Facebook, Google Play Games and MyGames in that order, looking up each
 * one's params and, only when they are found, installing a concrete implementation into that
 * network's singleton wrapper. A network without params keeps whatever base its wrapper already
 * has. One encrypt string per module object is shared by the Amazon, mobile Facebook and MyGames
 * implementations. After init, remote config updates reach MyGames through onConfigUpdated.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.amazon.internal.AmazonImpl;
import games.my.mrgs.authentication.amazon.internal.AmazonWrapper;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.AppSettings;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCloud;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.authentication.googlegames.internal.GoogleGamesImpl;
import games.my.mrgs.authentication.googlegames.internal.GoogleGamesWrapper;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSAuthenticationModule implements MRGSModule, MRGSRemoteConfig.OnUpdateConfigListener {
    /**
     * Computed when the module object is built, before init runs, so every init helper sees the
     * same value.
     */
    private final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.0.0-a";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11359);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.0.0-a:11359".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> extraParams,
                        @NonNull Map<String, JSONObject> jsonParams) {
        // The cast on the following line assumes the core passed in is MRGServiceImpl; any other
        // MRGService implementation throws ClassCastException before any network is set up.
        MRGSIntegrationCheck.getInstance().authEnabled();
        ((MRGServiceImpl) service).setCredentialsProvider(new CredentialsProvider());
        // Each find call may return null, and the matching helper then does nothing for that
        // network; init returns true however many networks were configured.
        initAmazon(AuthUtils.findAmazonParams(extraParams, jsonParams));
        initFacebookSdk(params, AuthUtils.findFacebookParams(extraParams, jsonParams));
        initGoogleGamesSdk(AuthUtils.findGoogleParams(extraParams, jsonParams));
        initMyGames(params, AuthUtils.findMyGamesParams(extraParams, jsonParams));
        return true;
    }

    private void initAmazon(@Nullable MRGSExternalSDKParams.AmazonAuthParams params) {
        // The integration check hears about Amazon only when params exist, and the wrapper's base
        // is then replaced with a fresh instance.
        if (params != null) {
            MRGSIntegrationCheck.getInstance().authAmazonInitialized();
            AmazonImpl amazon = AmazonImpl.newInstance(encryptString);
            ((AmazonWrapper) MRGSAmazon.getInstance()).setBase(amazon);
        }
    }

    private void initFacebookSdk( @NonNull MRGServiceParams params,
                                  @Nullable MRGSExternalSDKParams.FacebookParams fbParams
    ) {
        if (fbParams != null) {
            MRGSIntegrationCheck.getInstance().authFacebookInitialized();
            MRGSFacebook facebook;
            String fbAppId = fbParams.getAppId();
            // The Facebook cloud platform gets FacebookCloud, which uses neither the app id nor
            // the encrypt string. Every other platform gets the mobile implementation built from
            // both.
            boolean isFacebookCloud = params.getPlatform() == MRGSPlatform.FACEBOOK_CLOUD;
            if (isFacebookCloud) {
                facebook = new FacebookCloud();
            } else {
                AppSettings appSettings = new AppSettings(fbAppId, encryptString);
                facebook = new FacebookMobile(appSettings);
            }
            ((FacebookWrapper) MRGSFacebook.getInstance()).setBase(facebook);
        }
    }

    private void initGoogleGamesSdk(@Nullable MRGSExternalSDKParams.GooglePlayGamesParams params) {
        if (params != null) {
            MRGSIntegrationCheck.getInstance().authGoogleGamesInitialized();
            // The whole params object goes to the implementation, unlike Amazon, which gets only
            // the encrypt string.
            GoogleGamesImpl googleGames = new GoogleGamesImpl(params);
            ((GoogleGamesWrapper) MRGSGoogleGames.getInstance()).setBase(googleGames);
        }
    }

    private void initMyGames(@NonNull MRGServiceParams params, @Nullable MRGSExternalSDKParams.MyGamesAuthParams myGamesParams) {
        if (myGamesParams != null) {
            MRGSIntegrationCheck.getInstance().authMyGamesInitialized();
            MyGamesWrapper myGamesWrapper = (MyGamesWrapper) MRGSMyGames.getInstance();
            // Uses the core's app id from the service params, not an id taken from the MyGames
            // params.
            MyGamesImpl myGamesImpl = new MyGamesImpl(params.getAppId(), encryptString, myGamesParams);
            // The hide-brand flag is read from the wrapper and copied before setBase, so a value
            // set on the wrapper before init still applies to the new implementation.
            myGamesImpl.setHideBrandOccurrences(myGamesWrapper.shouldHideBrandOccurrences());
            myGamesWrapper.setBase(myGamesImpl);
        }
    }

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        // The locale flag is passed to the wrapper on every config update, whether or not
        // initMyGames installed an implementation.
        MyGamesWrapper myGamesWrapper = (MyGamesWrapper) MRGSMyGames.getInstance();
        myGamesWrapper.setLocalisationEnabled(config.shouldUseLocaleForMyGames());
    }

}
