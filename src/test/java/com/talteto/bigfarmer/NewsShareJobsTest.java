/*
 * Drives the app's screens end to end under Robolectric, against the in-process Backend store, for
 * news pages, the forum, expert questions, sharing and favourites. Each test registers and
 * certifies members through server calls, logs in, clicks views, and follows page links by handing
 * their resolved URLs to the screen's WebViewClient, since no page script runs. It then checks
 * screen titles, loaded URLs, dialogs, toasts, popups and what Backend holds. The helpers at the
 * end carry the shared mechanics: link lookup and resolution, fetching pages through java.net.URL,
 * and the bridge, photo and region pickers. Shared state crosses steps and tests, notably the
 * static Bimp.tempSelectBitmap list, SpfUtil preferences and Backend's store, and most checks idle
 * the main looper first so posted work has run.
 */
package com.talteto.bigfarmer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talteto.bigfarmer.activities.CitySelectorDialogActivity;
import com.talteto.bigfarmer.activities.FarmerMyCertificateActivity;
import com.talteto.bigfarmer.activities.FarmerMyQuestionActivity;
import com.talteto.bigfarmer.activities.GuideActivity;
import com.talteto.bigfarmer.activities.LoginActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.activities.MyFavoriteActivity;
import com.talteto.bigfarmer.activities.MyShareActivity;
import com.talteto.bigfarmer.activities.MyShareDialogActivity;
import com.talteto.bigfarmer.activities.ReleaseQuestion;
import com.talteto.bigfarmer.activities.WebViewActivity;
import com.talteto.bigfarmer.activities.WelcomeActivity;
import com.talteto.bigfarmer.photo.Bimp;
import com.talteto.bigfarmer.utils.Constants;
import com.talteto.bigfarmer.utils.DES3;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.viewcomponent.HorizontalListView;
import com.talteto.bigfarmer.viewcomponent.MyListView;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, jobs J41-J47: news pages, the forum, expert questions, sharing and favourites. */
public class NewsShareJobsTest extends AppTest {
    /**
     * Every member is registered with this one password, so login and logIn can rebuild
     * credentials from the phone number alone; login sends it DES3-encrypted.
     */
    static final String PASSWORD = "abc12345";

    // ---- J41 alliance news

    @Test
    public void j41_readAllianceNews() throws Exception {
        // Certified from the start, so the alliance button opens news directly rather than the
        // certification prompt seen in news_loginAndCertificationGates.
        String appId = member("13800000041", "Farmer", true);
        MainActivity main = logIn("13800000041", PASSWORD);
        main.findViewById(R.id.btn_lianmeng).performClick();
        WebViewActivity news = next(main, WebViewActivity.class);
        assertEquals("联盟资讯", title(news));
        assertEquals(View.VISIBLE, news.findViewById(R.id.rl_askQuestion).getVisibility());
        // The page URL carries the member's AppID and AreaIds=2. The page fetched from it lists
        // one area's item and omits another's, which is how the area filter is checked.
        String url = "https://api.veyong.cn/AssociationInfomation/Index?appId=" + appId + "&AreaIds=2";
        assertEquals(url, web(news).getLastLoadedUrl());
        String page = get(url);
        assertTrue(page.contains("冀鲁片区植保联盟春季例会召开"));
        assertFalse(page.contains("豫中片区飞防服务队完成培训"));

        // click only asks the WebViewClient about the resolved link; for an article link the
        // client starts a new WebViewActivity, which next then takes.
        click(news, url, href(page, "冀鲁片区植保联盟春季例会召开"));
        WebViewActivity detail = next(news, WebViewActivity.class);
        assertEquals("资讯详情", title(detail));
        String article = web(detail).getLastLoadedUrl();
        // Only the prefix up to the query is fixed, because the query string the screen appends is
        // not asserted here.
        assertTrue(article, article.startsWith("https://api.veyong.cn/AssociationInfomation/Detail/11?"));
        page = get(article);
        assertTrue(page.contains("联盟成员交流了春季病虫害统防统治安排。"));
        // 点赞 loads in place: the page counts it
        click(detail, article, href(page, "点赞"));
        // No started activity means the client let the like link load inside the same WebView
        // rather than opening a new screen.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
        // click never fetches anything, so this GET on the resolved like URL is the request the
        // server counts; its reply must then show a count of 1.
        assertTrue(get(absolute(article, href(page, "点赞"))).contains("赞 <span id=\"praise\">1</span>"));
        // the news screen's ask button opens the expert question form
        news.findViewById(R.id.rl_askQuestion).performClick();
        next(news, ReleaseQuestion.class);
    }

    // ---- J42 agriculture news

    @Test
    public void j42_readAgricultureNews() throws Exception {
        // start goes through the first-run splash and guide without logging in, so the URL below
        // ends in an empty appId.
        MainActivity main = start();
        main.findViewById(R.id.btn_zixun).performClick();
        WebViewActivity news = next(main, WebViewActivity.class);
        assertEquals("农业资讯", title(news));
        // Unlike alliance news, agriculture news opens for a logged-out user with no login dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
        String url = "https://api.veyong.cn/FarmingInfomation/Index?appId=";
        assertEquals(url, web(news).getLastLoadedUrl());
        String page = get(url);
        for (String t : new String[]{"小麦条锈病防治要点", "玉米播前土壤处理", "水稻育秧期管理"}) assertTrue(t, page.contains(t));

        // Both links are resolved against the list page's URL; each starts its own
        // WebViewActivity, titled from what the link is.
        click(news, url, href(page, "更多资讯"));
        WebViewActivity more = next(news, WebViewActivity.class);
        assertEquals("更多资讯", title(more));
        click(news, url, href(page, "玉米播前土壤处理"));
        WebViewActivity detail = next(news, WebViewActivity.class);
        assertEquals("资讯详情", title(detail));
        assertTrue(get(web(detail).getLastLoadedUrl()).contains("播前整地，按测土结果施足底肥。"));
        // logged out, the page's 登录 link asks the app for the login dialog
        click(news, url, href(page, "登录"));
        // The login link starts nothing by itself; the screen shows the login dialog, whose
        // confirm button then starts LoginActivity.
        assertEquals(null, shadowOf(news).getNextStartedActivity());
        latestDialog().findViewById(R.id.tv_dialogSelection_ok).performClick();
        next(news, LoginActivity.class);
    }

