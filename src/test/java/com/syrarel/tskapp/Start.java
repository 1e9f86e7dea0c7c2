package com.syrarel.tskapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not a test: `mvn -B -ntp test -Dtest=Start`. Starts the stand-in server, launches the app's
 * launcher intent in its real Application, hosts each screen it starts until none is started for 2 s, then prints
 * the screen showing and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        stubs.server.StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> shown = null;
        for (int quiet = 0; quiet < 20; quiet++) {
            if (intent != null) {
                if (shown != null) {
                    shown.pause().stop();
                    if (shown.get().isFinishing()) {
                        shown.destroy();
                    }
                }
                shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                quiet = 0;
            }
            // Runs what the main looper holds, delayed messages included, while background threads answer.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            Thread.sleep(100);
            intent = shadowOf(app).getNextStartedActivity();
        }
        View view = shown.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing: " + shown.get().getClass().getSimpleName() + " (screenshot target/start.png)");
    }
}
