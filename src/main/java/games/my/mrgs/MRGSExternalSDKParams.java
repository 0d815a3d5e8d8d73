/*
 * Holds optional configuration for third-party SDK integrations. There is one nullable public slot
 * per integration, each filled with an instance of a nested MRGSModuleParams class. Every nested
 * class is built through its static init factory, which checks any required identifier before
 * construction; classes with optional settings then take setters. copy() on each nested class
 * returns a new instance with the same field values, so the copy can be changed without affecting
 * the original. toString() on each class lists its fields.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.internal.utils.Preconditions;

/**
 * The constructor is private, so instances come only from newInstance(). All seven slots start
 * null and are assigned directly by callers, with no check on assignment.
 */
public final class MRGSExternalSDKParams {

    @Nullable
    public FacebookParams facebookParams;

    @Nullable
    public GooglePlayGamesParams googlePlayGamesParams;

    @Nullable
    public GameCenterParams gameCenterParams;

    @Nullable
    public SamsungBillingParams samsungBillingParams;

    @Nullable
    public MyGamesAuthParams myGamesAuthParams;

    @Nullable
    public AmazonAuthParams amazonAuthParams;

    @Nullable
    public AppsFlyerParams appsFlyerParams;

    private MRGSExternalSDKParams() {
    }

    @NonNull
    public static MRGSExternalSDKParams newInstance() {
        return new MRGSExternalSDKParams();
    }

    /**
     * <p>{@link MRGSModuleParams} class for additional module initialization only.</p>
     * <p>Use this for Samsung billing initialization in your app.</p>
     */
    public static final class SamsungBillingParams implements MRGSModuleParams {

        /**
         * This is set once at construction and never reassigned, so getOperationMode() always
         * returns the mode given to init().
         */
        @NonNull
        private final OperationMode operationMode;

        /**
         * Available operation modes. See {@link SamsungBillingParams}
         */
        public enum OperationMode {
            /**
             * Each constant carries a lowercase raw string in modeName, for example PRODUCTION
             * carries "production", which is separate from the constant's own name().
             */
            TEST_FAILURE("testFailure"),
            PRODUCTION("production"),
            TEST("test");

            public final String modeName;

            OperationMode(final String modeNameRawValue) {
                modeName = modeNameRawValue;
            }
        }

        @VisibleForTesting
        SamsungBillingParams(@NonNull final OperationMode operationMode) {
            this.operationMode = operationMode;
        }

        @VisibleForTesting
        SamsungBillingParams(@NonNull final SamsungBillingParams other) {
            operationMode = other.operationMode;
        }

        /**
         * Creates params with the given operation mode.
         * See {@link SamsungBillingParams}
         *
         * @param operationMode enum operation mode
         * @return SamsungBillingParams params for the operation mode.
         */
        @NonNull
        public static SamsungBillingParams init(@NonNull final OperationMode operationMode) {
            // A null mode is rejected here, before any instance exists.
            Preconditions.checkNotNull(operationMode, "Samsung operationMode cannot be null");
            return new SamsungBillingParams(operationMode);
        }

        @NonNull
        public OperationMode getOperationMode() {
            return operationMode;
        }

        @NonNull
        @Override
        public SamsungBillingParams copy() {
            // The enum constant is shared rather than duplicated, and since enum constants are
            // singletons the copy is complete.
            return new SamsungBillingParams(this);
        }

        @NonNull
        @Override
        public String toString() {
            // This prints the constant's name, not modeName, for example
            // "SamsungBillingParams{operationMode=PRODUCTION}" rather than "production".
            return "SamsungBillingParams{" +
                    "operationMode=" + operationMode +
                    '}';
        }
    }

    /**
     * <p>{@link MRGSModuleParams} class for additional module initialization only.</p>
     */
    public static final class MyGamesAuthParams implements MRGSModuleParams {

        @NonNull
        private final String clientId;

        /**
         * Unlike the other fields, this one is package-private, so same-package code can read or
         * write it without going through setHost(). A null value means no host was set.
         */
        @Nullable
        String host;

