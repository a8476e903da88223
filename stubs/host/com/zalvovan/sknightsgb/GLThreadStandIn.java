/*
 * Stand-in for the GL driver's part of GLSurfaceView's GL thread. Under Robolectric the real GL
 * thread exists and runs what queueEvent hands it, but there is no EGL, so it never calls the
 * renderer; this does the renderer callbacks that need EGL for a CustomGLSurfaceView's renderer,
 * with a GL10 stand-in that answers glGetString for GL_VENDOR and GL_RENDERER with the given
 * strings, and waits for the real GL thread's queued events.
 */
package com.zalvovan.sknightsgb;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.util.ReflectionHelpers;

public class GLThreadStandIn {
    private final CustomGLSurfaceView view;
    private final GLES2Renderer renderer;
    private GL10 gl;

    public GLThreadStandIn(CustomGLSurfaceView view) {
        this.view = view;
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

    /** Returns once the real GL thread has run every event queued on the view before this call. */
    public void awaitQueuedEvents() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the GL thread did not run its queued events");
        }
    }
}
