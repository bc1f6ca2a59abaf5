/*
 * Drives a farmer's demand work through the app's screens under Robolectric: publishing quick and
 * full demands, coupons, and browsing served demands, then bids, cancellation, choosing a
 * provider, evaluation and deletion. Most setup runs through the API via the static helpers
 * demand, serve and call, which post DemandApi requests with a member's token, so each test
 * reaches its screen with Backend already in the state it checks. demandWithBids stores M1's token
 * and the opened FarmerMyDemandActivity in fields that later steps of the same test read, so it
 * must run first. The gesture helpers at the end build raw touch events to swipe rows and pull
 * lists, then call idle.
 */
package com.talteto.bigfarmer;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.volley.RequestQueue;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talteto.bigfarmer.activities.EvaluateActivity;
import com.talteto.bigfarmer.activities.FActiveDetailActivity;
import com.talteto.bigfarmer.activities.FOverDetailActivity;
import com.talteto.bigfarmer.activities.FarmerMyDemandActivity;
import com.talteto.bigfarmer.activities.FarmerMyFastDemandActivity;
import com.talteto.bigfarmer.activities.FarmerPublishActivity;
import com.talteto.bigfarmer.activities.FarmerSimplePublishActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.activities.MessagesActivity;
import com.talteto.bigfarmer.activities.MyCouponActivity;
import com.talteto.bigfarmer.utils.DES3;
import com.talteto.bigfarmer.utils.SpfUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8, jobs J22-J33: the farmer publishes demands, tracks, cancels, chooses, evaluates and deletes them. */
public class FarmerDemandJobsTest extends FarmerJobsSupport {
    /**
     * FARMER and OTHER are farmers, M1 and M2 service providers; the numbers key Backend's
     * records.
     */
    static final String FARMER = "13800000001", OTHER = "13800000002", M1 = "13900000001", M2 = "13900000002";

