/*
 * Drives the message screens under Robolectric against the in-process Backend. Each test first
 * registers members and creates demand events through api calls, so Backend.messages holds known
 * rows. It then logs in through the screens and compares the list adapter's rows, and the intents
 * fired by row taps, with that server state. The web tabs are checked by reading the URL their
 * WebView loaded, fetching it with http, pulling a link out with link and handing that link to the
 * WebView's client. SpfUtil preferences are changed part-way through some tests to switch from the
 * logged-in path to the logged-out one.
 */
package com.talteto.bigfarmer;

import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.talteto.bigfarmer.activities.FarmerMyDemandActivity;
import com.talteto.bigfarmer.activities.FarmerMyMessageActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.activities.GrabPostActivity;
import com.talteto.bigfarmer.activities.LoginActivity;
import com.talteto.bigfarmer.activities.MessagesActivity;
import com.talteto.bigfarmer.activities.TwoLink_plant;
import com.talteto.bigfarmer.activities.WebViewActivity;
import com.talteto.bigfarmer.activities.WelcomeActivity;
import com.talteto.bigfarmer.utils.SpfUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, J48, J49, J56: my messages (system, alliance and Q&A), the farmer's legacy messages screen, opening from a push. */
public class MessagesJobsTest extends MineJobsSupport {
    /**
     * Phone numbers that serve as the login names for logIn and as the keys for Backend.member and
     * Backend.messages lookups.
     */
    static final String FARMER = "13800000001", MERCHANT = "13900000001";