    // ---- J43 the forum

    @Test
    public void j43_browseForumAndAnswer() throws Exception {
        // The asker's AppID is kept to check at the end that answering did not change who owns the
        // question.
        String asker = member("13800000143", "Farmer", true);
        // Two questions in different provinces; only the first shows on the forum page the viewer
        // gets for AreaIds=2.
        ask("13800000143", "麦田出现大量蚜虫怎么办", "T02", "13", "1301", "130102");
        ask("13800000143", "棉花叶片发黄", "T01", "41", "4101", "410102");
        String appId = member("13800000043", "Service", true);
        MainActivity main = logIn("13800000043", PASSWORD);
        // rb3 switches the main screen to the forum tab; idling runs the posted tab change before
        // the title and URL are read.
        main.findViewById(R.id.rb3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("植保之家", title(main));
        // The forum is served from another host than the news pages, again keyed by AppID and
        // AreaIds.
        String url = "https://manager.farmapp.example/Forum/ForumIndex?appId=" + appId + "&AreaIds=2";
        assertEquals(url, web(main).getLastLoadedUrl());
        String page = get(url);
        assertTrue(page.contains("麦田出现大量蚜虫怎么办"));
        assertFalse(page.contains("棉花叶片发黄"));

        click(main, url, href(page, "麦田出现大量蚜虫怎么办"));
        WebViewActivity thread = next(main, WebViewActivity.class);
        assertEquals("问题详情", title(thread));
        String threadUrl = web(thread).getLastLoadedUrl();
        String threadPage = get(threadUrl);
        click(thread, threadUrl, href(threadPage, "我来答"));
        WebViewActivity answer = next(thread, WebViewActivity.class);
        assertEquals("我来答", title(answer));
        String formUrl = web(answer).getLastLoadedUrl();
        // Takes the action attribute of the first form on the answer page; find must succeed or
        // the page has no form.
        Matcher form = Pattern.compile("action=\"([^\"]*)\"").matcher(get(formUrl));
        assertTrue(form.find());
        // the form posts the answer; the page it goes to closes the answer screen
        String after = post(absolute(formUrl, form.group(1)), "Content", "用吡虫啉喷雾防治");
        WebView webView = answer.findViewById(R.id.webview);
        // Calling both client hooks mirrors what a WebView does on navigation; the screen's client
        // closes the answer screen on that page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, absolute(formUrl, after));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, absolute(formUrl, after));
        assertTrue(answer.isFinishing());
        assertTrue(get(threadUrl).contains("用吡虫啉喷雾防治"));
        // The test expects index 0 to be the question opened above, now holding exactly the one
        // posted answer.
        List<?> answers = (List<?>) Backend.questions().get(0).get("Answers");
        assertEquals(1, answers.size());
        assertEquals(asker, Backend.questions().get(0).get("AppID"));
    }

    // ---- J44 ask an expert

    @Test
    public void j44_askExpertQuestionWithPhotos() throws Exception {
        // Mounted storage lets the camera path write its picture; askQuestion_checksAndServerCodes
        // covers the removed case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String appId = member("13800000044", "Farmer", true);
        MainActivity main = logIn("13800000044", PASSWORD);
        main.findViewById(R.id.btn_zhijia).performClick();
        ReleaseQuestion ask = next(main, ReleaseQuestion.class);
        ((EditText) ask.findViewById(R.id.et_releaseQustionDescribes)).setText("玉米叶片有褐色斑点");
        ask.findViewById(R.id.tv_releaseQustionType).performClick();
        // The second entry of the type dialog gives the label shown here and the code T02 stored
        // on the server below.
        latestDialog().findViewById(R.id.tv_dialog_spinnerText2).performClick();
        assertEquals("虫害", text(ask, R.id.tv_releaseQustionType));
        // Index 0 at each level picks the first province, city and county, which give the address
        // shown and the codes 13/1301/130102 checked below.
        pickRegion(ask, 0, 0, 0);
        assertEquals("河北省石家庄市长安区", text(ask, R.id.tv_address));
        // Each addPhoto waits until Bimp.tempSelectBitmap grows by one, so after the camera and
        // the gallery the static list holds two.
        addPhoto(ask, R.id.btn_takePhoto, 0x4CAF50);
        addPhoto(ask, R.id.btn_choosePhoto, 0x1E88E5);
        assertEquals(2, Bimp.tempSelectBitmap.size());

        ask.findViewById(R.id.ibtn_putQuestion).performClick();
        // Sending uploads in the background, so waitFor polls until Backend holds the question and
        // the success dialog is the latest one.
        waitFor(() -> !Backend.questions().isEmpty() && ShadowDialog.getLatestDialog() instanceof SelectionSingleDialog);
        assertEquals("发布成功！", text(latestDialog(), R.id.tv_dialogSelection_singleTitle));
        Map<String, Object> q = Backend.questions().get(0);
        assertEquals(appId, q.get("AppID"));
        assertEquals("玉米叶片有褐色斑点", q.get("Content"));
        assertEquals("T02", q.get("ForumTopicsTypeCode"));
        assertEquals("13/1301/130102", q.get("ProvinceID") + "/" + q.get("CityID") + "/" + q.get("CountyID"));
        List<?> photos = (List<?>) q.get("ImageSrcList");
        assertEquals(2, photos.size());
        // The stored photo address is fetched and its first two bytes, 0xFF 0xD8, are the JPEG
        // start-of-image marker, so the upload is a JPEG.
        byte[] jpeg = bytes((String) photos.get(1));
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        assertEquals(true, SpfUtil.getValue(ask, "goAttention", false));
        // Leaving through the success dialog closes the screen and empties the static
        // Bimp.tempSelectBitmap, so later tests start counting photos from zero.
        latestDialog().findViewById(R.id.tv_singleDialogBack).performClick();
        assertTrue(ask.isFinishing());
        assertEquals(0, Bimp.tempSelectBitmap.size());
    }

    // ---- J45 share a page's content

    @Test
    public void j45_sharePageContent() throws Exception {
        member("13800000045", "Farmer", true);
        MainActivity main = logIn("13800000045", PASSWORD);
        main.findViewById(R.id.btn_zixun).performClick();
        WebViewActivity news = next(main, WebViewActivity.class);
        String url = web(news).getLastLoadedUrl();
        click(news, url, href(get(url), "小麦条锈病防治要点"));
        WebViewActivity detail = next(news, WebViewActivity.class);
        String article = web(detail).getLastLoadedUrl();
        String page = get(article);
        // The page's share link runs script that cannot run here, so the next step calls the
        // bridge directly with the JSON that script would build.
        assertTrue(page.contains("<a href=\"javascript:share()\">分享</a>"));
        // the page's share() as the page runs it: ShareWithContent('', {ImageUrl:'', url:location.href, title:document.title, content:document.title})
        share(detail, "{\"ImageUrl\":\"\",\"url\":\"" + article + "\",\"title\":\"小麦条锈病防治要点\",\"content\":\"小麦条锈病防治要点\"}");
        MyShareDialogActivity sheet = next(detail, MyShareDialogActivity.class);
        assertEquals("小麦条锈病防治要点", text(sheet, R.id.tv_shareTitle));
        // The sheet shows its share targets in a popup window; it must be showing before a target
        // is tapped.
        PopupWindow targets = popup();
        assertTrue(targets.isShowing());
        targets.getContentView().findViewById(R.id.ll_shareWeChat).performClick();
        // The shared text is the title, one space, then the article URL; after sending, the popup
        // is dismissed and the sheet screen finishes.
        assertEquals("小麦条锈病防治要点 " + article, shared(sheet));
        assertFalse(targets.isShowing());
        assertTrue(sheet.isFinishing());
    }

    // ---- J46 invite friends

    @Test
    public void j46_inviteFriends() throws Exception {
        member("13800000046", "Farmer", true);
        MainActivity main = logIn("13800000046", PASSWORD);
        // The share icon is hidden on the home tab and appears only once the personal tab, rb4, is
        // selected.
        assertEquals(View.GONE, main.findViewById(R.id.iv_share).getVisibility());
        main.findViewById(R.id.rb4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The personal tab's title names the member's role, here the farmer role.
        assertEquals("我的(农户)", title(main));
        main.findViewById(R.id.iv_share).performClick();
        MyShareActivity invite = next(main, MyShareActivity.class);
        assertEquals("邀请好友", title(invite));
        invite.findViewById(R.id.btn_share).performClick();
        popup().getContentView().findViewById(R.id.ll_shareQQ).performClick();
        // The invite text is the screen title, one space, then the share link; unlike
        // MyShareDialogActivity, this screen stays open after sharing.
        assertEquals("邀请好友 https://api.farmservice.example/ShareLink/Index", shared(invite));
        assertFalse(popup().isShowing());
        assertFalse(invite.isFinishing());
        // Constants.HTML_SHARE is a page the app links to; fetching it checks the invite text the
        // server serves.
        assertTrue(get(Constants.HTML_SHARE).contains("邀请好友注册，双方均可获得优惠券。"));
    }

    // ---- J47 favourites

    @Test
    public void j47_manageFavourites() throws Exception {
        member("13800000047", "Farmer", true);
        MainActivity main = logIn("13800000047", PASSWORD);
        // two articles collected with their pages' 收藏 links
        main.findViewById(R.id.btn_zixun).performClick();
        WebViewActivity news = next(main, WebViewActivity.class);
        String url = web(news).getLastLoadedUrl();
        // Each article is opened from the list, its collect link is handed to the client, which
        // keeps it in place, and the test then fetches the link itself so the server records the
        // favourite.
        for (String title : new String[]{"小麦条锈病防治要点", "水稻育秧期管理"}) {
            click(news, url, href(get(url), title));
            WebViewActivity detail = next(news, WebViewActivity.class);
            String article = web(detail).getLastLoadedUrl();
            String collect = href(get(article), "收藏");
            click(detail, article, collect);
            assertEquals(null, shadowOf(detail).getNextStartedActivity());
            get(absolute(article, collect));
        }
        // Backend.favourites returns the member's stored favourites, keyed by phone number.
        assertEquals(2, Backend.favourites("13800000047").size());

        main.findViewById(R.id.ll_favorite).performClick();
        MyFavoriteActivity favourites = next(main, MyFavoriteActivity.class);
        assertEquals("我的收藏", title(favourites));
        MyListView list = favourites.findViewById(R.id.lv_myfavorite);
        // The list loads from the server in the background, so the count is polled rather than
        // read at once.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The second article collected is the first row, so the list shows newest first.
        assertEquals("水稻育秧期管理", rowTitle(list, 0));
        assertEquals("小麦条锈病防治要点", rowTitle(list, 1));

        // Deleting row 0 removes the later favourite both from the list and from the server,
        // leaving the first one.
        swipeDelete(list, 0);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("小麦条锈病防治要点", rowTitle(list, 0));
        assertEquals(1, Backend.favourites("13800000047").size());

        // The detail link is built from the stored favourite, with the article's id 21 in the
        // path.
        list.performItemClick(list.getChildAt(0), 0, 0);
        WebViewActivity detail = next(favourites, WebViewActivity.class);
        assertEquals("资讯详情", title(detail));
        String link = web(detail).getLastLoadedUrl();
        assertTrue(link, link.startsWith("https://api.farmapp.example/FarmingInfomation/Detail/21?"));
        assertTrue(get(link).contains("发现病叶及时用药，注意轮换药剂。"));
    }

    // ---- rules, branches and error paths

    @Test
    public void news_loginAndCertificationGates() throws Exception {
        // logged out: the home page asks for login before alliance news
        MainActivity main = start();
        // Logged out, the alliance button starts nothing and shows the login dialog; cancel just
        // dismisses it.
        main.findViewById(R.id.btn_lianmeng).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("登录可以享受优质服务，是否现在登录？", text(latestDialog(), R.id.tv_dialogSelection_msg));
        latestDialog().findViewById(R.id.tv_dialogSelection_cancel).performClick();
        // alliance news opened logged out: every area's news, the login dialog; 暂不登录 leaves, 立即登录 logs in
        WebViewActivity news = open(WebViewActivity.ACTION_LIANMENG);
        String url = "https://api.veyong.cn/AssociationInfomation/Index?appId=";
        assertEquals(url, web(news).getLastLoadedUrl());
        assertTrue(get(url).contains("豫中片区飞防服务队完成培训"));
        // Declining login on this screen finishes it, so a fresh screen is opened to try the other
        // button.
        latestDialog().findViewById(R.id.tv_dialogSelection_cancel).performClick();
        assertTrue(news.isFinishing());
        news = open(WebViewActivity.ACTION_LIANMENG);
        latestDialog().findViewById(R.id.tv_dialogSelection_ok).performClick();
        next(news, LoginActivity.class);
        // logged out on an article: 点赞 asks for login instead
        main.findViewById(R.id.btn_zixun).performClick();
        WebViewActivity farming = next(main, WebViewActivity.class);
        click(farming, web(farming).getLastLoadedUrl(), href(get(web(farming).getLastLoadedUrl()), "水稻育秧期管理"));
        WebViewActivity article = next(farming, WebViewActivity.class);
        String page = get(web(article).getLastLoadedUrl());
        // On an article, a logged-out like starts nothing and shows the login dialog, whose
        // confirm text is checked.
        click(article, web(article).getLastLoadedUrl(), href(page, "点赞"));
        assertEquals(null, shadowOf(article).getNextStartedActivity());
        assertEquals("立即登录", text(latestDialog(), R.id.tv_dialogSelection_ok));

        // a member not yet certified is sent to certification instead
        member("13800000141", "Farmer", false);
        main = logIn("13800000141", PASSWORD);
        main.findViewById(R.id.btn_lianmeng).performClick();
        AlertDialog certify = (AlertDialog) latestDialog();
        assertEquals("还未进行认证，是否立即认证？", text(certify, android.R.id.message));
        // The negative button is the one that starts certification; idling runs the start it
        // posts.
        certify.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        next(main, FarmerMyCertificateActivity.class);
        // agriculture news needs no certificate, and its page knows the member
        main.findViewById(R.id.btn_zixun).performClick();
        news = next(main, WebViewActivity.class);
        // Certification gates only alliance news: agriculture news opens and its URL carries the
        // member's AppID.
        assertEquals("https://api.veyong.cn/FarmingInfomation/Index?appId=" + Backend.member("13800000141").get("AppID"), web(news).getLastLoadedUrl());
    }

    @Test
    public void news_linkRules() throws Exception {
        member("13800000142", "Farmer", true);
        MainActivity main = logIn("13800000142", PASSWORD);
        main.findViewById(R.id.btn_zixun).performClick();
        WebViewActivity news = next(main, WebViewActivity.class);
        String url = web(news).getLastLoadedUrl();
        // a search loads in place
        String search = url + "&AreaIds=&Keyword=" + URLEncoder.encode("小麦", "UTF-8");
        click(news, url, search);
        assertEquals(null, shadowOf(news).getNextStartedActivity());
        // The click starts no screen; the last thing the WebView loads is a javascript: call, not
        // the search URL, so the search page is fetched separately.
        assertEquals("javascript:osversion(2)", web(news).getLastLoadedUrl());
        String found = get(search);
        assertTrue(found.contains("小麦条锈病防治要点"));
        assertFalse(found.contains("水稻育秧期管理"));
        // a link with Title= opens a new screen titled by the keywords it carries
        String[][] titles = {{"问题详情", "问题详情"}, {"问题详情&answer=我来答", "我来答"}, {"虫情测报", "虫情测报"}, {"省站公众号", "省站公众号"}, {"专题", "智农联"}};
        for (String[] t : titles) {
            // The relative link is resolved against the list URL, so it keeps that page's scheme
            // and host.
            click(news, url, "/Forum/Detail/7?Title=" + t[0]);
            WebViewActivity opened = next(news, WebViewActivity.class);
            assertEquals(t[0], t[1], title(opened));
        }
    }

    @Test
    public void forum_gatesAndLinkRules() throws Exception {
        member("13800000243", "Farmer", true);
        ask("13800000243", "苹果树腐烂病", "T01", "13", "1301", "130102");
        // The question's id is kept to build its detail link with the answered flag below.
        String id = (String) Backend.questions().get(0).get("ID");
        // a member whose certificate is under review waits for it
        String appId = member("13800000244", "Service", false);
        // This update, posted with the member's token, leaves the certificate under review, which
        // the forum tab then reports.
        post("http://api.service.example/BFApi/MemberApi/UpdateMemberByToken", "Access_Token", login("13800000244"), "UpdateTypes", "2");
        MainActivity main = logIn("13800000244", PASSWORD);
        main.findViewById(R.id.rb3).performClick();
        assertEquals("认证审核中，请稍等", text(latestDialog(), android.R.id.message));
        // The forum tab is refused and the main screen stays on the first tab.
        assertTrue(((RadioButton) main.findViewById(R.id.rb1)).isChecked());

        Backend.approveCertification("13800000244");
        // Logging in again after approval makes the app read the member's new certification state.
        main = logIn("13800000244", PASSWORD);
        main.findViewById(R.id.rb3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String url = web(main).getLastLoadedUrl();
        // the list's 我来答 opens the answer form; a question's answered page is 更多回答
        click(main, url, href(get(url), "我来答"));
        WebViewActivity answer = next(main, WebViewActivity.class);
        // The answer form opens as a WebViewActivity with ACTION_QUESTION.
        assertEquals(WebViewActivity.ACTION_QUESTION, answer.getIntent().getAction());
        assertEquals("我来答", title(answer));
        // The same detail link with answered=1 opens a screen titled for more answers instead of
        // the question detail.
        click(main, url, "/Forum/Detail/" + id + "?Title=" + URLEncoder.encode("问题详情", "UTF-8") + "&answered=1&appId=" + appId);
        assertEquals("更多回答", title(next(main, WebViewActivity.class)));
        // the forum's ask button opens the question form
        main.findViewById(R.id.rl_askQuestion).performClick();
        next(main, ReleaseQuestion.class);
    }

    /** Native graphics, where a file that is no picture decodes to nothing, as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void askQuestion_checksAndServerCodes() throws Exception {
        member("13800000144", "Farmer", true);
        MainActivity main = logIn("13800000144", PASSWORD);
        // the type list cached at login, one of whose codes the server no longer knows
        SpfUtil.saveValue(main, "ForumTopicsType", "[{\"Code\":\"T09\",\"Name\":\"病害\"},{\"Code\":\"T02\",\"Name\":\"虫害\"},{\"Code\":\"T03\",\"Name\":\"草害\"}]");
        main.findViewById(R.id.btn_zhijia).performClick();
        ReleaseQuestion ask = next(main, ReleaseQuestion.class);
        View send = ask.findViewById(R.id.ibtn_putQuestion);
        EditText describe = ask.findViewById(R.id.et_releaseQustionDescribes);
        // The checks run in order: an empty description and a missing type give the same blank
        // message, then illegal characters, then a missing region.
        send.performClick();
        assertEquals("填写不能为空", toast());
        describe.setText("稻瘟病如何防治");
        send.performClick();
        assertEquals("填写不能为空", toast());
        ask.findViewById(R.id.tv_releaseQustionType).performClick();
        latestDialog().findViewById(R.id.tv_dialog_spinnerText1).performClick();
        // The added surrogate pair is an emoji outside the BMP, which the screen rejects as
        // illegal.
        describe.setText("稻瘟病如何防治\uD83C\uDF3E");
        send.performClick();
        assertEquals("填写有非法的字符", toast());
        describe.setText("稻瘟病如何防治");
        send.performClick();
        assertEquals("请选择区域", toast());
        pickRegion(ask, 1, 0, 1);
        assertEquals("山东省济南市市中区", text(ask, R.id.tv_address));
        // photos: the camera without an SD card, a gallery file that is no picture
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        HorizontalListView strip = ask.findViewById(R.id.lv_releasequestioin);
        strip.getAdapter().getView(0, null, strip).findViewById(R.id.item_releaseQuestion).performClick();
        popup().getContentView().findViewById(R.id.btn_takePhoto).performClick();
        assertEquals("SD卡不存在,请进行检查！", toast());
        strip.getAdapter().getView(0, null, strip).findViewById(R.id.item_releaseQuestion).performClick();
        popup().getContentView().findViewById(R.id.btn_choosePhoto).performClick();
        // The gallery pick returns a content URI whose stream is plain text; under native graphics
        // it decodes to nothing, so the upload fails and no photo is kept.
        ShadowActivity.IntentForResult gallery = shadowOf(ask).getNextStartedActivityForResult();
        Uri notes = Uri.parse("content://media/external/file/9");
        shadowOf(ask.getContentResolver()).registerInputStream(notes, new ByteArrayInputStream("not a picture".getBytes(StandardCharsets.UTF_8)));
        shadowOf(ask).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(notes));
        waitFor(() -> "上传失败".equals(toast()));
        assertEquals(0, Bimp.tempSelectBitmap.size());
        // no network
        ConnectivityManager network = (ConnectivityManager) ask.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network makes the send refused before any request; the saved network info
        // is put back afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals("请查看网络状态", toast());
        shadowOf(network).setActiveNetworkInfo(connected);
        // the server's refusal shows its msg; the screen stays for another try
        send.performClick();
        // The server's refusal of T09 is shown as its msg text; the send button is enabled again
        // and nothing is stored.
        waitFor(() -> "请选择问题类型".equals(toast()));
        assertTrue(send.isEnabled());
        assertEquals(0, Backend.questions().size());
        // an expired token is renewed and the question sent again
        ask.findViewById(R.id.tv_releaseQustionType).performClick();
        latestDialog().findViewById(R.id.tv_dialog_spinnerText2).performClick();
        // The token is saved before all tokens are expired, so a changed token after sending shows
        // the screen renewed it and sent again.
        String token = SpfUtil.getToken(ask);
        Backend.expireTokens();
        send.performClick();
        waitFor(() -> Backend.questions().size() == 1 && ShadowDialog.getLatestDialog() instanceof SelectionSingleDialog);
        assertFalse(token.equals(SpfUtil.getToken(ask)));
        assertEquals("T02", Backend.questions().get(0).get("ForumTopicsTypeCode"));
        // The earlier failed gallery pick left no photo, so the question is sent with an empty
        // image list.
        assertEquals(0, ((List<?>) Backend.questions().get(0).get("ImageSrcList")).size());
        assertEquals("发布成功！", text(latestDialog(), R.id.tv_dialogSelection_singleTitle));
        // a disabled account is told so and logged out
        Backend.disableMember("13800000144");
        main.findViewById(R.id.btn_zhijia).performClick();
        ask = next(main, ReleaseQuestion.class);
        ((EditText) ask.findViewById(R.id.et_releaseQustionDescribes)).setText("稻瘟病如何防治");
        ask.findViewById(R.id.tv_releaseQustionType).performClick();
        latestDialog().findViewById(R.id.tv_dialog_spinnerText2).performClick();
        pickRegion(ask, 1, 0, 1);
        ask.findViewById(R.id.ibtn_putQuestion).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SelectionSingleDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("您的账号已被停用", text(latestDialog(), R.id.tv_dialogSelection_singleTitle));
        latestDialog().findViewById(R.id.tv_singleDialogBack).performClick();
        // Leaving the disabled dialog clears LoginState and returns to MainActivity; the question
        // count stays at one.
        assertEquals(false, SpfUtil.getValue(ask, "LoginState", true));
        next(ask, MainActivity.class);
        assertEquals(1, Backend.questions().size());
    }

    /** A cached type list of fewer than three kinds: both ask screens offer it and close; the legacy twin says 上传失败 for a photo that is no picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void askQuestion_shortTypeListAndBadPhoto() throws Exception {
        member("13800000145", "Farmer", true);
        MainActivity main = logIn("13800000145", PASSWORD);
        // Only two kinds are cached, yet the second dialog entry still fills the type on both
        // screens.
        SpfUtil.saveValue(main, "ForumTopicsType", "[{\"Code\":\"T01\",\"Name\":\"病害\"},{\"Code\":\"T02\",\"Name\":\"虫害\"}]");
        main.findViewById(R.id.btn_zhijia).performClick();
        ReleaseQuestion ask = next(main, ReleaseQuestion.class);
        ask.findViewById(R.id.tv_releaseQustionType).performClick();
        latestDialog().findViewById(R.id.tv_dialog_spinnerText2).performClick();
        assertEquals("虫害", text(ask, R.id.tv_releaseQustionType));
        // The first screen is torn down before the legacy screen is built, so the latest dialog
        // and popup belong to the legacy one.
        controller(ask).pause().stop().destroy();
        ActivityController<FarmerMyQuestionActivity> legacy = Robolectric.buildActivity(FarmerMyQuestionActivity.class).setup();
        FarmerMyQuestionActivity old = legacy.get();
        old.findViewById(R.id.tv_releaseQustionType).performClick();
        latestDialog().findViewById(R.id.tv_dialog_spinnerText2).performClick();
        assertEquals("虫害", text(old, R.id.tv_releaseQustionType));
        ((EditText) old.findViewById(R.id.et_releaseQustionDescribes)).setText("稻瘟病如何防治");
        pickRegion(old, 1, 0, 1);
        // A temp file with a .jpg name but text contents stands for a chosen photo that is no
        // picture.
        File notes = File.createTempFile("notes", ".jpg");
        Files.writeString(notes.toPath(), "not a picture");
        HorizontalListView strip = old.findViewById(R.id.lv_releasequestioin);
        strip.getAdapter().getView(0, null, strip).findViewById(R.id.item_releaseQuestion).performClick();
        // The legacy screen takes chosen files as paths in the select_result extra, not as a
        // content URI.
        shadowOf(old).receiveResult(shadowOf(old).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(List.of(notes.getPath()))));
        old.findViewById(R.id.ibtn_putQuestion).performClick();
        waitFor(() -> "上传失败".equals(toast()));
        // After the failed upload the send button is enabled again, so the member can retry.
        assertTrue(old.findViewById(R.id.ibtn_putQuestion).isEnabled());
        legacy.pause().stop().destroy();
    }

    @Test
    public void favourites_loginAndServerCodes() throws Exception {
        MainActivity main = start();
        // Logged out, the favourites entry starts nothing and shows the login dialog.
        main.findViewById(R.id.ll_favorite).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("登录可以享受优质服务，是否现在登录？", text(latestDialog(), R.id.tv_dialogSelection_msg));

        String appId = member("13800000147", "Farmer", true);
        get("http://api.veyong.cn/FarmingInfomation/Collect/22?appId=" + appId);
        get("http://api.veyong.cn/AssociationInfomation/Collect/11?appId=" + appId);
        main = logIn("13800000147", PASSWORD);
        // an expired token is renewed and the list still comes
        Backend.expireTokens();
        main.findViewById(R.id.ll_favorite).performClick();
        MyFavoriteActivity favourites = next(main, MyFavoriteActivity.class);
        MyListView list = favourites.findViewById(R.id.lv_myfavorite);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // a favourite already removed on another device: 删除失败, and the list shows what the server holds
        post("http://api.farmapp.example/BFApi/CollectionApi/CancelCollection", "Access_Token", login("13800000147"),
                "Ids", (String) Backend.favourites("13800000147").get(1).get("Id"));
        swipeDelete(list, 0);
        // The failed delete shows its toast, and the list is reloaded from the server to the one
        // favourite left.
        waitFor(() -> "删除失败".equals(toast()) && list.getAdapter().getCount() == 1);
        assertEquals("玉米播前土壤处理", rowTitle(list, 0));
        // a disabled account is told so
        Backend.disableMember("13800000147");
        main.findViewById(R.id.ll_favorite).performClick();
        next(main, MyFavoriteActivity.class);
        // A disabled account opening favourites gets the disabled-account dialog once the list
        // request returns.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SelectionSingleDialog);
        assertEquals("您的账号已被停用", text(latestDialog(), R.id.tv_dialogSelection_singleTitle));
    }

    @Test
    public void share_imageCancelAndBadContent() throws Exception {
        member("13800000145", "Farmer", true);
        MainActivity main = logIn("13800000145", PASSWORD);
        main.findViewById(R.id.btn_zixun).performClick();
        WebViewActivity news = next(main, WebViewActivity.class);
        // content that is no JSON shares nothing
        share(news, "分享");
        assertEquals(null, shadowOf(news).getNextStartedActivity());
        // with an image: the sheet shows it with the title and text; 取消 leaves without sharing
        share(news, "{\"ImageUrl\":\"http://api.farmservice.example/Images/share.png\",\"url\":\"" + web(news).getLastLoadedUrl()
                + "\",\"title\":\"农业资讯\",\"content\":\"春耕植保早知道\"}");
        MyShareDialogActivity sheet = next(news, MyShareDialogActivity.class);
        assertEquals("春耕植保早知道", text(sheet, R.id.tv_shareContent));
        ImageView image = sheet.findViewById(R.id.iv_shareImage);
        // the image loader hands its answers over in batches, 100 ms apart on the main clock
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() != null;
        });
        // Cancel in the popup finishes the sheet and starts nothing, so no share chooser is sent.
        popup().getContentView().findViewById(R.id.btn_shareCancel).performClick();
        assertTrue(sheet.isFinishing());
        assertEquals(null, shadowOf(sheet).getNextStartedActivity());
    }

    // ---- helpers

    /** A WebViewActivity started for the action by an explicit intent. */
    static WebViewActivity open(String action) {
        // An explicit intent naming the activity plus the action; setup runs it through create,
        // start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).setAction(action);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Builds a fresh row from the adapter instead of reading a laid-out child, so it works whether
     * or not the list has been laid out.
     */
    static String rowTitle(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_myfavoritetitle)).getText().toString();
    }

    /** A swipe to the left over the row, then a tap on the delete button it shows. */
    static void swipeDelete(MyListView list, int position) {
        // Layout first so the rows have positions; the child index is offset by the first visible
        // position.
        layout(list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The touch starts mid-row, 20 px from the right edge; with the 480 px width from layout
        // that is x = 460, moving left to 260 over 100 ms.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
        // The swipe shows the delete button in a popup window; tapping its content view confirms
        // the delete.
        PopupWindow button = popup();
        assertTrue(button.isShowing());
        button.getContentView().performClick();
    }

    /** Lays the screen out as a frame would, so rows have places to touch. */
    static void layout(View view) {
        View root = view.getRootView();
        // Exact 480 by 800 px specs, the same size every time, so touch coordinates are
        // predictable.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    static PopupWindow popup() {
        // Idling first runs any posted show, so the latest popup window is the one just opened.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", popup);
        return popup;
    }

    /** The page's script calls the JSModel bridge, on the WebView's bridge thread. */
    static void share(Activity page, String json) throws Exception {
        // The bridge object is the one the screen registered under the name JSModel on its
        // WebView.
        WebViewActivity.JSModel bridge = (WebViewActivity.JSModel) web(page).getJavascriptInterface("JSModel");
        // A separate thread stands in for the WebView's bridge thread; join waits for the call,
        // then idling runs whatever it posted to the main thread.
        Thread thread = new Thread(() -> bridge.ShareWithContent("", json));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text handed to the system's share chooser. */
    static String shared(Activity from) {
        // Takes the next started intent, so a second call sees the one after it.
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing shared", chooser);
        // The app wraps an ACTION_SEND intent in a chooser; the text to share is the wrapped
        // intent's EXTRA_TEXT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** tv_address opens the city picker; a tap on a province, a city and a county hands the area back. */
    static void pickRegion(Activity screen, int province, int city, int county) {
        screen.findViewById(R.id.tv_address).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The address field must start CitySelectorDialogActivity for a result; the picker is then
        // built from that same intent.
        assertEquals(CitySelectorDialogActivity.class.getName(), request.intent.getComponent().getClassName());
        CitySelectorDialogActivity picker = Robolectric.buildActivity(CitySelectorDialogActivity.class, request.intent).setup().get();
        // One list view serves all three levels: each tap on a row loads the next level, and the
        // third tap finishes the picker with the area as its result.
        ListView list = picker.findViewById(R.id.lv_cities);
        for (int index : new int[]{province, city, county})
            list.getAdapter().getView(index, null, list).findViewById(R.id.rl_item).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed back to the screen as the reply to its
        // request.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The add tile opens the photo popup; the camera (拍照) or the gallery (相册) hands back a picture of the colour. */
    static void addPhoto(ReleaseQuestion screen, int source, int colour) throws Exception {
        // The add tile sits after the photos already chosen, so its adapter position is the
        // current count.
        int before = Bimp.tempSelectBitmap.size();
        HorizontalListView strip = screen.findViewById(R.id.lv_releasequestioin);
        View tile = strip.getAdapter().getView(before, null, strip);
        tile.findViewById(R.id.item_releaseQuestion).performClick();
        popup().getContentView().findViewById(source).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // A 40 by 30 px image filled with one colour, then encoded as JPEG bytes.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, colour);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", picture);
        // The camera path writes the JPEG to the EXTRA_OUTPUT file and returns no data; the
        // gallery path returns a content URI instead.
        if (source == R.id.btn_takePhoto) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            Files.write(new File(output.getPath()).toPath(), picture.toByteArray());
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        } else {
            assertEquals(Intent.ACTION_PICK, request.intent.getAction());
            // The URI ends with the colour number, so two gallery picks of different colours get
            // distinct URIs and streams.
            Uri uri = Uri.parse("content://media/external/images/media/" + colour);
            shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture.toByteArray()));
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        }
        // The photo is read in the background, so the helper waits until the list has grown by
        // exactly one.
        waitFor(() -> Bimp.tempSelectBitmap.size() == before + 1);
    }

    /** A question asked through the server's AskQuestions with the member's token. */
    static void ask(String phone, String content, String type, String province, String city, String county) throws Exception {
        String token = login(phone);
        // The token goes in the query string, and the question is sent with an empty image list.
        String answer = post("http://api.farm-service.example/BFApi/ForumTopics/AskQuestions?Access_Token=" + token, "Content", content,
                "ForumTopicsTypeCode", type, "ImageSrcList", "", "ProvinceID", province, "CityID", city, "CountyID", county, "Version", "1.0");
        // A code of "0" in the reply means the server accepted the question; otherwise the reply
        // is the failure message.
        assertTrue(answer, answer.contains("\"code\":\"0\""));
    }

    /** A token from the server's Login. */
    static String login(String phone) throws Exception {
        String answer = post("http://api.agriservice.example/BFApi/MemberApi/Login", "MobilePhone", phone,
                "Password", new DES3().encrypt(PASSWORD), "RegistrationID", "", "Version", "1.0");
        // The token is read from the Access_Token field of the login reply; no match fails with
        // the whole reply.
        Matcher m = Pattern.compile("\"Access_Token\":\"([^\"]+)\"").matcher(answer);
        assertTrue(answer, m.find());
        return m.group(1);
    }

    /** A member made through the server's Register (as RegisterActivity does); certified when asked. Returns the AppID. */
    static String member(String phone, String role, boolean certified) throws Exception {
        // The nickname is built from the phone digits from index 7 on, so 13800000041 gives the
        // suffix 0041.
        register(phone, "用户" + phone.substring(7), PASSWORD, role);
        // Certification is approved straight in Backend, skipping the app's certification screens.
        if (certified) Backend.approveCertification(phone);
        return (String) Backend.member(phone).get("AppID");
    }

    /** The README's start on a first run: the splash, the guide's 进入, the main screen. */
    static MainActivity start() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Each poll advances the main clock 500 ms until the splash screen has started its next
        // screen.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(welcome).peekNextStartedActivity() != null;
        });
        GuideActivity guide = next(welcome, GuideActivity.class);
        guide.findViewById(R.id.btn_guide_enter).performClick();
        return next(guide, MainActivity.class);
    }

