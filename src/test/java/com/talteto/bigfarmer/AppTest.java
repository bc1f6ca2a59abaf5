package com.talteto.bigfarmer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import com.talteto.bigfarmer.activities.LoginActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        // the controllers hold their screens: an earlier test's must not stay alive
        CONTROLLERS.clear();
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

    /** Runs what the main looper has due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view (it must be there) and runs what the tap posts. */
    protected static void click(View v) {
        assertNotNull(v);
        v.performClick();
        idle();
    }

    protected static void click(View root, int id) {
        click(root.findViewById(id));
    }

    protected static void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static void type(Activity a, int id, String text) {
        type(a.getWindow().getDecorView(), id, text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    /** The title in a screen's top bar. */
    protected static String title(Activity a) {
        return text(a, R.id.top_bar_title);
    }

    /** Logs in on LoginActivity as a user would; opens the MainActivity it starts. */
    protected static MainActivity logIn(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_phone_number, phone);
        type(login, R.id.login_pwd, password);
        click(login, R.id.login_button);
        MainActivity main = next(login, MainActivity.class);
        idle();
        return main;
    }

    /** The next activity the given one starts, waiting for the answers that start it. */
    protected static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the screen an activity has started, with the intent it started it with. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Opens the screen the given one starts next (once its answers have come), as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return open(type, nextStarted(from));
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /** The controller of a screen opened with open(), next() or logIn(), to take it through its lifecycle. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> controller(T a) {
        return (ActivityController<T>) CONTROLLERS.get(a);
    }
}
