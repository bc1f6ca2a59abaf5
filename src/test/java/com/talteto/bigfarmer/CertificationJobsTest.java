/*
 * Drives the real-name certification screens for a farmer and a service provider under
 * Robolectric, with the Backend class answering the app's API calls. Each test registers and logs
 * in a member keyed by phone number, taps through the status screen and the form, then checks both
 * the widgets and the member record Backend holds. The tapping, typing and waiting come from
 * FarmerJobsSupport. The private helpers here open a form with the FirstTime action and fill it
 * with values the tests show to be valid, so a check can vary one field at a time. Backend state
 * carries across the steps of a test, so approvals, refusals and token expiry must be set before
 * the tap that reads them.
 */
package com.talteto.bigfarmer;

import android.app.Activity;
import android.content.Intent;

import com.talteto.bigfarmer.activities.FarmerCertificateInfoActivity;
import com.talteto.bigfarmer.activities.FarmerCertificateInfoNewAcitivity;
import com.talteto.bigfarmer.activities.FarmerMyCertificateActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.activities.MerchantCertificateInfo;
import com.talteto.bigfarmer.activities.MerchantCertificateInfoNewActivity;
import com.talteto.bigfarmer.activities.MerchantMyCertificateActivity;
import com.talteto.bigfarmer.activities.MultiCitySelectorDialogActivity;
import com.talteto.bigfarmer.fragment.FarmerServiceFragment;
import com.talteto.bigfarmer.photo.Bimp;
import com.talteto.bigfarmer.utils.SpfUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8, jobs J19-J21: real-name certification of farmers and service providers. */
public class CertificationJobsTest extends FarmerJobsSupport {
    /**
     * The phone numbers also key register, logInForLists and Backend.member, so one member must be
     * named by the same constant throughout a test.
     */
    static final String FARMER = "13800000001", MERCHANT = "13900000002";

