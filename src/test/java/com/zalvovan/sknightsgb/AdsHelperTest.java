/*
 * Robolectric tests of AdsHelper's rewarded-video flow as the engine sees it. Each test builds
 * MainActivity and resets the shared helper's wait flags and the recorded engine calls. It then
 * drives AdsHelper and compares the ordered OnAdvertResult lines, whose CRLF-separated fields are
 * Start, Event, Success or Failed, followed by a placement or a code.
 */
package com.zalvovan.sknightsgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsHelperTest {
    private MainActivity activity;
    private GLThreadStandIn gl;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        gl = new GLThreadStandIn((CustomGLSurfaceView) activity.findViewById(R.id.gl_view));
        // The helper is one instance for the whole process: start each test with no ad open.
        ReflectionHelpers.setField(AdsHelper.getInstance(), "m_WaitClose", false);
        ReflectionHelpers.setField(AdsHelper.getInstance(), "m_WaitResult", false);
        EngineStandIn.reset();
    }

    private static String result(String text) {
        return "OnAdvertResult(" + text + ")";
    }

    // Lets the wait task finish its background part and its result reach the main thread.
    private static void idleUntilRecorded(String line) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, giving the result about ten seconds. It stops early
        // once the line appears and leaves reporting a timeout to the caller's assertion.
        for (int i = 0; i < 100 && !EngineStandIn.calls().contains(line); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theEngineShowsAnAdAndHearsEachStepAndTheReward() {
        AdsHelper.ShowAdvert("main");
        ShadowLooper.idleMainLooper();
        // After one idle of the main looper the whole ad has played: Start, the five events in
        // playback order, then Success naming the placement.
        assertEquals(Arrays.asList(result("Start\r\nmain"),
                result("Event\r\nonRewardedVideoAdOpened"), result("Event\r\nonRewardedVideoAdStarted"),
                result("Event\r\nonRewardedVideoAdEnded"), result("Event\r\nonRewardedVideoAdRewarded"),
                result("Event\r\nonRewardedVideoAdClosed"), result("Success\r\nmain")), EngineStandIn.calls());
        EngineStandIn.reset();
        // The power-saving message sent when the ad opens only waits in the renderer; it reaches
        // the engine once a frame is drawn.
        gl.drawFrame();
        assertEquals(Arrays.asList("OnGameSystemMessageStatic(PowerSavingMode, false, )"), EngineStandIn.calls());
    }

    @Test
    public void aSecondShowWhileOpenAndAFailedShowAreReportedAsFailures() {
        AdsHelper.ShowAdvert("main");
        AdsHelper.ShowAdvert("main");
        // The second show, made before the first ad closes, fails at once with code 1, recorded
        // right after the first Start.
        assertEquals(result("Failed\r\n1"), EngineStandIn.calls().get(1));
        ShadowLooper.idleMainLooper();

        EngineStandIn.reset();
        // An empty placement fails with 509. The event carries the code and message, while Failed
        // carries the code and an empty message field.
        AdsHelper.ShowAdvert("");
        ShadowLooper.idleMainLooper();
        List<String> calls = EngineStandIn.calls();
        assertEquals(result("Event\r\nonRewardedVideoAdShowFailed\r\n509\r\nShow Fail - No placement name"), calls.get(1));
        assertEquals(result("Failed\r\n509\r\n"), calls.get(2));
        // A failed show leaves no ad open, so this show starts normally, as the fourth line since
        // the reset.
        AdsHelper.ShowAdvert("main");
        assertEquals(result("Start\r\nmain"), EngineStandIn.calls().get(3));
    }

    @Test
    public void aCloseWithoutRewardFailsAfterTheWaitAndARewardDuringTheWaitSucceeds() throws Exception {
        AdsHelper ads = AdsHelper.getInstance();
        ReflectionHelpers.setField(ads, "m_WaitResult", true);
        ads.onRewardedVideoAdClosed();
        // The close alone reports nothing yet; Failed with code 0 comes only after the wait task
        // ends with no reward.
        assertFalse(EngineStandIn.calls().contains(result("Failed\r\n0")));
        idleUntilRecorded(result("Failed\r\n0"));
        assertEquals(Arrays.asList(result("Event\r\nonRewardedVideoAdClosed"), result("Failed\r\n0")), EngineStandIn.calls());

        EngineStandIn.reset();
        ReflectionHelpers.setField(ads, "m_WaitResult", true);
        ads.onRewardedVideoAdClosed();
        // A reward within the wait turns the outcome into Success for the rewarded placement,
        // bonus.
        ads.onRewardedVideoAdRewarded(new Placement("bonus"));
        idleUntilRecorded(result("Success\r\nbonus"));
        assertEquals(Arrays.asList(result("Event\r\nonRewardedVideoAdClosed"), result("Event\r\nonRewardedVideoAdRewarded"),
                result("Success\r\nbonus")), EngineStandIn.calls());
    }

    @Test
    public void availabilityFollowsTheServiceAndTheAdvertisingIdIsKept() {
        assertTrue(AdsHelper.IsAdvertAvilable());
        // After this init the test expects no ad available, and a show then reports only Failed
        // with code 1.
        IronSource.init(activity, "", IronSource.AD_UNIT.REWARDED_VIDEO);
        assertFalse(AdsHelper.IsAdvertAvilable());
        AdsHelper.ShowAdvert("main");
        assertEquals(Arrays.asList(result("Failed\r\n1")), EngineStandIn.calls());

        String id = AdsHelper.getInstance().getGAID();
        assertNotNull(id);
        assertEquals(id, AdsHelper.getInstance().getGAID());
    }
}
