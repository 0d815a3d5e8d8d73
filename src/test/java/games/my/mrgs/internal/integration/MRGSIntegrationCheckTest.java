/*
 * Checks the integration check: problems reported by modules and the server's checkIntegration
 * answer both end up in the log, and CheckIntegrationResult reads its flags from a map. The first
 * test registers a problem and bank use before the SDK starts, so they are in place for the
 * start's check.
 */
package games.my.mrgs.internal.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;
import games.my.mrgs.utils.MRGSJson;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MRGSIntegrationCheckTest {

    @Test
    public void serverAndModuleProblemsAreLogged() throws Exception {
        MRGSIntegrationCheck.getInstance().addProblems("MRGSAnalytics", "AppsFlyerParams is null");
        // Reporting bank use before start makes the checkIntegration request carry
        // is_using_mrgs_bank 1.
        MRGSIntegrationCheck.getInstance().bankEnabled();
        // try-with-resources closes the server when the test ends, as this class has no tearDown.
        try (LocalServer server = TestSdk.start(MRGSPlatform.AMAZON)) {
            TestSdk.await(() -> logged("MRGSAnalytics: AppsFlyerParams is null"));

            assertEquals(1, server.received("checkIntegration").get(0).getFromPath("POST", "is_using_mrgs_bank"));
            // The platform and payments-secret messages come from the check's answer, not from the
            // problem added above.
            assertTrue(logged("the app is not set up for platform AMAZON"));
            assertTrue(logged("payments are used but the app has no payments secret"));
        }
    }

    @Test
    public void myGamesClientIdFlagIsReadAsBooleanOrInteger() {
        assertTrue(result("{\"invalid_mygames_client_id\":true}").isInvalidMyGamesClientId());
        assertTrue(result("{\"invalid_mygames_client_id\":1}").isInvalidMyGamesClientId());
        assertFalse(result("{\"invalid_mygames_client_id\":0}").isInvalidMyGamesClientId());
        // The string "1" leaves the flag unset; here only the boolean true and the number 1 set
        // it.
        assertFalse(result("{\"invalid_mygames_client_id\":\"1\"}").isInvalidMyGamesClientId());
        CheckIntegrationResult empty = result("{}");
        assertFalse(empty.isInvalidMyGamesClientId() || empty.isInvalidPlatform() || empty.isEmptyPaymentsSecret());
        // Missing keys leave every flag false and the invalid settings text empty.
        assertEquals("", empty.getInvalidPaymentsSettings());
    }

    private static CheckIntegrationResult result(String json) {
        return CheckIntegrationResult.fromMap(MRGSJson.mapWithString(json));
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }
}
