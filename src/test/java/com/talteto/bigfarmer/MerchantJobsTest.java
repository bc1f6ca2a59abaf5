package com.talteto.bigfarmer;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talteto.bigfarmer.activities.FActiveDetailActivity;
import com.talteto.bigfarmer.activities.FarmerMyDemandActivity;
import com.talteto.bigfarmer.activities.GrabPostActivity;
import com.talteto.bigfarmer.activities.MActiveDetailActivity;
import com.talteto.bigfarmer.activities.MGrabActivity;
import com.talteto.bigfarmer.activities.MOverDetailActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.activities.MerchantMyCertificateActivity;
import com.talteto.bigfarmer.activities.MerchantServiceActivity;
import com.talteto.bigfarmer.activities.MessagesActivity;
import com.talteto.bigfarmer.fragment.GrabFragment;
import com.talteto.bigfarmer.utils.ConfigFromServer;
import com.talteto.bigfarmer.utils.DES3;
import com.talteto.bigfarmer.utils.SpfUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: the service provider's jobs J34-J40 (browse and grab demands, work in progress, complete, give up,
 * the service screen, work awaiting evaluation and closed work), with what the farmer sees of them.
 * A tall screen, so that a list row (about 350 px) and the list's end fit as on a phone.
 */
@Config(qualifiers = "h900dp")
public class MerchantJobsTest extends AppTest {
    static final String FARMER = "13800000001", MERCHANT = "13900000001", OTHER = "13900000002";

    // ---- J34 browse and search open demands (MainActivity tab 2: GrabFragment)

    @Test
    public void j34_browseSearchAndPageOpenDemands() throws Exception {
        String farmer = member(FARMER, "张农户", "Farmer");
        member(MERCHANT, "李服务", "Service");
        for (int i = 0; i < 12; i++) publish(farmer, "地块" + i, "S01", "13", 0);
        MainActivity main = logInForServices(MERCHANT);
        click(main, R.id.rb2);
        assertEquals("植保服务", text(main, R.id.top_bar_title));
        View grab = grabView(main);
        PullToRefreshListView pull = grab.findViewById(R.id.pull_refresh_list);
        ListView list = pull.getRefreshableView();
        see(plots(11, 2), () -> rows(list, R.id.location));
        View top = row(list, 0);
        assertEquals(List.of("张农户", "12 元", "50 亩", "飞防植保", "小麦"), List.of(text(top, R.id.name), text(top, R.id.price),
                text(top, R.id.area), text(top, R.id.service), text(top, R.id.crop)));
        pullUp(pull);
        see(plots(11, 0), () -> rows(list, R.id.location));
        assertEquals("河北省地块0", text(row(list, 11), R.id.location));
        // a search starts the pages over: the next pull-up brings page 1
        click(grab, R.id.btn_search);
        see(plots(11, 2), () -> rows(list, R.id.location));
        pullUp(pull);
        see(plots(11, 0), () -> rows(list, R.id.location));
        publish(farmer, "地块12", "S01", "13", 0);
        pullDown(pull);
        see(plots(12, 3), () -> rows(list, R.id.location));
        // so does coming back to the screen
        pullUp(pull);
        see(plots(12, 0), () -> rows(list, R.id.location));
        controller(main).pause().resume();
        see(plots(12, 3), () -> rows(list, R.id.location));
        pullUp(pull);
        see(plots(12, 0), () -> rows(list, R.id.location));
        type(grab, R.id.et_search, "地块1");
        click(grab, R.id.btn_search);
        see("[河北省地块12, 河北省地块11, 河北省地块10, 河北省地块1]", () -> rows(list, R.id.location));
    }

