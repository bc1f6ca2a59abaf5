/*
 * Exercises the my-account screens under Robolectric with the in-process Backend. Each test
 * reaches MyAccountActivity from the personal centre through account, opens a child screen with
 * from, types into it and saves. It then checks both the stored preferences and the Backend member
 * record. Album, camera and crop requests are answered by answer, which takes the screen's next
 * startActivityForResult and feeds a result back. Several tests call Backend.expireTokens before a
 * save to check that Access_Token is renewed and the request is sent again.
 */
package com.talteto.bigfarmer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.ImageView;

import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.activities.MyAccountActivity;
import com.talteto.bigfarmer.activities.UpdateNameActivity;
import com.talteto.bigfarmer.activities.UpdatePhoneActivity;
import com.talteto.bigfarmer.activities.UpdatePswActivity;
import com.talteto.bigfarmer.utils.DES3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import backend.Backend;

import static com.talteto.bigfarmer.StartJobsTest.confirm;
import static com.talteto.bigfarmer.StartJobsTest.pref;
import static com.talteto.bigfarmer.StartJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, J13-J18: my account, the avatar, the nickname, the phone, the password and logging out. */
public class MyAccountJobsTest extends AppTest {

    /**
     * Every test starts from StartJobsTest.fresh.
     */
    @Before
    public void freshProcess() throws Exception {
        StartJobsTest.fresh();
    }

    /**
     * Clears this Robolectric system property after each test, so a value set during one test does
     * not reach the next.
     */
    @After
    public void androidSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A member logged in, on MyAccountActivity reached from the personal centre. */
    static ActivityController<MyAccountActivity> account(String phone) throws Exception {
        return account(phone, "Farmer");
    }

    static ActivityController<MyAccountActivity> account(String phone, String role) throws Exception {
        MainActivity main = StartJobsTest.member(phone, role, false);
        // rb4 is the personal-centre tab; rl_myinfo on it starts MyAccountActivity, whose intent
        // is then taken from the shadow and built with setup.
        click(main, R.id.rb4);
        click(main, R.id.rl_myinfo);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyAccountActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MyAccountActivity> account = Robolectric.buildActivity(MyAccountActivity.class, intent).setup();
        // the main screen's profile reload must land before the account changes, or it would overwrite them
        MineJobsSupport.settle();
        return account;
    }

    /**
     * getNextStartedActivity returns the oldest unread started intent, so an earlier start left
     * unconsumed would be opened here instead of this click's.
     */
    static <T extends Activity> T from(Activity account, int view, Class<T> type) {
        click(account, view);
        return open(type, shadowOf(account).getNextStartedActivity());
    }

    /** Taps the view, then waits for the toast it ends with. */
    static void toastAfter(Activity a, int id, String toast) {
        // Clearing toasts first keeps an older toast with the same text from ending the wait at
        // once.
        ShadowToast.reset();
        click(a, id);
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Answers the screen's next startActivityForResult, of the action given, as the other app would. */
    static void answer(Activity a, String action, Intent data) {
        // The requested action must match before RESULT_OK and data are delivered back to the
        // screen's onActivityResult.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    /** Picks a photo from the album and crops it, as the avatar popup leads the user. */
    static void pickAvatar(MyAccountActivity account) {
        // The avatar tap shows a popup; its choose-photo button asks for the album, and the picked
        // content URI leads to a crop request.
        click(account, R.id.iv_accountPhoto);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_choosePhoto).performClick();
        answer(account, Intent.ACTION_PICK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        crop(account);
    }

    static void crop(MyAccountActivity account) {
        // A 150 by 150 solid-colour bitmap stands as the cropped image and is returned in the
        // "data" extra.
        Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 120, 40));
        answer(account, "com.android.camera.action.CROP", new Intent().putExtra("data", photo));
    }

    @Test
    public void j13_accountShowsTheMembersNamePhoneAndPromotionCode() throws Exception {
        MyAccountActivity account = account("13800000011").get();
        assertEquals("我的账户", title(account));
        assertEquals("老11", text(account, R.id.tv_accountName));
        assertEquals("13800000011", text(account, R.id.tv_accountPhone));
        assertEquals("13800000011", text(account, R.id.tv_promotioncode));
        // a service provider's personal centre leads there too
        assertEquals("13800000022", text(account("13800000022", "Service").get(), R.id.tv_accountPhone));
    }