    static org.robolectric.shadows.ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** A tap on a link of the page at base: the WebView asks the screen's client whether to load it. */
    static void click(Activity activity, String base, String href) {
        WebView webView = activity.findViewById(R.id.webview);
        // Only the client is asked; nothing is fetched, and idling runs any start or dialog the
        // client posted.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, absolute(base, href));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String absolute(String base, String href) {
        try {
            // The HTML-escaped &amp; is turned back into & before the link is resolved against the
            // page URL; for example /Forum/Detail/7?Title=x keeps the base's scheme and host.
            return new URL(new URL(base), href.replace("&amp;", "&")).toString();
        } catch (Exception e) {
            // A bad base or link fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** The href of the first link whose text contains text. */
    static String href(String page, String text) {
        // Matches only anchors whose sole attribute is href and whose text has no nested tags; the
        // first whose text contains the given text wins.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(page);
        while (m.find()) if (m.group(2).contains(text)) return m.group(1).replace("&amp;", "&");
        // No match fails the test, quoting the whole page.
        throw new AssertionError("no link " + text + " in " + page);
    }

    static String toast() {
        // The text of the latest toast shown, which may still be one from an earlier step; checks
        // that need a new one poll until it changes.
        return ShadowToast.getTextOfLatestToast();
    }

    static String get(String url) throws Exception {
        // Pages are read as UTF-8 text.
        return new String(bytes(url), StandardCharsets.UTF_8);
    }

    static byte[] bytes(String url) throws Exception {
        // The stream is opened from the URL and closed by try-with-resources once all bytes are
        // read.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
