/*
 * Part of the engine stand-in (see EngineStandIn): takes over GLES2Renderer's native methods.
 */
package com.zalvovan.sknightsgb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES2Renderer.class)
public class ShadowGLES2Renderer {
    @Implementation
    protected static void nativeOnPause() {
        EngineStandIn.record("nativeOnPause");
    }

    @Implementation
    protected static void nativeOnResume() {
        EngineStandIn.record("nativeOnResume");
    }

    @Implementation
    protected static void nativeInsertText(String text) {
        EngineStandIn.insertText(text);
    }

    @Implementation
    protected static void nativeDeleteBackward() {
        EngineStandIn.deleteBackward();
    }

    @Implementation
    protected static String nativeGetContentText() {
        return EngineStandIn.contentText();
    }
}
