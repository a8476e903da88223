/*
 * Checks GooglePlayGameService after signing in through GooglePlus.authenticate. Each test gets a
 * fresh singleton and a unique account id whose profile, leaderboard players and events come from
 * TestData. Client actions are observed as log lines under each client's tag, filtered to the
 * current account. Results meant for the game are read from EngineStandIn after gl.drawFrame.
 * Nothing is done unless the account is signed in.
 */
package com.zalvovan.sknightsgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalvovan.GooglePlus;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGameServiceTest {
    /**
     * This is the leaderboard id that appears in the expected submitScore lines.
     */
    private static final String LEADERBOARD = "CgkIqdaq9akZEAIQFA";
    /**
     * This static counter gives each test in the run its own account id, so state kept for earlier
     * accounts cannot leak into later assertions.
     */
    private static int accounts = 0;
    private MainActivity activity;
    private GLThreadStandIn gl;
    private GooglePlayGameService service;
    private String accountId;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        gl = new GLThreadStandIn((CustomGLSurfaceView) activity.findViewById(R.id.gl_view));
        // Clearing the private s_Instance makes getInstance build a new service for this test.
        ReflectionHelpers.setStaticField(GooglePlayGameService.class, "s_Instance", null);
        service = GooglePlayGameService.getInstance();
        // A new account each test: the stand-in keeps every account's state in memory.
        accountId = "g-test-" + (++accounts);
        // TestData turns the single quotes into double quotes before writing the JSON.
        TestData.use("{'google':{'id':'" + accountId + "','name':'Me','imageUrl':'https://images.example/me.png','level':3,'xp':40},"
                + "'leaderboardPlayers':[{'id':'o1','name':'Olga','level':9,'xp':900,'score':2000},"
                + "{'id':'o2','name':'Oren','level':2,'xp':20,'score':100}],"
                + "'events':[{'id':'e1','name':'Run','description':'Run far','value':4},{'id':'e2','name':'Jump','description':'Jump high','value':0}]}");
        EngineStandIn.reset();
    }

    @After
    public void tearDown() {
        TestData.clear();
    }

    /**
     * The result is read right after authenticate returns, so this helper only works when the
     * listener is called synchronously; otherwise it returns null.
     */
    private static Result authenticate() {
        final Result[] result = new Result[1];
        GooglePlus.authenticate(new GooglePlus.AuthenticateListener() {
            @Override
            public void onAuthenticated(Result r) {
                result[0] = r;
            }
        });
        return result[0];
    }

    private List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only lines naming this test's account are kept, which excludes lines about the
            // accounts of other tests.
            if (item.msg.contains(accountId)) messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void withoutSignInNothingIsDoneAndAFailedAuthenticateSignsOut() {
        assertTrue(authenticate().isSuccess());
        // With empty data the next authentication fails and signs the earlier account out.
        TestData.use("{}");
        Result failed = authenticate();
        assertEquals(65539, failed.getCode());
        assertFalse(GooglePlayGameService.IsSignIn());
        assertNull(GooglePlayGameService.GetAchievementClient());
        assertNull(GooglePlayGameService.GetLeaderboardsClient());
        assertNull(GooglePlayGameService.GetEventsClient());
        assertNull(GooglePlayGameService.GetPlayersClient());
        assertNull(GooglePlayGameService.GetIdToken());

        // Every call below requires a signed-in account. The assertions check that none of them
        // reaches the engine, starts an activity or writes a client log line.
        service.unlockAchievement("a1");
        service.ReportLeaderboard(10);
        service.ReportLeaderboardAddScore(10);
        service.RequestLeaderBoardInfo();
        service.submitEvent("e1", 1);
        service.retrievingQuests();
        service.showLeaderboard();
        service.showAchievement();
        gl.drawFrame();
        assertEquals(0, EngineStandIn.calls().size());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, logs("AchievementsClient").size() + logs("LeaderboardsClient").size());
    }

    @Test
    public void achievementsChangeTheAccountsStateAndTheScreenOpens() {
        assertTrue(authenticate().isSuccess());
        // Revealing after an unlock keeps the achievement unlocked. Setting a2 to 3 steps after 5
        // leaves it at 5, so steps never go back down.
        service.revealAchievement("a1");
        service.unlockAchievement("a1");
        service.revealAchievement("a1");
        service.incrementAchievement("a2", 2);
        service.setStepsAchievement("a2", 5);
        service.setStepsAchievement("a2", 3);
        assertEquals(Arrays.asList(accountId + "/a1: revealed, 0 steps", accountId + "/a1: unlocked, 0 steps",
                accountId + "/a1: unlocked, 0 steps", accountId + "/a2: hidden, 2 steps",
                accountId + "/a2: hidden, 5 steps", accountId + "/a2: hidden, 5 steps"), logs("AchievementsClient"));

        service.showAchievement();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", started.intent.getAction());
        assertEquals(0, started.requestCode);
    }

    @Test
    public void leaderboardScoresAreSubmittedFromTheKnownOrLoadedBase() {
        assertTrue(authenticate().isSuccess());
        GooglePlayGameService.GetLeaderboardsClient().submitScore(LEADERBOARD, 1200);
        // Added scores build on the last submitted score: 1200 + 50 = 1250, then + 10 = 1260. The
        // −5000 call writes no line, so the list goes straight from 1260 to the 300 that
        // ReportLeaderboard submits as is.
        service.ReportLeaderboardAddScore(50);
        service.ReportLeaderboardAddScore(10);
        service.ReportLeaderboardAddScore(-5000);
        service.ReportLeaderboard(300);
        String prefix = "submitScore " + LEADERBOARD + " ";
        String suffix = " for " + accountId;
        assertEquals(Arrays.asList(prefix + 1200 + suffix, prefix + 1250 + suffix, prefix + 1260 + suffix,
                prefix + 300 + suffix), logs("LeaderboardsClient"));

        service.showLeaderboard();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", started.intent.getAction());
        assertEquals(0, started.requestCode);
    }

    @Test
    public void leaderboardInfoReachesTheGameEightStringsAScore() {
        assertTrue(authenticate().isSuccess());
        service.ReportLeaderboard(500);
        service.RequestLeaderBoardInfo();
        gl.drawFrame();
        List<String> calls = EngineStandIn.calls();
        assertEquals(1, calls.size());
        String info = calls.get(0);
        // Three players are listed, eight strings each: image URL, level, xp, id, name, rank,
        // score and a last field. Ranks follow score: Olga with 2000 is 1, this account with 500
        // is 2, Oren with 100 is 3. The account's last field lies between the two checked parts
        // and is not compared.
        assertTrue(info, info.startsWith("OnGameSystemMessageManyValueStatic(LeaderBoardInfo, 3, ["
                + ", 9, 900, o1, Olga, 1, 2000, 0, "
                + "https://images.example/me.png, 3, 40, " + accountId + ", Me, 2, 500, "));
        assertTrue(info, info.endsWith(", , 2, 20, o2, Oren, 3, 100, 0])"));
    }

    @Test
    public void eventsAreIncrementedAndTheQuestListReachesTheGame() {
        assertTrue(authenticate().isSuccess());
        // Event e2 starts at 0, so 0 + 2 + 1 gives 3. The quest list sends four strings per event:
        // id, name, description and value.
        service.submitEvent("e2", 2);
        service.submitEvent("e2", 1);
        service.retrievingQuests();
        gl.drawFrame();
        assertEquals(Arrays.asList("OnGameSystemMessageManyValueStatic(PGSQuestList, 2, "
                + "[e1, Run, Run far, 4, e2, Jump, Jump high, 3])"), EngineStandIn.calls());
    }

    @Test
    public void theSignedInAccountAndItsTokenAreAnswered() {
        assertTrue(authenticate().isSuccess());
        assertTrue(GooglePlayGameService.IsSignIn());
        assertEquals(accountId, GooglePlayGameService.GetSignInAccount().getId());
        assertNotNull(GooglePlayGameService.GetIdToken());
        assertEquals(GooglePlayGameService.GetSignInAccount().getIdToken(), GooglePlayGameService.GetIdToken());
    }
}