        /**
         * This stays false unless setDevEnvironment(true) is called, and it carries over into
         * copies.
         */
        private boolean isDevEnvironment;

        @VisibleForTesting
        MyGamesAuthParams(@NonNull final String clientId) {
            this.clientId = clientId;
        }

        @VisibleForTesting
        MyGamesAuthParams(@NonNull final MyGamesAuthParams other) {
            // All three fields are carried over, so a copy keeps any host and environment flag set
            // after init().
            this.clientId = other.clientId;
            this.host = other.host;
            this.isDevEnvironment = other.isDevEnvironment;
        }

        @NonNull
        public static MyGamesAuthParams init(@NonNull final String clientId) {
            // A null or empty clientId is rejected here; the package-visible constructors do not
            // repeat this check.
            Preconditions.checkStringNotEmpty(
                    clientId,
                    "MyGames clientId cannot be null or empty.");

            return new MyGamesAuthParams(clientId);
        }

        @NonNull
        public String getClientId() {
            return clientId;
        }

        public void setHost(@Nullable final String host) {
            this.host = host;
        }

        @Nullable
        public String getHost() {
            return host;
        }

        /**
         * <p>By default - <b>false</b>.</p>
         */
        public void setDevEnvironment(final boolean isDevEnvironment) {
            this.isDevEnvironment = isDevEnvironment;
        }

        public boolean isDevEnvironment() {
            return isDevEnvironment;
        }

        @NonNull
        @Override
        public MyGamesAuthParams copy() {
            return new MyGamesAuthParams(this);
        }

        @NonNull
        @Override
        public String toString() {
            // clientId is wrapped in quotes but host is not, so an unset host prints as host=null.
            return "MyGamesAuthParams{" +
                    "clientId='" + clientId + '\'' +
                    ", host=" + host +
                    ", isDevEnvironment=" + isDevEnvironment +
                    '}';
        }
    }

    /**
     * <p>{@link MRGSModuleParams} class for additional module initialization only.</p>
     */
    public static final class GooglePlayGamesParams implements MRGSModuleParams {

        @NonNull
        private final String clientId;

        /**
         * A freshly initialised instance uses TOKEN login and GAMES_SIGN_IN options until the
         * setters change them.
         */
        @NonNull
        private LoginType loginType = LoginType.TOKEN;

        @NonNull
        private SignInOptions signInOptions = SignInOptions.GAMES_SIGN_IN;

        @VisibleForTesting
        GooglePlayGamesParams(@NonNull final GooglePlayGamesParams other) {
            // The copy takes the current loginType and signInOptions, not the defaults, so
            // settings made after init() are kept.
            this.clientId = other.clientId;
            this.loginType = other.loginType;
            this.signInOptions = other.signInOptions;
        }

        @VisibleForTesting
        GooglePlayGamesParams(@NonNull final String clientId) {
            this.clientId = clientId;
        }

        @NonNull
        public static GooglePlayGamesParams init(@NonNull final String clientId) {
            // A null or empty clientId is rejected before construction, which is what lets
            // getClientId() promise a non-null value.
            Preconditions.checkStringNotEmpty(
                    clientId,
                    "GooglePlayGames clientId cannot be null or empty");

            return new GooglePlayGamesParams(clientId);
        }

        @NonNull
        public String getClientId() {
            return clientId;
        }

        @NonNull
        public LoginType getLoginType() {
            return loginType;
        }

        /** By default {@link LoginType#TOKEN} */
        public void setLoginType(@NonNull final LoginType loginType) {
            Preconditions.checkNotNull(signInOptions, "LoginType cannot be null");
            this.loginType = loginType;
        }

        @NonNull
        public SignInOptions getSignInOptions() {
            return signInOptions;
        }

        /** By default {@link SignInOptions#GAMES_SIGN_IN} */
        public void setSignInOptions(@NonNull final SignInOptions signInOptions) {
            // A null value is rejected so that getSignInOptions() keeps returning a non-null
            // value.
            Preconditions.checkNotNull(signInOptions, "SignInOptions cannot be null");
            this.signInOptions = signInOptions;
        }

