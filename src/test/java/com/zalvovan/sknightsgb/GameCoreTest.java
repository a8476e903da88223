/*
 * Runs MainActivity under Robolectric and checks how its view and helpers feed the native engine.
 * The gl object drives the view's GL-thread callbacks: surface created, surface changed and frame
 * drawn. EngineStandIn records each engine call as a string, which the tests compare. Touches and
 * system messages are queued and only reach the engine on the next drawFrame. Other tests cover
 * asset unpacking, the text-input box, pause and resume, cookie removal and AssetCopier failures.
 */
package com.zalvovan.sknightsgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameCoreTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CustomGLSurfaceView view;
    private GLThreadStandIn gl;

    @Before
    public void setUp() {
        // Calls are cleared both before and after building the activity, so each test starts with
        // an empty list even though the activity's startup reaches the engine.
        EngineStandIn.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = (CustomGLSurfaceView) activity.findViewById(R.id.gl_view);
        gl = new GLThreadStandIn(view);
        EngineStandIn.reset();
    }

    /**
     * The first surfaceCreated initializes the engine. Clearing afterwards leaves only the calls a
     * test makes later.
     */
    private void startEngine() {
        gl.surfaceCreated("Vendor", "Renderer");
        EngineStandIn.reset();
    }

    private static MotionEvent touch(int action, float x, float y) {
        // The arguments are MotionEvent.obtain(downTime, eventTime, action, x, y, metaState) for a
        // single pointer.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void startCopiesAndUnzipsTheAssetsAndGivesTheViewItsEditText() {
        assertEquals(activity.getFilesDir().getAbsolutePath(), MainActivity.workingdir);
        // Startup copies data.zip into the files directory, unpacks it into data/ and deletes the
        // archive.
        assertTrue(new File(MainActivity.workingdir, "data/readme.txt").isFile());
        assertFalse(new File(MainActivity.workingdir, "data.zip").exists());
        // mEditText is private, so it is read by reflection. The view holds the layout's
        // text_input box, which stays hidden until the keyboard is opened.
        EditText edit = ReflectionHelpers.getField(view, "mEditText");
        assertEquals(activity.findViewById(R.id.text_input), edit);
        assertEquals(View.INVISIBLE, edit.getVisibility());
    }

    @Test
    public void glLifecycleInitializesOnceResizesLandscapeAndRendersElapsedTime() {
        gl.surfaceCreated("Vendor", "Renderer");
        List<String> calls = EngineStandIn.calls();
        // The first surface initializes the game with a 0 by 0 size and the working directory,
        // then sends the external storage path as a system message.
        assertEquals("InitializeGame(0, 0, " + MainActivity.workingdir + ")", calls.get(0));
        assertTrue(calls.get(1).startsWith("OnGameSystemMessageStatic(ExternalStoragePath, , "));
        assertTrue(MainActivity.prefs.getBoolean("useMultiSampling", true));

        EngineStandIn.reset();
        // A second surfaceCreated reports a recreated context instead of initializing again. A
        // Broadcom "VideoCore IV HW" renderer turns the useMultiSampling preference off.
        gl.surfaceCreated("Broadcom", "VideoCore IV HW");
        // The portrait size 1080x1920 reaches the engine as (1920, 1080), with width and height
        // swapped to landscape.
        gl.surfaceChanged(1080, 1920);
        assertEquals(Arrays.asList("OnGameGLContextRecreated()", "OnGameScreenResize(1920, 1080)"), EngineStandIn.calls());
        assertFalse(MainActivity.prefs.getBoolean("useMultiSampling", true));
        // Even after SetMultiSampling(1), a PowerVR surface leaves the preference reading false,
        // and a view built afterwards starts with its useMultisampling field false.
        MainActivity.SetMultiSampling(1);
        gl.surfaceCreated("Imagination Technologies", "PowerVR");
        assertFalse(MainActivity.prefs.getBoolean("useMultiSampling", true));
        CustomGLSurfaceView next = new CustomGLSurfaceView(activity, null);
        assertFalse((Boolean) ReflectionHelpers.getField(next, "useMultisampling"));

        // "next" replaced the static view; frames go through this activity's view.
        EngineStandIn.reset();
        // The first frame reports 0.0 seconds and the next one 16 ms / 1000 = 0.016. After
        // PauseFrameTime, the 16 ms that pass are not counted, so the frame reports 0.0.
        gl.drawFrame();
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        gl.drawFrame();
        view.PauseFrameTime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        gl.drawFrame();
        assertEquals(Arrays.asList("RenderGame(0.0)", "RenderGame(0.016)", "RenderGame(0.0)"), EngineStandIn.calls());
    }

    @Test
    public void touchesReachTheEngineOnTheNextFrameOnlyWhileItRuns() {
        // Before the engine starts, neither the touch nor the frame reaches it; not even
        // RenderGame is called.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        gl.drawFrame();
        assertEquals(0, EngineStandIn.calls().size());

        startEngine();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 15, 22));
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 16, 25));
        // Touches wait in the view's queue until the next frame.
        assertEquals(0, EngineStandIn.calls().size());
        gl.drawFrame();
        // The action codes are 0 for down, 2 for move and 1 for the cancel. The last two numbers
        // are the movement since the previous point: (15−10, 22−20) = (5, 2), then (16−15, 25−22)
        // = (1, 3). Queued touches are delivered before RenderGame.
        assertEquals(Arrays.asList("OnTouchEvent(0, 10.0, 20.0, 0.0, 0.0)", "OnTouchEvent(2, 15.0, 22.0, 5.0, 2.0)",
                "OnTouchEvent(1, 16.0, 25.0, 1.0, 3.0)", "RenderGame(0.0)"), EngineStandIn.calls());

        EngineStandIn.reset();
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = 1; coords[0].y = 2; coords[1].x = 3; coords[1].y = 4;
        // This is a two-pointer ACTION_MOVE with ids 0 and 1 at (1, 2) and (3, 4).
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        gl.drawFrame();
        // The lists are the ids, the per-pointer actions, the xs, the ys and two movement lists.
        // On the first two-finger move the movement lists equal the positions.
        assertEquals("OnTouchEvent2([0, 1], [2, 2], [1.0, 3.0], [2.0, 4.0], [1.0, 3.0], [2.0, 4.0])", EngineStandIn.calls().get(0));
        // The next two-finger move reports each finger's movement since the last one.
        EngineStandIn.reset();
        coords[0].x = 2; coords[0].y = 5; coords[1].x = 6; coords[1].y = 7;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        gl.drawFrame();
        // x moves by 2−1 = 1 and 6−3 = 3, and y moves by 5−2 = 3 and 7−4 = 3.
        assertEquals("OnTouchEvent2([0, 1], [2, 2], [2.0, 6.0], [5.0, 7.0], [1.0, 3.0], [3.0, 3.0])", EngineStandIn.calls().get(0));

        assertFalse(view.IsGameFinalized());
        // SignalFinalizeGame takes effect on the next frame. After that, touches and frames no
        // longer produce any engine call.
        view.SignalFinalizeGame();
        gl.drawFrame();
        assertTrue(view.IsGameFinalized());
        EngineStandIn.reset();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        gl.drawFrame();
        assertEquals(0, EngineStandIn.calls().size());
    }

    @Test
    public void systemMessagesReachTheEngineOnTheNextFrameEvenBeforeInitialization() {
        // A null key is passed on as an empty string.
        MainActivity.PushSystemMessage("Hello", null, "v");
        // A message with an empty name is dropped, so only two calls arrive.
        MainActivity.PushSystemMessage("", "k", "v");
        MainActivity.PushSystemMessageManyValue("Many", "2", new ArrayList<String>(Arrays.asList("a", "b")));
        // Messages pushed before the engine is initialized are held and delivered on the next
        // frame.
        assertEquals(0, EngineStandIn.calls().size());
        gl.drawFrame();
        assertEquals(Arrays.asList("OnGameSystemMessageStatic(Hello, , v)", "OnGameSystemMessageManyValueStatic(Many, 2, [a, b])"),
                EngineStandIn.calls());
    }

    @Test
    public void textInputTypesIntoTheEngineAndClosingPutsTheLayoutBack() throws Exception {
        EditText edit = (EditText) activity.findViewById(R.id.text_input);
        View content = activity.findViewById(android.R.id.content);
        CustomGLSurfaceView.openIMEKeyboard(0);
        // Opening the keyboard is posted to the main looper, so the looper must run before the box
        // becomes visible.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, edit.getVisibility());
        CustomGLSurfaceView.setEnteredText("abc");
        ShadowLooper.idleMainLooper();
        // Each typed character becomes its own nativeInsertText call. This waits for queued
        // GL-thread work before reading the engine's text.
        gl.awaitQueuedEvents();
        assertEquals("abc", EngineStandIn.contentText());
        assertTrue(EngineStandIn.calls().containsAll(Arrays.asList("nativeInsertText(a)", "nativeInsertText(b)", "nativeInsertText(c)")));

        // moveLayout(300) shifts the content view up by 300 pixels. Closing the keyboard hides the
        // box and puts the offset back to 0.
        activity.moveLayout(300);
        assertEquals(-300f, content.getTranslationY(), 0);
        CustomGLSurfaceView.closeIMEKeyboard(0);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, edit.getVisibility());
        assertEquals(0f, content.getTranslationY(), 0);
    }

    @Test
    public void pauseAndResumeReachTheEngine() {
        // Pausing and resuming the activity forwards, in order, one call each to the engine.
        controller.pause();
        controller.resume();
        assertEquals(Arrays.asList("nativeOnPause()", "nativeOnResume()"), EngineStandIn.calls());
    }

    @Test
    public void deleteSecureCookieExpiresTheTokensForTheFourSites() {
        CookieManager cm = CookieManager.getInstance();
        String[] sites = { "https://portal-one.example", "https://.portal-one.example",
                "https://portal-two.example", "https://.portal-two.example" };
        for (String site : sites) {
            cm.setCookie(site, "SecureToken=abc; Secure;");
            cm.setCookie(site, "NM_SecureToken=def; Secure;");
            cm.setCookie(site, "Other=keep; Secure;");
        }
        DeleteSecureCookie.delete(activity);
        for (String site : sites) {
            String cookie = String.valueOf(cm.getCookie(site));
            // No host may still carry either token value.
            assertFalse(cookie, cookie.contains("SecureToken=abc") || cookie.contains("NM_SecureToken=def"));
        }
        // On the two dotless hosts the tokens remain only as empty values, while the unrelated
        // cookie is kept.
        for (String site : new String[] { sites[0], sites[2] }) {
            assertTrue(cm.getCookie(site).contains("Other=keep; SecureToken=; NM_SecureToken="));
        }
    }

    @Test
    public void assetCopierCopiesASingleFileAndReportsAFailedUnzip() throws Exception {
        File data = new File(MainActivity.workingdir, "data");
        new File(data, "readme.txt").delete();
        data.delete();
        // DoCopy returns true once the archive is copied and unpacked, and data/readme.txt is
        // recreated.
        assertTrue(new AssetCopier(activity, "data.zip", true).DoCopy());
        assertTrue(new File(data, "readme.txt").isFile());

        new File(data, "readme.txt").delete();
        data.delete();
        // A file where the archive's folder goes makes the unzip fail.
        assertTrue(data.createNewFile());
        // DoCopy reports false when unpacking fails, and the copied archive is deleted even then.
        assertFalse(new AssetCopier(activity, "data.zip", true).DoCopy());
        assertFalse(new File(MainActivity.workingdir, "data.zip").exists());
    }
}
