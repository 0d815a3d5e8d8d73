/*
 * Collects the single result of an SDK callback so a test can block on it. One object implements
 * every login, user, avatar, achievement and leaderboard callback, and each callback funnels into
 * set. Then get, error or errorId run the Robolectric main looper until that result arrives. The
 * three volatile fields are the only shared state, and set may run just once per instance, so each
 * call needs a fresh AuthOutcome.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * Records the outcome of one provider call, whatever its callback type; get and error wait for it
 * while the main looper runs.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class AuthOutcome implements MRGSLoginCallback, MRGSAuthentication.UserCallback, MRGSAvatarCallback,
        MRGSAchievements.MRGSAchievementListCallback, MRGSAchievements.MRGSShowAchievementsCallback,
        MRGSAchievements.MRGSAchievementCallback, MRGSLeaderBoards.MRGSLeaderboardListCallback,
        MRGSLeaderBoards.MRGSShowLeaderboardCallback, MRGSLeaderBoards.MRGSSubmitScoreCallback,
        MRGSLeaderBoards.MRGSGetScoreCallback, MRGSLeaderBoards.MRGSGetScoreListCallback {
    private volatile boolean done;
    private volatile Object value;
    private volatile MRGSError error;

    // Writes value and error before the volatile done flag, so a thread that sees done as true
    // also sees both fields; a second callback on the same instance throws an AssertionError.
    private void set(Object value, MRGSError error) {
        assertTrue("answered once", !done);
        this.value = value;
        this.error = error;
        done = true;
    }

    // The cast is unchecked, so a wrong type argument fails only where the caller uses the result;
    // the no-argument onSuccess stores Boolean true.
    public <T> T get() throws InterruptedException {
        await();
        assertNull("no error", error);
        return (T) value;
    }

    public MRGSError error() throws InterruptedException {
        await();
        assertNotNull("an error", error);
        return error;
    }

    /**
     * The id that an error names, where its callback has one.
     */
    public String errorId() throws InterruptedException {
        // Only onError(String, MRGSError) stores an id; after onError(MRGSError) value is null, so
        // this returns null.
        error();
        return (String) value;
    }

    private void await() throws InterruptedException {
        // Makes at most 400 rounds of running queued main-looper tasks and then sleeping 5 ms,
        // about 2 s of sleep in all. The idle delivers callbacks posted to the main thread, and
        // the sleep lets background work progress.
        for (int i = 0; i < 400 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("answered", done);
    }

    @Override
    public void onSuccess(MRGSCredentials credentials) {
        set(credentials, null);
    }

    @Override
    public void onSuccess(MRGSUser user) {
        set(user, null);
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        set(bitmap, null);
    }

    @Override
    public void onSuccess(List list) {
        set(list, null);
    }

    @Override
    public void onSuccess() {
        set(true, null);
    }

    @Override
    public void onSuccess(String id) {
        set(id, null);
    }

    // Keeps the score as a Long and drops the id.
    @Override
    public void onSuccess(String id, long score) {
        set(score, null);
    }

    @Override
    public void onSuccess(MRGSScore score) {
        set(score, null);
    }

    @Override
    public void onError(MRGSError error) {
        set(null, error);
    }

    @Override
    public void onError(String id, MRGSError error) {
        set(id, error);
    }
}
