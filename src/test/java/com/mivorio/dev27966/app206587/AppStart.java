/*
 * Single Robolectric test that renders one screen with native graphics. It resolves the screen
 * class from a system property, builds the launcher directly and any other screen through AppHost,
 * and drains the main looper. It then prints the visible texts and draws the decor view into an
 * ARGB bitmap, which it writes as a PNG.
 */
package com.mivorio.dev27966.app206587;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the host: creates a screen (the launcher, or -Dscreen=Name,
 * opened from the launcher with the app's services running),
 * prints the texts on it and saves a PNG of its window as target/screen.png. Run by the README's
 * start command only (surefire leaves it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Without -Dscreen the launcher, Activity000, is shown.
        String screen = System.getProperty("screen", "Activity000");
        // The name is a simple class name in this test's package; an unknown name throws
        // ClassNotFoundException, and a class that isn't an activity throws ClassCastException.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        Activity activity = type == Activity000.class ? Robolectric.buildActivity(type).setup().get()
                : new AppHost().open(type).get();
        // Runs the work posted during setup, so the window holds its final texts and layout before
        // anything is read.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        for (String text : AppHost.texts(root)) {
            System.out.println(text);
        }
        // The bitmap takes the laid-out size of the decor view; createBitmap rejects a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist; PNG is lossless, so the quality value of 100 has
        // no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window saved to target/screen.png");
    }

}
