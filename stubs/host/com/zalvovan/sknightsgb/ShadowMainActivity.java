/*
 * Part of the engine stand-in (see EngineStandIn): takes over MainActivity's native methods.
 */
package com.zalvovan.sknightsgb;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    @Implementation
    protected void InitializeGame(int width, int height, String workingDirectory) {
        EngineStandIn.record("InitializeGame", width, height, workingDirectory);
    }

    @Implementation
    protected void RenderGame(double elapsedSeconds) {
        EngineStandIn.record("RenderGame", elapsedSeconds);
    }

    @Implementation
    protected void OnTouchEvent(int action, float x, float y, float dx, float dy) {
        EngineStandIn.record("OnTouchEvent", action, x, y, dx, dy);
    }

    @Implementation
    protected void OnTouchEvent2(int[] pointerId, int[] action, float[] x, float[] y, float[] dx, float[] dy) {
        EngineStandIn.record("OnTouchEvent2", pointerId, action, x, y, dx, dy);
    }

    @Implementation
    protected void OnGameScreenResize(int width, int height) {
        EngineStandIn.record("OnGameScreenResize", width, height);
    }

    @Implementation
    protected void OnGameGLContextRecreated() {
        EngineStandIn.record("OnGameGLContextRecreated");
    }

    @Implementation
    protected static void OnGameSystemMessageStatic(String msg, String key, String value) {
        EngineStandIn.record("OnGameSystemMessageStatic", msg, key, value);
    }

    @Implementation
    protected static void OnGameSystemMessageManyValueStatic(String msg, String key, ArrayList<String> values) {
        EngineStandIn.record("OnGameSystemMessageManyValueStatic", msg, key, values);
    }
}
