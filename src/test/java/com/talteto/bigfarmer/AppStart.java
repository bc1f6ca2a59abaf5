/*
 * start() launches the first activity, then repeatedly runs the main looper and launches whatever
 * that activity started, for up to 20 hops. The last screen is measured, laid out and drawn at 480
 * by 800 and written as a PNG. launch() resolves the intent's class and takes it through
 * Robolectric's setup.
 */
package com.talteto.bigfarmer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity as Android does, runs the clock, follows each
 * activity started, prints each screen reached and saves a PNG of the last one under target/.
 * Run with the README's start command; the backend stand-in is up (AppRunner).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = launch(intent);
        for (int i = 0; i < 20; i++) {
            // Each hop idles 50 rounds: 5 s of looper time, with 20 ms real sleeps (1 s in all)
            // giving other threads wall time to post their results.
            for (int s = 0; s < 50; s++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Stops at the first activity that started nothing; otherwise the new activity becomes
            // the one watched.
            if (next == null) break;
            activity = launch(next);
        }
        View root = activity.getWindow().getDecorView();
        // The window is drawn offscreen, so it needs an exact measure and a layout before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory; FileOutputStream
        // throws if target/ does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START saved " + png.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, and its class must extend Activity or
        // asSubclass throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("START screen " + type.getSimpleName());
        return activity;
    }
}