    @Test
    public void j34_filtersDateChecksAndServerAnswers() throws Exception {
        String farmer = member(FARMER, "张农户", "Farmer");
        member(MERCHANT, "李服务", "Service");
        publish(farmer, "早稻田", "S01", "13", 0);
        publish(farmer, "豫麦田", "S02", "41", 0);
        publish(farmer, "晚秋田", "S01", "37", 20);
        MainActivity main = logInForServices(MERCHANT);
        click(main, R.id.rb2);
        View grab = grabView(main);
        ListView list = ((PullToRefreshListView) grab.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        see("[山东省晚秋田, 河南省豫麦田, 河北省早稻田]", () -> rows(list, R.id.location));
        // district 豫中片区, then service 飞防植保 in every district
        select(grab, R.id.spn_district, 2);
        click(grab, R.id.btn_search);
        see("[河南省豫麦田]", () -> rows(list, R.id.location));
        select(grab, R.id.spn_district, 0);
        select(grab, R.id.spn_type, 1);
        click(grab, R.id.btn_search);
        see("[山东省晚秋田, 河北省早稻田]", () -> rows(list, R.id.location));
        select(grab, R.id.spn_type, 0);
        // dates: work from day 15 on; an end before the start and a start after the end are refused
        LocalDate today = LocalDate.now();
        pickDate(grab, R.id.date_from, today.plusDays(15));
        assertEquals(today.plusDays(15).toString(), text(grab, R.id.date_from));
        click(grab, R.id.btn_search);
        see("[山东省晚秋田]", () -> rows(list, R.id.location));
        pickDate(grab, R.id.date_to, today.plusDays(5));
        toast("请选择晚于开始时间");
        assertEquals("", text(grab, R.id.date_to));
        pickDate(grab, R.id.date_to, today.plusDays(25));
        pickDate(grab, R.id.date_from, today.plusDays(26));
        toast("请选择早于结束时间");
        assertEquals(today.plusDays(15).toString(), text(grab, R.id.date_from));
        // nothing found
        type(grab, R.id.et_search, "棉花");
        click(grab, R.id.btn_search);
        toast("没有搜索到相关内容");
        see("[]", () -> rows(list, R.id.location));
        // 40004: the app renews its token and asks again
        type(grab, R.id.et_search, "");
        String token = SpfUtil.getToken(main);
        Backend.expireTokens();
        click(grab, R.id.btn_search);
        see("[山东省晚秋田]", () -> rows(list, R.id.location));
        waitFor(() -> !token.equals(SpfUtil.getToken(main)));
        // any other code: 网络繁忙, and a pull ends all the same
        Backend.disableMember(MERCHANT);
        click(grab, R.id.btn_search);
        toast("网络繁忙");
        PullToRefreshListView pull = grab.findViewById(R.id.pull_refresh_list);
        pullDown(pull);
        toast("网络繁忙");
        assertFalse(pull.isRefreshing());
    }

    // ---- J35 grab a demand (MGrabActivity)

    @Test
    public void j35_grabDemandWithPriceAndUnionRule() throws Exception {
        String farmer = member(FARMER, "张农户", "Farmer");
        member(MERCHANT, "李服务", "Service");
        String east = publish(farmer, "东地块", "S01", "13", 0, "CouponId", (String) Backend.coupons(FARMER).get(0).get("Id"));
        publish(farmer, "西地块", "S02", "13", 0);
        ActivityController<MainActivity> mainC = controller(logInForServices(MERCHANT));
        MainActivity main = mainC.get();
        click(main, R.id.rb2);
        ListView list = ((PullToRefreshListView) grabView(main).findViewById(R.id.pull_refresh_list)).getRefreshableView();
        see("[河北省西地块, 河北省东地块]", () -> rows(list, R.id.location));
        click(row(list, 1).findViewById(R.id.btn_detail));
        MGrabActivity grab = next(main, MGrabActivity.class);
        assertEquals("抢单详情", text(grab, R.id.top_bar_title));
        see("张农户", () -> text(grab, R.id.f_name));
        assertEquals("138****0001", text(grab, R.id.phone));
        assertEquals("河北省东地块", text(grab, R.id.demandaddress));
        assertEquals("12 元", text(grab, R.id.demandprice));
        assertEquals(View.VISIBLE, grab.findViewById(R.id.coupon).getVisibility());
        type(grab, R.id.final_price, "15");
        click(grab, R.id.cb_rule);
        click(grab, R.id.btn_submit);
        toast("成功");
        waitFor(grab::isFinishing);
        Map<String, Object> bid = Backend.bids().get(0);
        assertEquals(List.of(east, "15", "1"), List.of(bid.get("DId"), bid.get("ServiceWritePrice"), bid.get("IsUnionRule")));
        // back on the list, which reloads: the grabbed demand has left it
        returnTo(mainC);
        see("[河北省西地块]", () -> rows(list, R.id.location));
        // the farmer sees the bid on his demand's detail
        ListView bids = farmerDetail(1).findViewById(R.id.f_detail_list);
        see("[15元]", () -> rows(bids, R.id.price));
        assertEquals("[李服务]", rows(bids, R.id.name));
        assertEquals(View.VISIBLE, row(bids, 0).findViewById(R.id.rule).getVisibility());
        assertEquals("1", text(bids.getAdapter().getView(0, null, bids), R.id.respondnum));
    }

    @Test
    public void j35_grabChecksAndServerAnswers() throws Exception {
        String farmer = member(FARMER, "张农户", "Farmer");
        member(MERCHANT, "李服务", "Service");
        String east = publish(farmer, "东地块", "S01", "13", 0), west = publish(farmer, "西地块", "S01", "13", 0);
        logInForServices(MERCHANT);
        MGrabActivity grab = grabScreen(east);
        // no price
        click(grab, R.id.btn_submit);
        toast("请输入价格");
        assertTrue(grab.findViewById(R.id.btn_submit).isEnabled());
        // 40004: the app renews its token and reloads the demand; no grab is made, the button comes back for another try
        String token = SpfUtil.getToken(grab);
        Backend.expireTokens();
        type(grab, R.id.final_price, "15");
        click(grab, R.id.btn_submit);
        waitFor(() -> !token.equals(SpfUtil.getToken(grab)));
        assertEquals(0, Backend.bids().size());
        assertTrue(grab.findViewById(R.id.btn_submit).isEnabled());
        click(grab, R.id.btn_submit);
        toast("成功");
        // the farmer cancels while the provider looks: any other code is 网络繁忙, and the button comes back
        MGrabActivity late = grabScreen(west);
        api("DemandApi/CancelDemand", "Access_Token", farmer, "DId", west);
        type(late, R.id.final_price, "16");
        click(late, R.id.btn_submit);
        toast("网络繁忙");
        assertTrue(late.findViewById(R.id.btn_submit).isEnabled());
        // a refused load shows the server's message
        Backend.expireTokens();
        Robolectric.buildActivity(MGrabActivity.class, new Intent().putExtra("id", east)).setup();
        toast("Access_Token已过期");
    }

    // ---- J36 work in progress, J37 complete it, J38 give it up (GrabPostActivity tab 1, MActiveDetailActivity)

    @Test
    public void j36_workInProgressAndItsDetail() throws Exception {
        String east = working(false)[0];
        // the farmer shows his phone to the bid, then cooperates with it, on his demand's detail
        ListView bids = farmerDetail(1).findViewById(R.id.f_detail_list);
        see("[李服务]", () -> rows(bids, R.id.name));
        assertFalse(row(bids, 0).findViewById(R.id.btn_collaborate).isEnabled());
        click(row(bids, 0).findViewById(R.id.btn_phone));
        toast("成功");
        waitFor(() -> row(bids, 0).findViewById(R.id.btn_collaborate).isEnabled());
        click(row(bids, 0).findViewById(R.id.btn_collaborate));
        toast("成功");
        waitFor(() -> row(bids, 0).findViewById(R.id.iv_iconOk).getVisibility() == View.VISIBLE);
        // the provider's work
        MainActivity main = logInForServices(MERCHANT);
        click(main, R.id.ll_demands);
        GrabPostActivity work = next(main, GrabPostActivity.class);
        assertEquals("抢单后我的工作", text(work, R.id.top_bar_title));
        ListView list = work.findViewById(R.id.m_active_list);
        see("[河北省西地块, 河北省东地块]", () -> rows(list, R.id.address));
        assertEquals("[138****0001, 13800000001]", rows(list, R.id.phone));
        assertEquals("[张农户, 张农户]", rows(list, R.id.name));
        click(row(list, 1).findViewById(R.id.btn_detail));
        MActiveDetailActivity detail = next(work, MActiveDetailActivity.class);
        assertEquals(east, detail.getIntent().getStringExtra("id"));
        assertEquals("合作中的详情页", text(detail, R.id.top_bar_title));
        see("13800000001", () -> text(detail, R.id.phone));
        assertEquals(R.drawable.telephone, shadowOf(((ImageView) detail.findViewById(R.id.teleicon)).getDrawable()).getCreatedFromResId());
        assertEquals("河北省东地块", text(detail, R.id.demandaddress));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rule).getVisibility());
        assertTrue(detail.findViewById(R.id.complete).isClickable());
        assertFalse(detail.findViewById(R.id.cancel).isClickable());
    }

    /** The password changed on another phone and the token expired: the refused renewal leaves no token, and each list asks once. */
    @Test
    public void j36_j40_listsAskOnceWhenRenewalIsRefused() throws Exception {
        working(false);
        MainActivity main = logInForServices(MERCHANT);
        click(main, R.id.ll_demands);
        GrabPostActivity work = next(main, GrabPostActivity.class);
        see("[河北省西地块, 河北省东地块]", () -> rows(work.findViewById(R.id.m_active_list), R.id.address));
        api("MemberApi/FindPassword", "MobilePhone", MERCHANT, "Password", new DES3().encrypt("xyz789"));
        Backend.expireTokens();
        click(work, R.id.rb2);
        waitFor(() -> SpfUtil.getToken(work).isEmpty());
        for (int tab : new int[]{R.id.rb3, R.id.rb1}) {
            click(work, tab);
            RequestQueue queue = ReflectionHelpers.getField(work.getSupportFragmentManager().findFragmentById(R.id.fl_container), "queue");
            waitFor(() -> {
                int[] waiting = {0};
                queue.cancelAll(request -> ++waiting[0] < 0);
                return waiting[0] == 0;
            });
        }
    }

    @Test
    public void j37_completeWorkWithFinalPrice() throws Exception {
        String east = working(true)[0];
        MainActivity main = logInForServices(MERCHANT);
        click(main, R.id.ll_demands);
        ActivityController<GrabPostActivity> workC = controller(next(main, GrabPostActivity.class));
        ListView list = workC.get().findViewById(R.id.m_active_list);
        see("[河北省西地块, 河北省东地块]", () -> rows(list, R.id.address));
        click(row(list, 1).findViewById(R.id.btn_detail));
        MActiveDetailActivity detail = next(workC.get(), MActiveDetailActivity.class);
        see("13800000001", () -> text(detail, R.id.phone));
        click(detail, R.id.complete);
        toast("输入价格不能为空");
        type(detail, R.id.final_price, "600");
        click(detail, R.id.complete);
        toast("成功");
        waitFor(detail::isFinishing);
        Map<String, Object> d = demand(east);
        assertEquals(List.of("Completed", "600"), List.of(d.get("State"), d.get("FinalPrice")));
        returnTo(workC);
        see("[河北省西地块]", () -> rows(list, R.id.address));
        // the farmer finds it among the demands waiting for his evaluation
        MainActivity farmerMain = logInForServices(FARMER);
        click(farmerMain, R.id.ll_demands);
        FarmerMyDemandActivity demands = next(farmerMain, FarmerMyDemandActivity.class);
        click(demands, R.id.rb2);
        ListView waiting = demands.findViewById(R.id.f_wait_list);
        see("[河北省东地块]", () -> rows(waiting, R.id.address));
        assertEquals("[李服务]", rows(waiting, R.id.merchant));
    }

    @Test
    public void j38_giveUpWork() throws Exception {
        String west = working(true)[1];
        MainActivity main = logInForServices(MERCHANT);
        click(main, R.id.ll_demands);
        ActivityController<GrabPostActivity> workC = controller(next(main, GrabPostActivity.class));
        ListView list = workC.get().findViewById(R.id.m_active_list);
        see("[河北省西地块, 河北省东地块]", () -> rows(list, R.id.address));
        click(row(list, 0).findViewById(R.id.btn_detail));
        MActiveDetailActivity detail = next(workC.get(), MActiveDetailActivity.class);
        see("138****0001", () -> text(detail, R.id.phone));
        assertEquals(R.drawable.telephonecannot, shadowOf(((ImageView) detail.findViewById(R.id.teleicon)).getDrawable()).getCreatedFromResId());
        assertFalse(detail.findViewById(R.id.complete).isClickable());
        assertTrue(detail.findViewById(R.id.cancel).isClickable());
        click(detail, R.id.cancel);
        toast("成功");
        waitFor(detail::isFinishing);
        assertEquals(true, bid(west, MERCHANT).get("GaveUp"));
        returnTo(workC);
        see("[河北省东地块]", () -> rows(list, R.id.address));
    }

    @Test
    public void j37_j38_serverRefusals() throws Exception {
        String[] ids = working(true);
        logInForServices(MERCHANT);
        // the farmer cancels the demand the provider waits on: giving it up is refused with the server's message
        api("DemandApi/CancelDemand", "Access_Token", farmerToken, "DId", ids[1]);
        MActiveDetailActivity waiting = Robolectric.buildActivity(MActiveDetailActivity.class, new Intent().putExtra("id", ids[1])).setup().get();
        see("河北省西地块", () -> text(waiting, R.id.demandaddress));
        click(waiting, R.id.cancel);
        toast("该需求单不能放弃");
        assertFalse(waiting.isFinishing());
        // a disabled account: the detail says 网络繁忙, completing shows the server's message
        MActiveDetailActivity detail = Robolectric.buildActivity(MActiveDetailActivity.class, new Intent().putExtra("id", ids[0])).setup().get();
        see("13800000001", () -> text(detail, R.id.phone));
        Backend.disableMember(MERCHANT);
        type(detail, R.id.final_price, "600");
        click(detail, R.id.complete);
        toast("您的账号已被停用");
        assertTrue(detail.findViewById(R.id.complete).isEnabled());
        assertEquals("Ing", demand(ids[0]).get("State"));
        Robolectric.buildActivity(MActiveDetailActivity.class, new Intent().putExtra("id", ids[0])).setup();
        toast("网络繁忙");
    }

    // ---- J39 the service screen from the home page (MerchantServiceActivity)

    @Test
    public void j39_serviceScreenFromHomePage() throws Exception {
        String farmer = member(FARMER, "张农户", "Farmer");
        member(MERCHANT, "李服务", "Service");
        String east = publish(farmer, "东地块", "S01", "13", 0);
        MainActivity main = logInForServices(MERCHANT);
        click(main, R.id.btn_fuwu);
        MerchantServiceActivity service = next(main, MerchantServiceActivity.class);
        assertEquals("植保服务", text(service, R.id.top_bar_title));
        ListView list = ((PullToRefreshListView) grabView(service).findViewById(R.id.pull_refresh_list)).getRefreshableView();
        see("[河北省东地块]", () -> rows(list, R.id.location));
        click(row(list, 0).findViewById(R.id.btn_detail));
        MGrabActivity grab = next(service, MGrabActivity.class);
        see("河北省东地块", () -> text(grab, R.id.demandaddress));
        assertEquals(east, grab.getIntent().getStringExtra("id"));
    }

    @Test
    public void j34_j36_j39_certificationGates() throws Exception {
        String token = member(MERCHANT, "李服务", "Service");
        // refused certification: the certification dialog, whose 认证 opens the provider's certificate screen
        Backend.refuseCertification(MERCHANT, "照片不清楚");
        MainActivity main = logInForServices(MERCHANT);
        click(main, R.id.btn_fuwu);
        assertEquals("还未进行认证，是否立即认证？", dialogText());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        next(main, MerchantMyCertificateActivity.class);
        click(main, R.id.rb2);
        assertEquals("还未进行认证，是否立即认证？", dialogText());
        assertEquals(R.id.rb1, ((RadioGroup) main.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        // under review: 认证审核中
        api("MemberApi/UpdateMemberByToken", "Access_Token", token, "UpdateTypes", "2");
        MainActivity applying = logInForServices(MERCHANT);
        click(applying, R.id.ll_demands);
        assertEquals("认证审核中，请稍等", dialogText());
        assertEquals(null, shadowOf(applying).getNextStartedActivity());
    }

    // ---- J40 work awaiting evaluation and closed work (GrabPostActivity tabs 2 and 3, MOverDetailActivity)

    @Test
    public void j40_waitingAndClosedWorkTheirDetailAndDelete() throws Exception {
        String[] ids = closedWork();
        MainActivity main = logInForServices(MERCHANT);
        click(main, R.id.ll_demands);
        GrabPostActivity work = next(main, GrabPostActivity.class);
        click(work, R.id.rb2);
        ListView waiting = work.findViewById(R.id.m_wait_list);
        see("[河北省甲地]", () -> rows(waiting, R.id.address));
        assertEquals("[500 元]", rows(waiting, R.id.price));
        click(row(waiting, 0).findViewById(R.id.btn_detail));
        MOverDetailActivity first = next(work, MOverDetailActivity.class);
        assertEquals("需求单详情", text(first, R.id.top_bar_title));
        see("500", () -> text(first, R.id.final_price));
        assertEquals("", text(first, R.id.evaluate));
        click(work, R.id.rb3);
        ListView closed = work.findViewById(R.id.m_over_list);
        see("[河北省丁地, 河北省丙地, 河北省乙地]", () -> rows(closed, R.id.address));
        assertEquals("[未中标, 已放弃, 已完成]", rows(closed, R.id.tag));
        click(row(closed, 2).findViewById(R.id.btn_detail));
        MOverDetailActivity done = next(work, MOverDetailActivity.class);
        see("非常满意", () -> text(done, R.id.evaluate));
        assertEquals(List.of("800", "干得好", View.GONE), List.of(text(done, R.id.final_price), text(done, R.id.extra), done.findViewById(R.id.iv_giveup).getVisibility()));
        click(row(closed, 1).findViewById(R.id.btn_detail));
        MOverDetailActivity gaveUp = next(work, MOverDetailActivity.class);
        waitFor(() -> gaveUp.findViewById(R.id.iv_giveup).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, gaveUp.findViewById(R.id.ll_successdisplay).getVisibility());
        // swipe the given-up row away
        swipeDelete(closed, 1);
        see("[河北省丁地, 河北省乙地]", () -> rows(closed, R.id.address));
        assertEquals(true, bid(ids[2], MERCHANT).get("Deleted"));
    }

    @Test
    public void j40_tabsFromMessagesAndServerAnswers() throws Exception {
        closedWork();
        MainActivity main = logInForServices(MERCHANT);
        // a message tap opens the tab it is about: 您已完成... on the waiting work, 农户评价了... on the closed work
        click(main, R.id.ll_mymessage);
        MessagesActivity messages = next(main, MessagesActivity.class);
        ListView list = messages.findViewById(R.id.lv_messages);
        waitFor(() -> list.getAdapter().getCount() > 0);
        clickItem(list, "您已完成需求单");
        GrabPostActivity toWaiting = next(messages, GrabPostActivity.class);
        assertEquals(R.id.rb2, ((RadioGroup) toWaiting.findViewById(R.id.tab_group)).getCheckedRadioButtonId());
        assertEquals(1, toWaiting.getSupportFragmentManager().getFragments().size()); // that tab's list alone, not tab 1's too
        see("[河北省甲地]", () -> rows(toWaiting.findViewById(R.id.m_wait_list), R.id.address));
        clickItem(list, "农户评价了需求单");
        GrabPostActivity toClosed = next(messages, GrabPostActivity.class);
        assertEquals(R.id.rb3, ((RadioGroup) toClosed.findViewById(R.id.tab_group)).getCheckedRadioButtonId());
        assertEquals(1, toClosed.getSupportFragmentManager().getFragments().size());
        ListView closed = toClosed.findViewById(R.id.m_over_list);
        see("[河北省丁地, 河北省丙地, 河北省乙地]", () -> rows(closed, R.id.address));
        // 40004 on the detail: renewed and asked again
        Backend.expireTokens();
        click(row(closed, 2).findViewById(R.id.btn_detail));
        MOverDetailActivity done = next(toClosed, MOverDetailActivity.class);
        see("非常满意", () -> text(done, R.id.evaluate));
        // a refused delete: 网络繁忙, the row stays
        Backend.disableMember(MERCHANT);
        swipeDelete(closed, 0);
        toast("网络繁忙");
        assertEquals("[河北省丁地, 河北省丙地, 河北省乙地]", rows(closed, R.id.address));
    }

    // ---- the work the tests start from, made on the server as the farmer's and other providers' phones would

    String farmerToken, merchantToken;

    /** 东地块 and 西地块 grabbed by MERCHANT (15 with the union rule, 16 without); if chosen, the farmer has cooperated on 东地块. */
    String[] working(boolean chosen) throws Exception {
        farmerToken = member(FARMER, "张农户", "Farmer");
        merchantToken = member(MERCHANT, "李服务", "Service");
        String east = publish(farmerToken, "东地块", "S01", "13", 0), west = publish(farmerToken, "西地块", "S01", "13", 0);
        api("DemandApi/RodDemand", "Access_Token", merchantToken, "DId", east, "IsUnionRule", "1", "ServiceWritePrice", "15");
        api("DemandApi/RodDemand", "Access_Token", merchantToken, "DId", west, "IsUnionRule", "0", "ServiceWritePrice", "16");
        if (chosen) choose(east, MERCHANT);
        return new String[]{east, west};
    }

    /** MERCHANT's 甲地 done (500) awaiting evaluation, 乙地 done (800) and evaluated, 丙地 given up, 丁地 lost to OTHER. */
    String[] closedWork() throws Exception {
        farmerToken = member(FARMER, "张农户", "Farmer");
        merchantToken = member(MERCHANT, "李服务", "Service");
        String other = member(OTHER, "王服务", "Service");
        String[] ids = new String[4];
        String[] names = {"甲地", "乙地", "丙地", "丁地"};
        for (int i = 0; i < 4; i++) {
            ids[i] = publish(farmerToken, names[i], "S01", "13", 0);
            api("DemandApi/RodDemand", "Access_Token", merchantToken, "DId", ids[i], "IsUnionRule", "0", "ServiceWritePrice", "20");
        }
        api("DemandApi/RodDemand", "Access_Token", other, "DId", ids[3], "IsUnionRule", "0", "ServiceWritePrice", "18");
        choose(ids[0], MERCHANT);
        choose(ids[1], MERCHANT);
        choose(ids[3], OTHER);
        api("DemandApi/CompleteDemand", "Access_Token", merchantToken, "DId", ids[0], "FinalPrice", "500");
        api("DemandApi/CompleteDemand", "Access_Token", merchantToken, "DId", ids[1], "FinalPrice", "800");
        api("DemandApi/ProcessEvaluate", "Access_Token", farmerToken, "DId", ids[1], "level", "VeryGood", "Remark", "干得好");
        api("DemandApi/GiveUpDemand", "Access_Token", merchantToken, "DId", ids[2], "FinalPrice", "");
        return ids;
    }

    /** The farmer shows his phone to the provider's bid, then cooperates with it. */
    void choose(String demand, String provider) throws Exception {
        String rid = (String) bid(demand, provider).get("RId");
        api("DemandApi/CallMe", "Access_Token", farmerToken, "RId", rid);
        api("DemandApi/FSTogether", "Access_Token", farmerToken, "RId", rid);
    }

    // ---- shared steps

    /** AppTest.api, which here must succeed. */
    protected static JSONObject api(String path, String... keyValues) throws Exception {
        JSONObject o = AppTest.api(path, keyValues);
        // an expired token: the phone renews it and resends at once with the old one, as the app does
        if (o.getString("code").equals("40004")) return api(path, keyValues);
        assertEquals(o.toString(), "0", o.getString("code"));
        return o;
    }

    /** A certified member registered on the server (service providers in area 2); returns its token. */
    static String member(String phone, String name, String role) throws Exception {
        String token = register(phone, name, role);
        Backend.approveCertification(phone);
        return token;
    }

    /** A farmer's demand as FarmerPublishActivity sends it: 50 mu of wheat at 12 yuan, ten days from startsIn days on. Returns its DId. */
    static String publish(String token, String address, String service, String province, int startsIn, String... more) throws Exception {
        String start = LocalDate.now().plusDays(startsIn).toString(), end = LocalDate.now().plusDays(startsIn + 10).toString();
        List<String> p = new ArrayList<>(List.of("Access_Token", token, "StartTime", start, "EndTime", end, "FinalTender", end,
                "ServiceTypeList", service.equals("S01") ? "飞防植保" : "地面喷药", "ServiceTypeCodeList", service,
                "CropCode", "C01", "CropCodeNameList", "小麦", "ServiceArea", "50", "AddressDeail", address,
                "FarmerWritePrice", "12", "ContactPhone", FARMER, "SpecialDemand", "无", "ProvinceID", province));
        p.addAll(List.of(more));
        api("DemandApi/SubmitDemand", p.toArray(new String[0]));
        List<Map<String, Object>> all = Backend.demands();
        return (String) all.get(all.size() - 1).get("DId");
    }

    static Map<String, Object> demand(String id) {
        for (Map<String, Object> d : Backend.demands()) if (d.get("DId").equals(id)) return d;
        return null;
    }

    static Map<String, Object> bid(String demand, String phone) {
        for (Map<String, Object> b : Backend.bids())
            if (b.get("DId").equals(demand) && b.get("AppID").equals(Backend.member(phone).get("AppID"))) return b;
        return null;
    }

    /** Logs in (AppTest.logIn) with the service list emptied; the MainActivity, once it has come again. */
    static MainActivity logInForServices(String phone) {
        ConfigFromServer.serviceValue.clear();
        ConfigFromServer.serviceCode.clear();
        MainActivity main = logIn(phone, PASSWORD);
        waitFor(() -> ConfigFromServer.serviceValue.size() == 4);
        return main;
    }

    /** The farmer logs in and opens the detail of his demand at a position of his list of demands in progress. */
    static FActiveDetailActivity farmerDetail(int position) {
        MainActivity main = logInForServices(FARMER);
        click(main, R.id.ll_demands);
        FarmerMyDemandActivity demands = next(main, FarmerMyDemandActivity.class);
        ListView active = demands.findViewById(R.id.f_active_list);
        waitFor(() -> active.getAdapter() != null && active.getAdapter().getCount() > position);
        click(row(active, position).findViewById(R.id.btn_detail));
        return next(demands, FActiveDetailActivity.class);
    }

    /** The MGrabActivity for a demand, as its list row starts it, once loaded. */
    static MGrabActivity grabScreen(String demand) {
        MGrabActivity grab = Robolectric.buildActivity(MGrabActivity.class, new Intent().putExtra("id", demand)).setup().get();
        see("张农户", () -> text(grab, R.id.f_name));
        return grab;
    }

    /** The user comes back to a screen from one it started. */
    static void returnTo(ActivityController<?> c) {
        c.pause().stop().restart().start().resume();
        idle();
    }

    /** What the given list's rows show in the view id, through its adapter (headers and footers left out). */
    static String rows(ListView list, int id) {
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) return "null";
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            out.add(text(list.getAdapter().getView(i, null, list), id));
        return out.toString();
    }

    /** The row at a position (headers left out) as the list shows it, scrolled into view. */
    static View row(ListView list, int position) {
        int p = position + list.getHeaderViewsCount();
        list.setSelection(p);
        frames();
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    /** The addresses of plots from down to to, as the lists show them. */
    static String plots(int from, int to) {
        List<String> out = new ArrayList<>();
        for (int i = from; i >= to; i--) out.add("河北省地块" + i);
        return out.toString();
    }

    /** Scrolls a pull-to-refresh list to its end and drags it further up with a finger, as for more rows. */
    static void pullUp(PullToRefreshListView pull) {
        ListView list = pull.getRefreshableView();
        list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
        frames();
        float x = pull.getWidth() / 2f, y = pull.getHeight() - 5;
        drag(pull, x, y, x, y - 400);
    }

    /** Scrolls a pull-to-refresh list to its top and drags it further down with a finger, to reload it. */
    static void pullDown(PullToRefreshListView pull) {
        pull.getRefreshableView().setSelection(pull.getRefreshableView().getHeaderViewsCount());
        frames();
        float x = pull.getWidth() / 2f;
        drag(pull, x, 5, x, 405);
    }

    /** A finger's swipe to the left over a row of a swipe-delete list, then a tap on the 删除 it shows. */
    static void swipeDelete(ListView list, int position) {
        View row = row(list, position);
        float y = row.getTop() + row.getHeight() / 2f;
        drag(list, list.getWidth() - 20, y, 20, y);
        View delete = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("删除", ((TextView) delete).getText().toString());
        click(delete);
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** Taps the first row of a list whose text starts with the given words. */
    static void clickItem(ListView list, String words) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (text(v, R.id.tv_msgContent).startsWith(words)) {
                list.performItemClick(v, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + words + " in " + rows(list, R.id.tv_msgContent));
    }

    /**
     * The view of the GrabFragment a screen shows (MainActivity's title bar has its own spn_district), once the two
     * loads it starts (at its view and at its resume) have both been answered, so that neither lands after a search.
     */
    static View grabView(FragmentActivity a) throws Exception {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof GrabFragment) {
                Field field = GrabFragment.class.getDeclaredField("queue");
                field.setAccessible(true);
                RequestQueue queue = (RequestQueue) field.get(f);
                waitFor(() -> {
                    int[] waiting = {0};
                    queue.cancelAll(request -> ++waiting[0] < 0);
                    return waiting[0] == 0;
                });
                return f.getView();
            }
        throw new AssertionError("no GrabFragment");
    }

    static void select(View a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        frames();
    }

    /** Taps a date field and sets the date on the picker it opens. */
    static void pickDate(View a, int id, LocalDate date) {
        click(a, id);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Lets the main looper's clock run on, for layout passes. */
    static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

}
