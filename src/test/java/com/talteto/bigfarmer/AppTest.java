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
import com.talteto.bigfarmer.utils.DES3;
import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: Robolectric with the backend stand-in up and reset before each test. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(AppRunner.class)
public abstract class AppTest {
    /** The password the tests' members have, where a test sets no other. */
    protected static final String PASSWORD = "abc123";

    @Before
    public void resetBackend() {
        Backend.reset();
        // each test is a fresh process: the image loader must not keep an earlier test's request queue
        ReflectionHelpers.setStaticField(ImageLoaderUtils.class, "imageLoader", null);
        // nor FileProvider its roots, which name an earlier test's folders
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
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

    /** Waits until actual shows expected; fails showing what it shows instead. */
    protected static void see(String expected, Supplier<String> actual) {
        try {
            waitFor(() -> expected.equals(actual.get()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.get());
            throw e;
        }
    }

    /** Waits for this toast; later waits need a new one. */
    protected static void toast(String text) {
        see(text, ShadowToast::getTextOfLatestToast);
        ShadowToast.reset();
    }

    /** Logs in on LoginActivity as a user would; opens the MainActivity it starts. */
    protected static MainActivity logIn(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_phone_number, phone);
        type(login, R.id.login_pwd, password);
        click(login, R.id.login_button);
        return next(login, MainActivity.class);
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

    /** The dialog shown last, as it is now. */
    protected static Dialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    /** The dialog shown last, once what is due has run; it must be showing. */
    protected static Dialog dialog() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    /** The message of the latest dialog: the app's own dialogs or an AlertDialog. */
    protected static String dialogText() {
        return message(dialog());
    }

    /** Whether the latest dialog shows this message. */
    protected static boolean showing(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && text.equals(message(d));
    }

    private static String message(Dialog d) {
        for (int id : new int[]{R.id.tv_dialogSelection_msg, R.id.tv_dialogSelection_singleTitle, android.R.id.message}) {
            View v = d.findViewById(id);
            if (v != null) return ((TextView) v).getText().toString();
        }
        throw new AssertionError("no message");
    }

    /** Clicks a button of the latest (v7 or platform) alert dialog. */
    protected static void dialogButton(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        click(d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which));
    }

    /** Sends a form POST to the server stand-in, as another member's phone or the back office sends it. */
    private static HttpURLConnection send(String url, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2)
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String read(InputStream in) throws Exception {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** A form POST's answer, whatever its status: the body, or where a 302 leads. */
    protected static String post(String url, String... form) throws Exception {
        HttpURLConnection c = send(url, form);
        if (c.getResponseCode() == 302) return c.getHeaderField("Location");
        return read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream());
    }

    /** One call to the server's API (path under BFApi/); it must answer 200. */
    protected static JSONObject api(String path, String... keyValues) throws Exception {
        String url = "http://api.farmservice.example/BFApi/" + path;
        HttpURLConnection c = send(url, keyValues);
        assertEquals(url, 200, c.getResponseCode());
        return new JSONObject(read(c.getInputStream()));
    }

    /** Registers a member at the server as RegisterActivity does (a Service member works in area 2); returns its token. */
    protected static String register(String phone, String name, String password, String role) throws Exception {
        JSONObject o = api("MemberApi/Register", "MobilePhone", phone, "Name", name, "Password", new DES3().encrypt(password),
                "MemberExpertTypeCode", role, "AreaIds", "Service".equals(role) ? "2" : "", "Version", "1.0");
        assertEquals(o.toString(), "0", o.getString("code"));
        return o.getString("Access_Token");
    }

    /** Registers a member with PASSWORD; returns its token. */
    protected static String register(String phone, String name, String role) throws Exception {
        return register(phone, name, PASSWORD, role);
    }
}
