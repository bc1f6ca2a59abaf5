package com.talteto.bigfarmer;

import android.os.Looper;

import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import org.robolectric.annotation.ConscryptMode;

import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: Robolectric with the backend stand-in up and reset before each test. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(AppRunner.class)
public abstract class AppTest {
    @Before
    public void resetBackend() {
        Backend.reset();
        // each test is a fresh process: the image loader must not keep an earlier test's request queue
        ReflectionHelpers.setStaticField(ImageLoaderUtils.class, "imageLoader", null);
    }

    /** Runs the main looper, where the app's HTTP answers land, until done holds (10 s at most). */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Assert.fail("timed out");
    }
}
