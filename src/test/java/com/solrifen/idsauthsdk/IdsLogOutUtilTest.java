/*
 * Robolectric tests of IdsLogOutUtil.sendLogOut against the StandIn server. Before each test, a
 * token is obtained by signing in directly over HTTP.
 */
package com.solrifen.idsauthsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdsLogOutUtilTest {
    @Rule
    public final StandIn standIn = new StandIn();
    private String token;

    @Before
    public void signIn() throws Exception {
        // Following the auth redirect yields the default page URL, and the token is the text after
        // mobile_token=.
        token = StandIn.load(standIn.oauthUrl + "/mobile/auth?appId=app1").split("mobile_token=")[1];
    }

    @Test
    public void logOutEndsTheTokenAndAnUnknownTokenGetsTheFailureBody() throws Exception {
        List<String> answers = new ArrayList<>();
        new IdsLogOutUtil().sendLogOut(standIn.oauthUrl, "app1", token, answers::add);
        // The test waits for each answer before the next call, so the order is fixed. The first
        // logout removes the token, so the second gets the 401 body.
        StandIn.idleUntil(() -> answers.size() == 1);
        new IdsLogOutUtil().sendLogOut(standIn.oauthUrl, "app1", token, answers::add);
        StandIn.idleUntil(() -> answers.size() == 2);

        assertEquals(List.of("logged out", "unknown token"), answers);
    }

    @Test
    public void aNullListenerStillLogsOut() throws Exception {
        new IdsLogOutUtil().sendLogOut(standIn.oauthUrl, "app1", token, null);
        String profile = standIn.oauthUrl + "/mobile/userProfile";
        // The profile post runs on every check, and a 401 shows that the logout reached the
        // server.
        StandIn.idleUntil(() -> StandIn.post(profile, "appId=app1&token=" + token) == 401);
        Thread.sleep(200); // the response then reaches the main looper, which must skip the listener
        // Idling runs the posted response handling, so any call on the null listener would fail
        // the test here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(401, StandIn.post(profile, "appId=app1&token=" + token));
    }
}
