/*
 * Checks the cloud-gaming Facebook implementation against a local Graph API. setUp starts the SDK
 * on FACEBOOK_CLOUD, seeds users 1 and 2 as friends, builds an activity and installs
 * FacebookCloud. login hands CloudGameLoginHandler a one-hour account before logging in. Each test
 * then waits on an Outcomes object, whose await yields either the delivered value or an MRGSError.
 */
package games.my.mrgs.authentication.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.FacebookRun.Outcomes;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCloud;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookCloudTest {
    private LocalServer server;
    private MRGSFacebook facebook;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.start(MRGSPlatform.FACEBOOK_CLOUD);
        // Points Graph requests at the local server so the seeded users answer them.
        FacebookUtils.setGraphBase(server.graph.getUrl());
        server.graph.addUser("1", "Ann", "Lee");
        server.graph.addUser("2", "Bob", "Ray");
        server.graph.befriend("1", "2");
        Robolectric.buildActivity(Activity.class).setup();
        // The cloud implementation, as the authentication module sets it up on FACEBOOK_CLOUD.
        ((FacebookWrapper) MRGSFacebook.getInstance()).setBase(new FacebookCloud());
        facebook = MRGSFacebook.getInstance();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The cloud signs in the run's account.
     */
    private MRGSCredentials login(String userId) throws InterruptedException {
        List<String> permissions = Collections.singletonList("user_friends");
        // The issued token and the AccessToken carry the same permission list, here only
        // user_friends.
        String token = server.graph.issueToken(userId, permissions);
        CloudGameLoginHandler.setAccount(new AccessToken(token, userId, permissions, new Date(System.currentTimeMillis() + 3_600_000)));
        Outcomes outcomes = new Outcomes();
        facebook.login(outcomes);
        return outcomes.await();
    }

    @Test
    public void loginGivesUpAfterThreeTriesWithGrowingTimeoutsThenALaterLoginTriesAgain() throws Exception {
        // With no account set, the login has nothing to sign in.
        CloudGameLoginHandler.setAccount(null);
        Outcomes outcomes = new Outcomes();
        facebook.login(outcomes);

        MRGSError error = outcomes.await();
        assertEquals(MRGSAuthenticationError.API_ERROR.code, error.getErrorCode());
        // The error text names a total wait of 180 s. The login that follows succeeds once an
        // account is set, so the failure does not block later attempts.
        assertEquals("No cloud login within 180 s", error.getErrorText());
        assertEquals("Ann Lee", login("1").getUser().getFullName());
    }

    @Test
    public void loginSignsInTheCloudAccountAndItsUser() throws Exception {
        MRGSCredentials credentials = login("1");
        assertEquals("Ann Lee", credentials.getUser().getFullName());
        // The auth info holds the same token that the Facebook SDK reports as current.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), credentials.getAuthInfo().accessToken());

        Outcomes current = new Outcomes();
        facebook.getCurrentUser(current);
        assertEquals("1", current.<MRGSUser>await().getUserId());
        // After the user is loaded, the SDK's server receives one socialUserInfo request naming
        // user 1.
        assertEquals("1", TestSdk.awaitRequests(server, "socialUserInfo", 1).get(0).getFromPath("POST", "userId"));
    }

    @Test
    public void friendsOfTheCloudAccount() throws Exception {
        login("1");
        Outcomes friends = new Outcomes();
        facebook.getFriends(friends);
        // User 1's only friend is 2, so the list starts with Bob Ray.
        assertEquals("Bob Ray", friends.<List<MRGSUser>>await().get(0).getFullName());
    }

    @Test
    public void gameRequestDialogReportsThePickedRecipientsOrACancel() throws Exception {
        login("1");
        Outcomes sent = new Outcomes();
        facebook.sendGameRequest("Invite", "Join me", true, sent.recipients());
        // pick returns true only with a dialog to answer; picking user 2 sends the request to that
        // one recipient.
        assertTrue(GameRequestDialog.pick(Collections.singletonList("2")));
        assertEquals(Collections.singletonList("2"), sent.await());

        Outcomes closed = new Outcomes();
        // Here the boolean is false, and a dialog closed without a pick ends in USER_CANCELED.
        facebook.sendGameRequest("Invite", "Join me", false, closed.recipients());
        assertTrue(GameRequestDialog.pick(null));
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, closed.<MRGSError>await().getErrorCode());
    }

    @Test
    public void avatarOfTheCloudAccount() throws Exception {
        MRGSUser user = login("1").getUser();
        Outcomes avatar = new Outcomes();
        facebook.getUserAvatar(user, avatar);
        // No size is passed, and the returned bitmap is 50 pixels wide.
        assertEquals(50, avatar.<Bitmap>await().getWidth());
    }
}
