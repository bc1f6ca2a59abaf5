/*
 * Runs the app's account screens end to end under Robolectric: phone verification, farmer and
 * service provider registration, the agreement page, login and password reset. Each test opens a
 * screen, types and taps, then checks toasts, the intents it started, the shared preferences read
 * through pref, and the member records the Backend class returns. Checks the screen makes locally
 * are read at once with assertToast, while server answers are awaited with answer. sendCode waits
 * until the screen's Volley queue is empty and Backend holds an SMS code. offline and failing
 * change connectivity or the default ProxySelector only while their taps run, then restore them.
 * Screens another activity would start are built from the started intent, and results are handed
 * back with receiveResult.
 */
package com.talteto.bigfarmer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.talteto.bigfarmer.activities.DistrictSelectionActivity;
import com.talteto.bigfarmer.activities.DistrictSelectorDialogActivity;
import com.talteto.bigfarmer.activities.ForgetPasswordActivity;
import com.talteto.bigfarmer.activities.LoginActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.activities.RegisterActivity;
import com.talteto.bigfarmer.activities.RegisterAgreement;
import com.talteto.bigfarmer.activities.RegisterPhoneActivity;
import com.talteto.bigfarmer.activities.ResetPasswordActivity;
import com.talteto.bigfarmer.utils.DES3;
import com.talteto.bigfarmer.utils.NetEvent;
import com.talteto.bigfarmer.utils.SpfUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import backend.Backend;
import cn.jpush.android.api.JPushInterface;
import de.greenrobot.event.EventBus;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, jobs J7-J12: register (phone, farmer, service provider, agreement), log in, reset a forgotten password. */
public class RegisterLoginJobsTest extends AppTest {
    /**
     * OTHER is made a member in several tests, to serve as an already registered phone or as a
     * recommender; PHONE is registered only where a test needs it.
     */
    private static final String PHONE = "13800001111", OTHER = "13900002222";
    /** A phone to register, the call that does not get through (the last ones after the account is made), the message. */
    private static final String[][] CONNECTION_LOST = {{PHONE, "MemberApi/Register", "网络繁忙"}, {OTHER, "MemberApi/Login", "网络繁忙"},
            {"13700003333", "AreasApi/GetAreas", "网络异常，请稍后重试"}};

    /**
     * Runs before every test, so toasts left by an earlier test cannot satisfy the next test's
     * getTextOfLatestToast or showedToast checks.
     */
    @Before
    public void clearToasts() {
        ShadowToast.reset();
    }