    @Test
    public void j22_publishQuickDemand() throws Exception {
        // Approval is set before login so the main screen loads an approved member.
        MainActivity main = approvedFarmer();
        click(main, R.id.btn_fuwu);
        // The service button first explains the quick path; NO on it is expected to open the quick
        // form.
        assertTrue(dialogText().startsWith("直接描述将简单描述需求并发布"));
        dialogButton(NO);
        FarmerSimplePublishActivity quick = next(main, FarmerSimplePublishActivity.class);
        assertEquals("发布需求", text(quick, R.id.top_bar_title));
        type(quick, R.id.edit, "小麦30亩需要飞防，越快越好");
        // The first publish is declined at the confirm dialog, so nothing is sent until the second
        // tap's YES.
        click(quick, R.id.btn_publish);
        dialogButton(NO);
        click(quick, R.id.btn_publish);
        dialogButton(YES);
        toast("发布成功");
        assertTrue(quick.isFinishing());
        // A count of exactly one shows that the declined tap sent nothing.
        assertEquals(1, Backend.fastDemands().size());
        assertEquals("小麦30亩需要飞防，越快越好", Backend.fastDemands().get(0).get("Describe"));

        FarmerSimplePublishActivity again = open(FarmerSimplePublishActivity.class, new Intent(main, FarmerSimplePublishActivity.class));
        click(again, R.id.btn_detail); // 完整需求单 instead
        assertEquals(FarmerPublishActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void j23_publishDemandWithCoupon() throws Exception {
        MainActivity main = approvedFarmer();
        click(main, R.id.rb2);
        // For an approved farmer the publish button asks which path to take, and here YES opens
        // the full form.
        click(main, R.id.publish);
        dialogButton(YES);
        FarmerPublishActivity form = next(main, FarmerPublishActivity.class);
        assertEquals("发布需求详情页", text(form, R.id.top_bar_title));
        click(form, R.id.btn_send);
        assertEquals("请完整填写需求单内容", ShadowToast.getTextOfLatestToast());
        // Dates are days from today: start in 2, end in 12, deadline in 6, which lies between them
        // as the date rules require.
        pickDate(form, R.id.date_from, 2);
        pickDate(form, R.id.date_to, 12);
        pickDate(form, R.id.deadline, 6);
        assertEquals(day(6), text(form, R.id.deadline));
        click(form, R.id.service_dis);
        // Worked example: options 0 and 1 plus the typed 除草 show as 飞防植保/地面喷药/除草; only the ticked
        // ones are sent as codes, S01/S02, while 除草 goes to SupplyServiceOther.
        tick("除草", 0, 1);
        assertEquals("飞防植保/地面喷药/除草", text(form, R.id.service_dis));
        click(form, R.id.crop_dis);
        // Crop option 1 is sent as C02.
        tick(null, 1);
        type(form, R.id.edit_area, "30");
        type(form, R.id.edit_price, "600");
        // Ten digits fail the phone check at send time, after every other field is filled; the
        // eleven-digit number below passes.
        type(form, R.id.edit_phone, "1380000000");
        // pickRegion(0, 1, 0) yields 河北省唐山市路南区, sent as city 1302.
        pickRegion(form, R.id.address_dis, 0, 1, 0);
        assertEquals("河北省唐山市路南区", text(form, R.id.address_dis));
        type(form, R.id.edit_detailaddr, "王庄村北");
        click(form, R.id.btn_send);
        assertEquals("手机号的格式不正确", ShadowToast.getTextOfLatestToast());
        type(form, R.id.edit_phone, "13800000001");

        pickCoupon(form);
        assertEquals("选择了一张优惠券", text(form, R.id.tv_coupon));
        click(form, R.id.btn_send);
        toast("发布成功");
        assertTrue(form.isFinishing());

        Map<String, Object> d = Backend.demands().get(0);
        // SpecialDemand was never typed, yet it is stored as 无.
        assertEquals(day(2) + " " + day(12) + " " + day(6) + " S01/S02 除草 C02 1302 无", fields(d, "StartTime", "EndTime", "FinalTender",
                "ServiceTypeCodeList", "SupplyServiceOther", "CropCode", "CityID", "SpecialDemand"));
        Map<String, Object> coupon = Backend.coupons(FARMER).get(0);
        assertEquals(coupon.get("Id"), d.get("CouponId"));
        // Publishing with the coupon marks it alreadyused on the server.
        assertEquals("alreadyused", coupon.get("CouponStates"));
    }

    /** The date rules of the full demand, and a coupon taken off again before sending. */
    @Test
    public void j23_dateRulesAndCouponRemoval() throws Exception {
        approvedFarmer();
        FarmerPublishActivity form = open(FarmerPublishActivity.class, new Intent(app(), FarmerPublishActivity.class));
        // The deadline arrow is refused while neither date is set.
        click(form, R.id.arrow_deadline);
        assertEquals("请先选择开始和结束时间", ShadowToast.getTextOfLatestToast());
        // Worked sequence of the rules: a start date of yesterday is refused and cleared; start 3
        // then end 2 is refused; end 8 then start 9 is refused; a deadline of 9 falls after the
        // end and one of 1 before the start; a deadline of 3, equal to the start, is accepted.
        pickDate(form, R.id.date_from, -1);
        assertEquals("请选择晚于今天的时间", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.date_from));
        pickDate(form, R.id.date_from, 3);
        pickDate(form, R.id.date_to, 2);
        assertEquals("请选择晚于开始时间", ShadowToast.getTextOfLatestToast());
        pickDate(form, R.id.date_to, 8);
        pickDate(form, R.id.date_from, 9);
        assertEquals("请选择早于结束时间", ShadowToast.getTextOfLatestToast());
        pickDate(form, R.id.deadline, 9);
        assertEquals("请选择早于结束时间", ShadowToast.getTextOfLatestToast());
        pickDate(form, R.id.deadline, 1);
        assertEquals("请选择晚于开始时间", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(form, R.id.deadline));
        pickDate(form, R.id.deadline, 3);
        assertEquals(day(3) + day(8) + day(3), text(form, R.id.date_from) + text(form, R.id.date_to) + text(form, R.id.deadline));
        fillDemand(form);
        click(form, R.id.crop_dis); // opened again and closed without 确定: the crops stay as chosen
        latestDialog().cancel();
        type(form, R.id.edit_special, "上午作业");
        // The coupon is picked, and then removed with the delete icon, which is visible once a
        // coupon is chosen.
        pickCoupon(form);
        assertEquals(View.VISIBLE, form.findViewById(R.id.deletecoupon).getVisibility());
        click(form, R.id.deletecoupon);
        assertEquals("", text(form, R.id.tv_coupon));
        click(form, R.id.btn_send);
        toast("发布成功");
        Map<String, Object> d = Backend.demands().get(0);
        // Worked example: CouponId and CropCode are both empty, so the joined string opens with
        // two spaces; fillDemand gave the crop only as the typed 高粱, which goes to CropsOther.
        assertEquals("  高粱 上午作业", fields(d, "CouponId", "CropCode", "CropsOther", "SpecialDemand"));
        // A coupon taken off before sending stays notused.
        assertEquals("notused", Backend.coupons(FARMER).get(0).get("CouponStates"));
    }

    @Test
    public void j24_viewMyCoupons() throws Exception {
        String token = register(FARMER, "老王", "Farmer");
        Backend.approveCertification(FARMER);
        // Each of the two registrations that name FARMER as referrer gives the farmer another
        // coupon, making three with the one from registering.
        api("MemberApi/Register", "MobilePhone", OTHER, "Password", "x", "Name", "小张", "MemberExpertTypeCode", "Farmer", "ByRecommend", FARMER);
        api("MemberApi/Register", "MobilePhone", "13800000003", "Password", "x", "Name", "小李", "MemberExpertTypeCode", "Farmer", "ByRecommend", FARMER);
        List<Map<String, Object>> held = Backend.coupons(FARMER);
        // The first coupon is used by a demand published through the API and the third is
        // backdated to yesterday, so the list shows used, free and overdue rows in that order.
        demand(token, "13", "S01", held.get(0).get("Id"));
        held.get(2).put("EndTime", day(-1));
        MainActivity main = logInForLists(FARMER);
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar_mine).getVisibility());
        click(main, R.id.top_bar_mine);
        MyCouponActivity coupons = next(main, MyCouponActivity.class);
        assertEquals("我的优惠券", text(coupons, R.id.top_bar_title));
        ListView list = coupons.findViewById(R.id.lv_mycoupon);
        View used = row(list, 0), free = row(list, 1), overdue = row(list, 2);
        assertEquals("新用户注册赠送，抵扣服务费20元", text(used, R.id.tv_couponrule));
        assertEquals(View.VISIBLE, used.findViewById(R.id.iv_couponstate).getVisibility());
        assertEquals("推荐好友注册奖励，抵扣服务费10元", text(free, R.id.tv_couponrule));
        // A free referral coupon runs from today to 180 days on.
        assertEquals(LocalDate.now() + " - " + day(180), text(free, R.id.tv_coupontime));
        assertEquals(View.GONE, free.findViewById(R.id.iv_couponstate).getVisibility());
        assertEquals(View.VISIBLE, overdue.findViewById(R.id.iv_couponstate).getVisibility());
        // Outside a picking flow, tapping a free coupon must not close the list.
        free.performClick();
        assertFalse(coupons.isFinishing());
        // With the member disabled, the reopened list's request is answered with the
        // disabled-account dialog.
        Backend.disableMember(FARMER);
        click(main, R.id.top_bar_mine);
        next(main, MyCouponActivity.class);
        assertEquals("您的账号已被停用", singleDialogText());
    }

    @Test
    public void j25_browseAndSearchSuccessCases() throws Exception {
        String other = register(OTHER, "老李", "Farmer"), m1 = register(M1, "李师傅", "Service");
        // Eleven served and rated demands by OTHER: the last, i = 10, is in province 41 with S03
        // at 510, and the others are in 13 with S01 at 500 to 509.
        for (int i = 0; i < 11; i++) {
            String id = demand(other, i == 10 ? "41" : "13", i == 10 ? "S03" : "S01", null);
            serve(other, m1, id, String.valueOf(500 + i));
            call("ProcessEvaluate", other, "DId", id, "level", "VeryGood", "Remark", "好");
        }
        MainActivity main = approvedFarmer();
        click(main, R.id.rb2);
        PullToRefreshListView pull = main.findViewById(R.id.pull_refresh_list);
        ListView list = pull.getRefreshableView();
        // Pages hold ten rows, newest first, so the first row is i = 10 at 510元 and the pull-up
        // adds the oldest, at 500元.
        waitFor(() -> items(list) == 10);
        // Row positions are counted past the list's header views.
        View first = row(list, list.getHeaderViewsCount());
        assertEquals("老李 测土配方 30亩 510元 非常满意", texts(first, R.id.name, R.id.service_type, R.id.area, R.id.price, R.id.evaluate));
        pullUp(pull);
        waitFor(() -> items(list) == 11);
        assertEquals("500元", text(row(list, list.getHeaderViewsCount() + 10), R.id.price));
        // a search starts the pages over: the next pull-up brings page 1
        click(main, R.id.btn_search);
        waitFor(() -> items(list) == 10);
        pullUp(pull);
        waitFor(() -> items(list) == 11);

        type(main, R.id.tv_search, "测土");
        // The token expires just before the keyword search, which must still return the single 测土
        // demand after renewal.
        Backend.expireTokens();
        click(main, R.id.btn_search);
        waitFor(() -> items(list) == 1);
        type(main, R.id.tv_search, "");
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.home_page_fragment).getView();
        ((Spinner) tab.findViewById(R.id.spn_district)).setSelection(2);
        ((Spinner) main.findViewById(R.id.spinner_search)).setSelection(1);
        // settle runs pending work after the spinner selections, before the search tap reads them.
        settle();
        click(main, R.id.btn_search);
        // These spinner choices match no demand, so the list is emptied and a toast shown;
        // spinner_search position 3 then matches one.
        toast("没有搜到相关内容");
        assertEquals(0, items(list));
        ((Spinner) main.findViewById(R.id.spinner_search)).setSelection(3);
        settle();
        click(main, R.id.btn_search);
        waitFor(() -> items(list) == 1);
        // a refused page ends the pull all the same
        Backend.disableMember(FARMER);
        pullUp(pull);
        toast("网络繁忙");
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void j26_myDemandsAndBidders() throws Exception {
        // demandWithBids leaves myDemands open on its active list.
        FActiveDetailActivity detail = demandWithBids();
        assertEquals("我的需求", text(myDemands, R.id.top_bar_title));
        ListView mine = myDemands.findViewById(R.id.f_active_list);
        // Worked example: the bidless demand in row 0 shows 0 bids, and row 1 shows 2, with the
        // dates day(1)--day(10) that demand set.
        assertEquals("0 2 " + day(1) + "--" + day(10), text(row(mine, 0), R.id.num) + " " + texts(row(mine, 1), R.id.num, R.id.date));
        assertEquals("需求详情", text(detail, R.id.top_bar_title));
        ListView list = detail.findViewById(R.id.f_detail_list);
        View header = row(list, 0);
        // The header counts both bids, and the address is the county 130102 that demand picks for
        // province 13, plus the detail 村南.
        assertEquals("2 30亩 河北省石家庄市长安区村南", texts(header, R.id.respondnum, R.id.area, R.id.address));
        assertTrue(header.findViewById(R.id.btn_cancel).isEnabled());
        View first = row(list, 1);
        assertEquals("李师傅 580元", texts(first, R.id.name, R.id.price));
        // M1 bid without the union rule, so its marker is hidden; M2 bid with it, and its marker
        // shows.
        assertEquals(View.GONE, first.findViewById(R.id.rule).getVisibility());
        // Choosing stays disabled until the farmer has shown that bidder his phone.
        assertFalse(first.findViewById(R.id.btn_collaborate).isEnabled());
        View second = row(list, 2);
        assertEquals("王师傅", text(second, R.id.name));
        assertEquals(View.VISIBLE, second.findViewById(R.id.rule).getVisibility());
    }

    @Test
    public void j27_cancelDemand() throws Exception {
        FActiveDetailActivity detail = demandWithBids();
        // Row 0 of the detail list is its header, which holds the cancel button.
        row(detail.findViewById(R.id.f_detail_list), 0).findViewById(R.id.btn_cancel).performClick();
        toast("成功");
        assertTrue(detail.isFinishing());
        assertEquals("Cancelled", Backend.demands().get(0).get("State"));
        // The bidder is sent a Cancel message.
        assertEquals("Cancel", lastMessage(M1));
        // With the token expired, resuming must renew it and still reload the list, which now
        // holds only the bidless demand.
        Backend.expireTokens();
        resume(myDemands);
        waitFor(() -> ((ListView) myDemands.findViewById(R.id.f_active_list)).getAdapter().getCount() == 1);
    }

    /** The password changed on another phone and the token expired: the refused renewal leaves no token, and each list asks once. */
    @Test
    public void j26_j31_listsAskOnceWhenRenewalIsRefused() throws Exception {
        FActiveDetailActivity detail = demandWithBids();
        // The password is reset as if from another phone, so Backend refuses to renew the stored
        // token once it expires.
        api("MemberApi/FindPassword", "MobilePhone", FARMER, "Password", new DES3().encrypt("xyz789"));
        Backend.expireTokens();
        resume(myDemands);
        // A refused renewal clears the stored token.
        waitFor(() -> SpfUtil.getToken(myDemands).isEmpty());
        // Polls a screen's Volley queue until it holds no requests: cancelAll runs the filter on
        // each current request, which counts it and returns false, so nothing is cancelled; a
        // count of zero means the screen has stopped asking.
        Consumer<RequestQueue> asksOnce = queue -> waitFor(() -> {
            int[] waiting = {0};
            queue.cancelAll(request -> ++waiting[0] < 0);
            return waiting[0] == 0;
        });
        for (int tab : new int[]{R.id.rb3, R.id.rb2, R.id.rb1}) {
            click(myDemands, tab);
            // Each tab's fragment keeps its own queue in a field named queue, read here by
            // reflection.
            asksOnce.accept(ReflectionHelpers.getField(myDemands.getSupportFragmentManager().findFragmentById(R.id.fl_container), "queue"));
        }
        // the demand's detail, opened again
        asksOnce.accept(ReflectionHelpers.getField(open(FActiveDetailActivity.class, detail.getIntent()), "queue"));
    }

    @Test
    public void j28_showMyPhoneToBidder() throws Exception {
        FActiveDetailActivity detail = demandWithBids();
        ListView list = detail.findViewById(R.id.f_detail_list);
        // After the header, row 1 is M1's bid and row 2 M2's.
        row(list, 1).findViewById(R.id.btn_phone).performClick();
        toast("成功");
        waitFor(() -> row(list, 1).findViewById(R.id.btn_collaborate).isEnabled());
        assertFalse(row(list, 1).findViewById(R.id.btn_phone).isEnabled());
        // Only M1 was shown the phone.
        assertEquals("1", bidOf(M1).get("IsShowPhone"));
        assertEquals("0", bidOf(M2).get("IsShowPhone"));
        assertEquals("ShowPhone", lastMessage(M1));
        // scrolled, M1's row (phone shown) is reused for M2's, whose phone can still be asked for
        assertTrue(list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list).findViewById(R.id.btn_phone).isEnabled());
    }

    @Test
    public void j29_chooseMerchant() throws Exception {
        FActiveDetailActivity detail = demandWithBids();
        ListView list = detail.findViewById(R.id.f_detail_list);
        // The phone must be shown before choosing becomes possible.
        row(list, 1).findViewById(R.id.btn_phone).performClick();
        waitFor(() -> row(list, 1).findViewById(R.id.btn_collaborate).isEnabled());
        row(list, 1).findViewById(R.id.btn_collaborate).performClick();
        toast("成功");
        waitFor(() -> row(list, 1).findViewById(R.id.iv_iconOk).getVisibility() == View.VISIBLE);
        assertFalse(row(list, 1).findViewById(R.id.btn_collaborate).isEnabled());
        // Once M1 is chosen, M2 can no longer be shown the phone and the demand can no longer be
        // cancelled.
        assertFalse(row(list, 2).findViewById(R.id.btn_phone).isEnabled());
        assertFalse(row(list, 0).findViewById(R.id.btn_cancel).isEnabled());
        // Winner holds the chosen bid's RId; M1 is told Cooperation and M2 NotCooperation.
        assertEquals(bidOf(M1).get("RId"), Backend.demands().get(0).get("Winner"));
        assertEquals("Cooperation", lastMessage(M1));
        assertEquals("NotCooperation", lastMessage(M2));
    }

    /** Server refusals on the detail screen: cancel of a demand no longer open, phone shown to a bidder who gave up. */
    @Test
    public void j27_j28_refusedOnDetail() throws Exception {
        FActiveDetailActivity detail = demandWithBids();
        // M1 gives up through the API, so the screen still offers the phone button for his bid.
        call("GiveUpDemand", m1Token, "DId", (String) Backend.demands().get(0).get("DId"));
        row(detail.findViewById(R.id.f_detail_list), 1).findViewById(R.id.btn_phone).performClick();
        toast("网络繁忙");
        // An EndTime of yesterday, set directly on the record, makes the server refuse the cancel.
        Backend.demands().get(0).put("EndTime", day(-1));
        row(detail.findViewById(R.id.f_detail_list), 0).findViewById(R.id.btn_cancel).performClick();
        toast("该需求单不能取消");
        assertFalse(detail.isFinishing());
        // The refusal leaves the demand in state Ing and the screen open.
        assertEquals("Ing", Backend.demands().get(0).get("State"));
    }

    @Test
    public void j30_evaluateFinishedService() throws Exception {
        String token = register(FARMER, "老王", "Farmer"), m1 = register(M1, "李师傅", "Service");
        Backend.approveCertification(FARMER);
        Backend.member(FARMER).put("Portrait", "http://api.farmservice.example/Images/me.png"); // EvaluateActivity builds an ImageLoader for it
        // serve completes the demand at 800, leaving it awaiting the farmer's evaluation, and the
        // first message below leads to it.
        String id = demand(token, "13", "S01", null);
        serve(token, m1, id, "800");
        MainActivity main = logInForLists(FARMER);
        click(main, R.id.ll_mymessage);
        MessagesActivity messages = next(main, MessagesActivity.class);
        ListView list = messages.findViewById(R.id.lv_messages);
        // Tapping the first message starts FarmerMyDemandActivity with the EVELUATE action; the
        // activity is only recorded as started, so the test opens it from that intent.
        list.performItemClick(row(list, 0), 0, 0);
        Intent evaluateTab = nextStarted(messages);
        assertEquals(FarmerMyDemandActivity.EVELUATE, evaluateTab.getAction());
        FarmerMyDemandActivity demands = open(FarmerMyDemandActivity.class, evaluateTab);
        ListView waiting = demands.findViewById(R.id.f_wait_list);
        assertEquals("李师傅", text(row(waiting, 0), R.id.merchant));
        row(waiting, 0).findViewById(R.id.btn_detail).performClick();
        EvaluateActivity evaluate = next(demands, EvaluateActivity.class);
        // The price loads after opening, so the test waits for it before reading the other fields.
        waitFor(() -> text(evaluate, R.id.price).equals("800元"));
        assertEquals("服务评价", text(evaluate, R.id.top_bar_title));
        assertEquals("李师傅", text(evaluate, R.id.name));
        click(evaluate, R.id.btn_ok);
        assertEquals("请先进行评价", ShadowToast.getTextOfLatestToast());
        // The good level is stored as 满意.
        click(evaluate, R.id.good);
        type(evaluate, R.id.edit, "准时，效果好");
        click(evaluate, R.id.btn_ok);
        toast("成功");
        assertTrue(evaluate.isFinishing());
        Map<String, Object> d = Backend.demands().get(0);
        assertEquals("Evaluated 满意 准时，效果好", fields(d, "State", "Evaluate", "EvaluateRemark"));
        assertEquals("Evaluate", lastMessage(M1));
        // Sending an evaluation again for the same id is refused, since the demand no longer
        // awaits one.
        EvaluateActivity again = open(EvaluateActivity.class, new Intent(demands, EvaluateActivity.class).putExtra("id", id));
        click(again, R.id.best);
        click(again, R.id.btn_ok);
        toast("该需求单不在待评价状态");
    }

    @Test
    public void j31_reviewClosedDemands() throws Exception {
        String token = register(FARMER, "老王", "Farmer"), m1 = register(M1, "李师傅", "Service");
        Backend.approveCertification(FARMER);
        // One demand is completed and rated VeryGood, then a second, in province 37, is cancelled;
        // the closed list shows the cancelled one first.
        String done = demand(token, "13", "S01", null);
        serve(token, m1, done, "800");
        call("ProcessEvaluate", token, "DId", done, "level", "VeryGood", "Remark", "很好");
        call("CancelDemand", token, "DId", demand(token, "37", "S02", null));
        MainActivity main = logInForLists(FARMER);
        click(main, R.id.ll_demands);
        FarmerMyDemandActivity demands = next(main, FarmerMyDemandActivity.class);
        click(demands, R.id.rb3);
        ListView list = demands.findViewById(R.id.f_over_list);
        View cancelled = row(list, 0), completed = row(list, 1);
        assertEquals("已取消", text(cancelled, R.id.tag));
        // A cancelled demand has no provider, so its provider block is hidden; the reuse check
        // below shows that a reused row displays it again.
        assertEquals(View.GONE, cancelled.findViewById(R.id.rl_respondcompany).getVisibility());
        assertEquals("已完成", text(completed, R.id.tag));
        assertEquals("李师傅", text(completed, R.id.merchant));
        // scrolled, the cancelled row is reused for the completed one, which shows its provider
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list).findViewById(R.id.rl_respondcompany).getVisibility());
        completed.findViewById(R.id.btn_detail).performClick();
        FOverDetailActivity detail = next(demands, FOverDetailActivity.class);
        assertEquals("需求单详情", text(detail, R.id.top_bar_title));
        // The rating VeryGood reads 非常满意, shown with the price as 800 元 and the remark 很好.
        waitFor(() -> text(detail, R.id.evaluate).equals("非常满意"));
        assertEquals("800 元", text(detail, R.id.price));
        assertEquals("很好", text(detail, R.id.extra));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.content).getVisibility());
        cancelled.findViewById(R.id.btn_detail).performClick();
        FOverDetailActivity cancelledDetail = next(demands, FOverDetailActivity.class);
        // The cancelled demand's detail hides the content block that the completed one shows.
        assertEquals(View.GONE, cancelledDetail.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void j32_deleteClosedDemand() throws Exception {
        String token = register(FARMER, "老王", "Farmer"), m1 = register(M1, "李师傅", "Service");
        Backend.approveCertification(FARMER);
        String first = demand(token, "13", "S01", null);
        // M1 bids on the first demand and gives up, which gives the farmer the message tapped
        // below; both demands are then cancelled.
        call("RodDemand", m1, "DId", first, "ServiceWritePrice", "300");
        call("GiveUpDemand", m1, "DId", first);
        call("CancelDemand", token, "DId", first);
        call("CancelDemand", token, "DId", demand(token, "13", "S02", null));
        MainActivity main = logInForLists(FARMER);
        click(main, R.id.ll_mymessage);
        MessagesActivity messages = next(main, MessagesActivity.class);
        ListView byGiveUp = messages.findViewById(R.id.lv_messages);
        byGiveUp.performItemClick(row(byGiveUp, 0), 0, 0);
        FarmerMyDemandActivity demands = next(messages, FarmerMyDemandActivity.class);
        // That message opens the demand screen on its closed list, named by the COMPLETE action.
        assertEquals(FarmerMyDemandActivity.COMPLETE, demands.getIntent().getAction());
        ListView list = demands.findViewById(R.id.f_over_list);
        row(list, 1);
        // The delete sent with the expired token fails with 网络繁忙 and both rows stay; the second
        // swipe deletes the row.
        Backend.expireTokens();
        swipeDelete(list, 0);
        toast("网络繁忙");
        assertEquals(2, list.getAdapter().getCount());
        swipeDelete(list, 0);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Row 0 was the newer demand, Backend's second record, so only it is marked FarmerDeleted.
        assertEquals(true, Backend.demands().get(1).get("FarmerDeleted"));
        assertEquals(false, Backend.demands().get(0).get("FarmerDeleted"));
    }

    @Test
    public void j33_listAndDeleteQuickDemands() throws Exception {
        String token = register(FARMER, "老王", "Farmer");
        // Two quick demands; the list shows the newer one, 水稻飞防, in row 0.
        call("FastSubmitDemand", token, "Describe", "玉米除草");
        call("FastSubmitDemand", token, "Describe", "水稻飞防");
        logInForLists(FARMER);
        FarmerMyFastDemandActivity fast = open(FarmerMyFastDemandActivity.class,
                new Intent(app(), FarmerMyFastDemandActivity.class));
        assertEquals("我的快速需求单", text(fast, R.id.top_bar_title));
        ListView list = fast.findViewById(R.id.lv_fastdemand);
        assertEquals(Backend.fastDemands().get(1).get("DemandNum"), text(row(list, 0), R.id.tv_demandNum));
        // Deletion asks first: NO keeps the row, YES deletes it.
        swipeDelete(list, 0);
        assertEquals("删除后将无法回复，确定删除吗？", dialogText());
        dialogButton(NO);
        swipeDelete(list, 0);
        dialogButton(YES);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, Backend.fastDemands().size());
        assertEquals("玉米除草", Backend.fastDemands().get(0).get("Describe"));
        // The remaining quick demand is deleted through the API, so the swipe on its stale row
        // fails with 取消失败.
        call("DeleteDemand", token, "Ids", (String) Backend.fastDemands().get(0).get("DId"));
        swipeDelete(list, 0);
        dialogButton(YES);
        toast("取消失败");
    }

    /** Answers other than success while publishing: 40004 renews the token for the next tap, a refused coupon says 网络繁忙. */
    @Test
    public void j22_j23_publishServerAnswers() throws Exception {
        approvedFarmer();
        FarmerSimplePublishActivity quick = open(FarmerSimplePublishActivity.class, new Intent(app(), FarmerSimplePublishActivity.class));
        // The old token is kept to detect its renewal.
        String old = SpfUtil.getToken(quick);
        Backend.expireTokens();
        // With the token expired, the quick publish renews it but sends nothing and stays open.
        click(quick, R.id.btn_publish);
        dialogButton(YES);
        waitFor(() -> !old.equals(SpfUtil.getToken(quick)));
        assertTrue(Backend.fastDemands().isEmpty() && !quick.isFinishing());
        FarmerPublishActivity form = open(FarmerPublishActivity.class, new Intent(app(), FarmerPublishActivity.class));
        pickDate(form, R.id.date_from, 1);
        pickDate(form, R.id.date_to, 5);
        // This time the deadline is picked through its arrow, two days out, between 1 and 5.
        pickDate(form, R.id.arrow_deadline, 2);
        fillDemand(form);
        pickCoupon(form);
        // The coupon expires after being picked, so the server refuses the demand with 网络繁忙 and
        // send stays enabled for another try.
        Backend.coupons(FARMER).get(0).put("EndTime", day(-1));
        click(form, R.id.btn_send);
        toast("网络繁忙");
        assertTrue(form.findViewById(R.id.btn_send).isEnabled());
        click(form, R.id.deletecoupon);
        String token = SpfUtil.getToken(form);
        Backend.expireTokens();
        // Without a coupon but with an expired token, the first send only renews the token; the
        // second one publishes.
        click(form, R.id.btn_send);
        waitFor(() -> !token.equals(SpfUtil.getToken(form)));
        assertTrue(Backend.demands().isEmpty());
        assertTrue(form.findViewById(R.id.btn_send).isEnabled());
        click(form, R.id.btn_send);
        toast("发布成功");
        assertEquals(1, Backend.demands().size());
    }

    // ---- steps

    private String m1Token;
    /**
     * Both fields are set by demandWithBids, m1Token to M1's token and myDemands to the demand
     * screen it opened; tests read them only after calling it.
     */
    private FarmerMyDemandActivity myDemands;

    /** A registered, approved, logged-in farmer on the main screen. */
    private MainActivity approvedFarmer() throws Exception {
        register(FARMER, "老王", "Farmer");
        Backend.approveCertification(FARMER);
        return logInForLists(FARMER);
    }

    /** The farmer's demand with two bids (M2 under the union rule), opened from 我的需求 on the home page; one more demand without bids. */
    private FActiveDetailActivity demandWithBids() throws Exception {
        String token = register(FARMER, "老王", "Farmer");
        Backend.approveCertification(FARMER);
        m1Token = register(M1, "李师傅", "Service");
        String m2 = register(M2, "王师傅", "Service");
        // Both demands start tomorrow and end in ten days; the one in 13 gets the bids, the one in
        // 37 none.
        String id = demand(token, "13", "S01", null);
        demand(token, "37", "S02", null);
        // M1 bids 580 without the union rule and M2 560 with it; the detail lists M1 first.
        call("RodDemand", m1Token, "DId", id, "ServiceWritePrice", "580", "IsUnionRule", "0");
        call("RodDemand", m2, "DId", id, "ServiceWritePrice", "560", "IsUnionRule", "1");
        MainActivity main = logInForLists(FARMER);
        click(main, R.id.ll_demands);
        myDemands = next(main, FarmerMyDemandActivity.class);
        // Row 1 of the active list is the demand with bids, because the later, bidless one comes
        // first.
        row(myDemands.findViewById(R.id.f_active_list), 1).findViewById(R.id.btn_detail).performClick();
        FActiveDetailActivity detail = next(myDemands, FActiveDetailActivity.class);
        row(detail.findViewById(R.id.f_detail_list), 2);
        return detail;
    }

    /**
     * LocalDate.toString gives yyyy-MM-dd, the form the date fields show; day(-1) is yesterday.
     */
    static String day(int plus) {
        return LocalDate.now().plusDays(plus).toString();
    }

    /** A full demand the farmer publishes (region: the province's first county); returns its DId. */
    static String demand(String token, String province, String service, Object couponId) throws Exception {
        // Worked example: province 13 gives city 1301 and county 130102, and 41 gives 4101 and
        // 410105.
        String city = province + "01", county = city + ("41".equals(province) ? "05" : "02");
        // The service name is looked up by code; a code outside the three yields null.
        String name = Map.of("S01", "飞防植保", "S02", "地面喷药", "S03", "测土配方").get(service);
        // The demand starts in 1 day, ends in 10, and closes to bids in 5, with area 30 of crop
        // C01 at 600; a missing coupon is sent as an empty CouponId, and any answer code but 0
        // fails the test.
        assertEquals("0", call("SubmitDemand", token, "StartTime", day(1), "EndTime", day(10), "FinalTender", day(5),
                "ServiceTypeList", name, "ServiceTypeCodeList", service, "CropCode", "C01", "CropCodeNameList", "小麦", "ServiceArea", "30",
                "AddressDeail", "村南", "FarmerWritePrice", "600", "ContactPhone", FARMER, "SpecialDemand", "无",
                "CouponId", couponId == null ? "" : couponId.toString(), "ProvinceID", province, "CityID", city, "CountyID", county).getString("code"));
        // The new demand is taken to be the last record Backend holds.
        List<Map<String, Object>> all = Backend.demands();
        return (String) all.get(all.size() - 1).get("DId");
    }

    /** The merchant grabs the demand, the farmer shows his phone and chooses him, the merchant completes it at price. */
    static void serve(String farmer, String merchant, String id, String price) throws Exception {
        // The new bid's RId is read as the last in Backend's bid list.
        call("RodDemand", merchant, "DId", id, "ServiceWritePrice", price);
        String rid = (String) Backend.bids().get(Backend.bids().size() - 1).get("RId");
        // CallMe shows the farmer's phone, which must come before FSTogether chooses the bid, as
        // the detail screen also requires.
        call("CallMe", farmer, "RId", rid);
        call("FSTogether", farmer, "RId", rid);
        // CompleteDemand must answer code 0, or the demand would not be left completed for the
        // caller.
        assertEquals("0", call("CompleteDemand", merchant, "DId", id, "FinalPrice", price).getString("code"));
    }

    /** A DemandApi call made with a member's token. */
    static JSONObject call(String name, String token, String... keyValues) throws Exception {
        // Worked example: call("X", t, "DId", "7") sends api("DemandApi/X", "Access_Token", t,
        // "DId", "7"); the array is two longer to hold the token pair in front.
        String[] kv = new String[keyValues.length + 2];
        kv[0] = "Access_Token";
        kv[1] = token;
        System.arraycopy(keyValues, 0, kv, 2, keyValues.length);
        return api("DemandApi/" + name, kv);
    }

    static Object lastMessage(String phone) {
        // Gives the TypeCode of the member's newest message; with no messages, get(-1) throws.
        return Backend.messages(phone).get(Backend.messages(phone).size() - 1).get("TypeCode");
    }

    static Map<String, Object> bidOf(String merchant) {
        // Bids are matched to the merchant by AppID; the result is null when he has none.
        for (Map<String, Object> b : Backend.bids())
            if (b.get("AppID").equals(Backend.member(merchant).get("AppID"))) return b;
        return null;
    }

    /** Fills the full demand's fields but the dates: one service, crops as other text, area, price, phone, address. */
    static void fillDemand(FarmerPublishActivity form) {
        click(form, R.id.service_dis);
        // Service option 2 is the only one ticked; crops get only the typed 高粱, so CropCode stays
        // empty.
        tick(null, 2);
        click(form, R.id.crop_dis);
        tick("高粱");
        type(form, R.id.edit_area, "5");
        type(form, R.id.edit_price, "100");
        type(form, R.id.edit_phone, "13800000001");
        type(form, R.id.edit_detailaddr, "村东");
        pickRegion(form, R.id.address_dis, 2, 0, 2);
    }

    /** Taps 优惠券, picks the first unused coupon on MyCouponActivity (action notused) and hands it back. */
    static void pickCoupon(FarmerPublishActivity form) {
        click(form, R.id.tv_coupon);
        ShadowActivity.IntentForResult started = startedForResult(form);
        // Picking uses the notused action, which is checked before the list is opened by hand from
        // the recorded intent.
        assertEquals("notused", started.intent.getAction());
        MyCouponActivity coupons = open(MyCouponActivity.class, started.intent);
        // Tapping the first coupon returns it and closes the list; its result goes back through
        // receiveResult with the original intent.
        row(coupons.findViewById(R.id.lv_mycoupon), 0).performClick();
        assertTrue(coupons.isFinishing());
        shadowOf(form).receiveResult(started.intent, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
    }

    /** Picks a date plus days from today on the picker the view opens, and confirms it. */
    static void pickDate(FarmerPublishActivity form, int id, int plus) {
        click(form, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate d = LocalDate.now().plusDays(plus);
        // LocalDate months run 1 to 12 and DatePicker months 0 to 11, hence the minus one.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A finger swipes a row of a MyListView to the left, then taps the 删除 button that shows. */
    static void swipeDelete(ListView list, int position) {
        View row = row(list, position);
        // Worked example: on a list 1000 pixels wide the finger goes down at x 800 in the middle
        // of the row, moves to 740 and then 600, and lifts at 600, a 200-pixel swipe to the left.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.8f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 60, y);
        touch(list, MotionEvent.ACTION_MOVE, x - 200, y);
        touch(list, MotionEvent.ACTION_UP, x - 200, y);
        idle();
        // The revealed delete button sits in a popup window, whose content view is tapped.
        shadowOf(app()).getLatestPopupWindow().getContentView().performClick();
        idle();
    }

    /** A finger pulls the end of the list up beyond the footer and lets go. */
    static void pullUp(PullToRefreshListView pull) {
        ListView list = pull.getRefreshableView();
        // Scrolls by 100 pixels, at most 100 times, until the last row is visible, so the pull
        // starts at the end of the list.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) list.scrollListBy(100);
        settle();
        // Worked example: the drag starts 10 pixels above the bottom and moves up 20 pixels in
        // each of 40 steps, 800 in all, before lifting.
        float x = pull.getWidth() / 2f, y = pull.getHeight() - 10;
        touch(pull, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 40; step++) touch(pull, MotionEvent.ACTION_MOVE, x, y - step * 20);
        touch(pull, MotionEvent.ACTION_UP, x, y - 800);
        idle();
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; the event is recycled after dispatch
        // because obtain takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
