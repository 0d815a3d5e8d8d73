/*
 * Runs MRGSMyGamesSupport under Robolectric against a LocalServer that each test starts afresh,
 * with "player-1" as the current user. The tests cover the unread-ticket count and its refusal and
 * failure codes, the delayed check that tells the static ticket listener, and account deletion
 * requests and their cancelling. Callbacks come back through the main looper, so every wait goes
 * through awaitOnMain. Refusal paths are reached by using reflection to change the SDK's private
 * fields.
 */
package games.my.mrgs.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesSupportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.start(MRGSPlatform.ANDROID);
        MRGSUsers.getInstance().setCurrentUserId("player-1");
    }

    @After
    public void tearDown() {
        // The listener is set through a static method, so leaving it set would let one test's list
        // hear the checks of later tests.
        MRGSMyGamesSupport.setTicketListener(null);
        server.close();
    }

    @Test
    public void checkTicketsCountsTheUsersUnreadMessagesCustomIdFirst() throws Exception {
        server.support.answer(TestSdk.APP_ID, "player-1", "We are on it");
        server.support.answer(TestSdk.APP_ID, "player-1", "Fixed");
        // There are two answers for player-1 and no custom id, so the count is 2 with no error.
        assertTickets(2, null);

        server.support.answer(TestSdk.APP_ID, "custom-1", "Hello");
        // Once a custom id is set, only custom-1's single answer counts, giving 1 rather than 2 or
        // 3.
        MRGSMyGamesSupport.getInstance().setCustomUserId("custom-1");
        assertTickets(1, null);
    }

    @Test
    public void checkTicketsRefusesWithoutModuleProjectOrUser() throws Exception {
        Field instance = MRGSMyGamesSupportModule.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object started = instance.get(null);
        // With the module instance cleared, the check gives count 0 and code -1. The started
        // instance is put back so later steps and tests still find it.
        instance.set(null, null);
        assertTickets(0, -1);
        instance.set(null, started);

        Method setAppId = MRGSApplication.class.getDeclaredMethod("setAppId", String.class);
        setAppId.setAccessible(true);
        // An empty app id yields ERROR_PROJECT_ID_INVALID, and the test app id is restored before
        // the user check.
        setAppId.invoke(MRGSApplication.getInstance(), "");
        assertTickets(0, MRGSMyGamesSupport.ERROR_PROJECT_ID_INVALID);
        setAppId.invoke(MRGSApplication.getInstance(), TestSdk.APP_ID);

        Field user = MRGSUsers.class.getDeclaredField("currentUserId");
        user.setAccessible(true);
        // A null current user yields ERROR_USER_NOT_SET, and setUp sets the user again for the
        // next test.
        user.set(MRGSUsers.getInstance(), null);
        assertTickets(0, MRGSMyGamesSupport.ERROR_USER_NOT_SET);
    }

    @Test
    public void userNeverInSupportIsNotAskedAgainUntilSupportOpens() throws Exception {
        assertTickets(0, null);
        server.support.answer(TestSdk.APP_ID, "player-1", "Welcome");
        // Even with an answer waiting, the count stays 0, because a user never marked as being in
        // support is not asked. After setUserHasInSupport the same answer counts.
        assertTickets(0, null);

        MRGSMyGamesSupport.getInstance().setUserHasInSupport();
        assertTickets(1, null);
    }

    @Test
    public void checkTicketsReportsNetworkFailure() throws Exception {
        // With the server closed, the check ends with count 0, code -1 and an error text that
        // starts with the fixed prefix.
        server.close();
        MRGSError error = assertTickets(0, -1);
        assertTrue(error.getErrorText().startsWith("Fail to check user tickets in MyGamesSupport: "));
    }

    @Test
    public void delayedCheckTellsTheTicketListener() throws Exception {
        List<Boolean> heard = new CopyOnWriteArrayList<>();
        MRGSMyGamesSupport.setTicketListener(heard::add);
        server.support.answer(TestSdk.APP_ID, "player-1", "Answer");

        // The delay runs on the main looper's clock. After 499 ms of looper time and 300 ms of
        // real sleep nothing has been heard, and the last 1 ms sets the check off.
        MRGSMyGamesSupport.checkTicketsWithDelay(context, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        awaitOnMain(() -> !heard.isEmpty());
        assertEquals(true, heard.get(0));

        // This check is immediate: its notice is queued, one task is run, and the listener is
        // cleared before the looper drains. The list still reaches size 2, so the listener is
        // taken when the notice is posted.
        MRGSMyGamesSupport.checkTickets(context);
        TestSdk.await(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).runOneTask();
        MRGSMyGamesSupport.setTicketListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("told as it was posted, though cleared since", 2, heard.size());
    }

    @Test
    public void concurrentDeletionRequestsShareOneTicketWhichCanBeCancelled() throws Exception {
        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        List<MRGSMyGamesSupportTicket> tickets = new CopyOnWriteArrayList<>();
        Field callbacks = MRGSMyGamesSupport.class.getDeclaredField("deleteProfileCallbacks");
        callbacks.setAccessible(true);
        List<?> waiting = (List<?>) callbacks.get(support);
        // Holding the server's lock keeps it from answering, so both requests wait in
        // deleteProfileCallbacks and share one deleteProfile call and one ticket object.
        synchronized (server) { // the server answers nothing until both callers wait
            support.requestAccountDeletion((ticket, error) -> tickets.add(ticket));
            support.requestAccountDeletion((ticket, error) -> tickets.add(ticket));
            TestSdk.await(() -> waiting.size() == 2);
        }
        awaitOnMain(() -> tickets.size() == 2);
        assertSame(tickets.get(0), tickets.get(1));
        assertEquals(1, server.received("support_deleteProfile").size());
        long ticketId = tickets.get(0).getId();

        // The first cancel succeeds with no error, a repeat gives TICKET_NOT_FOUND, and id 0 gives
        // INVALID_PARAMS.
        assertNull(cancel(ticketId));
        assertEquals(MRGSMyGamesSupport.TICKET_NOT_FOUND, cancel(ticketId).getErrorCode());
        assertEquals(MRGSMyGamesSupport.INVALID_PARAMS, cancel(0).getErrorCode());
    }

    @Test
    public void deletionHandlersAnswerTheWaitingCallersOnEveryPath() throws Exception {
        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        // An errorText in the server's reply reaches the caller as the error's text.
        server.on("support_deleteProfile", request -> new MRGSMap("errorText", "account is locked"));
        assertEquals("account is locked", requestDeletion(support).getErrorText());

        server.close();
        // With the server closed, both deletion and cancelling report NETWORK_ERROR.
        assertEquals(MRGSMyGamesSupport.NETWORK_ERROR, requestDeletion(support).getErrorCode());
        assertEquals(MRGSMyGamesSupport.NETWORK_ERROR, cancel(7).getErrorCode());
    }

    private static MRGSError requestDeletion(MRGSMyGamesSupport support) throws Exception {
        List<MRGSError> errors = new CopyOnWriteArrayList<>();
        support.requestAccountDeletion((ticket, error) -> errors.add(error));
        awaitOnMain(() -> !errors.isEmpty());
        return errors.get(0);
    }

    private static MRGSError cancel(long ticketId) throws Exception {
        List<Object> results = new CopyOnWriteArrayList<>();
        MRGSMyGamesSupport.getInstance().cancelAccountDeletionRequest(ticketId,
                error -> results.add(error == null ? "none" : error));
        awaitOnMain(() -> !results.isEmpty());
        return results.get(0) instanceof MRGSError ? (MRGSError) results.get(0) : null;
    }

    /**
     * The test waits until a count arrives and asserts it. A null errorCode means no error is
     * expected; otherwise the error's code must match.
     */
    private MRGSError assertTickets(int count, Integer errorCode) throws Exception {
        Object[] result = new Object[2];
        MRGSMyGamesSupport.checkTickets(context, (countNotifications, error) -> {
            result[0] = countNotifications;
            result[1] = error;
        });
        awaitOnMain(() -> result[0] != null);
        assertEquals(count, result[0]);
        MRGSError error = (MRGSError) result[1];
        if (errorCode == null) {
            assertNull(error);
        } else {
            assertNotNull(error);
            assertEquals((int) errorCode, error.getErrorCode());
        }
        return error;
    }

    /**
     * Main-looper tasks run only when the test idles the looper, so each poll drains it before
     * reading the condition.
     */
    static void awaitOnMain(BooleanSupplier condition) throws InterruptedException {
        TestSdk.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }
}
