/*
 * MRGServiceImpl loads each className by reflection, in this declared order. A class that is not
 * in the app is skipped with a debug log.
 */
package games.my.mrgs.internal;

/**
 * The modules the core loads at start, with the class that implements each.
 */
public enum MRGSModules {
    BILLING("MRGSBilling", "games.my.mrgs.billing.MRGSBillingModule"),
    MY_GAMES_SUPPORT("MRGSMyGamesSupport", "games.my.mrgs.support.MRGSMyGamesSupportModule"),
    AUTHENTICATION("MRGSAuthentication", "games.my.mrgs.authentication.internal.MRGSAuthenticationModule"),
    ANALYTICS("MRGSAnalytics", "games.my.mrgs.analytics.internal.MRGSAnalyticsModule");

    public final String moduleName;

    /**
     * Package-private, so only the core's loader reads it.
     */
    final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