        @NonNull
        @Override
        public GooglePlayGamesParams copy() {
            return new GooglePlayGamesParams(this);
        }

        @NonNull
        @Override
        public String toString() {
            return "GooglePlayGamesParams{" +
                    "clientId='" + clientId + '\'' +
                    ", loginType=" + loginType +
                    ", signInOptions=" + signInOptions +
                    '}';
        }

        public enum SignInOptions {
            SIGN_IN,
            GAMES_SIGN_IN
        }

        public enum LoginType {
            TOKEN,
            SERVER_AUTH_CODE
        }
    }

    /**
     * <p>{@link MRGSModuleParams} class for additional module initialization only.</p>
     */
    public static final class GameCenterParams implements MRGSModuleParams {

        /**
         * This is the only state the class holds. init() therefore takes no arguments and
         * validates nothing, and test mode starts off.
         */
        private boolean isTestMode = false;

        @VisibleForTesting
        GameCenterParams() {}

        @VisibleForTesting
        GameCenterParams(@NonNull final GameCenterParams other) {
            // Copying only needs to carry over the test-mode flag.
            this.isTestMode = other.isTestMode;
        }

        @NonNull
        public static GameCenterParams init() {
            return new GameCenterParams();
        }

        public void setTestMode(final boolean isTestMode)
        {
            this.isTestMode = isTestMode;
        }

        public boolean isTestMode()
        {
           return this.isTestMode;
        }

        @NonNull
        @Override
        public GameCenterParams copy() {
            return new GameCenterParams(this);
        }

        @NonNull
        @Override
        public String toString() {
            return "GameCenterParams{" +
                    "isTestMode=" + isTestMode +
                    '}';
        }
    }


    /**
     * <p>{@link MRGSModuleParams} class for additional module initialization only.</p>
     */
    public static final class FacebookParams implements MRGSModuleParams {

        @NonNull
        private final String appId;

        @VisibleForTesting
        FacebookParams(@NonNull final String appId) {
            this.appId = appId;
        }

        @VisibleForTesting
        FacebookParams(@NonNull final FacebookParams other) {
            this.appId = other.appId;
        }

        @NonNull
        public static FacebookParams init(@NonNull final String appId) {
            // A null or empty appId fails here, so every instance created through init() has a
            // usable id.
            Preconditions.checkStringNotEmpty(
                    appId,
                    "Facebook appId cannot be null or empty.");

            return new FacebookParams(appId);
        }

        @NonNull
        public String getAppId() {
            return appId;
        }

        @NonNull
        @Override
        public FacebookParams copy() {
            return new FacebookParams(this);
        }

        @NonNull
        @Override
        public String toString() {
            return "FacebookParams{" +
                    "appId='" + appId + '\'' +
                    '}';
        }
    }

    /**
     * <p>{@link MRGSModuleParams} class for additional module initialization only.</p>
     */
    public static final class AppsFlyerParams implements MRGSModuleParams {

        @NonNull
        private final String devKey;

        /**
         * This is optional and stays null unless setAppInviteOneLink() is called.
         */
        @Nullable
        private String appInviteOneLink;

        /**
         * Of the four flags below and this one, only isForwardPaymentsEnabled starts true; the
         * other four start false.
         */
        private boolean isDebuggable = false;

        private boolean isForwardMetricsEnabled = false;

        private boolean isForwardPaymentsEnabled = true;

        private boolean forwardUserIdEnabled = false;

        private boolean waitForCustomerUserIdEnabled = false;

        @VisibleForTesting
        AppsFlyerParams(@NonNull final AppsFlyerParams other) {
            // Every one of the seven fields is copied here. A field added to the class must also
            // be added here and to toString(), or copies and log output will miss it.
            this.devKey = other.devKey;
            this.appInviteOneLink = other.appInviteOneLink;
            this.isDebuggable = other.isDebuggable;
            this.isForwardMetricsEnabled = other.isForwardMetricsEnabled;
            this.isForwardPaymentsEnabled = other.isForwardPaymentsEnabled;
            this.forwardUserIdEnabled = other.forwardUserIdEnabled;
            this.waitForCustomerUserIdEnabled = other.waitForCustomerUserIdEnabled;
        }

