/*
 * Robolectric tests that drive the personal-centre tab of MainActivity and the screens it opens,
 * checking them against the in-process Backend. A test usually registers members through api calls
 * and shifts their state with Backend helpers (approve, refuse, expire tokens). It then logs in to
 * get a MainActivity, clicks views, and asserts on visibility, texts, dialogs, toasts and the
 * intents that the clicks start. The last tests build the region pickers directly and trace a
 * province, city and county choice to the returned ProCityArea.
 */
package com.talteto.bigfarmer;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.talteto.bigfarmer.activities.AboutUsActivity;
import com.talteto.bigfarmer.activities.AboutVersionActivity;
import com.talteto.bigfarmer.activities.CitySelectorDialogActivity;
import com.talteto.bigfarmer.activities.FarmerMyAttentionActivity;
import com.talteto.bigfarmer.activities.FarmerMyCertificateActivity;
import com.talteto.bigfarmer.activities.FarmerMyDemandActivity;
import com.talteto.bigfarmer.activities.FeedbackActivity;
import com.talteto.bigfarmer.activities.GrabPostActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.activities.MerchantMyCertificateActivity;
import com.talteto.bigfarmer.activities.MessagesActivity;
import com.talteto.bigfarmer.activities.MyAccountActivity;
import com.talteto.bigfarmer.activities.MyFavoriteActivity;
import com.talteto.bigfarmer.activities.MyQuestion;
import com.talteto.bigfarmer.activities.ReleaseQuestion;
import com.talteto.bigfarmer.model.ProCityArea;
import com.talteto.bigfarmer.utils.DES3;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.viewcomponent.CitySelectorDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import kankan.wheel.widget.WheelView;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, J50-J55: the personal centre and the screens it opens (followed, questions, about us, feedback), the region picker. */
public class PersonalCentreJobsTest extends MineJobsSupport {
    /**
     * Phone numbers of the two test members; each serves as the login name and as the text the
     * centre must show in tv_myphone.
     */
    static final String FARMER = "13800000001", MERCHANT = "13900000001";

    /** The farmer's unread message: a merchant grabbed the demand. */
    static void grabbed(String farmerToken, String merchantToken) throws Exception {
        // The merchant token grabs the demand returned by demand(farmerToken) at a written price
        // of 280; the tests rely on this to give the farmer an unread message and so a red dot.
        ok(api("DemandApi/RodDemand", "Access_Token", merchantToken, "DId", demand(farmerToken), "ServiceWritePrice", "280"));
    }

    /**
     * rb4 is the fourth bottom tab, and settle runs before any caller reads the centre's views, so
     * the member and unread-state loads have landed.
     */
    static void openTab4(MainActivity main) {
        click(main.findViewById(R.id.rb4));
        settle();
    }

    /** Clicks the row and returns the class name of the screen it opens. */
    static String opens(Activity from, int row) {
        // Robolectric's getNextStartedActivity pops the queued intent, so each call sees only what
        // this click started; a row that starts nothing fails here with a NullPointerException
        // rather than an assertion.
        click(from.findViewById(row));
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void j52_farmerPersonalCentre() throws Exception {
        // register returns the member's access token, which later api calls pass as Access_Token.
        String f = register(FARMER, "老王", "Farmer"), s = register(MERCHANT, "飞防队", "Service");
        // The RealName set here is what tv_myname must show.
        ok(api("MemberApi/UpdateMemberByToken", "Access_Token", f, "RealName", "王大山"));
        // Without approval the rows below would show the certification dialog instead of starting
        // a screen, as certificationGatesAndTheUnreadDot shows.
        Backend.approveCertification(FARMER);
        grabbed(f, s);
        // The controller is kept so the home screen can later be paused and resumed.
        ActivityController<MainActivity> controller = controller(logIn(FARMER, PASSWORD));
        MainActivity main = controller.get();
        openTab4(main);
        assertEquals("我的(农户)", text(main.getWindow().getDecorView(), R.id.top_bar_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_share).getVisibility());
        assertEquals("王大山", text(main.getWindow().getDecorView(), R.id.tv_myname));
        assertEquals(FARMER, text(main.getWindow().getDecorView(), R.id.tv_myphone));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_redPoint_farmer).getVisibility());

