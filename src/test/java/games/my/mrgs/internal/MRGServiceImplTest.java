/*
 * Tests the core service's start and its lifecycle handling, with RecordingModule added to the
 * static module list. Start must init each present module with its params, log and skip a module
 * whose init throws or whose class is absent, drive module hooks and the total session time from
 * activity starts and stops, hand the current user to AppsFlyer providers and deliver the remote
 * config to listening modules. setUp inserts the throwing module first and the recording one last
 * before starting, and tearDown removes both so the list is unchanged for other tests.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import java.time.Duration;
import java.util.Arrays;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceImplTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // The recorder's state is static and outlives each test, so it is cleared first.
        RecordingModule.calls.clear();
        RecordingModule.config = null;
        // Throwing is put at index 0 so it starts before the other modules; start must still go on
        // to RecordingModule at the end.
        MRGServiceImpl.MODULE_CLASSES.add(0, RecordingModule.Throwing.class.getName());
        MRGServiceImpl.MODULE_CLASSES.add(RecordingModule.class.getName());
        server = TestSdk.start(MRGSPlatform.ANDROID);
    }

    @After
    public void tearDown() {
        MRGServiceImpl.MODULE_CLASSES.remove(RecordingModule.Throwing.class.getName());
        MRGServiceImpl.MODULE_CLASSES.remove(RecordingModule.class.getName());
        server.close();
    }

    @Test
    public void startInitsEachModuleWithCopiedParamsAndSkipsAbsentOrFailingOnes() {
        assertEquals(Arrays.asList("init"), RecordingModule.calls);
        // The params map handed to init must hold an AppsFlyerParams entry whose text includes
        // dev-key.
        assertTrue(RecordingModule.moduleParams.get(MRGSExternalSDKParams.AppsFlyerParams.class)
                .toString().contains("dev-key"));
        assertTrue(logged("RecordingModule$Throwing failed to start and is skipped"));
        // Either message is accepted as the log of the billing module being absent.
        assertTrue(logged(MRGSModules.BILLING.className + " is not in the app")
                || logged(MRGSModules.BILLING.moduleName));
    }

    @Test
    public void activitiesDriveLifecycleHooksAndSessionTime() {
        // No session time is counted before any activity stops.
        assertEquals(0L, MRGS.getUserDefaults(MRGServiceImpl.ALL_SESSION_KEY, 0L));
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertSame(first.get(), MRGService.getInstance().getCurrentActivity());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        // With second already started, stopping first leaves the app in the foreground and adds
        // nothing; only when the last activity stops are the 30 seconds written.
        first.pause().stop();
        assertEquals("still in the foreground", 0L, MRGS.getUserDefaults(MRGServiceImpl.ALL_SESSION_KEY, 0L));
        second.pause().stop().destroy();
        assertNull(MRGService.getInstance().getCurrentActivity());
        assertEquals(30L, MRGS.getUserDefaults(MRGServiceImpl.ALL_SESSION_KEY, 0L));

        // Restarting first brings the app back, so onAppStart runs again, and 5 more seconds give
        // 30 + 5 = 35.
        first.restart();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        first.stop();
        assertEquals(35L, MRGS.getUserDefaults(MRGServiceImpl.ALL_SESSION_KEY, 0L));
        // onAppStart runs once per return to the foreground, onStart and onStop once per activity.
        assertEquals(Arrays.asList("init", "onAppStart", "onStart", "onStart", "onStop", "onStop",
                "onAppStart", "onStart", "onStop"), RecordingModule.calls);
    }

    @Test
    public void currentUserIsHandedToAppsFlyer() {
        MRGSUsers.getInstance().setCurrentUserId("player-7");

        assertEquals("player-7", MRGSUsers.getInstance().getCurrentUserIdOptional().get());
        // RecordingModule is an AppsFlyerProvider, so setting the user must reach its
        // setCustomerUserId.
        assertTrue(RecordingModule.calls.contains("user player-7"));
    }

    @Test
    public void remoteConfigReachesListeningModules() throws Exception {
        // The config arrives only after the remote config request completes, so the test waits for
        // it.
        TestSdk.await(() -> RecordingModule.config != null);

        assertTrue(RecordingModule.config.shouldUseLocaleForMyGames());
        assertNotNull(server.received(MRGSRemoteConfig.ACTION).get(0));
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }
}
