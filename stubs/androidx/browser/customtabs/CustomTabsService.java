// Stand-in for androidx.browser's CustomTabsService (androidx.browser is not served here): the action
// under which a browser declares its Custom Tabs service; only the member the SDK calls.
package androidx.browser.customtabs;

/**
 * Empty here, without the abstract session callbacks of the androidx class.
 */
public abstract class CustomTabsService extends android.app.Service {

    public static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
}