    /**
     * Covers the whole J7 path: the login screen's top bar leads to phone registration, where a
     * real code is requested, typed and verified, and the flow ends on RegisterActivity.
     */
    @Test
    public void j7_verifyPhone() throws Exception {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.top_bar_text);
        RegisterPhoneActivity screen = next(login, RegisterPhoneActivity.class);
        assertEquals("申请账号", text(screen, R.id.top_bar_title));
        // sendCode reads the code Backend issued for PHONE, so the test types the real code
        // without any SMS.
        String code = sendCode(screen, R.id.et_loginPhone, R.id.tv_getCode, PHONE);
        // The countdown label is read as soon as the answer lands, before the main looper has
        // advanced a full second.
        assertEquals("59秒后重发", text(screen, R.id.tv_getCode));
        type(screen, R.id.et_loginCode, code);
        answer(screen, R.id.btn_next, "验证成功");
        next(screen, RegisterActivity.class);
        assertTrue(screen.isFinishing());
        // The verified phone is kept under MobilePhone, which the register screen later sends;
        // j8_registerRules shows the server refuses when it is absent.
        assertEquals(PHONE, pref("MobilePhone"));
        // Asks the server to check the same code a second time with SendType "1"; it must answer
        // "40103" instead of "0", so a code verifies only once.
        assertEquals("the server used the code up", "40103", check(PHONE, code, "1").getString("code"));
    }

    /**
     * Covers the local phone checks, the already registered refusal, the countdown, the wrong-code
     * refusals and a check that does not get through.
     */
    @Test
    public void j7_phoneAndCodeRules() throws Exception {
        // OTHER must exist so the code request for it is refused.
        member(OTHER, "老王", "abc123", "Farmer");
        RegisterPhoneActivity screen = open(RegisterPhoneActivity.class);
        // With no active network the tap is refused before any request is made.
        offline(() -> click(screen, R.id.tv_getCode));
        assertEquals("请检查网络状态", ShadowToast.getTextOfLatestToast());
        assertToast(screen, R.id.tv_getCode, "请输入手机号码");
        // Eleven digits but a "12" prefix, which the local format check rejects.
        type(screen, R.id.et_loginPhone, "12345678901");
        assertToast(screen, R.id.tv_getCode, "请输入正确的手机号码");
        type(screen, R.id.et_loginPhone, OTHER);
        answer(screen, R.id.tv_getCode, "该手机号已注册");
        // After a refusal the button returns to its idle label and stays tappable, so no countdown
        // was started.
        assertEquals("获取验证码", text(screen, R.id.tv_getCode));
        assertTrue(screen.findViewById(R.id.tv_getCode).isClickable());

        String code = sendCode(screen, R.id.et_loginPhone, R.id.tv_getCode, PHONE);
        assertFalse("no second code while counting down", screen.findViewById(R.id.tv_getCode).isClickable());
        // Advancing the main looper 61 seconds runs the countdown, which showed 59 seconds left,
        // past zero, so the retry label appears and the button is tappable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", text(screen, R.id.tv_getCode));
        assertTrue(screen.findViewById(R.id.tv_getCode).isClickable());
        assertToast(screen, R.id.btn_next, "输入不能为空！");
        // Ten digits: the phone check fails even though the code is the real one.
        type(screen, R.id.et_loginPhone, "1380000111");
        type(screen, R.id.et_loginCode, code);
        assertToast(screen, R.id.btn_next, "请输入正确的手机号码");
        type(screen, R.id.et_loginPhone, PHONE);
        // the server checks the typed code
        type(screen, R.id.et_loginCode, "000000".equals(code) ? "111111" : "000000");
        answer(screen, R.id.btn_next, "验证码错误");
        // the phone changed after the code came: the server refuses the code for the other phone
        type(screen, R.id.et_loginPhone, "13700003333");
        type(screen, R.id.et_loginCode, code);
        answer(screen, R.id.btn_next, "验证码错误");
        // Neither refusal opened a screen or made an account for the third phone.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(Backend.member("13700003333"));
        // the check does not get through: "next" can be tapped again
        type(screen, R.id.et_loginPhone, PHONE);
        // Only the CheckPhoneByCode call is made to fail, and no toast is expected; the test only
        // waits for "next" to be enabled again.
        failing("CheckPhoneByCode", () -> {
            click(screen, R.id.btn_next);
            waitFor(() -> screen.findViewById(R.id.btn_next).isEnabled());
        });

        // Back from this screen starts MainActivity, not the login screen J7 came from.
        click(screen, R.id.top_bar_back);
        started(screen, MainActivity.class);
    }

    /**
     * Registers PHONE as a farmer recommended by OTHER, then checks the server record, both
     * members' coupons and the login state saved on the device.
     */
    @Test
    public void j8_registerFarmer() throws Exception {
        member(OTHER, "老王", "abc123", "Farmer");
        RegisterActivity screen = registerScreen(PHONE);
        fill(screen, "张三", "abc123", "abc123");
        // Picking the farmer role shows its indicator; j8_registerRules shows that the same tap
        // also shows the promotion code field.
        click(screen, R.id.user_icon);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user_icon_indicator).getVisibility());
        // The promotion code is a member's phone, so OTHER is accepted as the recommender.
        type(screen, R.id.et_promotioncode, OTHER);
        click(screen, R.id.tv_readAndAccept);
        answer(screen, R.id.btn_register, "注册成功");
        started(screen, MainActivity.class);
        assertTrue(screen.isFinishing());
        Map<String, Object> m = Backend.member(PHONE);
        assertEquals("张三", m.get("Name"));
        assertEquals("Farmer", m.get("MemberExpertTypeCode"));
        // The stored password is compared by encrypting "abc123" again, which assumes DES3 encrypt
        // gives the same output for the same input.
        assertEquals(new DES3().encrypt("abc123"), m.get("Password"));
        assertEquals(OTHER, m.get("ByRecommend"));
        // Both coupon counts are absolute, so any change to the coupons granted at registration
        // changes these expectations.
        assertEquals("the new farmer's coupon", 1, Backend.coupons(PHONE).size());
        assertEquals("the recommender's reward", 2, Backend.coupons(OTHER).size());
        // A successful registration also logs the new member in on the device.
        assertEquals(true, pref("LoginState"));
        assertEquals("Farmer", pref("MemberExpertTypeCode"));
        assertEquals(m.get("AppID"), pref("AppID"));
        assertEquals(new DES3().encrypt("abc123"), pref("encryptPassword"));
        // Only the encrypted password is saved; pref returns null for a key that is absent.
        assertNull("no plain password is kept", pref("passWord"));
    }

    /**
     * Walks the register screen's local checks in the order it applies them; each step fixes only
     * what the next check needs, then ends with two server refusals.
     */
    @Test
    public void j8_registerRules() throws Exception {
        RegisterActivity screen = open(RegisterActivity.class);
        offline(() -> click(screen, R.id.btn_register));
        assertEquals("请查看网络状态~", ShadowToast.getTextOfLatestToast());
        fill(screen, "张三", "abc123", "");
        assertToast(screen, R.id.btn_register, "姓名或密码不能为空~");
        // Seven characters, one more than the limit the message states.
        fill(screen, "张三李四王五赵", "abc123", "abc123");
        assertToast(screen, R.id.btn_register, "用户名不能大于6位~");
        fill(screen, "张三!", "abc123", "abc123");
        assertToast(screen, R.id.btn_register, "用户名输入不能有敏感字符~");
        // A five-character password fails the format check.
        fill(screen, "张三", "abc12", "abc12");
        assertToast(screen, R.id.btn_register, "密码的格式错误~");
        fill(screen, "张三", "abc123", "abc124");
        assertToast(screen, R.id.btn_register, "两次密码不一致~");
        fill(screen, "张三", "abc123", "abc123");
        assertToast(screen, R.id.btn_register, "请选择您的登陆身份~");
        // The service provider role hides the promotion code field and the farmer role shows it
        // again.
        click(screen, R.id.serviceprovider_icon);
        assertEquals(View.GONE, screen.findViewById(R.id.et_promotioncode).getVisibility());
        click(screen, R.id.user_icon);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.et_promotioncode).getVisibility());
        assertToast(screen, R.id.btn_register, "请先阅读《植保服务平台协议》");
        // The icon and the "read and accept" text toggle the same agreement flag, so clicking both
        // turns it on and off again; the third toggle at the next click leaves it on.
        click(screen, R.id.iv_register_xieyiIconUn);
        click(screen, R.id.tv_readAndAccept);
        assertToast(screen, R.id.btn_register, "请先阅读《植保服务平台协议》");
        click(screen, R.id.iv_register_xieyiIconUn);
        // A seven-digit code is refused locally; clearing it skips that check.
        type(screen, R.id.et_promotioncode, "1390000");
        assertToast(screen, R.id.btn_register, "请检查您的推荐码");
        type(screen, R.id.et_promotioncode, "");
        // No MobilePhone has been saved yet, so the request reaches the server and is refused
        // there, which is why answer is used instead of assertToast.
        answer(screen, R.id.btn_register, "请输入正确的手机号码");
        assertTrue("no phone verified (J7 not run): the server refuses", screen.findViewById(R.id.btn_register).isEnabled());
        // the phone J7 verified was registered elsewhere since
        SpfUtil.saveValue(screen, "MobilePhone", PHONE);
        member(PHONE, "别人", "xyz789", "Farmer");
        answer(screen, R.id.btn_register, "该手机号已注册");
        // The latest dialog is the screen's loading spinner; it must be dismissed after a refusal.
        assertFalse("the spinner is gone", ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The other member's record is untouched, and nothing was saved to mark the device as
        // logged in.
        assertEquals("别人", Backend.member(PHONE).get("Name"));
        assertNull(pref("LoginState"));
    }

    /**
     * For each row of CONNECTION_LOST, registers a farmer while that row's call cannot connect,
     * and checks the screen recovers with the row's message.
     */
    @Test
    public void j8_registerConnectionLost() throws Exception {
        // Each row uses its own phone because in the later rows the account is already made before
        // the failing call, so a reused phone would be refused as registered.
        for (String[] c : CONNECTION_LOST) {
            RegisterActivity screen = registerScreen(c[0]);
            fill(screen, "张三", "abc123", "abc123");
            click(screen, R.id.user_icon);
            click(screen, R.id.tv_readAndAccept);
            // Only the tap and the wait run with the failing route; the proxy is restored before
            // the checks that follow.
            failing(c[1], () -> answer(screen, R.id.btn_register, c[2]));
            assertFalse(c[1] + ": the spinner is gone", ShadowDialog.getLatestDialog().isShowing());
            assertTrue(screen.findViewById(R.id.btn_register).isEnabled());
        }
    }

    /**
     * The service provider path: after the register tap, a district is picked through the dialog
     * activity, and only the confirm tap makes the account.
     */
    @Test
    public void j9_registerServiceProvider() throws Exception {
        RegisterActivity reg = registerScreen(PHONE);
        fill(reg, "农机队", "abc123", "abc123");
        click(reg, R.id.serviceprovider_icon);
        click(reg, R.id.tv_readAndAccept);
        click(reg, R.id.btn_register);
        DistrictSelectionActivity screen = next(reg, DistrictSelectionActivity.class);
        assertEquals("选择区域", text(screen, R.id.top_bar_title));
        // Confirm with no district picked is refused locally.
        assertToast(screen, R.id.btn_confirm, "请选择所在区域");
        click(screen, R.id.ll_district);
        // Robolectric does not start the dialog activity itself, so the test builds it from the
        // intent the tap recorded.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        DistrictSelectorDialogActivity dialog = Robolectric.buildActivity(DistrictSelectorDialogActivity.class, pick).setup().get();
        ListView list = dialog.findViewById(R.id.lv_provinces_selector);
        // The areas load asynchronously; the wait ends once the adapter holds both rows.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("冀鲁片区", list.getAdapter().getItem(0));
        assertEquals("豫中片区", list.getAdapter().getItem(1));
        row(list, 1).performClick();
        click(dialog, R.id.tv_confirm);
        assertTrue(dialog.isFinishing());
        // Delivers the dialog's result code and intent to the district screen, as the platform
        // would deliver an activity result.
        shadowOf(screen).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("豫中片区", text(screen, R.id.tv_district));
        answer(screen, R.id.btn_confirm, "注册成功");
        started(screen, MainActivity.class);
        Map<String, Object> m = Backend.member(PHONE);
        assertEquals("农机队", m.get("Name"));
        assertEquals("Service", m.get("MemberExpertTypeCode"));
        // The server stores "3" as the area of the second row chosen here.
        assertEquals("3", m.get("AreaIds"));
        assertEquals(new DES3().encrypt("abc123"), m.get("Password"));
        assertEquals("no coupon for a service provider", 0, Backend.coupons(PHONE).size());
        assertEquals(true, pref("LoginState"));
        assertEquals("Service", pref("MemberExpertTypeCode"));
        // The chosen district's name is kept in shared preferences for the service provider.
        assertEquals("豫中片区", pref("ServiceDistrict"));
        assertNull("no plain password is kept", pref("passWord"));
    }

    /**
     * Opens the district screen directly with the extras it reads, then checks the empty-district
     * refusal and a phone registered by someone else meanwhile.
     */
    @Test
    public void j9_districtRules() throws Exception {
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), DistrictSelectionActivity.class).putExtra("name", "农机队")
                .putExtra("encryptPassword", new DES3().encrypt("abc123")).putExtra("phone", PHONE).putExtra("promotioncode", "")
                .putExtra("password", "abc123");
        DistrictSelectionActivity screen = Robolectric.buildActivity(DistrictSelectionActivity.class, extras).setup().get();
        click(screen, R.id.ll_district);
        Intent pick = shadowOf(screen).getNextStartedActivity();
        DistrictSelectorDialogActivity dialog = Robolectric.buildActivity(DistrictSelectorDialogActivity.class, pick).setup().get();
        ListView list = dialog.findViewById(R.id.lv_provinces_selector);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Confirming the dialog with no row chosen returns an empty district, which the screen
        // then refuses on confirm.
        click(dialog, R.id.tv_confirm);
        assertEquals("", shadowOf(dialog).getResultIntent().getStringExtra("district"));
        shadowOf(screen).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertToast(screen, R.id.btn_confirm, "请选择所在区域");
        // the phone was registered elsewhere meanwhile
        member(PHONE, "别人", "xyz789", "Farmer");
        click(screen, R.id.ll_district);
        pick = shadowOf(screen).getNextStartedActivity();
        DistrictSelectorDialogActivity again = Robolectric.buildActivity(DistrictSelectorDialogActivity.class, pick).setup().get();
        ListView list2 = again.findViewById(R.id.lv_provinces_selector);
        waitFor(() -> list2.getAdapter().getCount() == 2);
        // The first row this time, so a district is set and the request reaches the server.
        row(list2, 0).performClick();
        click(again, R.id.tv_confirm);
        shadowOf(screen).receiveResult(pick, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        answer(screen, R.id.btn_confirm, "该手机号已注册");
        assertFalse("the spinner is gone", ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen.findViewById(R.id.btn_confirm).isEnabled());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The existing member keeps its farmer role: the refused request changed nothing.
        assertEquals("Farmer", Backend.member(PHONE).get("MemberExpertTypeCode"));
    }

    /**
     * Repeats the connection-lost rows for the district confirm step, using the same phones and
     * messages as the register screen.
     */
    @Test
    public void j9_districtConnectionLost() throws Exception {
        for (String[] c : CONNECTION_LOST) {
            Intent extras = new Intent(RuntimeEnvironment.getApplication(), DistrictSelectionActivity.class).putExtra("name", "农机队")
                    .putExtra("encryptPassword", new DES3().encrypt("abc123")).putExtra("phone", c[0]).putExtra("promotioncode", "")
                    .putExtra("password", "abc123");
            DistrictSelectionActivity screen = Robolectric.buildActivity(DistrictSelectionActivity.class, extras).setup().get();
            click(screen, R.id.ll_district);
            // Skips the dialog: the started intent is answered with RESULT_OK, a district name and
            // an id, so confirm goes straight to the server.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("district", "豫中片区").putExtra("id", "3"));
            failing(c[1], () -> answer(screen, R.id.btn_confirm, c[2]));
            assertFalse(c[1] + ": the spinner is gone", ShadowDialog.getLatestDialog().isShowing());
            assertTrue(screen.findViewById(R.id.btn_confirm).isEnabled());
        }
    }

    /**
     * Opens the agreement from the register screen and checks the address the web view loaded,
     * that the page answers over HTTP with its text, and that back finishes the screen.
     */
    @Test
    public void j10_readAgreement() throws Exception {
        RegisterActivity reg = open(RegisterActivity.class);
        click(reg, R.id.tv_registerAgreement);
        RegisterAgreement screen = next(reg, RegisterAgreement.class);
        assertEquals("用户协议", text(screen, R.id.top_bar_title));
        WebView web = screen.findViewById(R.id.wv_registerAgreeMent);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://api.farmapp.example/RegisterAgreement/Index", url);
        // The page is fetched from the test itself over the network, so this test needs that
        // address to be reachable.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), UTF_8).contains("注册即表示您同意遵守本平台的服务规则"));
        click(screen, R.id.top_bar_back);
        assertTrue(screen.isFinishing());
    }

    /**
     * Simulates a failed page load and then a network drop and return, checking which of the web
     * view, the error layout and the top strip are visible.
     */
    @Test
    public void j10_agreementOffline() {
        RegisterAgreement screen = open(RegisterAgreement.class);
        WebView web = screen.findViewById(R.id.wv_registerAgreeMent);
        View broken = screen.findViewById(R.id.rl_RegisterAgrssMent), strip = screen.findViewById(R.id.ll_topPhotoPopular);
        // Calls the screen's WebViewClient error callback directly, with error code -2 and the
        // last loaded URL, instead of a real failed load.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, broken.getVisibility());
        // NetEvent is posted on the default EventBus, so this relies on the screen having
        // subscribed during setup.
        EventBus.getDefault().post(new NetEvent(false));
        assertEquals(View.VISIBLE, strip.getVisibility());
        EventBus.getDefault().post(new NetEvent(true));
        // Reconnecting reloads the failed page exactly once, then hides the strip and the error
        // layout.
        assertEquals("the failed page is fetched again", 1, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, broken.getVisibility());
    }

    /**
     * From the main screen while logged out, the fourth tab asks to log in; the login that follows
     * saves the member's details and sends its push registration id to the server.
     */
    @Test
    public void j11_logIn() throws Exception {
        member(PHONE, "张三", "abc123", "Farmer");
        MainActivity main = open(MainActivity.class);
        click(main, R.id.rb4);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("登录可以享受优质服务，是否现在登录？", text(ask, R.id.tv_dialogSelection_msg));
        ask.findViewById(R.id.tv_dialogSelection_ok).performClick();
        LoginActivity screen = next(main, LoginActivity.class);
        type(screen, R.id.login_phone_number, PHONE);
        type(screen, R.id.login_pwd, "abc123");
        answer(screen, R.id.login_button, "登录成功");
        started(screen, MainActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(true, pref("LoginState"));
        assertEquals("张三", pref("Name"));
        assertEquals("Farmer", pref("MemberExpertTypeCode"));
        assertEquals(PHONE, pref("MobilePhone"));
        assertEquals(Backend.member(PHONE).get("AppID"), pref("AppID"));
        // The JPush registration id the device reports must be the one stored on the server for
        // PHONE.
        assertEquals(JPushInterface.getRegistrationID(screen), Backend.member(PHONE).get("RegistrationID"));
        assertNull("no plain password is kept", pref("passWord"));
    }

    /**
     * Covers the login screen's local checks, the password visibility toggle and three server
     * refusals; none of them may log in.
     */
    @Test
    public void j11_loginRules() throws Exception {
        member(PHONE, "张三", "abc123", "Farmer");
        member(OTHER, "李四", "abc123", "Farmer");
        // OTHER exists but is disabled, giving the third refusal in the table below.
        Backend.disableMember(OTHER);
        LoginActivity screen = open(LoginActivity.class);
        offline(() -> click(screen, R.id.login_button));
        assertEquals("请查看网络状态", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.login_phone_number, PHONE);
        assertToast(screen, R.id.login_button, "请输入手机号和密码");
        // Eleven digits starting "12", which fails the phone check.
        type(screen, R.id.login_phone_number, "12800001111");
        type(screen, R.id.login_pwd, "abc123");
        assertToast(screen, R.id.login_button, "请输入正确的手机号码");
        type(screen, R.id.login_phone_number, PHONE);
        // A space in the password fails its format check.
        type(screen, R.id.login_pwd, "abc 123");
        assertToast(screen, R.id.login_button, "密码格式错误");
        EditText pwd = screen.findViewById(R.id.login_pwd);
        // The eye icon toggles the field between a visible password and a masked text password;
        // each check reads the exact input type flags.
        click(screen, R.id.iv_loginPsw);
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
        click(screen, R.id.iv_loginPsw);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
        // Each row is a phone, a password and the server's message: an unknown phone, a wrong
        // password, a disabled account.
        String[][] refused = {{"13700003333", "abc123", "该手机号未注册"}, {PHONE, "abc124", "密码错误"}, {OTHER, "abc123", "您的账号已被停用"}};
        for (String[] r : refused) {
            type(screen, R.id.login_phone_number, r[0]);
            type(screen, R.id.login_pwd, r[1]);
            answer(screen, R.id.login_button, r[2]);
            // After each refusal the login button is enabled again for the next try.
            assertTrue(screen.findViewById(R.id.login_button).isEnabled());
        }
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(pref("LoginState"));
        click(screen, R.id.top_bar_back);
        started(screen, MainActivity.class);
    }

    /**
     * Resets the password through the forgot-password screens, checks the server stored the new
     * one, then logs in with it on the login screen opened first.
     */
    @Test
    public void j12_resetPassword() throws Exception {
        member(PHONE, "张三", "abc123", "Farmer");
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.forgetPsw);
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        assertEquals("重置密码", text(forget, R.id.top_bar_title));
        // The code is requested for a registered phone, as this flow requires.
        String code = sendCode(forget, R.id.et_forgetPswPhone, R.id.tv_forgetPswGetCode, PHONE);
        type(forget, R.id.et_forgetPswGetCode, code);
        answer(forget, R.id.btn_forgetPsw, "验证成功");
        ResetPasswordActivity reset = next(forget, ResetPasswordActivity.class);
        type(reset, R.id.et_resetNewPsw, "new456");
        type(reset, R.id.et_resetAgainPsw, "new456");
        click(reset, R.id.btn_resetPsw);
        // Success shows a dialog instead of a toast, so the wait is on the latest dialog showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("重置成功，请返回首页。", text(done, R.id.tv_dialogSelection_singleTitle));
        assertEquals(new DES3().encrypt("new456"), Backend.member(PHONE).get("Password"));
        // The dialog's back button starts MainActivity and finishes the reset screen.
        done.findViewById(R.id.tv_singleDialogBack).performClick();
        started(reset, MainActivity.class);
        assertTrue(reset.isFinishing());
        // the new password logs in
        type(login, R.id.login_phone_number, PHONE);
        type(login, R.id.login_pwd, "new456");
        answer(login, R.id.login_button, "登录成功");
    }

    /**
     * Covers the forgot-password screen's checks and refusals, then the reset screen opened by
     * itself.
     */
    @Test
    public void j12_resetRules() throws Exception {
        member(PHONE, "张三", "abc123", "Farmer");
        ForgetPasswordActivity forget = open(ForgetPasswordActivity.class);
        offline(() -> click(forget, R.id.tv_forgetPswGetCode));
        assertEquals("请查看网络状态", ShadowToast.getTextOfLatestToast());
        assertToast(forget, R.id.tv_forgetPswGetCode, "输入不能为空");
        type(forget, R.id.et_forgetPswPhone, "1380000111");
        assertToast(forget, R.id.tv_forgetPswGetCode, "请输入正确的手机号码");
        type(forget, R.id.et_forgetPswPhone, OTHER);
        // OTHER is not a member in this test, so the code request is refused.
        answer(forget, R.id.tv_forgetPswGetCode, "该手机号未注册");
        assertEquals("获取验证码", text(forget, R.id.tv_forgetPswGetCode));
        assertTrue(forget.findViewById(R.id.tv_forgetPswGetCode).isClickable());
        type(forget, R.id.et_forgetPswPhone, "23800001111");
        // Awaited with answer, as a server refusal is, instead of read at once.
        answer(forget, R.id.tv_forgetPswGetCode, "请输入正确的手机号码");
        assertTrue(forget.findViewById(R.id.tv_forgetPswGetCode).isClickable());
        String code = sendCode(forget, R.id.et_forgetPswPhone, R.id.tv_forgetPswGetCode, PHONE);
        // With the code sent but the code field still empty, the next step is refused.
        assertToast(forget, R.id.btn_forgetPsw, "输入不能为空");
        type(forget, R.id.et_forgetPswGetCode, code);
        type(forget, R.id.et_forgetPswPhone, "1380000111");
        assertToast(forget, R.id.btn_forgetPsw, "请输入正确的手机号码");
        type(forget, R.id.et_forgetPswPhone, PHONE);
        // The same trick as in j7: a code sure to differ from the real one.
        type(forget, R.id.et_forgetPswGetCode, "000000".equals(code) ? "111111" : "000000");
        answer(forget, R.id.btn_forgetPsw, "验证码错误");
        // the phone changed after the code came: the server refuses the code for the other phone
        type(forget, R.id.et_forgetPswPhone, OTHER);
        // The real code for a phone other than the one it was sent to is refused.
        type(forget, R.id.et_forgetPswGetCode, code);
        answer(forget, R.id.btn_forgetPsw, "验证码错误");
        assertNull(shadowOf(forget).getNextStartedActivity());

        // Opened with no verification before it, the reset screen takes the phone from MobilePhone
        // in shared preferences, which the test sets below.
        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        offline(() -> click(reset, R.id.btn_resetPsw));
        assertEquals("请查看网络状态", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.et_resetNewPsw, "new456");
        // Only the new password is filled; the second field is empty.
        assertToast(reset, R.id.btn_resetPsw, "密码不能为空");
        type(reset, R.id.et_resetNewPsw, "new45");
        type(reset, R.id.et_resetAgainPsw, "new45");
        assertToast(reset, R.id.btn_resetPsw, "密码的格式错误");
        type(reset, R.id.et_resetNewPsw, "new456");
        type(reset, R.id.et_resetAgainPsw, "new457");
        assertToast(reset, R.id.btn_resetPsw, "两次的密码不一致");
        // opened by itself for a phone with no account, the server refuses; a second try for a member goes through
        type(reset, R.id.et_resetAgainPsw, "new456");
        // Points the screen at a phone with no account, so the server refuses the reset.
        SpfUtil.saveValue(reset, "MobilePhone", "13700003333");
        answer(reset, R.id.btn_resetPsw, "该手机号未注册");
        assertTrue(reset.findViewById(R.id.btn_resetPsw).isEnabled());
        // The refused request left PHONE's password as it was.
        assertEquals(new DES3().encrypt("abc123"), Backend.member(PHONE).get("Password"));
        SpfUtil.saveValue(reset, "MobilePhone", PHONE);
        click(reset, R.id.btn_resetPsw);
        // Any dialog showing means the reset answered; the password check that follows proves it
        // went through.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(new DES3().encrypt("new456"), Backend.member(PHONE).get("Password"));
    }

    // ---- helpers

    private static <T extends Activity> T open(Class<T> type) {
        // Builds the activity and runs it through setup, which creates, starts, resumes and shows
        // it, then returns the instance.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** RegisterActivity as J7 opens it: the phone verified with the code the server sent. */
    private static RegisterActivity registerScreen(String phone) {
        RegisterPhoneActivity screen = open(RegisterPhoneActivity.class);
        // The code sendCode returns is typed straight away, so the verification matches the phone
        // just sent.
        type(screen, R.id.et_loginCode, sendCode(screen, R.id.et_loginPhone, R.id.tv_getCode, phone));
        click(screen, R.id.btn_next);
        // peek leaves the started intent queued, so next below can still take it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        // Drops the verification toast so later answer and assertToast calls see only the register
        // screen's messages.
        ShadowToast.reset();
        return next(screen, RegisterActivity.class);
    }

    /**
     * Types the name and both passwords in one go; an empty string leaves the field empty.
     */
    private static void fill(RegisterActivity screen, String name, String password, String again) {
        type(screen, R.id.et_currentName, name);
        type(screen, R.id.et_firstpsw, password);
        type(screen, R.id.et_verifypws, again);
    }

    /** A check on the screen: the tap shows the message at once. */
    private static void assertToast(Activity screen, int button, String message) {
        // Resetting first means the latest toast can only come from this tap; the check is
        // immediate, so it suits only messages shown during the click itself.
        ShadowToast.reset();
        click(screen, button);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** A tap that goes to the server: waits for the answer's message. */
    private static void answer(Activity screen, int button, String message) {
        // showedToast matches any toast since the reset, so a later toast on the same tap cannot
        // hide the expected one.
        ShadowToast.reset();
        click(screen, button);
        waitFor(() -> ShadowToast.showedToast(message));
    }

    /** Runs the taps with the device offline. */
    private static void offline(Runnable taps) {
        // Keeps the active network info so it can be put back after the taps.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = cm.getActiveNetworkInfo();
        // A null active network is how the screens see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowToast.reset();
        taps.run();
        // Restores the saved network after the taps; the toast checks happen afterwards in the
        // calling test.
        shadowOf(cm).setActiveNetworkInfo(on);
    }

    /** Runs the taps with the calls whose address holds path failing to connect, as when the connection drops. */
    private static void failing(String path, Runnable taps) {
        // Saves the current default ProxySelector so it can be restored.
        ProxySelector was = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Calls whose URI contains path are sent through an HTTP proxy at a local address,
                // so that client's connection fails; other calls go direct. Only clients that
                // consult the default ProxySelector are affected.
                return List.of(uri.toString().contains(path) ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress at, IOException e) {
            }
        });
        try {
            taps.run();
        } finally {
            // Restored in finally, so a failing assertion inside the taps does not leave later
            // tests routed through the proxy.
            ProxySelector.setDefault(was);
        }
    }

    /** The list's row as the screen shows it. */
    private static View row(ListView list, int position) {
        // Idling the main looper lets the list lay out its rows before one is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts only visible rows, so the position is offset by the first visible one:
        // position 1 with first visible 0 gives child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.rl_item);
    }

    /** The screen the activity started last, checked but not opened. */
    private static Intent started(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call for
        // the same start finds nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        // Compares class names from the intent's component, so it only works for explicit intents.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Types the phone, taps "get code", waits for the server's answer to land; returns the code the SMS carries. */
    private static String sendCode(Activity screen, int phoneField, int button, String phone) {
        // The phone is typed before the tap, so the request carries it.
        type(screen, phoneField, phone);
        click(screen, button);
        // Reads the screen's own Volley queue by its field name mQueue, so each screen passed in
        // must have that field.
        RequestQueue queue = ReflectionHelpers.getField(screen, "mQueue");
        waitFor(() -> {
            int[] waiting = {0};
            // Nothing is ever cancelled: the filter only counts each queued request and returns
            // false, so two pending requests give waiting 2.
            queue.cancelAll(request -> ++waiting[0] < 0);
            // The wait ends only when no request is left and Backend holds a code for this phone,
            // so the screen has handled the answer by then.
            return waiting[0] == 0 && Backend.lastSmsCode(phone) != null;
        });
        return Backend.lastSmsCode(phone);
    }

    private static JSONObject check(String phone, String code, String type) throws Exception {
        // Calls the verification endpoint directly with the phone, the code and the send type, and
        // returns the server's JSON answer.
        return api("VerificationApi/CheckPhoneByCode?Access_Token=", "MobilePhone", phone, "SendCode", code, "SendType", type);
    }

    /** A member made on the server, as another phone's registration would. */
    private static Map<String, Object> member(String phone, String name, String password, String role) throws Exception {
        // Registers through the same MemberApi/Register call the app uses, with the password
        // DES3-encrypted, area "3" and no recommender.
        JSONObject r = api("MemberApi/Register", "MobilePhone", phone, "Name", name,
                "Password", new DES3().encrypt(password), "MemberExpertTypeCode", role, "AreaIds", "3", "ByRecommend", "", "Version", "1.0");
        // The server must answer code "0"; on any other code the whole response is shown in the
        // failure.
        assertEquals(r.toString(), "0", r.getString("code"));
        return Backend.member(phone);
    }

    private static Object pref(String key) {
        // Reads the raw value from the app_bigframer preferences in mode 0; an absent key gives
        // null, which the tests use to show nothing was saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_bigframer", 0).getAll().get(key);
    }
}
