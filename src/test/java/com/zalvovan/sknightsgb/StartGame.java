package com.zalvovan.sknightsgb;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start: brings MainActivity up under Robolectric, does the GL thread's part (surface created, changed to 1080x1920, two frames) and prints what
 * the game now has. Run with: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() {
        EngineStandIn.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        GLThreadStandIn gl = new GLThreadStandIn((CustomGLSurfaceView) activity.findViewById(R.id.gl_view));
        gl.surfaceCreated("Stand-in Vendor", "Stand-in Renderer");
        gl.surfaceChanged(1080, 1920);
        gl.drawFrame();
        // Robolectric's clock stands still unless moved: one frame's time passes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        gl.drawFrame();

        System.out.println("Files in " + MainActivity.workingdir + ":");
        print(new File(MainActivity.workingdir), "  ");
        System.out.println("Calls the engine received:");
        for (String call : EngineStandIn.calls()) System.out.println("  " + call);
    }

    private static void print(File dir, String indent) {
        for (File f : dir.listFiles()) {
            System.out.println(indent + f.getName() + (f.isDirectory() ? "/" : " (" + f.length() + " bytes)"));
            if (f.isDirectory()) print(f, indent + "  ");
        }
    }
}
