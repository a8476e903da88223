/*
 * Stand-in for GLSurfaceView's GL thread and the GL driver. Robolectric has no EGL, so the real GL
 * thread never calls the renderer; this does its part for a CustomGLSurfaceView's renderer, with a
 * GL10 stand-in that answers glGetString for GL_VENDOR and GL_RENDERER with the given strings.
 */
package com.zalvovan.sknightsgb;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.util.ReflectionHelpers;

public class GLThreadStandIn {
    private final GLES2Renderer renderer;
    private GL10 gl;

    public GLThreadStandIn(CustomGLSurfaceView view) {
        WeakReference<GLES2Renderer> ref = ReflectionHelpers.getField(view, "renderer");
        renderer = ref.get();
    }

    public void surfaceCreated(final String vendor, final String rendererName) {
        gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("glGetString")) {
                            int name = (Integer) args[0];
                            return name == GL10.GL_VENDOR ? vendor : name == GL10.GL_RENDERER ? rendererName : null;
                        }
                        return null;
                    }
                });
        renderer.onSurfaceCreated(gl, null);
    }

    public void surfaceChanged(int width, int height) {
        renderer.onSurfaceChanged(gl, width, height);
    }

    public void drawFrame() {
        renderer.onDrawFrame(gl);
    }
}
