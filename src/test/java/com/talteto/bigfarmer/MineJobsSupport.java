package com.talteto.bigfarmer;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.Map;

import backend.Backend;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the messages and personal-centre job tests: members and events made on the server, login on the screens. */
abstract class MineJobsSupport extends AppTest {

    /** The body of a GET (no form) or POST (form), as a WebView would load it. */
    static String http(String url, String... kv) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (kv.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < kv.length; i += 2)
                body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(UTF_8));
            }
        }
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(UTF_8);
        }
    }

    /** A farmer's demand, open for grabs until next week; returns its DId. */
    static String demand(String farmerToken) throws Exception {
        String soon = LocalDate.now().plusDays(7).toString();
        JSONObject o = api("DemandApi/SubmitDemand", "Access_Token", farmerToken, "StartTime", LocalDate.now().toString(), "EndTime", soon,
                "FinalTender", soon, "ServiceTypeList", "飞防植保", "CropCodeNameList", "小麦", "ServiceArea", "30", "FarmerWritePrice", "300",
                "ContactPhone", "13800000001", "AddressDeail", "东村", "ProvinceID", "13", "CityID", "1301", "CountyID", "130102");
        assertEquals(o.toString(), "0", o.getString("code"));
        Map<String, Object> d = Backend.demands().get(Backend.demands().size() - 1);
        return (String) d.get("DId");
    }

    /** The first link of the page whose address holds part, as the WebView resolves it against host. */
    static String link(String page, String host, String part) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"([^\"]*" + java.util.regex.Pattern.quote(part) + "[^\"]*)\"").matcher(page);
        assertTrue(part, m.find());
        return host + m.group(1).replace("&amp;", "&");
    }

    static String ok(JSONObject o) throws Exception {
        assertEquals(o.toString(), "0", o.getString("code"));
        return o.toString();
    }

    /** Waits until no request of the app is in flight (no thread inside HttpUtil's or Volley's network code) and its answers have landed. */
    static void settle() {
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> java.util.Arrays.stream(stack).anyMatch(
                e -> e.getClassName().startsWith("com.talteto.bigfarmer.utils.HttpUtil") || e.getClassName().startsWith("com.android.volley.toolbox.BasicNetwork"))));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Swipes the list's row to the left and taps the 删除 button that shows. */
    static void swipeDelete(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x - 200, y, 0));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no delete button", popup);
        assertEquals("删除", ((TextView) popup.getContentView()).getText().toString());
        click(popup.getContentView());
    }
}