        @VisibleForTesting
        AppsFlyerParams(@NonNull final String devKey) {
            this.devKey = devKey;
        }

        /**
         * <p>Use this method to specify developer's AppsFlyer key.</p>
         *
         * @param devKey - AppsFlyer dev key.
         * @return AppsFlyerParams - params for AppsFlyer initialization.
         */
        @NonNull
        public static AppsFlyerParams init(@NonNull final String devKey) {
            // A null or empty devKey is rejected before construction, so getDevKey() never returns
            // null for instances made through init().
            Preconditions.checkStringNotEmpty(
                    devKey,
                    "AppsFlyer devKey cannot be null or empty.");

            return new AppsFlyerParams(devKey);
        }

        @NonNull
        public String getDevKey() {
            return devKey;
        }

        @Nullable
        public String getAppInviteOneLink() {
            return appInviteOneLink;
        }

        public void setAppInviteOneLink(@Nullable final String appInviteOneLink) {
            this.appInviteOneLink = appInviteOneLink;
        }

        public boolean isDebuggable() {
            return isDebuggable;
        }

        public void setDebuggable(boolean debuggable) {
            isDebuggable = debuggable;
        }

        public boolean isForwardMetricsEnabled() {
            return isForwardMetricsEnabled;
        }

        /**
         * By default is set to <i>false</i>.
         */
        public void setForwardMetricsEnabled(boolean forwardMetricsEnabled) {
            isForwardMetricsEnabled = forwardMetricsEnabled;
        }

        public boolean isForwardPaymentsEnabled() {
            return isForwardPaymentsEnabled;
        }

        /**
         * By default is set to <i>true</i>.
         */
        public void setForwardPaymentsEnabled(final boolean forwardPaymentsEnabled) {
            isForwardPaymentsEnabled = forwardPaymentsEnabled;
        }

        /**
         * By default is set to {@code false}.
         */
        public void setForwardUserIdEnabled(final boolean enabled)
        {
            forwardUserIdEnabled = enabled;
        }

        public boolean getForwardUserIdEnabled()
        {
            return forwardUserIdEnabled;
        }

        /**
         * By default is set to {@code false}.
         */
        public void setWaitForCustomerUserIdEnabled(final boolean enabled)
        {
            waitForCustomerUserIdEnabled = enabled;
        }

        public boolean getWaitForCustomerUserIdEnabled()
        {
            return waitForCustomerUserIdEnabled;
        }

        @NonNull
        @Override
        public AppsFlyerParams copy() {
            return new AppsFlyerParams(this);
        }

        @NonNull
        @Override
        public String toString() {
            // appInviteOneLink is quoted even when null, so an unset link prints as
            // appInviteOneLink='null'.
            return "AppsFlyerParams{" +
                    "devKey='" + devKey + '\'' +
                    ", appInviteOneLink='" + appInviteOneLink + '\'' +
                    ", isDebuggable=" + isDebuggable +
                    ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                    ", isForwardPaymentsEnabled=" + isForwardPaymentsEnabled +
                    ", forwardUserIdEnabled=" + forwardUserIdEnabled +
                    ", waitForCustomerUserIdEnabled=" + waitForCustomerUserIdEnabled +
                    '}';
        }
    }

    /**
     * <p>{@link MRGSModuleParams} class for additional module initialization only.</p>
     *
     * <p>Amazon auth integration params. Holds no values.</p>
     */
    public static final class AmazonAuthParams implements MRGSModuleParams {

        @VisibleForTesting
        AmazonAuthParams() {}

        @NonNull
        public static AmazonAuthParams init() {
            return new AmazonAuthParams();
        }

        @NonNull
        @Override
        public AmazonAuthParams copy() {
            // The class has no fields, so a fresh instance is a full copy.
            return new AmazonAuthParams();
        }

        @NonNull
        @Override
        public String toString() {
            return "AmazonAuthParams{}";
        }
    }
}
