/*
 * Launches the app to look at its first real screen: a local course API server starts, the
 * launcher activity is built, the main looper is advanced until some activity is started, and that
 * activity is built and drawn to a PNG. The server stops in finally whatever happens.
 */
package com.fenririx.panda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import courseapi.ApiServer;

/**
 * Starts the app: the course API stand-in on this machine, then the manifest's launcher activity
 * under Robolectric until the splash hands over to the next screen, which is printed and saved as
 * target/start-screen.png. Run it with the README's start command, which picks Robolectric's native
 * graphics where the machine has them; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The launcher class comes from the manifest and is loaded by name, so it must be an
            // Activity.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup();
            Intent next = null;
            // Up to 100 polls, each sleeping 50 ms real time so background threads can answer,
            // then moving the looper's clock 100 ms: about 5 s waited and 10 s of app time.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next == null) throw new AssertionError("the splash opened no screen");
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Twenty more real pauses, each draining the main looper, let the new screen's
            // asynchronous loading post back before drawing.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and the target folder must
            // already exist.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Reached " + screen.getClass().getName() + "; screen saved as " + png);
        } finally {
            server.stop();
        }
    }
}