        click(main.findViewById(R.id.mine_mymessage));
        MessagesActivity messages = next(main, MessagesActivity.class);
        ListView list = messages.findViewById(R.id.lv_messages);
        // The message list loads asynchronously and holds exactly the one grab message.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Resuming the home screen makes the centre query the unread state again; opening the list
        // marked the message read, so the dot must now be hidden.
        controller.pause().resume();
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.iv_redPoint_farmer).getVisibility());
        // MessageState "1" in the backend confirms the message was marked read, not just hidden
        // locally.
        assertEquals("1", Backend.messages(FARMER).get(0).get("MessageState"));

        assertEquals(FarmerMyDemandActivity.class.getName(), opens(main, R.id.mine_myrequest));
        assertEquals(MyQuestion.class.getName(), opens(main, R.id.mine_myquestion));
        assertEquals(FarmerMyAttentionActivity.class.getName(), opens(main, R.id.mine_myattention));
        assertEquals(FarmerMyCertificateActivity.class.getName(), opens(main, R.id.mine_mycertificate));
        assertEquals(AboutUsActivity.class.getName(), opens(main, R.id.mine_aboutus));
        assertEquals(AboutVersionActivity.class.getName(), opens(main, R.id.mine_versioninfo));
        assertEquals(FeedbackActivity.class.getName(), opens(main, R.id.mine_myfeedback));
        assertEquals(MyAccountActivity.class.getName(), opens(main, R.id.rl_myinfo));
    }

    @Test
    public void j52_merchantPersonalCentre() throws Exception {
        String f = register(FARMER, "老王", "Farmer"), s = register(MERCHANT, "飞防队", "Service");
        // CallMan is the name the merchant centre shows; Portrait carries a JSON upload with the
        // image as a base64 ImageSource, and the backend turns it into a stored URL (checked
        // below).
        ok(api("MemberApi/UpdateMemberByToken", "Access_Token", s, "CallMan", "张队长", "Portrait", "{\"Values\":\"[{\\\"ImageSource\\\":\\\""
                + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==\\\",\\\"FileName\\\":\\\"a.png\\\"}]\","
                + "\"From\":\"Android\",\"Types\":\"android_headIcon\",\"NeedThumbnail\":\"0\"}"));
        Backend.approveCertification(MERCHANT);
        grabbed(f, s);
        MainActivity main = logIn(MERCHANT, PASSWORD);
        openTab4(main);
        View root = main.getWindow().getDecorView();
        assertEquals("我的(服务商)", text(root, R.id.top_bar_title));
        assertEquals("张队长", text(root, R.id.tv_myname));
        assertEquals(MERCHANT, text(root, R.id.tv_myphone));
        // The merchant's dot uses iv_redPoint, a different view from the farmer's
        // iv_redPoint_farmer.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_redPoint).getVisibility());
        ImageView avatar = main.findViewById(R.id.btn_headicon_merchants);
        // The avatar loads off the main thread; each poll advances the main looper by 100 ms so
        // posted work runs, until the drawable becomes a RoundedBitmapDrawable.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return avatar.getDrawable() instanceof RoundedBitmapDrawable;
        });
        // The stored URL sits under the android_headIcon folder, matching the Types value of the
        // upload.
        assertTrue(((String) Backend.member(MERCHANT).get("Portrait")).startsWith("http://api.farmservice.example/Upload/android_headIcon/"));

        // The merchant menu differs from the farmer's: mine_myjob opens the grab list, favorites
        // are offered, and the certificate row opens the merchant version.
        assertEquals(GrabPostActivity.class.getName(), opens(main, R.id.mine_myjob));
        assertEquals(MyQuestion.class.getName(), opens(main, R.id.mine_myquestion));
        assertEquals(MessagesActivity.class.getName(), opens(main, R.id.mine_mymessage));
        assertEquals(MyFavoriteActivity.class.getName(), opens(main, R.id.mine_myfavorite));
        assertEquals(FarmerMyAttentionActivity.class.getName(), opens(main, R.id.mine_myattention));
        assertEquals(MerchantMyCertificateActivity.class.getName(), opens(main, R.id.mine_mycertificate));
        assertEquals(AboutUsActivity.class.getName(), opens(main, R.id.mine_aboutus));
        assertEquals(AboutVersionActivity.class.getName(), opens(main, R.id.mine_versioninfo));
        assertEquals(FeedbackActivity.class.getName(), opens(main, R.id.mine_myfeedback));
        assertEquals(MyAccountActivity.class.getName(), opens(main, R.id.rl_myinfo));
    }

    /** Unverified members meet the certification dialog on gated rows (and the home page's message and followed entries); a merchant's dot waits for approval, a farmer's doesn't. */
    @Test
    public void certificationGatesAndTheUnreadDot() throws Exception {
        // Neither member is approved in this test, so every gated row stays blocked.
        String f = register(FARMER, "老王", "Farmer"), s = register(MERCHANT, "飞防队", "Service");
        grabbed(f, s);
        MainActivity main = logIn(FARMER, PASSWORD);
        // The two home-page entries are gated the same way as the centre's rows.
        for (int entry : new int[]{R.id.ll_mymessage, R.id.ll_myattention}) {
            click(main.findViewById(entry));
            // A null next intent proves the dialog replaced navigation.
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals("还未进行认证，是否立即认证？", dialogText());
        }
        openTab4(main);
        // A farmer's dot shows even without certification.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_redPoint_farmer).getVisibility());
        for (int row : new int[]{R.id.mine_myrequest, R.id.mine_myquestion, R.id.mine_mymessage, R.id.mine_myattention}) {
            click(main.findViewById(row));
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals("还未进行认证，是否立即认证？", dialogText());
        }
        // The negative button of the last prompt leads to certification, and for a farmer that is
        // the farmer certificate screen.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(FarmerMyCertificateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // About us is not gated.
        assertEquals(AboutUsActivity.class.getName(), opens(main, R.id.mine_aboutus));

        // After this UpdateTypes change, the merchant's gated rows show the under-review message
        // instead of the certify prompt.
        ok(api("MemberApi/UpdateMemberByToken", "Access_Token", s, "UpdateTypes", "2"));
        // Logging in again makes the centre read the new certification state.
        main = logIn(MERCHANT, PASSWORD);
        openTab4(main);
        // A pending merchant's dot stays hidden although the grab left an unread message.
        assertEquals(View.GONE, main.findViewById(R.id.iv_redPoint).getVisibility());
        for (int row : new int[]{R.id.mine_myjob, R.id.mine_myquestion, R.id.mine_mymessage, R.id.mine_myattention}) {
            click(main.findViewById(row));
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals("认证审核中，请稍等", dialogText());
        }
        // Favorites stay reachable while review is pending.
        assertEquals(MyFavoriteActivity.class.getName(), opens(main, R.id.mine_myfavorite));

        // A refusal puts the merchant back at the certify prompt, whose negative button opens the
        // merchant certificate screen.
        Backend.refuseCertification(MERCHANT, "证件不清楚");
        main = logIn(MERCHANT, PASSWORD);
        openTab4(main);
        click(main.findViewById(R.id.mine_mymessage));
        assertEquals("还未进行认证，是否立即认证？", dialogText());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MerchantMyCertificateActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** 40004 on the unread state: the centre renews the token and asks again; a renewal refused (40002) logs the member out. */
    @Test
    public void unreadDotRenewsAnExpiredToken() throws Exception {
        String f = register(FARMER, "老王", "Farmer"), s = register(MERCHANT, "飞防队", "Service");
        MainActivity main = logIn(FARMER, PASSWORD);
        settle();
        // The token is read after settle so that a later change can be recognised as a renewal.
        String old = SpfUtil.getToken(main);
        grabbed(f, s);
        // Tokens expire after the grab, so the centre's unread-state request is the first call to
        // meet the stale token.
        Backend.expireTokens();
        openTab4(main);
        // The stored token changes only once renewal succeeded.
        waitFor(() -> !SpfUtil.getToken(main).equals(old));
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_redPoint_farmer).getVisibility());
        // Code "0" shows the renewed token is accepted by the backend.
        assertEquals("0", api("MemberMessageApi/GetMyMessageState", "Access_Token", SpfUtil.getToken(main)).getString("code"));

        // the password changed on another device: renewal answers 40002, the app forgets the login
        ok(api("MemberApi/UpdateMemberByToken", "Access_Token", SpfUtil.getToken(main), "Password", new DES3().encrypt("xyz789")));
        // With the password changed, the next renewal is refused.
        Backend.expireTokens();
        // Leaving and reopening the tab makes the centre ask for the unread state again with the
        // expired token.
        click(main.findViewById(R.id.rb1));
        openTab4(main);
        toast("请重新登录...");
        // A refused renewal clears the stored token to an empty string and sets LoginState to
        // false.
        assertEquals("", SpfUtil.getToken(main));
        assertFalse((Boolean) SpfUtil.getValue(main, "LoginState", false));
    }

    /** Approved farmer logged in on the home page. */
    MainActivity approvedFarmer() throws Exception {
        register(FARMER, "老王", "Farmer");
        Backend.approveCertification(FARMER);
        return logIn(FARMER, PASSWORD);
    }

    @Test
    public void j50_followedCooperatives() throws Exception {
        String s = register(MERCHANT, "飞防队", "Service");
        // The merchant's question gives the forum page content to check; ForumTopicsTypeCode and
        // the three region IDs are sent as the ask form requires.
        ok(api("ForumTopics/AskQuestions", "Access_Token", s, "Content", "玉米螟用什么药", "ForumTopicsTypeCode", "T02", "ImageSrcList", "",
                "ProvinceID", "13", "CityID", "1301", "CountyID", "130102"));
        MainActivity main = approvedFarmer();
        click(main.findViewById(R.id.ll_myattention));
        FarmerMyAttentionActivity screen = next(main, FarmerMyAttentionActivity.class);
        assertEquals("我的关注", text(screen.getWindow().getDecorView(), R.id.top_bar_title));
        // The screen loads the forum index with the logged-in member's AppID as the appid
        // parameter.
        String url = shadowOf((WebView) screen.findViewById(R.id.wv_myQuestion)).getLastLoadedUrl();
        assertEquals("https://manager.farmservice.example/Forum/ForumIndex?appid=" + Backend.member(FARMER).get("AppID"), url);
        // http fetches the same URL from the backend, so the page's content is checked and not
        // only its address.
        String page = http(url);
        assertTrue(page, page.contains("植保之家") && page.contains("玉米螟用什么药"));
        click(screen.findViewById(R.id.top_bar_back));
        // The back arrow finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void j51_myQuestions() throws Exception {
        String s = register(MERCHANT, "飞防队", "Service");
        Backend.approveCertification(MERCHANT);
        ok(api("ForumTopics/AskQuestions", "Access_Token", s, "Content", "无人机喷药后下雨要补喷吗", "ForumTopicsTypeCode", "T04", "ImageSrcList", "",
                "ProvinceID", "37", "CityID", "3701", "CountyID", "370102"));
        MainActivity main = logIn(MERCHANT, PASSWORD);
        openTab4(main);
        click(main.findViewById(R.id.mine_myquestion));
        MyQuestion screen = next(main, MyQuestion.class);
        assertEquals("我的提问", text(screen.getWindow().getDecorView(), R.id.top_bar_title));
        String url = shadowOf((WebView) screen.findViewById(R.id.wv_myQuestion)).getLastLoadedUrl();
        assertEquals("https://manager.farmservice.example/Forum/ForumIndex?appid=" + Backend.member(MERCHANT).get("AppID"), url);
        assertTrue(http(url).contains("无人机喷药后下雨要补喷吗"));
        // The backend keeps the asked question first in its list.
        assertEquals("无人机喷药后下雨要补喷吗", Backend.questions().get(0).get("Content"));
    }

    @Test
    public void j53_aboutUs() throws Exception {
        MainActivity main = approvedFarmer();
        openTab4(main);
        click(main.findViewById(R.id.mine_aboutus));
        AboutUsActivity screen = next(main, AboutUsActivity.class);
        assertEquals("关于我们", text(screen.getWindow().getDecorView(), R.id.top_bar_title));
        String url = shadowOf((WebView) screen.findViewById(R.id.wv_aboutUs)).getLastLoadedUrl();
        assertEquals("https://api.company.example/AboutUs/Index", url);
        assertTrue(http(url).contains("本平台连接农户与植保服务商"));
        click(screen.findViewById(R.id.top_bar_back));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void j54_feedback() throws Exception {
        MainActivity main = approvedFarmer();
        openTab4(main);
        click(main.findViewById(R.id.mine_myfeedback));
        FeedbackActivity screen = next(main, FeedbackActivity.class);
        assertEquals("意见反馈", text(screen.getWindow().getDecorView(), R.id.top_bar_title));
        click(screen.findViewById(R.id.btn_submit_feedBack));
        // An empty text stops at a toast; no loading dialog appears.
        assertEquals("请填写您的意见", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_feedBack)).setText("希望增加天气预报");
        click(screen.findViewById(R.id.btn_submit_feedBack));
        // The loading dialog appears at once, and the thanks dialog only after two seconds of
        // main-looper time.
        assertEquals("正在提交...", text(latestDialog(), R.id.tv_dialogLoading_msg));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog thanks = latestDialog();
        assertEquals("感谢您的建议！", text(thanks, R.id.tv_dialogSelection_singleTitle));
        // The single button of the thanks dialog closes the feedback screen.
        click(thanks.findViewById(R.id.tv_singleDialogBack));
        assertTrue(screen.isFinishing());
        // sent, then left within the two seconds: the closed screen shows no thanks
        FeedbackActivity left = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) left.findViewById(R.id.et_feedBack)).setText("希望增加天气预报");
        // This second screen submits, then drops the loading dialog and leaves before the two
        // seconds pass.
        click(left.findViewById(R.id.btn_submit_feedBack));
        latestDialog().cancel();
        click(left.findViewById(R.id.top_bar_back));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(showing("感谢您的建议！"));
    }

    /** Offline: feedback refuses with 请检查您的网络; the web screens show the offline strip, then the page again. A failed page shows the error text. */
    @Test
    public void offlineAndFailedPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No member logs in here, so an AppID is seeded in preferences for the web screens.
        SpfUtil.saveValue(app, "AppID", "M1");
        ActivityController<FeedbackActivity> feedback = Robolectric.buildActivity(FeedbackActivity.class).setup();
        Activity[] screens = {Robolectric.buildActivity(AboutUsActivity.class).setup().get(),
                Robolectric.buildActivity(MyQuestion.class).setup().get(), Robolectric.buildActivity(FarmerMyAttentionActivity.class).setup().get()};
        // For each screen, the pair is its WebView id and the id of the layout shown in place of
        // the page; the question and followed screens share ids.
        int[][] views = {{R.id.wv_aboutUs, R.id.rl_aboutUs}, {R.id.wv_myQuestion, R.id.rl_myQuestion}, {R.id.wv_myQuestion, R.id.rl_myQuestion}};
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so the second pass can restore it.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // The offline pass runs first, then the online pass checks that the pages come back.
        for (boolean connected : new boolean[]{false, true}) {
            shadowOf(cm).setActiveNetworkInfo(connected ? online : null);
            // The broadcast reaches the screens' connectivity receivers, and idling the main
            // looper delivers it before the checks.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < screens.length; i++) {
                // ll_topPhotoPopular is the offline strip, visible only while disconnected.
                assertEquals(connected ? View.GONE : View.VISIBLE, screens[i].findViewById(R.id.ll_topPhotoPopular).getVisibility());
                assertEquals(connected ? View.VISIBLE : View.GONE, screens[i].findViewById(views[i][0]).getVisibility());
                assertEquals(connected ? View.GONE : View.VISIBLE, screens[i].findViewById(views[i][1]).getVisibility());
            }
            // Feedback is tried only in the offline pass, where it must refuse with the network
            // toast.
            if (!connected) {
                ((EditText) feedback.get().findViewById(R.id.et_feedBack)).setText("建议");
                click(feedback.get().findViewById(R.id.btn_submit_feedBack));
                assertEquals("请检查您的网络", ShadowToast.getTextOfLatestToast());
            }
        }
        for (int i = 0; i < screens.length; i++) {
            WebView web = screens[i].findViewById(views[i][0]);
            // A load error is raised through each screen's own WebViewClient while online; it
            // hides the WebView and shows the error layout.
            shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", shadowOf(web).getLastLoadedUrl());
            assertEquals(View.GONE, web.getVisibility());
            assertEquals(View.VISIBLE, screens[i].findViewById(views[i][1]).getVisibility());
        }
    }

    /** Taps the picker's row as shown. */
    static void tapRow(ListView list, int position) {
        // Without a measure and layout at 480 by 800 the ListView has no child views, and
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Child views are indexed from the first visible row, so position 2 with first visible 0
        // clicks child 2.
        click(list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.rl_item));
    }

    static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        // Items are joined with commas through their string form, for example three provinces give
        // one string with two commas.
        for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(i == 0 ? "" : ",").append(list.getAdapter().getItem(i));
        return b.toString();
    }

    @Test
    public void j55_pickProvinceCityCounty() throws Exception {
        MainActivity main = approvedFarmer();
        // btn_zhijia opens the ask-question screen, whose address field starts the picker.
        click(main.findViewById(R.id.btn_zhijia));
        ReleaseQuestion ask = next(main, ReleaseQuestion.class);
        click(ask.findViewById(R.id.tv_address));
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(ask).getNextStartedActivityForResult();
        // The picker is started for a result with request code 999.
        assertEquals(999, request.requestCode);
        assertEquals(CitySelectorDialogActivity.class.getName(), request.intent.getComponent().getClassName());
        // The picker is built from the request intent, so it gets whatever extras the ask screen
        // sent.
        CitySelectorDialogActivity picker = Robolectric.buildActivity(CitySelectorDialogActivity.class, request.intent).setup().get();
        ListView list = picker.findViewById(R.id.lv_cities);
        View root = picker.getWindow().getDecorView();
        assertEquals("河北省,山东省,河南省", rows(list));
        assertEquals("取消", text(root, R.id.tv_cancel));
        // Row 2 is the third province; tapping it shows its cities, makes it the title and turns
        // cancel into going back a level.
        tapRow(list, 2);
        assertEquals("郑州市,开封市", rows(list));
        assertEquals("河南省", text(root, R.id.tv_title));
        assertEquals("返回上一级", text(root, R.id.tv_cancel));
        tapRow(list, 1);
        assertEquals("龙亭区,禹王台区", rows(list));
        assertEquals("开封市", text(root, R.id.tv_title));
        // At county level the cancel button goes back one level, to the city list of the same
        // province.
        click(root.findViewById(R.id.tv_cancel));
        assertEquals("郑州市,开封市", rows(list));
        tapRow(list, 0);
        assertEquals("中原区,二七区,金水区", rows(list));
        // Row 2 of the first city's counties is the third county; tapping a county ends the
        // picker, which answers with result code 999.
        tapRow(list, 2);
        assertTrue(picker.isFinishing());
        assertEquals(999, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        ProCityArea area = (ProCityArea) result.getSerializableExtra("area");
        // The province, city and county picked give the IDs 41, 4101 and 410105.
        assertEquals("41/4101/410105", area.getProvinceId() + "/" + area.getCityId() + "/" + area.getAreaId());
        // The result is handed to the ask screen by hand, as Robolectric does not route it between
        // separately built activities.
        shadowOf(ask).receiveResult(request.intent, 999, result);
        // The address field joins the three names with no separator.
        assertEquals("河南省郑州市金水区", text(ask.getWindow().getDecorView(), R.id.tv_address));
    }

    /** The wheel version of the picker (CitySelectorDialog) hands back the IDs of the county, city and province shown. */
    @Test
    public void wheelPickerGivesTheCountysIds() {
        // One-element array so the listener lambda can store the picked area.
        ProCityArea[] picked = new ProCityArea[1];
        CitySelectorDialog wheel = new CitySelectorDialog(Robolectric.buildActivity(Activity.class).setup().get(), a -> picked[0] = a);
        wheel.show();
        ((WheelView) wheel.findViewById(R.id.id_province)).setCurrentItem(1);
        ((WheelView) wheel.findViewById(R.id.id_city)).setCurrentItem(1);
        ((WheelView) wheel.findViewById(R.id.id_area)).setCurrentItem(1);
        // Index 1 on each wheel gives the second province, its second city and that city's second
        // county; the OK button passes them to the listener.
        click(wheel.findViewById(R.id.btn_ok));
        assertEquals("山东省青岛市市北区 37/3702/370203", picked[0].getProvince() + picked[0].getCity() + picked[0].getArea()
                + " " + picked[0].getProvinceId() + "/" + picked[0].getCityId() + "/" + picked[0].getAreaId());
    }

    /** Back from the city list returns to the provinces with the province marked; 取消 there closes the picker without a result. */
    @Test
    public void pickerStepsBackAndCancels() {
        // Built with no intent, the picker opens at the province list.
        CitySelectorDialogActivity picker = Robolectric.buildActivity(CitySelectorDialogActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.lv_cities);
        // Row 1 is the second province, whose three cities follow.
        tapRow(list, 1);
        assertEquals("济南市,青岛市,淄博市", rows(list));
        click(picker.findViewById(R.id.tv_cancel));
        assertEquals("河北省,山东省,河南省", rows(list));
        // Going back keeps the province chosen before marked in the adapter.
        assertEquals(1, ((com.talteto.bigfarmer.adapters.RadioButtonListAdapter) list.getAdapter()).getSelectedIndex());
        assertEquals("取消", text(picker.getWindow().getDecorView(), R.id.tv_cancel));
        assertEquals("选择地区", text(picker.getWindow().getDecorView(), R.id.tv_title));
        assertFalse(picker.isFinishing());
        // Cancel at the top level finishes the picker with RESULT_CANCELED and no area.
        click(picker.findViewById(R.id.tv_cancel));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
