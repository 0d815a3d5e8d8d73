/*
 * Shared helpers for the Facebook tests. One method registers a browser in Robolectric's package
 * manager, so that login code finds an http handler and a Custom Tabs service. One class collects
 * every callback result into a single thread-safe list. A test passes an Outcomes instance as
 * whichever callback the API asks for, then calls await, which keeps idling the main looper until
 * the first entry arrives and returns it.
 */
package games.my.mrgs.authentication.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsService;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.BitmapStorage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the Facebook tests share: a recorder for every callback type, and the browser a run installs.
 */
final class FacebookRun {
    static final String FB_APP_ID = "1234567890";

    private FacebookRun() {
    }

    /**
     * Installs a browser that opens http links and offers Custom Tabs.
     */
    static void installBrowser() {
        // The shadow changes what the application's PackageManager reports, so later queries by
        // the code under test see this browser.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName("com.browser", "com.browser.Main");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        // An http ACTION_VIEW link intent carries the BROWSABLE category and the http scheme, so a
        // resolve for an http URL lands on this activity.
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("http");
        // The IfNotPresent form means a second call in the same run does not register the
        // component again.
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, view);
        ComponentName service = new ComponentName("com.browser", "com.browser.Tabs");
        pm.addServiceIfNotPresent(service);
        // A service answering ACTION_CUSTOM_TABS_CONNECTION is what marks a package as offering
        // Custom Tabs; without it only the plain view activity exists.
        pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    /**
     * Records each outcome: the result of onSuccess ("success" when it has none) or the MRGSError.
     */
    static class Outcomes implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSSocial.FriendsCallback,
            MRGSSocial.GameRequestCallback, MRGSSocial.GameRequestDeleteCallback, MRGSSocial.ShareCallback,
            MRGSAvatarCallback, BitmapStorage.BitmapStorageCallback {
        /**
         * Callbacks may add from other threads while the test thread reads, and arrival order is
         * kept; await only ever returns index 0.
         */
        final List<Object> all = new CopyOnWriteArrayList<>();

        /**
         * The first outcome, once it arrives (the main looper runs meanwhile).
         */
        @SuppressWarnings("unchecked")
        <T> T await() throws InterruptedException {
            // Each poll idles the main looper first, because Robolectric runs work posted to the
            // main thread only when the looper is idled, so results delivered there would
            // otherwise never appear.
            TestSdk.await(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return !all.isEmpty();
            });
            // The cast is unchecked, so the caller picks the type. A mismatch, such as an
            // MRGSError where credentials were expected, fails with a ClassCastException where the
            // caller uses the value.
            return (T) all.get(0);
        }

        @Override
        public void onSuccess(@NonNull MRGSCredentials credentials) {
            all.add(credentials);
        }

        @Override
        public void onSuccess(@NonNull MRGSUser user) {
            all.add(user);
        }

        @Override
        public void onSuccess(@NonNull List<MRGSUser> users) {
            all.add(users);
        }

        @Override
        public void onSuccess(@NonNull MRGSList requests) {
            all.add(requests);
        }

        /**
         * Every callback interface with a no-argument onSuccess lands here, so their results look
         * the same: each records the one "success" marker.
         */
        @Override
        public void onSuccess() {
            all.add("success");
        }

        @Override
        public void onSuccess(@NonNull Bitmap bitmap) {
            all.add(bitmap);
        }

        @Override
        public void onSuccess(String filePath) {
            // A null path is stored as a null element, and await would then return null.
            all.add(filePath);
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            all.add(error);
        }

        /**
         * For game request results, a list of recipient ids (its onSuccess clashes with the users' one).
         */
        MRGSSocial.GameRequestResultCallback recipients() {
            // A separate object is needed because onSuccess(List<String>) and
            // onSuccess(List<MRGSUser>) erase to the same signature, which one class cannot
            // declare twice. It writes to the same list, so await sees its results too.
            return new MRGSSocial.GameRequestResultCallback() {
                @Override
                public void onSuccess(@NonNull List<String> recipients) {
                    all.add(recipients);
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    all.add(error);
                }
            };
        }
    }
}
