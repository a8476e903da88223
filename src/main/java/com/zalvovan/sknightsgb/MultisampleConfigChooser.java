/*
 * Picks the EGL config for an OpenGL ES 2 surface with RGB 565 colour and a 16-bit depth buffer.
 * It asks first for 4 samples per pixel and, when EGL matches nothing, asks again with
 * multisampling off.
 */
package com.zalvovan.sknightsgb;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Asks EGL for an OpenGL ES 2 config with 4x multisampling, and for one without when there is
 * none. Throws IllegalArgumentException when neither exists.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * The EGL_RENDERABLE_TYPE bit for OpenGL ES 2, which EGL10 does not define.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig config = choose(egl, display, true);
        if (config == null) config = choose(egl, display, false);
        if (config == null) throw new IllegalArgumentException("No OpenGL ES 2 config chosen");
        return config;
    }

    private EGLConfig choose(EGL10 egl, EGLDisplay display, boolean multisample) {
        int[] spec = {
                EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, multisample ? 1 : 0, EGL10.EGL_SAMPLES, multisample ? 4 : 0,
                EGL10.EGL_NONE };
        int[] count = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        // Only the first config EGL ranks is asked for; count[0] is 0 when none matches, which
        // yields null and lets chooseConfig retry or throw.
        if (!egl.eglChooseConfig(display, spec, configs, 1, count)) {
            throw new IllegalArgumentException("eglChooseConfig failed");
        }
        return count[0] > 0 ? configs[0] : null;
    }
}