    @Test
    public void j14_avatarFromTheAlbumIsCroppedUploadedAndShown() throws Exception {
        MyAccountActivity account = account("13800000012").get();
        pickAvatar(account);
        ImageView shown = account.findViewById(R.id.iv_accountPhoto);
        // Both the toast and the RoundedBitmapDrawable are awaited, because either one can arrive
        // before the other.
        waitFor(() -> "修改头像成功".equals(ShadowToast.getTextOfLatestToast()) && shown.getDrawable() instanceof RoundedBitmapDrawable);
        // The uploaded avatar's address is kept in the Portrait preference, matches the server
        // record and serves a non-empty JPEG.
        String url = pref("Portrait");
        assertTrue(url.startsWith("http://api.farmservice.example/Upload/android_headIcon/"));
        assertEquals(url, Backend.member("13800000012").get("Portrait"));
        HttpURLConnection image = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("image/jpeg", image.getContentType());
        assertTrue(image.getInputStream().readAllBytes().length > 0);
    }

    @Test
    public void avatarFromTheCameraNeedsStorageAndSurvivesAnExpiredToken() throws Exception {
        MyAccountActivity account = account("13800000013").get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(account, R.id.iv_accountPhoto);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_takePhoto).performClick();
        assertEquals("SD卡不存在,请进行检查！", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(account, R.id.iv_accountPhoto);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_takePhoto).performClick();
        // Peeking leaves the request queued, so answer can still take it.
        ShadowActivity.IntentForResult camera = shadowOf(account).peekNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().endsWith("/image.jpg"));
        answer(account, MediaStore.ACTION_IMAGE_CAPTURE, null);
        // After the capture, the next request is the crop, and it uses the same output URI as its
        // data.
        assertEquals(output, shadowOf(account).peekNextStartedActivityForResult().intent.getData());
        String token = pref("Access_Token");
        // Tokens expire before the crop, so the first upload attempt is refused.
        Backend.expireTokens();
        crop(account);
        // 40004: the token is renewed and the same photo sent again
        waitFor(() -> "修改头像成功".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals(token, pref("Access_Token"));
        assertEquals(pref("Portrait"), Backend.member("13800000013").get("Portrait"));
    }

    @Test
    public void j15_nicknameIsSavedAndShownOnTheAccount() throws Exception {
        ActivityController<MyAccountActivity> c = account("13800000014");
        UpdateNameActivity name = from(c.get(), R.id.tv_accountName, UpdateNameActivity.class);
        assertEquals("修改昵称", title(name));
        type(name, R.id.et_updateName, "张大山");
        click(name, R.id.top_bar_save);
        waitFor(() -> "张大山".equals(pref("Name")));
        assertEquals("张大山", Backend.member("13800000014").get("Name"));
        assertEquals("修改成功，请返回首页。", dialogText());
        confirm(0);
        assertTrue(name.isFinishing());
        // Cycling through restart and resume makes the account screen read the saved name again.
        c.pause().stop().restart().resume();
        assertEquals("张大山", text(c.get(), R.id.tv_accountName));
    }

    @Test
    public void nicknameChecksAndTheExpiredTokenResend() throws Exception {
        UpdateNameActivity name = from(account("13800000015").get(), R.id.tv_accountName, UpdateNameActivity.class);
        // Empty, too long and containing a disallowed character: each is rejected with a toast,
        // and the server name stays unchanged.
        String[][] cases = {{"", "填写不能为空~"}, {"一二三四五六七", "用户名字过长~"}, {"张_三", "用户名中存在敏感字符~"}};
        for (String[] c : cases) {
            type(name, R.id.et_updateName, c[0]);
            click(name, R.id.top_bar_save);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("老15", Backend.member("13800000015").get("Name"));
        String token = pref("Access_Token");
        Backend.expireTokens();
        type(name, R.id.et_updateName, "Zhang6");
        click(name, R.id.top_bar_save);
        waitFor(() -> "Zhang6".equals(pref("Name")));
        assertNotEquals(token, pref("Access_Token"));
        assertEquals("修改成功，请返回首页。", dialogText());
    }

    /** Waits until the server has sent the code (the SMS the user reads). */
    static String smsCode(String number) {
        // The code is read from the Backend once it is recorded there, in place of the SMS.
        waitFor(() -> Backend.lastSmsCode(number) != null);
        return Backend.lastSmsCode(number);
    }

    @Test
    public void j16_phoneIsMovedToANewNumberAfterItsSmsCode() throws Exception {
        ActivityController<MyAccountActivity> c = account("13800000016");
        // The AppID must survive the number change, which shows the member record was moved rather
        // than re-created.
        Object appId = Backend.member("13800000016").get("AppID");
        UpdatePhoneActivity phone = from(c.get(), R.id.tv_accountPhone, UpdatePhoneActivity.class);
        assertEquals("修改手机号码", title(phone));
        type(phone, R.id.et_updatePhone, "13900000016");
        click(phone, R.id.tv_updatePhone_getCode);
        type(phone, R.id.et_updatePhone_code, smsCode("13900000016"));
        toastAfter(phone, R.id.top_bar_save, "验证成功");
        assertEquals("13900000016", pref("MobilePhone"));
        assertNull(Backend.member("13800000016"));
        assertEquals(appId, Backend.member("13900000016").get("AppID"));
        assertEquals("修改成功，请返回首页。", dialogText());
        confirm(0);
        assertEquals(MainActivity.class.getName(), started());
        c.pause().stop().restart().resume();
        assertEquals("13900000016", text(c.get(), R.id.tv_accountPhone));
        // The moved account logs in under the new number with the unchanged password.
        logIn("13900000016", "abc123");
    }

    @Test
    public void phoneChecksAndTheServersAnswers() throws Exception {
        // Another member already owns 13900000099, so asking for a code to that number is refused.
        register("13900000099", "老王", "abc123", "Farmer");
        UpdatePhoneActivity phone = from(account("13800000017").get(), R.id.tv_accountPhone, UpdatePhoneActivity.class);
        // Empty, ten digits, and the member's own number: each is checked before any code is asked
        // for.
        String[][] codeCases = {{"", "输入不能为空！"}, {"1390000001", "请输入正确的手机号码"}, {"13800000017", "不能填写当前手机号"}};
        for (String[] c : codeCases) {
            type(phone, R.id.et_updatePhone, c[0]);
            click(phone, R.id.tv_updatePhone_getCode);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // 40101: the number belongs to another member; the button is ready again
        type(phone, R.id.et_updatePhone, "13900000099");
        toastAfter(phone, R.id.tv_updatePhone_getCode, "该手机号已被使用");
        assertEquals("获取验证码", text(phone, R.id.tv_updatePhone_getCode));
        // 40004: the token is renewed and the code asked for again
        String token = pref("Access_Token");
        Backend.expireTokens();
        type(phone, R.id.et_updatePhone, "13900000017");
        click(phone, R.id.tv_updatePhone_getCode);
        String code = smsCode("13900000017");
        assertNotEquals(token, pref("Access_Token"));
        // An empty code, and a correct code paired with a malformed number, are both refused
        // before reaching the server.
        String[][] saveCases = {{"13900000017", "", "输入不能为空！"}, {"12900000017", code, "请输入正确的手机号码"}};
        for (String[] c : saveCases) {
            type(phone, R.id.et_updatePhone, c[0]);
            type(phone, R.id.et_updatePhone_code, c[1]);
            click(phone, R.id.top_bar_save);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // the server checks the typed code
        type(phone, R.id.et_updatePhone, "13900000017");
        // Picks a code certain to differ from the real one: if the real code is 000000 it types
        // 111111, otherwise 000000.
        type(phone, R.id.et_updatePhone_code, code.equals("000000") ? "111111" : "000000");
        toastAfter(phone, R.id.top_bar_save, "验证码错误");
        type(phone, R.id.et_updatePhone_code, code);
        toastAfter(phone, R.id.top_bar_save, "验证成功");
        // 40103: the code is used up, a second save is refused
        toastAfter(phone, R.id.top_bar_save, "验证码错误");
    }

    @Test
    public void j17_passwordIsChangedAndTheNewOneLogsIn() throws Exception {
        UpdatePswActivity psw = from(account("13800000018").get(), R.id.tv_accountPsw, UpdatePswActivity.class);
        assertEquals("修改密码", title(psw));
        type(psw, R.id.et_updatePsw_olderPsw, "abc123");
        type(psw, R.id.et_updatePsw_newPsw, "xyz789");
        type(psw, R.id.et_updatePsw_againPsw, "xyz789");
        click(psw, R.id.top_bar_save);
        // The comparison relies on DES3.encrypt giving the same text for the same input.
        String encrypted = new DES3().encrypt("xyz789");
        waitFor(() -> encrypted.equals(pref("encryptPassword")));
        assertEquals(encrypted, Backend.member("13800000018").get("Password"));
        assertNull("no plain password is kept", pref("passWord"));
        assertEquals("修改成功，请返回首页。", dialogText());
        confirm(0);
        assertTrue(psw.isFinishing());
        logIn("13800000018", "xyz789");
    }

    @Test
    public void passwordChecksAndTheExpiredTokenResend() throws Exception {
        UpdatePswActivity psw = from(account("13800000019").get(), R.id.tv_accountPsw, UpdatePswActivity.class);
        // Cases in order: empty new password, too short, mismatched repeat, wrong old password,
        // and new equal to old. None of them changes the server password.
        String[][] cases = {{"abc123", "", "xyz789", "填写不能为空"}, {"abc123", "xy7", "xy7", "密码的格式错误~"},
                {"abc123", "xyz789", "xyz788", "两次密码输入不一样~"}, {"abc124", "xyz789", "xyz789", "输入旧密码不正确~"},
                {"abc123", "abc123", "abc123", "新密码不能和旧密码相同"}};
        for (String[] c : cases) {
            type(psw, R.id.et_updatePsw_olderPsw, c[0]);
            type(psw, R.id.et_updatePsw_newPsw, c[1]);
            type(psw, R.id.et_updatePsw_againPsw, c[2]);
            click(psw, R.id.top_bar_save);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(new DES3().encrypt("abc123"), Backend.member("13800000019").get("Password"));
        String token = pref("Access_Token");
        Backend.expireTokens();
        type(psw, R.id.et_updatePsw_olderPsw, "abc123");
        type(psw, R.id.et_updatePsw_newPsw, "xyz789");
        type(psw, R.id.et_updatePsw_againPsw, "xyz789");
        click(psw, R.id.top_bar_save);
        String encrypted = new DES3().encrypt("xyz789");
        waitFor(() -> encrypted.equals(pref("encryptPassword")));
        assertNotEquals(token, pref("Access_Token"));
        assertEquals(new DES3().encrypt("xyz789"), Backend.member("13800000019").get("Password"));
    }

    @Test
    public void disabledAccountIsLoggedOutFromEachAccountScreen() throws Exception {
        ActivityController<MyAccountActivity> c = account("13800000020");
        Backend.disableMember("13800000020");
        UpdateNameActivity name = from(c.get(), R.id.tv_accountName, UpdateNameActivity.class);
        type(name, R.id.et_updateName, "张三");
        UpdatePswActivity psw = from(c.get(), R.id.tv_accountPsw, UpdatePswActivity.class);
        type(psw, R.id.et_updatePsw_olderPsw, "abc123");
        type(psw, R.id.et_updatePsw_newPsw, "xyz789");
        type(psw, R.id.et_updatePsw_againPsw, "xyz789");
        UpdatePhoneActivity phone = from(c.get(), R.id.tv_accountPhone, UpdatePhoneActivity.class);
        type(phone, R.id.et_updatePhone, "13900000020");
        // The 0 in the last entry is never clicked; the account screen's own request is the avatar
        // upload started by pickAvatar.
        Object[][] screens = {{name, R.id.top_bar_save}, {psw, R.id.top_bar_save}, {phone, R.id.tv_updatePhone_getCode}, {c.get(), 0}};
        for (Object[] s : screens) {
            Activity screen = (Activity) s[0];
            if (screen == c.get()) pickAvatar(c.get());
            else click(screen, (Integer) s[1]);
            // Each request ends in the disabled-account dialog; confirming it finishes that screen
            // and starts MainActivity.
            waitFor(() -> showing("您的账号已被停用"));
            confirm(0);
            assertTrue(screen.isFinishing());
            assertEquals(MainActivity.class.getName(), started());
        }
        // Afterwards the member is logged out locally, while the server name and password remain
        // as they were.
        assertFalse(StartJobsTest.prefs().getBoolean("LoginState", true));
        assertEquals("", pref("MobilePhone"));
        assertEquals("老20", Backend.member("13800000020").get("Name"));
        assertEquals(new DES3().encrypt("abc123"), Backend.member("13800000020").get("Password"));
    }

    @Test
    public void j18_logOutAfterConfirmingAndTheTabsAskForLoginAgain() throws Exception {
        MyAccountActivity account = account("13800000021").get();
        click(account, R.id.btn_cancel);
        assertEquals("是否退出登录？", dialogText());
        dialog().findViewById(R.id.tv_dialogSelection_cancel).performClick();
        assertTrue(StartJobsTest.prefs().getBoolean("LoginState", false));
        click(account, R.id.btn_cancel);
        confirm(0);
        assertFalse(StartJobsTest.prefs().getBoolean("LoginState", true));
        assertEquals("", pref("MobilePhone"));
        assertEquals("", pref("ServiceDistrict"));
        assertTrue(account.isFinishing());
        MainActivity main = open(MainActivity.class, shadowOf(account).getNextStartedActivity());
        click(main, R.id.rb4);
        assertEquals("登录可以享受优质服务，是否现在登录？", dialogText());
    }
}
