/*
 * Drives the sign-in object that MainActivity publishes in sZalvovanAuth, using account and
 * binding data from TestData. What the game is told is read as "msg, key, value" strings by
 * drawing a frame. The Google account-mapping tests start AuthServerStandIn and point
 * GoogleAccountMapper at it. They then poll, because the mapping answer comes back asynchronously
 * through the main looper. The counter n keeps each test's ids apart.
 */
package com.zalvovan.sknightsgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.zalvovan.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZalvovanAuthTest {
    private static int tests = 0;
    private MainActivity activity;
    private GLThreadStandIn gl;
    private ZalvovanAuth auth;
    private AuthServerStandIn server;
    // Ids of this test's own: the sign-in stand-in keeps every binding in memory, like its server.
    private String n;

    @Before
    public void setUp() {
        // n grows with each test, so ids such as g-3 or P-OLD-3 are new to the in-memory bindings.
        n = Integer.toString(++tests);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Android id appears as the second value of every CheckResetMarathon message below.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        gl = new GLThreadStandIn((CustomGLSurfaceView) activity.findViewById(R.id.gl_view));
        auth = MainActivity.sZalvovanAuth;
        EngineStandIn.reset();
    }

    @After
    public void tearDown() {
        // Only the mapping tests start a server.
        if (server != null) server.stop();
        TestData.clear();
    }

    // The data's Google account g-<n> is bound to player P-OLD-<n>, the profile's game scope key,
    // which the auth server maps to P-A-<n>; it maps the plus scope key g-<n> to P-OLD-<n>.
    private void usedGoogleAccount(String extra) {
        // extra is spliced in before the closing brace, so it must begin with a comma.
        TestData.use("{'google':{'id':'g-" + n + "','name':'Me'},"
                + "'bindings':[{'channel':'GooglePlus','account':'g-" + n + "','player':'P-OLD-" + n + "'}],"
                + "'authServer':{'P-OLD-" + n + "':'P-A-" + n + "','g-" + n + "':'P-OLD-" + n + "'}" + extra + "}");
    }

    private void startAuthServer() throws Exception {
        server = new AuthServerStandIn();
        // The mapper sends its requests to the local server, so this must happen before
        // authenticateGoogle.
        GoogleAccountMapper.setDomain(server.url());
    }

    // The system messages the engine has received since the last call, as "msg, key, value".
    private List<String> messages() {
        gl.drawFrame();
        List<String> messages = new ArrayList<String>();
        for (String call : EngineStandIn.calls()) {
            // The part between the first '(' and the closing ')' is kept. For example,
            // "OnGameSystemMessageStatic(SignInComplete, true, 0)" becomes "SignInComplete, true,
            // 0".
            if (call.startsWith("OnGameSystemMessage")) messages.add(call.substring(call.indexOf('(') + 1, call.length() - 1));
        }
        EngineStandIn.reset();
        return messages;
    }

    // Waits for the mapping request to come back from the auth server.
    private List<String> messagesOnceReceived(String message) throws InterruptedException {
        List<String> messages = new ArrayList<String>();
        // This polls for at most 200 × 50 ms = 10 seconds. It idles the main looper each round so
        // that posted callbacks run, and returns what it collected even if the message never came.
        for (int i = 0; i < 200 && !messages.contains(message); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            messages.addAll(messages());
        }
        return messages;
    }

    // Connects the used Google account with differing keys, so the auth server's verification
    // asks the game to choose; gives the messages up to that request.
    private List<String> askForTheAccountChoice() throws Exception {
        usedGoogleAccount("");
        startAuthServer();
        auth.InitZalvovan(false);
        // The sign-in message from InitZalvovan is discarded here.
        messages();
        auth.authenticateGoogle();
        return messagesOnceReceived("AccountNameAndLevelReqForGoogle, P-A-" + n + ", P-OLD-" + n);
    }

    private String player() {
        return auth.getPlayerID();
    }

    @Test
    public void signInTellsTheGameAndAnEarlierSuccessIsReplayed() {
        auth.InitZalvovan(false);
        // The first sign-in reports 0 as its value. SignIn(false) replays the earlier success with
        // an empty value, while SignIn(true) reports 0 again.
        assertEquals(Arrays.asList("SignInComplete, true, 0"), messages());
        assertTrue(player().startsWith("P-"));
        auth.SignIn(false);
        assertEquals(Arrays.asList("SignInComplete, true, "), messages());
        auth.SignIn(true);
        assertEquals(Arrays.asList("SignInComplete, true, 0"), messages());
    }

    @Test
    public void connectingAFreeGoogleAccountEndsTheLoginOrOpensTheResult() {
        TestData.use("{'google':{'id':'g-" + n + "','name':'Me'}}");
        auth.InitZalvovan(false);
        messages();
        auth.authenticateGoogle();
        // The first connection of an unbound account ends the login process and loads the current
        // player.
        assertEquals(Arrays.asList("SocialLoginOK, GooglePlus, true", "LoginProcessEnd, 0, ",
                "CheckResetMarathon, android-1, " + player()), messages());
        auth.authenticateGoogle();
        // A second connection happens after the login has ended, so it refreshes contents and
        // opens the connect result screen instead.
        assertEquals(Arrays.asList("SocialLoginOK, GooglePlus, true", "UpdateContents, , ",
                "OpenSocialConnectResultUI, connect, GooglePlus", "CheckResetMarathon, android-1, " + player()), messages());
    }

    @Test
    public void aUsedGoogleAccountWithEqualKeysOrACompletedMappingLoadsTheBoundPlayer() {
        // The Google id is the bound player's id, so the two scope keys are equal.
        TestData.use("{'google':{'id':'P-OLD-" + n + "','name':'Me'},"
                + "'bindings':[{'channel':'GooglePlus','account':'P-OLD-" + n + "','player':'P-OLD-" + n + "'}]}");
        auth.InitZalvovan(false);
        messages();
        auth.authenticateGoogle();
        // With equal keys the bound player loads at once and the mapping is recorded as completed.
        // A second connection does the same.
        assertEquals(Arrays.asList("CheckResetMarathon, android-1, P-OLD-" + n), messages());
        assertTrue(GoogleAccountMapper.IsAccountMappingCompleted("P-OLD-" + n));
        auth.authenticateGoogle();
        assertEquals(Arrays.asList("CheckResetMarathon, android-1, P-OLD-" + n), messages());
    }

    @Test
    public void differingKeysAreVerifiedAndTheGameScopePlayerIsMappedAndLoaded() throws Exception {
        assertEquals(Arrays.asList("AccountNameAndLevelReqForGoogle, P-A-" + n + ", P-OLD-" + n), askForTheAccountChoice());

        // Choosing with these arguments makes the server map P-OLD to P-A and shows the success
        // popup. Step 2 then loads the bound player.
        auth.SelectAccountNameAndLevel(2, 0, "P-A-" + n, "P-OLD-" + n);
        assertEquals(Arrays.asList("ShowSuccessAccountPopup, , "), messagesOnceReceived("ShowSuccessAccountPopup, , "));
        assertTrue(GoogleAccountMapper.IsAccountMappingCompleted("P-OLD-" + n));
        assertEquals("P-A-" + n, server.playerOf("P-OLD-" + n));
        auth.MoveGoogleAccountMappingStep(2);
        assertEquals(Arrays.asList("CheckResetMarathon, android-1, P-OLD-" + n), messages());
    }

    @Test
    public void aTargetOtherThanTheGameScopePlayerDisconnectsAndAuthenticatesAgain() throws Exception {
        askForTheAccountChoice();
        // Step 1 also maps successfully, but step 2 then disconnects the Google channel before the
        // bound player loads.
        auth.MoveGoogleAccountMappingStep(1);
        messagesOnceReceived("ShowSuccessAccountPopup, , ");
        auth.MoveGoogleAccountMappingStep(2);
        // The Google account comes back bound to the chosen plus-scope player, who loads.
        assertEquals(Arrays.asList("SocialLoginOK, GooglePlus, false", "CheckResetMarathon, android-1, P-OLD-" + n), messages());
    }

    @Test
    public void mappingHttpErrorsShowTheFirstThenTheFinalFailure() throws Exception {
        askForTheAccountChoice();
        // Three failures are queued for the mapping requests. The first choice shows the
        // first-failure popup and the second choice shows the final one.
        for (int i = 0; i < 3; i++) server.failNext(500, "Internal Server Error");
        auth.SelectAccountNameAndLevel(2, 0, "P-A-" + n, "P-OLD-" + n);
        assertEquals(Arrays.asList("ShowFirstAPIFailurePopup, , "), messagesOnceReceived("ShowFirstAPIFailurePopup, , "));
        auth.SelectAccountNameAndLevel(2, 0, "P-A-" + n, "P-OLD-" + n);
        assertEquals(Arrays.asList("ShowFinalAPIFailurePopup, , "), messagesOnceReceived("ShowFinalAPIFailurePopup, , "));
        // With no choice shown, the bound player loads.
        String load = "CheckResetMarathon, android-1, P-OLD-" + n;
        auth.SelectAccountNameAndLevel(0, 0, null, null);
        assertEquals(Arrays.asList(load), messagesOnceReceived(load));
        // Loading after a failed mapping does not mark it as completed.
        assertFalse(GoogleAccountMapper.IsAccountMappingCompleted("P-OLD-" + n));
    }

    @Test
    public void withMappingDisabledAUsedAccountLoadsItsPlayer() {
        usedGoogleAccount("");
        // With mapping off, the used account loads its bound player without asking the game to
        // choose.
        auth.SetEnabledGoogleAccountMapping(false);
        auth.InitZalvovan(false);
        messages();
        auth.authenticateGoogle();
        assertEquals(Arrays.asList("CheckResetMarathon, android-1, P-OLD-" + n), messages());
    }

    @Test
    public void aNewChannelIdLoadsTheOptionsPlayer() {
        TestData.use("{'google':{'id':'g-" + n + "'}}");
        auth.InitZalvovan(false);
        auth.authenticateGoogle();
        messages();
        TestData.use("{'google':{'id':'g2-" + n + "'}}");
        auth.authenticateGoogle();
        // The second id is new, and the player loaded for it is the one held at index 1 of
        // optionArray, not the current one.
        String optionPlayer = auth.optionArray.get(1).getPlayerID();
        assertNotEquals(player(), optionPlayer);
        assertEquals(Arrays.asList("CheckResetMarathon, android-1, " + optionPlayer), messages());
    }

    @Test
    public void choosingTheBoundPlayerSwitchesAndCancelDuringLoginOpensTheCancelUI() {
        usedGoogleAccount(",'facebook':{'id':'f-" + n + "','name':'Fay'}");
        auth.SetEnabledGoogleAccountMapping(false);
        auth.InitZalvovan(false);
        auth.authenticateGoogle();
        messages();
        // Answering 0 while the login is still in progress opens the cancel screen.
        auth.ReceiveAccountNameAndLevel(0);
        assertEquals(Arrays.asList("OpenAutoConnectCancelUI, , "), messages());

        // A connected Facebook account ends the login process.
        auth.connectToChannel("Facebook");
        auth.authenticateGoogle();
        messages();
        auth.ReceiveAccountNameAndLevel(1);
        // Choosing the bound player switches to it: the game is told the change started and ended,
        // disconnects, reports each channel as logged out, then reports Google connected and the
        // player becomes P-OLD.
        assertEquals(Arrays.asList("SocialLoginChangeStart, GooglePlus, P-OLD-" + n, "SocialLoginChangeEnd, GooglePlus, P-OLD-" + n,
                "DisconnectGameServer, , ", "GoBackToKakaoLogin, , ", "SocialLoginOK, Facebook, false",
                "SocialLoginOK, AppleGameCenter, false", "SocialLoginOK, GooglePlus, false", "SocialLoginOK, EveryZalvovan, false",
                "SocialLoginOK, GooglePlus, true", "UpdateContents, , ", "OpenSocialConnectResultUI, connect, GooglePlus"), messages());
        assertEquals("P-OLD-" + n, player());
    }

    @Test
    public void disconnectingTellsTheGameAndAFailedDisconnectClosesTheWait() {
        TestData.use("{'google':{'id':'g-" + n + "'}}");
        auth.InitZalvovan(false);
        auth.authenticateGoogle();
        messages();
        auth.DisconnectFromChannel("GooglePlus");
        // Disconnecting a connected channel reports it as logged out and opens the disconnect
        // result screen.
        assertEquals(Arrays.asList("SocialLoginOK, GooglePlus, false", "UpdateContents, , ",
                "OpenSocialConnectResultUI, disconnect, GooglePlus"), messages());
        // A second disconnect of the now unconnected channel fails, and the game only closes its
        // waiting popup.
        auth.DisconnectFromChannel("GooglePlus");
        assertEquals(Arrays.asList("CloseWaitingNativePopup, , "), messages());
    }

    private static int requestProfilesCalls() {
        // Each profile request writes one line under the Facebook tag, so this counts requests.
        return ShadowLog.getLogsForTag("Facebook").size();
    }

    @Test
    public void facebookLoadsMyProfileAndTheFriendsInBatchesOfFifty() {
        StringBuilder friends = new StringBuilder();
        // This builds 120 friends with ids f-n-0 to f-n-119. Only f-n-7 and f-n-119 are bound to
        // players.
        for (int i = 0; i < 120; i++) friends.append(i == 0 ? "" : ",").append("{'id':'f-" + n + "-" + i + "','name':'Friend " + i + "'}");
        TestData.use("{'facebook':{'id':'f-" + n + "','name':'Fay','friends':[" + friends + "]},"
                + "'bindings':[{'channel':'Facebook','account':'f-" + n + "-7','player':'P-7'},"
                + "{'channel':'Facebook','account':'f-" + n + "-119','player':'P-119'}]}");
        auth.InitZalvovan(false);
        messages();
        auth.connectToChannel("Facebook");
        // One request for the user's own profile plus friend batches of 50 + 50 + 20 gives four
        // requests.
        assertEquals(4, requestProfilesCalls());
        List<String> messages = messages();
        String me = "[" + player() + ", f-" + n + ", Fay, https://graph.facebook.com/f-" + n + "/picture?type=large, "
                + "https://graph.facebook.com/f-" + n + "/picture?type=small, Facebook]";
        // A frame delivers the single-value messages before the many-value ones.
        assertEquals(Arrays.asList("SocialLoginOK, Facebook, true", "KakaoUserDataOK, , ", "KakaoFriendsDataOK, , ",
                "KakaoAppFriendList, End, ", "LoginProcessEnd, 0, ", "CheckResetMarathon, android-1, " + player(), "UserData, , " + me), messages.subList(0, 7));
        // Only the two bound friends are reported, in the order they appear in the list, each
        // followed by its channel name.
        assertTrue(messages.get(7), messages.get(7).startsWith("FriendsData, 2, [P-7, f-" + n + "-7, Friend 7, "));
        assertTrue(messages.get(7), messages.get(7).contains(", Facebook, P-119, f-" + n + "-119, Friend 119, "));

        TestData.use("{'facebook':{'id':'f-" + n + "','name':'Fay'}}");
        // A reload with no friends reports only the end of the friend list.
        auth.requestFriendProfile("Facebook");
        assertEquals(Arrays.asList("KakaoAppFriendList, End, "), messages());
    }

    @Test
    public void aSecondFacebookAccountGetsItsOwnPlayer() {
        TestData.use("{'facebook':{'id':'fa-" + n + "','name':'Ann'}}");
        auth.InitZalvovan(false);
        auth.connectToChannel("Facebook");
        messages();
        TestData.use("{'facebook':{'id':'fb-" + n + "','name':'Ben'},"
                + "'bindings':[{'channel':'Facebook','account':'fb-" + n + "','player':'P-B-" + n + "'}]}");
        // A channel name from the engine is not the interned literal.
        auth.connectToChannel(new String("Facebook"));
        // Answering 1 picks the player bound to the second account and sends its profile to the
        // game.
        auth.ReceiveAccountNameAndLevel(1);
        List<String> messages = messages();
        assertEquals("P-B-" + n, player());
        assertTrue(messages.toString(), messages.contains("UserData, , [P-B-" + n + ", fb-" + n + ", Ben, "
                + "https://graph.facebook.com/fb-" + n + "/picture?type=large, https://graph.facebook.com/fb-" + n + "/picture?type=small, Facebook]"));
    }

    @Test
    public void authenticationAndConnectionFailuresShowTheirUI() {
        TestData.use("{'everyZalvovan':{'id':'e-" + n + "'}}");
        auth.InitZalvovan(false);
        messages();
        auth.authenticateGoogle();
        ShadowLooper.idleMainLooper();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The failure notice shows the error code, and the same code reaches the game in the
        // Google login failure message.
        assertTrue(shadowOf(notice).getMessage().toString().endsWith("( code : 65539 )"));
        assertEquals(Arrays.asList("OpenAutoConnectCancelUI, , ", "OpenGoogleLoginFailUI, GooglePlus, 65539"), messages());
        auth.connectToChannel("Facebook");
        // The data has no Facebook account, so the connection fails.
        assertEquals(Arrays.asList("OpenLoginFailUI, , "), messages());
        // The device has no account on an unknown channel either.
        auth.connectToChannel("KakaoTalk");
        assertEquals(Arrays.asList("OpenLoginFailUI, , "), messages());
    }

    @Test
    public void invitingFacebookFriendsNeedsAFacebookUser() {
        TestData.use("{}");
        auth.requestInviteFriends("Facebook", "Join me", "https://example.invalid/");
        // With no Facebook user, no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestData.use("{'facebook':{'id':'f-" + n + "'}}");
        auth.requestInviteFriends("Facebook", "Join me", "https://example.invalid/");
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, invite.getAction());
        // With a user, the invite opens the app link as a view intent.
        assertEquals("https://fb.me/APP_LINK_ID", invite.getDataString());
    }

    private GoogleAccountMapper.MappingVerificationResult verify() throws InterruptedException {
        final GoogleAccountMapper.MappingVerificationResult[] result = new GoogleAccountMapper.MappingVerificationResult[1];
        // The fixed arguments differ in their first two player ids, so the server is asked to
        // verify a mapping.
        GoogleAccountMapper.verifyPlayerIdMapping("android-1", "P-1", "P-2", "token", "g-1", "P-2", "GooglePlus",
                new Result(327682, "used"), new GoogleAccountMapper.VerifyPlayerIdMappingListener() {
                    @Override
                    public void onVerify(GoogleAccountMapper.MappingVerificationResult r, GoogleAccountMapper.MappingValues values) {
                        result[0] = r;
                    }
                });
        // This polls for up to 10 seconds, idling the main looper so that the listener can run. It
        // returns null if no result came.
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return result[0];
    }

    @Test
    public void mapperErrorPathsAndTheFinalCompletionFlag() throws Exception {
        TestData.use("{}");
        startAuthServer();
        server.failNext(500, "Internal Server Error");
        GoogleAccountMapper.MappingVerificationResult result = verify();
        // A 500 answer gives HTTP_ERROR and carries the status code as its error.
        assertEquals(GoogleAccountMapper.MappingVerificationResult.HTTP_ERROR, result.getCode());
        assertEquals(500, result.getError());
        server.failNext(200, "<html>not json</html>");
        // A 200 answer whose body is not JSON gives INTERNAL_EXCEPTION. The next request, with no
        // failure queued, completes.
        assertEquals(GoogleAccountMapper.MappingVerificationResult.INTERNAL_EXCEPTION, verify().getCode());
        assertEquals(GoogleAccountMapper.MappingVerificationResult.COMPLETE, verify().getCode());

        // Once a key is marked completed, a later false does not clear it.
        GoogleAccountMapper.SetCompletedAccountMapping("key-" + n, true);
        GoogleAccountMapper.SetCompletedAccountMapping("key-" + n, false);
        assertTrue(GoogleAccountMapper.IsAccountMappingCompleted("key-" + n));
    }
}