    @Test
    public void j19_j20_farmerCertifiesAndIsApproved() throws Exception {
        // The farmer starts uncertified, so the tab tap below is expected to raise the prompt
        // dialog rather than switch fragments.
        register(FARMER, "老王", "Farmer");
        MainActivity main = logInForLists(FARMER);
        click(main, R.id.rb2);
        assertEquals("还未进行认证，是否立即认证？", dialogText());
        // The test expects NO on this prompt to lead to the status screen, which is the next
        // activity started.
        dialogButton(NO);
        FarmerMyCertificateActivity status = next(main, FarmerMyCertificateActivity.class);
        assertEquals("您还没有进行认证", text(status, R.id.tv_state));
        // The status screen's profile read must have gone over TLS; the string is what a failure
        // reports.
        assertTrue("the token went in clear", Backend.lastCameOverTls("MemberApi/MemberByToken"));
        assertEquals("申请认证", text(status, R.id.btn_renzheng));
        click(status, R.id.btn_renzheng);
        FarmerCertificateInfoNewAcitivity form = next(status, FarmerCertificateInfoNewAcitivity.class);
        assertEquals("农户实名认证", text(form, R.id.top_bar_title));
        // Submitting the untouched form must stop at the completeness toast before any per-field
        // rule runs.
        click(form, R.id.btn_attestationInfo_submit);
        toast("请尽量将资料填写完整~");
        fillFarmerForm(form);
        assertEquals("河北省石家庄市桥西区", text(form, R.id.tv_attestationInfo_Address));
        type(form, R.id.et_attestationInfo_idCard, "130102198001011232");
        click(form, R.id.et_attestationInfo_plant);
        // Worked example: options 0 and 2 plus the typed extra crop show as 小麦/水稻/高粱, but only the
        // ticked options get codes, C01/C03, as the record check below confirms.
        tick("高粱", 0, 2);
        assertEquals("小麦/水稻/高粱", text(form, R.id.et_attestationInfo_plant));
        // The record check below only requires that the front ID picture was uploaded under the
        // attestation folder.
        pickPhoto(form, R.id.lv_attestationInfo);
        pickPhoto(form, R.id.lv_attestationInfo);
        click(form, R.id.btn_attestationInfo_submit);
        toast("提交成功");
        assertTrue(form.isFinishing());

        Map<String, Object> m = Backend.member(FARMER);
        // The expected string lists the named values in order, separated by spaces; CountyID
        // 130104 is the county that pickRegion showed as 河北省石家庄市桥西区, and the area typed by
        // fillFarmerForm is not among the checked fields.
        assertEquals("Applying 王大山 130102198001011232 C01/C03 小麦/水稻/高粱 130104 东街1号",
                fields(m, "StatusCode", "RealName", "IDNumber", "PlantCropCode", "PlantCrop", "CountyID", "Address"));
        assertTrue((String) m.get("IDNumberPictureFront"), ((String) m.get("IDNumberPictureFront")).contains("/Upload/android_attestation/"));

        // On resume the status screen must show the Applying state from the server and disable the
        // apply button, so no second request can be sent.
        resume(status);
        assertEquals("正在申请认证，请等待审核", text(status, R.id.tv_state));
        assertFalse(status.findViewById(R.id.btn_renzheng).isEnabled());
        resume(main);
        click(main, R.id.rb2);
        assertEquals("认证审核中，请稍等", dialogText());
        dialogButton(NO);
        MineJobsSupport.settle(); // no profile reload from before the approval may land after the next one

        // Approval happens only in Backend; the app learns of it when the main screen resumes and
        // the stored StatusCode changes, which the wait below polls before tapping the tab.
        Backend.approveCertification(FARMER);
        resume(main);
        waitFor(() -> "AuthenticationApprove".equals(SpfUtil.getValue(main, "StatusCode", "")));
        click(main, R.id.rb2);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.home_page_fragment) instanceof FarmerServiceFragment);
        // Once approved, the same tab shows the service fragment instead of the prompt.
        assertEquals("植保服务", text(main, R.id.top_bar_title));
    }

    /** The status screen's other two states, and the form prefilled from the profile when it is reopened. */
    @Test
    public void j19_refusedAndApprovedStates() throws Exception {
        String token = register(FARMER, "老王", "Farmer");
        // UpdateTypes 2 writes the certification fields straight into the profile, with an empty
        // IDNumber, so the reopened form can be checked for what it prefills.
        assertEquals("0", api("MemberApi/UpdateMemberByToken", "Access_Token", token, "UpdateTypes", "2", "RealName", "王大山",
                "IDNumber", "", "PlantArea", "8", "PlantCropCode", "C02", "PlantCrop", "玉米", "Address", "西街2号",
                "MemberCompany", "王家合作社", "ProvinceID", "41", "CityID", "4101", "CountyID", "410105").getString("code"));
        // A front picture URL is put on the record directly, giving the form one stored photo to
        // load.
        Backend.member(FARMER).put("IDNumberPictureFront", "http://api.farmservice.example/Images/front.png");
        Backend.refuseCertification(FARMER, "照片不清晰");
        MainActivity main = logInForLists(FARMER);
        // rb3 is expected to raise the same prompt as rb2 for a member who is not approved.
        click(main, R.id.rb3);
        dialogButton(NO);
        FarmerMyCertificateActivity status = next(main, FarmerMyCertificateActivity.class);
        assertEquals("您没有通过认证", text(status, R.id.tv_state));
        assertEquals("重新申请", text(status, R.id.btn_renzheng));
        click(status, R.id.btn_renzheng);
        FarmerCertificateInfoNewAcitivity form = next(status, FarmerCertificateInfoNewAcitivity.class);
        // Prefill: name and crop come from the profile, and the region codes 41/4101/410105 read
        // back as 河南省郑州市金水区.
        assertEquals("王大山", text(form, R.id.et_attestationInfo_name));
        assertEquals("玉米", text(form, R.id.et_attestationInfo_plant));
        assertEquals("河南省郑州市金水区", text(form, R.id.tv_attestationInfo_Address));
        // The stored front picture arrives in the shared Bimp selection asynchronously; the wait
        // makes sure the submit sees it.
        waitFor(() -> Bimp.tempSelectBitmap.size() == 1);
        // The ID card is still empty from the profile, and the test expects the form to accept it.
        click(form, R.id.btn_attestationInfo_submit);
        toast("提交成功");
        assertEquals("Applying C02 玉米 410105", fields(Backend.member(FARMER), "StatusCode", "PlantCropCode", "PlantCrop", "CountyID"));

        Backend.approveCertification(FARMER);
        // Backend approves without telling the app; reopening the status screen from the mine tab
        // makes it fetch the new state, hence the wait on the text.
        click(main, R.id.rb4);
        click(main, R.id.mine_mycertificate);
        FarmerMyCertificateActivity approved = next(main, FarmerMyCertificateActivity.class);
        waitFor(() -> "您已实名认证成功".equals(text(approved, R.id.tv_state)));
        assertEquals("修改认证", text(approved, R.id.btn_renzheng));
        click(approved, R.id.btn_renzheng);
        // Changing an approved certificate asks first; after NO, the null next-started activity
        // shows that nothing was opened.
        assertTrue(dialogText().contains("修改认证信息将重新提交审核"));
        dialogButton(NO);
        assertNull(shadowOf(approved).getNextStartedActivity());
        click(approved, R.id.btn_renzheng);
        dialogButton(YES);
        assertEquals(FarmerCertificateInfoNewAcitivity.class.getName(), nextStarted(approved).getComponent().getClassName());
    }

    /** The legacy form (FarmerCertificateInfoActivity) resent after a refusal without a new region: accepted, and no error. */
    @Test
    public void j20_legacyFormResentWithItsRegion() throws Exception {
        String token = register(FARMER, "老王", "Farmer");
        api("MemberApi/UpdateMemberByToken", "Access_Token", token, "UpdateTypes", "2", "RealName", "王大山", "PlantArea", "8",
                "Address", "西街2号", "MemberCompany", "王家合作社", "ProvinceID", "41", "CityID", "4101", "CountyID", "410105");
        Backend.refuseCertification(FARMER, "照片不清晰");
        logInForLists(FARMER);
        // The legacy form is opened directly with a plain intent after the refusal, so it loads
        // the refused profile.
        FarmerCertificateInfoActivity form = open(FarmerCertificateInfoActivity.class, new Intent(app(), FarmerCertificateInfoActivity.class));
        // The re-certify text unlocks the form; the address then shows the stored region, which
        // must be sent although no new region is picked.
        click(form, R.id.tv_attestationInfo_renzheng);
        assertEquals("河南省郑州市金水区", text(form, R.id.tv_attestationInfo_Address));
        type(form, R.id.et_attestationInfo_idCard, "");
        // Clearing the log first means only entries written during this submit are checked below.
        ShadowLog.clear();
        click(form, R.id.btn_attestationInfo_submit);
        // The submit counts as finished once the stored StatusCode reads Applying and the submit
        // button is enabled again.
        waitFor(() -> "Applying".equals(SpfUtil.getValue(form, "StatusCode", "")) && form.findViewById(R.id.btn_attestationInfo_submit).isEnabled());
        assertEquals("Applying 410105", fields(Backend.member(FARMER), "StatusCode", "CountyID"));
        // The log text is the assertion message, so a failure prints any ExceptionUtil entries.
        assertTrue(ShadowLog.getLogsForTag("ExceptionUtil").toString(), ShadowLog.getLogsForTag("ExceptionUtil").isEmpty());
    }

    /** Each check of the farmer's form, in the order the code makes them; nothing reaches the server. */
    @Test
    public void j20_formChecks() throws Exception {
        register(FARMER, "老王", "Farmer");
        logInForLists(FARMER);
        // The form starts fully valid, so each row below only changes the three fields it sets.
        FarmerCertificateInfoNewAcitivity form = filledFarmerForm();
        // Each row holds name, ID card, planted area and the expected toast. Order matters: row
        // one keeps a valid ID so only the name rule can fire; row two's ID differs from the
        // accepted 130102198001011232 only in its last digit; row three leaves the ID empty, which
        // passes, so the non-numeric area is reached.
        String[][] cases = {{"王@山", "130102198001011232", "10", "姓名中存在敏感字符~"},
                {"王大山", "130102198001011233", "10", "身份证的格式不对~"},
                {"王大山", "", "十亩", "种植面积只能是数字或者小数~"}};
        for (String[] c : cases) {
            type(form, R.id.et_attestationInfo_name, c[0]);
            type(form, R.id.et_attestationInfo_idCard, c[1]);
            type(form, R.id.et_attestationInfo_area, c[2]);
            click(form, R.id.btn_attestationInfo_submit);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // No case reached the server, so the status is still the one given at registration.
        assertEquals("NotApply", Backend.member(FARMER).get("StatusCode"));
    }

    /** 40004: the token is renewed and the form resent; 40001: the account-disabled dialog. */
    @Test
    public void j20_j21_serverAnswers() throws Exception {
        register(FARMER, "老王", "Farmer");
        logInForLists(FARMER);
        // The old token is kept to show later that the expired one was replaced.
        String oldToken = SpfUtil.getToken(app());
        FarmerCertificateInfoNewAcitivity form = filledFarmerForm();
        // Every token Backend issued is now expired, so this submit first gets 40004; the form
        // must renew the token and resend without a second tap.
        Backend.expireTokens();
        click(form, R.id.btn_attestationInfo_submit);
        toast("提交成功");
        assertEquals("Applying", Backend.member(FARMER).get("StatusCode"));
        assertFalse(oldToken.equals(SpfUtil.getToken(form)));

        FarmerCertificateInfoNewAcitivity again = filledFarmerForm();
        // The member is disabled between filling and submitting, so the server answers 40001.
        Backend.disableMember(FARMER);
        click(again, R.id.btn_attestationInfo_submit);
        assertEquals("您的账号已被停用", singleDialogText());
        // After the disabled-account dialog the submit button stays disabled.
        assertFalse(again.findViewById(R.id.btn_attestationInfo_submit).isEnabled());

        // Backend has no record for MERCHANT yet, so filledMerchantForm registers and logs in the
        // provider first; the expiry below then covers the provider's form.
        MerchantCertificateInfoNewActivity merchantForm = filledMerchantForm();
        Backend.expireTokens();
        click(merchantForm, R.id.btn_attestationInfo_submit);
        toast("提交成功");
        assertEquals("Applying", Backend.member(MERCHANT).get("StatusCode"));
    }

    @Test
    public void j21_merchantCertifies() throws Exception {
        register(MERCHANT, "李师傅", "Service");
        MainActivity main = logInForLists(MERCHANT);
        click(main, R.id.rb4);
        assertEquals("我的(服务商)", text(main, R.id.top_bar_title));
        main.findViewById(R.id.mine_mycertificate).performClick();
        MerchantMyCertificateActivity status = next(main, MerchantMyCertificateActivity.class);
        assertEquals("服务商认证", text(status, R.id.top_bar_title));
        // The status arrives after the screen opens, so the test waits for the text instead of
        // reading it at once.
        waitFor(() -> "您还没有进行认证".equals(text(status, R.id.tv_state)));
        click(status, R.id.btn_renzheng);
        MerchantCertificateInfoNewActivity form = next(status, MerchantCertificateInfoNewActivity.class);
        assertEquals("服务商实名认证", text(form, R.id.top_bar_title));
        click(form, R.id.btn_attestationInfo_submit);
        toast("请尽量将资料填写完整~");
        fillMerchantForm(form);
        // fillMerchantForm ticked service options 0 and 1 and provinces 0 and 1; these lines check
        // the names they became.
        assertEquals("飞防植保/地面喷药", text(form, R.id.tv_attestationInfo_myservice));
        assertEquals("河北省/山东省", text(form, R.id.tv_attestationInfo_service_area));
        // Together with the one photo from fillMerchantForm these two make three, the size of
        // CertificateImageList checked below.
        pickPhoto(form, R.id.gv_photo);
        pickPhoto(form, R.id.gv_photo);
        click(form, R.id.btn_attestationInfo_submit);
        toast("提交成功");
        assertTrue(form.isFinishing());

        Map<String, Object> m = Backend.member(MERCHANT);
        // ServiceAreaNewIds holds the two provinces as IDs 13 and 37 joined by a comma; CountyID
        // 370202 is the region pickRegion(1, 1, 0) chose, shown later as 山东省青岛市市南区.
        assertEquals("Applying 李师傅 S01/S02 飞防植保/地面喷药 13,37 370202",
                fields(m, "StatusCode", "CallMan", "MyServiceCode", "MyService", "ServiceAreaNewIds", "CountyID"));
        assertEquals(3, ((List<?>) m.get("CertificateImageList")).size());
        resume(status);
        assertEquals("正在申请认证，请等待审核", text(status, R.id.tv_state));
    }

    /** The service provider's form: its checks, and its prefill (service areas by name, certificate photos) when modified. */
    @Test
    public void j21_merchantFormChecksAndPrefill() throws Exception {
        // This test starts with no member, so filledMerchantForm registers the provider here.
        MerchantCertificateInfoNewActivity form = filledMerchantForm();
        // An empty machine field makes the form incomplete; each later step fixes the previous
        // fault before testing the next rule.
        type(form, R.id.et_attestationInfo_machine, "");
        click(form, R.id.btn_attestationInfo_submit);
        assertEquals("请尽量将资料填写完整~", ShadowToast.getTextOfLatestToast());
        type(form, R.id.et_attestationInfo_machine, "喷杆喷雾机");
        type(form, R.id.et_attestationInfo_name, "李#");
        click(form, R.id.btn_attestationInfo_submit);
        assertEquals("姓名中存在敏感字符~", ShadowToast.getTextOfLatestToast());
        type(form, R.id.et_attestationInfo_name, "李师傅");
        // A five-digit ID fails the format rule, while the fifteen-digit one below is accepted and
        // stored as typed.
        type(form, R.id.et_attestationInfo_idCard, "12345");
        click(form, R.id.btn_attestationInfo_submit);
        assertEquals("身份证的格式不对~", ShadowToast.getTextOfLatestToast());
        type(form, R.id.et_attestationInfo_idCard, "130102198001011");
        click(form, R.id.btn_attestationInfo_submit);
        toast("提交成功");
        assertEquals("130102198001011", Backend.member(MERCHANT).get("IDNumber"));

        // Approval gives the status screen the approved state, whose change dialog with YES opens
        // the form prefilled from the profile.
        Backend.approveCertification(MERCHANT);
        MerchantMyCertificateActivity status = open(MerchantMyCertificateActivity.class,
                new Intent(form, MerchantMyCertificateActivity.class));
        waitFor(() -> "您已实名认证成功".equals(text(status, R.id.tv_state)));
        click(status, R.id.btn_renzheng);
        dialogButton(YES);
        MerchantCertificateInfoNewActivity again = next(status, MerchantCertificateInfoNewActivity.class);
        // Service areas come back as province names, and the stored certificate photo is loaded
        // into the selection as on the farmer form.
        assertEquals("河北省/山东省", text(again, R.id.tv_attestationInfo_service_area));
        assertEquals("喷杆喷雾机", text(again, R.id.et_attestationInfo_machine));
        assertEquals("山东省青岛市市南区", text(again, R.id.tv_attestationInfo_Address));
        waitFor(() -> Bimp.tempSelectBitmap.size() == 1);
    }

    /** Reopened forms send what they show: the legacy form (MerchantCertificateInfo) the stored region and services,
     *  each service pick replacing the last; a stored region without a county is asked for again. */
    @Test
    public void j21_reopenedFormsSendWhatTheyShow() throws Exception {
        MerchantCertificateInfoNewActivity form = filledMerchantForm();
        // The first submit makes the provider Applying with services S01/S02 and county 370202.
        click(form, R.id.btn_attestationInfo_submit);
        toast("提交成功");
        // refusedLegacyForm refuses again and reopens the legacy form; submitting it unchanged
        // must resend the stored region and services, which the fields check confirms.
        click(refusedLegacyForm(), R.id.btn_attestationInfo_submit);
        waitFor(() -> "Applying".equals(Backend.member(MERCHANT).get("StatusCode")));
        assertEquals("S01/S02 飞防植保/地面喷药 370202", fields(Backend.member(MERCHANT), "MyServiceCode", "MyService", "CountyID"));
        MerchantCertificateInfo legacy = refusedLegacyForm();
        // Worked example: option 1 is ticked, then option 0 in a second pick; only 飞防植保 remains,
        // so each pick replaces the earlier one instead of adding to it.
        click(legacy, R.id.tv_attestationInfo_myservice);
        tick(null, 1);
        click(legacy, R.id.tv_attestationInfo_myservice);
        tick(null, 0);
        assertEquals("飞防植保", text(legacy, R.id.tv_attestationInfo_myservice));

        // The profile gets a province and city but an empty county.
        api("MemberApi/UpdateMemberByToken", "Access_Token", SpfUtil.getToken(app()), "ProvinceID", "13", "CityID", "1301", "CountyID", "");
        MerchantMyCertificateActivity status = open(MerchantMyCertificateActivity.class, new Intent(app(), MerchantMyCertificateActivity.class));
        // Waiting for the stored province shows that the status screen has saved the reloaded
        // profile before the form is opened from it.
        waitFor(() -> "河北省".equals(SpfUtil.getValue(status, "Province", "")));
        // The last refusal still stands, and the test expects this tap to open the form without
        // the change dialog.
        click(status, R.id.btn_renzheng);
        MerchantCertificateInfoNewActivity again = next(status, MerchantCertificateInfoNewActivity.class);
        // Without a county the address shows only province and city; the submit is then refused
        // with 请检查地址 and the button stays enabled.
        assertEquals("河北省石家庄市", text(again, R.id.tv_attestationInfo_Address));
        click(again, R.id.btn_attestationInfo_submit);
        toast("请检查地址");
        assertTrue(again.findViewById(R.id.btn_attestationInfo_submit).isEnabled());
    }

    /** The certificate is refused; the legacy form, opened on it, is re-certified (重新认证) with a service area typed. */
    private static MerchantCertificateInfo refusedLegacyForm() {
        // The refusal is set before opening, so the legacy form loads a refused status and shows
        // the re-certify text the wait below holds out for.
        Backend.refuseCertification(MERCHANT, "照片不清晰");
        MerchantCertificateInfo legacy = open(MerchantCertificateInfo.class, new Intent(app(), MerchantCertificateInfo.class));
        waitFor(() -> legacy.findViewById(R.id.tv_attestationInfo_renzheng).isShown());
        click(legacy, R.id.tv_attestationInfo_renzheng);
        // The service area is typed into the view as text rather than picked on the selector.
        type(legacy, R.id.tv_attestationInfo_service_area, "河北省");
        return legacy;
    }

    /** A logged-in farmer's form opened afresh (action FirstTime), filled with valid values and a region. */
    private static FarmerCertificateInfoNewAcitivity filledFarmerForm() {
        FarmerCertificateInfoNewAcitivity form = open(FarmerCertificateInfoNewAcitivity.class,
                new Intent(app(), FarmerCertificateInfoNewAcitivity.class).setAction("FirstTime"));
        fillFarmerForm(form);
        return form;
    }

    /**
     * Fills every farmer field but the ID card, crops and photos, which the successful submits of
     * filledFarmerForm show are not required; pickRegion(0, 0, 1) gives 河北省石家庄市桥西区, county 130104.
     */
    private static void fillFarmerForm(Activity form) {
        type(form, R.id.et_attestationInfo_name, "王大山");
        type(form, R.id.et_attestationInfo_area, "12.5");
        type(form, R.id.et_attestationInfo_units, "王家合作社");
        type(form, R.id.et_attestationInfo_SpecificAddress, "东街1号");
        pickRegion(form, R.id.tv_attestationInfo_Address, 0, 0, 1);
    }

    /** A registered, logged-in service provider's form (action FirstTime), filled with valid values. */
    private static MerchantCertificateInfoNewActivity filledMerchantForm() throws Exception {
        // Registration happens only once, so a second call in one test reuses the logged-in
        // provider.
        if (Backend.member(MERCHANT) == null) {
            register(MERCHANT, "李师傅", "Service");
            logInForLists(MERCHANT);
        }
        MerchantCertificateInfoNewActivity form = open(MerchantCertificateInfoNewActivity.class,
                new Intent(app(), MerchantCertificateInfoNewActivity.class).setAction("FirstTime"));
        fillMerchantForm(form);
        return form;
    }

    /** Name, machines, unit, address, two services, region, two provinces served and one photo. */
    private static void fillMerchantForm(Activity form) throws Exception {
        type(form, R.id.et_attestationInfo_name, "李师傅");
        type(form, R.id.et_attestationInfo_machine, "植保无人机");
        type(form, R.id.et_attestationInfo_units, "李氏飞防队");
        type(form, R.id.et_attestationInfo_SpecificAddress, "南街3号");
        click(form, R.id.tv_attestationInfo_myservice);
        tick(null, 0, 1);
        pickRegion(form, R.id.tv_attestationInfo_Address, 1, 1, 0);
        // Provinces 0 and 1 show as 河北省/山东省 and are sent as IDs 13 and 37.
        pickServiceArea(form, 0, 1);
        pickPhoto(form, R.id.gv_photo);
    }

    /** Taps 服务区域, ticks provinces on MultiCitySelectorDialogActivity, confirms and hands its result back. */
    private static void pickServiceArea(Activity form, int... provinces) {
        click(form, R.id.tv_attestationInfo_service_area);
        // Robolectric only records an activity started for result, so the selector is opened by
        // hand from that intent, and the same intent is handed back so the form matches the result
        // to its request.
        ShadowActivity.IntentForResult started = startedForResult(form);
        MultiCitySelectorDialogActivity selector = open(MultiCitySelectorDialogActivity.class, started.intent);
        // Each province row is tapped on its inner rl_item view; the confirm tap then sets the
        // selector's result.
        for (int p : provinces) row(selector.findViewById(R.id.lv_provinces), p).findViewById(R.id.rl_item).performClick();
        click(selector, R.id.tv_confirm);
        shadowOf(form).receiveResult(started.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // idle lets the form handle the result before the caller reads the service area.
        idle();
    }
}
