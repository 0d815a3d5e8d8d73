/*
 * Runs Google Play Games through the SDK's start-up and drives the sign-in flow by hand in
 * Robolectric, checking login, tokens, the current user, avatars, achievements and leaderboards.
 * Each test seeds PlayGamesServer through static calls, starts the SDK with code params or a JSON
 * GoogleGames section, opens an activity, and logs in with login(), which answers the sign-in
 * intent with a chosen account. Ids carry a per-test run suffix so that seeded data from other
 * tests does not match. tearDown logs the singleton out and closes the local server.
 */
package games.my.mrgs.authentication.googlegames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSExternalSDKParams.GooglePlayGamesParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.AuthOutcome;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAchievements.MRGSAchievement;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLeaderBoards.MRGSLeaderboard;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.ResultReceiverActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Google Play Games from the SDK's start: the run plays the user on the sign-in screen and defines
 * the game's achievements and leaderboards on the Play Games stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleGamesTest {
    /**
     * Passed as the span and collection arguments of the leaderboard score calls; the tests use
     * only these values.
     */
    private static final int ALL_TIME = 2;
    private static final int PUBLIC = 0;

    /**
     * The same singleton serves every test, so its session outlives a test unless tearDown logs it
     * out.
     */
    private final MRGSGoogleGames google = MRGSGoogleGames.getInstance();
    /**
     * nanoTime differs per test instance, so ids such as "board-" + run are unique even though
     * PlayGamesServer keeps entries from earlier tests.
     */
    private final String run = String.valueOf(System.nanoTime());
    private LocalServer server;

    @After
    public void tearDown() {
        google.logout();
        server.close();
    }

    private void start(GooglePlayGamesParams params, JSONObject section) throws Exception {
        MRGSExternalSDKParams external = MRGSExternalSDKParams.newInstance();
        external.googlePlayGamesParams = params;
        // A null section sends no config map, so only the code params set up Google Games;
        // otherwise the JSON object is served under the GoogleGames key.
        server = TestSdk.start(MRGSPlatform.ANDROID, external,
                section == null ? null : Collections.singletonMap("GoogleGames", section));
        // A created and resumed activity gives the SDK a current activity to start the sign-in
        // flow from.
        Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Logs in through the sign-in screen, where the user picks the account, or backs out when it is null.
     */
    private AuthOutcome login(String accountId) {
        AuthOutcome outcome = new AuthOutcome();
        google.login(Collections.singletonList(MRGSGoogleGames.EMAIL), outcome);
        // login starts ResultReceiverActivity from the application. Robolectric records the start
        // but does not launch it, so the activity is built here from that intent.
        Intent receiverIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ResultReceiverActivity> controller = Robolectric.buildActivity(ResultReceiverActivity.class, receiverIntent).setup();
        ShadowActivity receiver = shadowOf(controller.get());
        Intent signIn = receiver.getNextStartedActivityForResult().intent;
        // The loop empties the queue of recorded starts, so the assert after the result sees only
        // starts made in answer to it.
        while (receiver.getNextStartedActivityForResult() != null) {
            // Earlier starts are not the sign-in screen's.
        }
        // The receiver goes through pause, stop and restart as it would while another screen
        // covers it and then returns, before the result comes in.
        controller.pause().stop().restart();
        // RESULT_OK with null data is the backed-out case, which ends in USER_CANCELED. Otherwise
        // GoogleSignIn.answer builds the data for the account id with display name "Player <id>".
        receiver.receiveResult(signIn, Activity.RESULT_OK,
                accountId == null ? null : GoogleSignIn.answer(signIn, accountId, "Player " + accountId));
        // A second start-for-result here would mean the flow reopened the sign-in screen after
        // getting its answer.
        assertNull("the sign-in screen opens once", receiver.getNextStartedActivityForResult());
        return outcome;
    }

    @Test
    public void loginWithIdTokenGivesCurrentUserAndAccessTokenUntilLogout() throws Exception {
        start(GooglePlayGamesParams.init("client-1"), null);
        // The cancelled attempt comes first, so the login that follows also checks that a cancel
        // leaves the provider usable.
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, login(null).error().getErrorCode());

        MRGSCredentials credentials = login("g-" + run).get();
        assertEquals("google_games", credentials.getSocialId());
        assertEquals("g-" + run, credentials.getUserId());
        // With code params the token is an id token whose text begins with type, client and
        // account, e.g. "id-token.client-1.g-" followed by the run suffix.
        assertTrue(credentials.getAccessToken().getAccessToken().startsWith("id-token.client-1.g-" + run));
        assertTrue(credentials.getAccessToken().getGrantedScopes().contains(MRGSGoogleGames.EMAIL));
        // Waits until one socialLogin request has reached the local server, sent after the
        // successful login.
        TestSdk.awaitRequests(server, "socialLogin", 1);

        AuthOutcome user = new AuthOutcome();
        google.getCurrentUser(user);
        assertEquals("Player g-" + run, user.<MRGSUser>get().getFullName());
        AtomicReference<MRGSAccessToken> token = new AtomicReference<>();
        // token is read right after the call without waiting, so the callback must run before
        // getAccessToken returns.
        google.getAccessToken((accessToken, error) -> token.set(accessToken));
        assertEquals(credentials.getAccessToken().getAccessToken(), token.get().getAccessToken());

        AuthOutcome silent = new AuthOutcome();
        // No sign-in screen is answered here, so these credentials can only come from the existing
        // session.
        google.login(silent);
        assertEquals("g-" + run, silent.<MRGSCredentials>get().getUserId());

        google.logout();
        assertFalse(google.isLoggedIn());
        AuthOutcome loggedOut = new AuthOutcome();
        google.getCurrentUser(loggedOut);
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, loggedOut.error().getErrorCode());
    }

    @Test
    public void jsonSectionSignsInWithServerAuthCode() throws Exception {
        // RequestToken false and onlySignIn true lead to a token that begins with
        // "auth-code.client-2." instead of an id token, with PROFILE among the granted scopes.
        start(null, new JSONObject().put("enable", true).put("clientId", "client-2")
                .put("RequestToken", false).put("onlySignIn", true));
        MRGSAccessToken token = login("s-" + run).<MRGSCredentials>get().getAccessToken();
        assertTrue(token.getAccessToken().startsWith("auth-code.client-2.s-" + run));
        assertTrue(token.getGrantedScopes().contains(MRGSGoogleGames.PROFILE));
    }

    @Test
    public void avatarIsThePlayersImageAtTheAskedOrItsOwnSize() throws Exception {
        // The player gets two images, 24x24 and 96x64. With no size asked, the avatar is 96x64;
        // the 48x32 request keeps that image's 3:2 ratio.
        PlayGamesServer.setPlayerImages("p-" + run, Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888));
        start(GooglePlayGamesParams.init("client-5"), null);
        MRGSUser user = login("p-" + run).<MRGSCredentials>get().getUser();
        AuthOutcome scaled = new AuthOutcome();
        google.getUserAvatar(user, 48, 32, scaled);
        assertEquals("48x32", size(scaled.get()));
        AuthOutcome own = new AuthOutcome();
        google.getUserAvatar(user, own);
        assertEquals("96x64", size(own.get()));

        google.logout();
        // An account with no images set makes getUserAvatar fail with API_ERROR.
        MRGSUser noImage = login("n-" + run).<MRGSCredentials>get().getUser();
        AuthOutcome none = new AuthOutcome();
        google.getUserAvatar(noImage, none);
        assertEquals(MRGSAuthenticationError.API_ERROR.code, none.error().getErrorCode());
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void achievementsChangeStateAndReportCompletion() throws Exception {
        // The fourth argument is the step count: 0 for the plain and hidden ones and 4 for the
        // stepped one, so 3 steps later give 3 / 4 = 0.75.
        PlayGamesServer.addAchievement("first-" + run, "First", "Win once", 0, false);
        PlayGamesServer.addAchievement("secret-" + run, "Secret", "Find it", 0, true);
        PlayGamesServer.addAchievement("steps-" + run, "Steps", "Win four times", 4, false);
        start(GooglePlayGamesParams.init("client-3"), null);
        // Achievements can be fetched before login, but their calls then fail with NOT_LOGGED_IN.
        MRGSAchievements loggedOut = google.getAchievements();
        AuthOutcome notLoggedIn = new AuthOutcome();
        loggedOut.getList(false, notLoggedIn);
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, notLoggedIn.error().getErrorCode());
        login("a-" + run).get();
        MRGSAchievements achievements = google.getAchievements();

        AuthOutcome unlock = new AuthOutcome();
        achievements.unlock("first-" + run, unlock);
        assertEquals("first-" + run, unlock.get());
        AuthOutcome reveal = new AuthOutcome();
        achievements.reveal("secret-" + run, reveal);
        reveal.get();
        AuthOutcome increment = new AuthOutcome();
        // Increment by 1, then setSteps to 3. The list expects 3 steps, not 4, so setSteps sets an
        // absolute count instead of adding to the earlier step.
        achievements.increment("steps-" + run, 1, increment);
        increment.get();
        AuthOutcome steps = new AuthOutcome();
        achievements.setSteps("steps-" + run, 3, steps);
        steps.get();
        AuthOutcome unknown = new AuthOutcome();
        // An id the server does not know makes the call fail with API_ERROR.
        achievements.reveal("missing-" + run, unknown);
        assertEquals(MRGSAuthenticationError.API_ERROR.code, unknown.error().getErrorCode());

        // The count is taken just before loading, so the comparison after getList sees only
        // buffers that the list call left open.
        int openBuffers = AbstractDataBuffer.openBuffers();
        AuthOutcome list = new AuthOutcome();
        achievements.getList(true, list);
        List<MRGSAchievement> all = list.get();
        assertEquals("the loaded buffer is released", openBuffers, AbstractDataBuffer.openBuffers());
        assertEquals(MRGSAchievement.STATE_UNLOCKED, find(all, "first-" + run).getState());
        // An unlocked plain achievement counts as 1.0 and a revealed but locked one as 0.0.
        assertEquals(1.0, find(all, "first-" + run).getCompletionPercent(), 0);
        assertEquals(MRGSAchievement.STATE_REVEALED, find(all, "secret-" + run).getState());
        assertEquals(0.0, find(all, "secret-" + run).getCompletionPercent(), 0);
        assertEquals(3, find(all, "steps-" + run).getCurrentSteps());
        assertEquals(0.75, find(all, "steps-" + run).getCompletionPercent(), 0);

        AuthOutcome show = new AuthOutcome();
        achievements.showAll(show);
        show.get();
        // showAll succeeds only after the achievements screen intent has been started from the
        // application, which is read here.
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    private static MRGSAchievement find(List<MRGSAchievement> achievements, String id) {
        for (MRGSAchievement achievement : achievements) {
            if (achievement.getAchievementId().equals(id)) {
                return achievement;
            }
        }
        // Fails with the missing id named, rather than with a NullPointerException in the
        // assertion.
        throw new AssertionError("no achievement " + id);
    }

    @Test
    public void leaderboardsRankSubmittedScoresAndPageFromTheLastPage() throws Exception {
        String board = "board-" + run;
        // Five other players score 100 to 500, and larger is better. The test player's best, 250,
        // then ranks 4th, after 500, 400 and 300.
        PlayGamesServer.addLeaderboard(board, "Best", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
        for (int i = 1; i <= 5; i++) {
            PlayGamesServer.submitScore(board, "other-" + i, i * 100);
        }
        start(GooglePlayGamesParams.init("client-4"), null);
        login("l-" + run).get();
        MRGSLeaderBoards leaderBoards = google.getLeaderBoards();

        AuthOutcome list = new AuthOutcome();
        leaderBoards.getList(false, list);
        assertTrue(list.<List<MRGSLeaderboard>>get().stream().anyMatch(leaderboard ->
                leaderboard.getLeaderboardId().equals(board) && leaderboard.getName().equals("Best") && !leaderboard.isAscending()));
        AuthOutcome show = new AuthOutcome();
        leaderBoards.show(board, show);
        show.get();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(board, shown.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        AuthOutcome missing = new AuthOutcome();
        leaderBoards.show("missing-" + run, missing);
        // The error for an unknown board carries that board's id.
        assertEquals("missing-" + run, missing.errorId());
        AuthOutcome showAll = new AuthOutcome();
        leaderBoards.showAll(showAll);
        showAll.get();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // Submitting 250 and then 150: each callback returns the score it was given, while the
        // player's kept score stays the larger, 250.
        for (long score : new long[]{250, 150}) {
            AuthOutcome submit = new AuthOutcome();
            leaderBoards.submitScore(board, score, submit);
            assertEquals(score, (long) submit.get());
        }
        AuthOutcome own = new AuthOutcome();
        leaderBoards.getCurrentPlayerScore(board, ALL_TIME, PUBLIC, own);
        assertEquals(4, own.<MRGSScore>get().getRank());
        assertEquals(250, own.<MRGSScore>get().getRawScore());
        assertEquals("l-" + run, own.<MRGSScore>get().getPlayer().getUserId());

        AuthOutcome top = new AuthOutcome();
        // Pages of 2 from the top: [500, 400], then 300 with the player's 250, then 200 and 100,
        // and then an empty page.
        leaderBoards.getTopScores(board, ALL_TIME, PUBLIC, 2, true, top);
        assertEquals("[500, 400]", scores(top));
        assertEquals("[300, 250]", more(leaderBoards, board, LeaderboardsClient.PAGE_NEXT));
        assertEquals("[200, 100]", more(leaderBoards, board, LeaderboardsClient.PAGE_NEXT));
        assertEquals("[]", more(leaderBoards, board, LeaderboardsClient.PAGE_NEXT));
        // Going back after the empty page gives nothing, not [200, 100].
        assertEquals("an empty page drops the anchor", "[]", more(leaderBoards, board, LeaderboardsClient.PAGE_PREV));

        AuthOutcome centred = new AuthOutcome();
        // Centred on the player's 250 with a page of 3, the result is one score above and one
        // below. Going back from there gives the two higher scores, 500 and 400.
        leaderBoards.getPlayerCenteredScores(board, ALL_TIME, PUBLIC, 3, false, centred);
        assertEquals("[300, 250, 200]", scores(centred));
        assertEquals("[500, 400]", more(leaderBoards, board, LeaderboardsClient.PAGE_PREV));
    }

    /**
     * getMoreScores takes no position, so it continues from the last page loaded for the board,
     * and the order of these calls decides every result.
     */
    private static String more(MRGSLeaderBoards leaderBoards, String board, int direction) throws InterruptedException {
        AuthOutcome page = new AuthOutcome();
        leaderBoards.getMoreScores(board, 2, direction, page);
        return scores(page);
    }

    /**
     * Only raw scores are compared, in a list's string form such as "[500, 400]".
     */
    private static String scores(AuthOutcome outcome) throws InterruptedException {
        List<Long> raw = new ArrayList<>();
        for (MRGSScore score : outcome.<List<MRGSScore>>get()) {
            raw.add(score.getRawScore());
        }
        return raw.toString();
    }
}