    /**
     * Renders the row with a null convertView, so the adapter binds a fresh view, and reads its
     * tv_msgContent. This sees the row's content without the ListView being measured or laid out.
     */
    static String row(ListView list, int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.tv_msgContent);
    }

    /**
     * Grab at 280, farmer confirms the bid, merchant completes at 290: these leave the farmer
     * exactly two system messages, which the test then reads, opens and deletes.
     */
    @Test
    public void j48_readOpenAndDeleteSystemMessages() throws Exception {
        // register returns each member's token, which the api calls pass as Access_Token.
        String f = register(FARMER, "老王", "Farmer"), s = register(MERCHANT, "飞防队", "Service");
        Backend.approveCertification(FARMER);
        String d = demand(f);
        ok(api("DemandApi/RodDemand", "Access_Token", s, "DId", d, "ServiceWritePrice", "280"));
        // No other bid exists yet, so the first entry of Backend.bids() is the merchant's bid just
        // placed.
        ok(api("DemandApi/FSTogether", "Access_Token", f, "RId", (String) Backend.bids().get(0).get("RId")));
        ok(api("DemandApi/CompleteDemand", "Access_Token", s, "DId", d, "FinalPrice", "290"));

        MainActivity main = logIn(FARMER, PASSWORD);
        click(main.findViewById(R.id.ll_mymessage));
        MessagesActivity messages = next(main, MessagesActivity.class);
        assertEquals("我的消息", text(messages.getWindow().getDecorView(), R.id.top_bar_title));
        ListView list = messages.findViewById(R.id.lv_messages);
        // The list is filled from the server after the screen opens, so its count is awaited
        // before any row is read.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Newest first: the completion message sits above the earlier grab message.
        assertTrue(row(list, 0), row(list, 0).startsWith("服务商已完成需求单XQ"));
        assertTrue(row(list, 1), row(list, 1).startsWith("服务商飞防队抢了您的需求单XQ"));
        // Loading the list leaves every held message in read state "1" on the server.
        List<Map<String, Object>> held = Backend.messages(FARMER);
        assertTrue(held.stream().allMatch(m -> m.get("MessageState").equals("1")));

        // Tapping the completion row sends the farmer to FarmerMyDemandActivity with the EVELUATE
        // action.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent jump = shadowOf(messages).getNextStartedActivity();
        assertEquals(FarmerMyDemandActivity.class.getName(), jump.getComponent().getClassName());
        assertEquals(FarmerMyDemandActivity.EVELUATE, jump.getAction());

        // Deleting row 1, the grab message, must remove it on the server too; the survivor is
        // identified there by its ByComplete type code.
        swipeDelete(list, 1);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, Backend.messages(FARMER).size());
        assertEquals("ByComplete", Backend.messages(FARMER).get(0).get("TypeCode"));
    }

    @Test
    public void j48_allianceAndQuestionMessageTabs() throws Exception {
        String f = register(FARMER, "老王", "Farmer");
        Backend.approveCertification(FARMER);
        // Posts a question first, so the Q&A page has an entry to find and follow.
        ok(api("ForumTopics/AskQuestions", "Access_Token", f, "Content", "麦苗发黄怎么办", "ForumTopicsTypeCode", "T01",
                "ImageSrcList", "", "ProvinceID", "13", "CityID", "1301", "CountyID", "130102"));
        String appId = (String) Backend.member(FARMER).get("AppID");
        MainActivity main = logIn(FARMER, PASSWORD);
        click(main.findViewById(R.id.ll_mymessage));
        MessagesActivity messages = next(main, MessagesActivity.class);

        click(messages.findViewById(R.id.rb2));
        WebView web = messages.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://api.agri-service.example/MessageAssociationInfomation/Index?appId=" + appId, url);
        String page = http(url);
        assertTrue(page, page.contains("联盟消息") && page.contains("冀鲁片区植保联盟春季例会召开"));
        // The detail link is resolved against the https host. The client returns true, so the
        // WebView does not load it; a WebViewActivity is started instead, carrying the link and
        // the title as extras.
        String detail = link(page, "https://api.agri-service.example", "/AssociationInfomation/Detail/11");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, detail));
        Intent open = shadowOf(messages).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("com.webvivew.infodisplay", open.getAction());
        assertEquals(detail, open.getStringExtra("URL"));
        assertEquals("联盟咨询", open.getStringExtra("TITLE"));

        click(messages.findViewById(R.id.rb3));
        WebView qa = messages.findViewById(R.id.webview);
        url = shadowOf(qa).getLastLoadedUrl();
        assertEquals("https://api.agri-service.example/MessageForumTopics/Index?appid=" + appId, url);
        page = http(url);
        assertTrue(page, page.contains("我的问答") && page.contains("麦苗发黄怎么办"));
        // The question link is resolved against the http host. The client hands it back to the
        // same WebView, so it becomes that WebView's last loaded URL and no new screen starts.
        String question = link(page, "http://api.agri-service.example", "/Forum/Detail/");
        shadowOf(qa).getWebViewClient().shouldOverrideUrlLoading(qa, question);
        assertEquals(question, shadowOf(qa).getLastLoadedUrl());
        assertTrue(http(question).contains("麦苗发黄怎么办"));
    }

    /** The jump of each message type, for a farmer (FarmerMyDemandActivity) and a merchant (GrabPostActivity). */
    @Test
    public void systemMessageJumpsByTypeAndRole() throws Exception {
        String f = register(FARMER, "老王", "Farmer"), s = register(MERCHANT, "飞防队", "Service"), s2 = register("13900000002", "植保社", "Service");
        Backend.approveCertification(FARMER);
        Backend.approveCertification(MERCHANT);
        String d1 = demand(f), d2 = demand(f);
        ok(api("DemandApi/RodDemand", "Access_Token", s, "DId", d1, "ServiceWritePrice", "280"));
        // Taken before d2 is grabbed, so this is the first merchant's bid on d1.
        String rid = (String) Backend.bids().get(0).get("RId");
        ok(api("DemandApi/CallMe", "Access_Token", f, "RId", rid));
        ok(api("DemandApi/FSTogether", "Access_Token", f, "RId", rid));
        ok(api("DemandApi/CompleteDemand", "Access_Token", s, "DId", d1, "FinalPrice", "290"));
        ok(api("DemandApi/ProcessEvaluate", "Access_Token", f, "DId", d1, "level", "VeryGood", "Remark", "好"));
        ok(api("DemandApi/RodDemand", "Access_Token", s2, "DId", d2, "ServiceWritePrice", "250"));
        ok(api("DemandApi/GiveUpDemand", "Access_Token", s2, "DId", d2));

        assertEquals(List.of("COMPLETE", "ROB", "EVALUATE", "ROB"), jumps(FARMER, FarmerMyDemandActivity.class));
        assertEquals(List.of("COMPLETE", "EVALUATE", "ROB", "ROB", "ROB"), jumps(MERCHANT, GrabPostActivity.class));
    }

    /** Logs in, opens my messages from the home page and taps each row; returns the actions of the screens opened. */
    private List<String> jumps(String phone, Class<?> target) {
        MainActivity main = logIn(phone, PASSWORD);
        click(main.findViewById(R.id.ll_mymessage));
        MessagesActivity messages = next(main, MessagesActivity.class);
        ListView list = messages.findViewById(R.id.lv_messages);
        // The count is read again in the loop bound, so the caller's expected list decides how
        // many rows must exist.
        waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> actions = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            Intent jump = shadowOf(messages).getNextStartedActivity();
            assertEquals(target.getName(), jump.getComponent().getClassName());
            actions.add(jump.getAction());
        }
        return actions;
    }

    /** A message already gone from the server: 删除失败 and the row stays. Logged out: the web tabs ask to log in, 暂不登录 leaves. */
    @Test
    public void deleteFailsAndLoggedOutTabsAskToLogIn() throws Exception {
        String f = register(FARMER, "老王", "Farmer"), s = register(MERCHANT, "飞防队", "Service");
        Backend.approveCertification(FARMER);
        ok(api("DemandApi/RodDemand", "Access_Token", s, "DId", demand(f), "ServiceWritePrice", "280"));
        MainActivity main = logIn(FARMER, PASSWORD);
        click(main.findViewById(R.id.ll_mymessage));
        MessagesActivity messages = next(main, MessagesActivity.class);
        ListView list = messages.findViewById(R.id.lv_messages);
        waitFor(() -> list.getAdapter().getCount() == 1);
        ok(api("MemberMessageApi/DeleteMemberMessage", "Access_Token", f, "Ids", (String) Backend.messages(FARMER).get(0).get("ID")));
        swipeDelete(list, 0);
        // The failure answer arrives asynchronously; the toast is awaited and the row must remain
        // in the adapter.
        waitFor(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());

        // the page's login link asks to log in too
        click(messages.findViewById(R.id.rb2));
        WebView web = messages.findViewById(R.id.webview);
        // Even while logged in, the page's login link is caught by the client and shows the login
        // prompt dialog.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://api.agri-service.example/Account/GoLogin");
        assertEquals("登录可以享受优质服务，是否现在登录？", text(latestDialog(), R.id.tv_dialogSelection_msg));

        // With LoginState false, each tab is tried on a newly built MessagesActivity, so the login
        // check runs from a fresh screen.
        SpfUtil.saveValue(messages, "LoginState", false);
        for (int tab : new int[]{R.id.rb2, R.id.rb3}) {
            MessagesActivity out = Robolectric.buildActivity(MessagesActivity.class).setup().get();
            click(out.findViewById(tab));
            // Logged out, the page still loads, but nothing follows the key in the query string.
            assertTrue(shadowOf((WebView) out.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("Index?" + (tab == R.id.rb2 ? "appId=" : "appid=")));
            Dialog dialog = latestDialog();
            assertEquals("登录可以享受优质服务，是否现在登录？", text(dialog, R.id.tv_dialogSelection_msg));
            // rb2 checks the confirm button, which opens LoginActivity; rb3 checks the cancel
            // button, which finishes the screen.
            if (tab == R.id.rb2) {
                click(dialog.findViewById(R.id.tv_dialogSelection_ok));
                assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
            } else {
                click(dialog.findViewById(R.id.tv_dialogSelection_cancel));
                assertTrue(out.isFinishing());
            }
        }
    }

    @Test
    public void j49_farmerLegacyMessagesScreen() throws Exception {
        String f = register(FARMER, "老王", "Farmer"), s = register(MERCHANT, "飞防队", "Service");
        ok(api("DemandApi/RodDemand", "Access_Token", s, "DId", demand(f), "ServiceWritePrice", "280"));
        ok(api("DemandApi/RodDemand", "Access_Token", s, "DId", demand(f), "ServiceWritePrice", "260"));
        logIn(FARMER, PASSWORD);
        FarmerMyMessageActivity screen = Robolectric.buildActivity(FarmerMyMessageActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        assertEquals("我的消息", text(root, R.id.top_bar_title));
        assertEquals("我的需求", text(root, R.id.btn_mydemand));
        ListView list = screen.findViewById(R.id.lv_msglist);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(row(list, 0), row(list, 0).startsWith("服务商飞防队抢了您的需求单XQ"));
        assertTrue(Backend.messages(FARMER).stream().allMatch(m -> m.get("MessageState").equals("1")));

        // The answer-question button swaps the list for the WebView by visibility; btn_mydemand
        // swaps them back.
        click(screen.findViewById(R.id.btn_anwserquestion));
        WebView web = screen.findViewById(R.id.wv_myMessage);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://api.service.example/MessageAssociationInfomation/Index?appId=" + Backend.member(FARMER).get("AppID"), url);
        String page = http(url);
        assertTrue(page, page.contains("豫中片区飞防服务队完成培训"));
        // This detail link, resolved against the http host, opens TwoLink_plant with the link in
        // html_key, and that screen loads it into its own WebView.
        String detail = link(page, "http://api.service.example", "/AssociationInfomation/Detail/12");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, detail);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(TwoLink_plant.class.getName(), open.getComponent().getClassName());
        assertEquals(detail, open.getStringExtra("html_key"));
        TwoLink_plant article = Robolectric.buildActivity(TwoLink_plant.class, open).setup().get();
        assertEquals("资讯详情", text(article.getWindow().getDecorView(), R.id.top_bar_title));
        assertEquals(detail, shadowOf((WebView) article.findViewById(R.id.wv_twoLinkMQ)).getLastLoadedUrl());
        // A search URL, with an empty AreaIds and a URL-encoded keyword, stays in the same
        // WebView.
        String search = url + "&AreaIds=&Keyword=" + java.net.URLEncoder.encode("培训", "UTF-8");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, search);
        assertEquals(search, shadowOf(web).getLastLoadedUrl());
        assertTrue(http(search).contains("豫中片区飞防服务队完成培训"));

        click(screen.findViewById(R.id.btn_mydemand));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // The button label is read when a screen is built, so a new screen is needed to see the
        // Service member's label.
        SpfUtil.saveValue(screen, "MemberExpertTypeCode", "Service");
        View other = Robolectric.buildActivity(FarmerMyMessageActivity.class).setup().get().getWindow().getDecorView();
        assertEquals("我的工作", text(other, R.id.btn_mydemand));
    }

    @Test
    public void j56_openFromPushNotification() throws Exception {
        String f = register(FARMER, "老王", "Farmer"), s = register(MERCHANT, "飞防队", "Service");
        ok(api("DemandApi/RodDemand", "Access_Token", s, "DId", demand(f), "ServiceWritePrice", "280"));
        logIn(FARMER, PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        // The start comes from the application context rather than an activity, so
        // FLAG_ACTIVITY_NEW_TASK is set.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The intent the receiver fired is used to build the screen, so the list loads exactly as
        // it would after a real tap on the notification.
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, open).setup().get();
        ListView list = messages.findViewById(R.id.lv_messages);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(row(list, 0), row(list, 0).startsWith("服务商飞防队抢了您的需求单XQ"));

        // Logged out, the same broadcast leads to WelcomeActivity instead.
        SpfUtil.saveValue(app, "LoginState", false);
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
