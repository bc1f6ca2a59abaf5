/*
 * Robolectric tests that drive the app from a cold launch through the guide, the main tabs, the
 * home-page buttons, the district picker, version updates and banner pages, with Backend's static
 * calls supplying members, certification, versions and content. The app keeps state in statics, so
 * fresh() resets it before each test. The helpers advance the main looper and read back what the
 * app did: screens started, the dialog shown, the fragment in the tab container, and values in the
 * app_bigframer preferences. Most helpers are static, and member() and startToMain() build on
 * register, logIn and startApp.
 */
package com.talteto.bigfarmer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.talteto.bigfarmer.activities.AboutVersionActivity;
import com.talteto.bigfarmer.activities.BannerInfoActivity;
import com.talteto.bigfarmer.activities.FarmerMyAttentionActivity;
import com.talteto.bigfarmer.activities.FarmerMyCertificateActivity;
import com.talteto.bigfarmer.activities.FarmerMyDemandActivity;
import com.talteto.bigfarmer.activities.FarmerPublishActivity;
import com.talteto.bigfarmer.activities.FarmerSimplePublishActivity;
import com.talteto.bigfarmer.activities.GrabPostActivity;
import com.talteto.bigfarmer.activities.MerchantMyCertificateActivity;
import com.talteto.bigfarmer.activities.MerchantServiceActivity;
import com.talteto.bigfarmer.activities.MessagesActivity;
import com.talteto.bigfarmer.activities.MyFavoriteActivity;
import com.talteto.bigfarmer.activities.ReleaseQuestion;
import com.talteto.bigfarmer.activities.WebViewActivity;
import com.talteto.bigfarmer.activities.GuideActivity;
import com.talteto.bigfarmer.activities.LoginActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.activities.WelcomeActivity;
import com.talteto.bigfarmer.fragment.FarmerMineFragment;
import com.talteto.bigfarmer.fragment.FarmerServiceFragment;
import com.talteto.bigfarmer.fragment.GrabFragment;
import com.talteto.bigfarmer.fragment.HomePageFragment;
import com.talteto.bigfarmer.fragment.MerchantsMineFragment;
import com.talteto.bigfarmer.fragment.PlantHomeFragment;
import com.talteto.bigfarmer.model.AdvertisementList;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.ConfigFromServer;
import com.talteto.bigfarmer.utils.DES3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, J1-J6: the start, the main screen, the home page, the district, the update and the banner. */
public class StartJobsTest extends AppTest {

    /**
     * The areas GetAreas loaded live in static fields: each test starts as a fresh process. Spinners select as
     * Android's do (at layout, never on an empty list), not at once as Robolectric's shadow does by default.
     */
    @Before
    public void freshProcess() throws Exception {
        fresh();
    }

    /**
     * Runs after each test, so the spinner property set in fresh() does not outlast this class.
     */
    @After
    public void androidSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Puts the app's static state back to an empty start. The area list is replaced, the private
     * static index is reset through reflection, and both server-config lists become new empty
     * lists.
     */
    static void fresh() throws Exception {
        // Set ahead of every activity the test builds.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // An AreasList with no entries. j1 then waits for the list to hold 3 areas, which can only
        // come from the app loading them.
        AreasManager.getInstance().setAreases("{\"AreasList\":[]}");
        Field index = AreasManager.class.getDeclaredField("mCurrentAreasIndex");
        index.setAccessible(true);
        // The target is null because the field is static. setInt works only while the field is a
        // static int.
        index.setInt(null, 0);
        // j3 waits for both lists to become non-empty, so each test must begin with them empty or
        // that wait would pass at once.
        ConfigFromServer.cropValue = new ArrayList<>();
        ConfigFromServer.serviceValue = new ArrayList<>();
    }

    static SharedPreferences prefs() {
        // The file the app stores its login state, profile, status and picked district in. Tests
        // read it to see what the app saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_bigframer", Context.MODE_PRIVATE);
    }

    /**
     * Gives null when the key is absent, which is why callers compare with the expected constant
     * on the left.
     */
    static String pref(String key) {
        return prefs().getString(key, null);
    }

    /** Runs the main looper and its clock until the activity starts another screen; that screen's intent. */
    static Intent next(Activity activity) {
        // A one-element array, because the lambda can only capture an effectively final local. The
        // lambda fills it in and the method returns it.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each check moves the clock 200 ms, so delayed posts such as a splash timer or a
            // finished download get their turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // getNextStartedActivity removes the intent from the shadow's queue, so the caller
            // gets it once and a later call sees the next start or null.
            return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    /** Launches the splash as the launcher does; the screen it goes on to. */
    static Intent startApp() {
        // The package manager's launch intent carries the manifest's MAIN/LAUNCHER action and
        // category, so WelcomeActivity sees what a real launch gives it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() runs the activity through create, start, resume and visible before the looper is
        // advanced.
        return next(Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get());
    }

    /** Taps the latest dialog's confirm: the app's dialogs' ok, or the AlertDialog button given. */
    static void confirm(int alertButton) {
        Dialog d = dialog();
        // Looks up the app's two-button dialog's ok first, then the one-button dialog's back, and
        // only then the AlertDialog button. Callers pass 0 where they expect one of the app's own
        // dialogs, whose views are found first.
        View v = d.findViewById(R.id.tv_dialogSelection_ok);
        if (v == null) v = d.findViewById(R.id.tv_singleDialogBack);
        if (v == null) v = ((AlertDialog) d).getButton(alertButton);
        v.performClick();
        // Runs the work the click posted, so a screen it starts is already queued for started().
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String started() {
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the application's shadow rather than one activity's, so a start from any activity
        // or fragment context is seen. It consumes the intent and gives null when nothing was
        // started.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static Fragment shown(MainActivity main) {
        // Idling first lets pending fragment transactions commit, so the fragment found is the one
        // the last tab click put in place.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.home_page_fragment);
    }

    @Test
    public void j1_startRunsSplashThenGuideThenMain() {
        // On a first run, the splash goes on to the guide.
        Intent next = startApp();
        GuideActivity guide = open(GuideActivity.class, next);
        // The guide's button is tapped only once the area list holds 3 entries.
        waitFor(() -> AreasManager.getInstance().getAreaList().size() == 3);
        guide.findViewById(R.id.btn_guide_enter).performClick();
        open(MainActivity.class, shadowOf(guide).getNextStartedActivity());
        // the next start skips the guide
        assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
    }

    @Test
    public void startWhileLoggedInRenewsTheTokenAndReloadsTheProfile() throws Exception {
        // The arguments are phone, display name, password and role.
        register("13800000001", "老张", "abc123", "Farmer");
        logIn("13800000001", "abc123");
        // Changing the name on the backend makes the profile reload visible, since the stored Name
        // changes only if the app fetched it again.
        Backend.member("13800000001").put("Name", "张三");
        startApp();
        waitFor(() -> "张三".equals(pref("Name")));
        // "false" because no newer version has been published in this test.
        assertEquals("false", pref("IsUpdate"));
        assertTrue(prefs().getBoolean("LoginState", false));
        // a password changed elsewhere: the renewal answers 40002 and the stored login is dropped
        Backend.member("13800000001").put("Password", new DES3().encrypt("xyz789"));
        startApp();
        waitFor(() -> !prefs().contains("encryptPassword"));
        assertFalse(prefs().getBoolean("LoginState", false));
    }

    @Test
    public void j2_tabsAskForLoginThenCertificationThenShowTheRolesScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.rb2);
        assertEquals("登录可以享受优质服务，是否现在登录？", dialogText());
        // The tap is refused: the home tab stays checked while the dialog asks for login.
        assertTrue(((RadioButton) main.findViewById(R.id.rb1)).isChecked());
        confirm(0);
        assertEquals(LoginActivity.class.getName(), started());

        register("13800000002", "老李", "abc123", "Farmer");
        // logIn gives a MainActivity and controller wraps it, so the same activity can be paused
        // and resumed later.
        ActivityController<MainActivity> c = controller(logIn("13800000002", "abc123"));
        main = c.get();
        click(main, R.id.rb2);
        assertEquals("还未进行认证，是否立即认证？", dialogText());
        // In this dialog the negative button leads to certification. A farmer is sent to
        // FarmerMyCertificateActivity.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(FarmerMyCertificateActivity.class.getName(), started());

        Backend.approveCertification("13800000002");
        // Pausing and resuming the same activity is what lets it pick up the new status, seen when
        // StatusCode turns to AuthenticationApprove.
        c.pause().resume();
        waitFor(() -> "AuthenticationApprove".equals(pref("StatusCode")));
        click(main, R.id.rb2);
        assertTrue(shown(main) instanceof FarmerServiceFragment);
        // title() reads the heading the main screen shows for the selected tab.
        assertEquals("植保服务", title(main));
        click(main, R.id.rb4);
        assertTrue(shown(main) instanceof FarmerMineFragment);
        assertEquals("我的(农户)", title(main));
        // The share icon appears on the farmer's mine tab.
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_share).getVisibility());
        click(main, R.id.rb3);
        assertTrue(shown(main) instanceof PlantHomeFragment);
        assertEquals("植保之家", title(main));
        click(main, R.id.rb1);
        assertTrue(shown(main) instanceof HomePageFragment);
    }

    @Test
    public void tabsOfAServiceProviderAndWhileCertificationIsReviewed() throws Exception {
        // A service provider whose certification is not yet approved.
        MainActivity main = member("13800000010", "Service", false);
        click(main, R.id.rb3);
        assertEquals("还未进行认证，是否立即认证？", dialogText());
        confirm(DialogInterface.BUTTON_NEGATIVE);
        // For the Service role the same negative button leads to the merchant's certificate screen
        // instead of the farmer's.
        assertEquals(MerchantMyCertificateActivity.class.getName(), started());
        Backend.approveCertification("13800000010");
        // A fresh MainActivity, rather than a resume, reloads the now-approved status.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "AuthenticationApprove".equals(pref("StatusCode")));
        click(main, R.id.rb2);
        assertTrue(shown(main) instanceof GrabFragment);
        click(main, R.id.rb4);
        assertTrue(shown(main) instanceof MerchantsMineFragment);
        assertEquals("我的(服务商)", title(main));
        // Putting the member back under review checks the third status, Applying.
        Backend.member("13800000010").put("StatusCode", "Applying");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "Applying".equals(pref("StatusCode")));
        // Both gated tabs show the review message and leave the home fragment in place.
        for (int tab : new int[]{R.id.rb2, R.id.rb3}) {
            click(c.get(), tab);
            assertEquals("认证审核中，请稍等", dialogText());
            assertTrue(shown(c.get()) instanceof HomePageFragment);
        }
        click(c.get(), R.id.ll_demands);
        assertEquals("认证审核中，请稍等", dialogText());
    }

    static MainActivity member(String phone, String role, boolean approved) throws Exception {
        // The name is "老" followed by the phone's last two digits: "13800000010".substring(9) is
        // "10", giving "老10".
        register(phone, "老" + phone.substring(9), "abc123", role);
        // Approval has to come before logIn so the status the login stores is already approved.
        if (approved) Backend.approveCertification(phone);
        return logIn(phone, "abc123");
    }

    @Test
    public void j3_homePageLoadsBannerAndListsAndGatesItsButtons() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager banner = main.findViewById(R.id.vp_images);
        // The banner adapter and both config lists are filled by separate loads, so the test waits
        // for all three.
        waitFor(() -> banner.getAdapter() != null && ConfigFromServer.cropValue.size() > 0 && ConfigFromServer.serviceValue.size() > 0);
        // One indicator dot per banner page, so two dots for two advertisements.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.indicatorLayoutId)).getChildCount());
        // Either title is accepted, because the page showing at that moment is not fixed.
        assertTrue(List.of("春季飞防作业开始预约", "小麦条锈病防治要点").contains(((TextView) main.findViewById(R.id.banner_title)).getText().toString()));
        assertEquals(List.of("小麦", "玉米", "水稻", "大豆"), ConfigFromServer.cropValue);
        assertEquals(List.of("飞防植保", "地面喷药", "测土配方", "病虫害诊断"), ConfigFromServer.serviceValue);
        click(main, R.id.ll_favorite);
        assertEquals("登录可以享受优质服务，是否现在登录？", dialogText());
        // Cancel closes the login prompt without starting LoginActivity.
        dialog().findViewById(R.id.tv_dialogSelection_cancel).performClick();
        // The consult button opens a web page without asking for login.
        click(main, R.id.btn_zixun);
        assertEquals(WebViewActivity.class.getName(), started());

        main = member("13800000003", "Farmer", true);
        // An approved farmer sees "我的需求" on the demands entry. A service provider sees "我的工作"
        // instead.
        assertEquals("我的需求", ((TextView) main.findViewById(R.id.tv_mydemand)).getText().toString());
        click(main, R.id.ll_demands);
        assertEquals(FarmerMyDemandActivity.class.getName(), started());
        click(main, R.id.btn_fuwu);
        // In the publish dialog, positive opens the full form and negative opens the simple one.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FarmerPublishActivity.class.getName(), started());
        click(main, R.id.btn_fuwu);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(FarmerSimplePublishActivity.class.getName(), started());
    }

    @Test
    public void homeButtonsGateByLoginAndCertificationAndTargetByRole() throws Exception {
        MainActivity main = member("13800000004", "Farmer", false);
        // Every one of these six entries is gated on certification: each shows the prompt and
        // starts nothing once it is dismissed.
        for (int id : new int[]{R.id.btn_lianmeng, R.id.btn_zhijia, R.id.btn_fuwu, R.id.ll_demands, R.id.ll_mymessage, R.id.ll_myattention}) {
            click(main, id);
            assertEquals("还未进行认证，是否立即认证？", dialogText());
            dialog().dismiss();
            assertEquals(null, started());
        }
        // Favourites need only a login, so the unapproved farmer gets through.
        click(main, R.id.ll_favorite);
        assertEquals(MyFavoriteActivity.class.getName(), started());
        click(main, R.id.ll_demands);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(FarmerMyCertificateActivity.class.getName(), started());

        main = member("13800000005", "Service", true);
        assertEquals("我的工作", ((TextView) main.findViewById(R.id.tv_mydemand)).getText().toString());
        // The entry ids paired with the screen each opens for an approved service provider.
        Object[][] targets = {{R.id.ll_demands, GrabPostActivity.class}, {R.id.btn_fuwu, MerchantServiceActivity.class},
                {R.id.btn_lianmeng, WebViewActivity.class}, {R.id.btn_zhijia, ReleaseQuestion.class},
                {R.id.ll_mymessage, MessagesActivity.class}, {R.id.ll_myattention, FarmerMyAttentionActivity.class}};
        for (Object[] t : targets) {
            // The id is boxed in the Object array and unboxed here for click.
            click(main, (Integer) t[0]);
            assertEquals(((Class<?>) t[1]).getName(), started());
        }
    }

    @Test
    public void j4_pickedDistrictColoursTheBarAndTabsAndIsKept() throws Exception {
        MainActivity main = member("13800000006", "Farmer", true);
        Spinner district = main.findViewById(R.id.spn_district);
        assertEquals(View.VISIBLE, district.getVisibility());
        // With nothing stored yet, the first district is selected.
        assertEquals("冀鲁片区", district.getSelectedItem());
        // Index 2 is the third district, "豫中片区".
        district.setSelection(2);
        // With real spinner selection the listener runs from the looper, so the clock is advanced
        // before the stored value is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("豫中片区", pref("ServiceDistrict"));
        int orange = Color.parseColor("#E65100");
        // The picked district's colour is applied to both the top bar and the tab text.
        assertEquals(orange, ((ColorDrawable) main.findViewById(R.id.top_bar_layout).getBackground()).getColor());
        assertEquals(orange, ((RadioButton) main.findViewById(R.id.rb1)).getCurrentTextColor());
        // A new activity restores the district and colour from the preferences, which shows the
        // pick was kept.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("豫中片区", ((Spinner) again.findViewById(R.id.spn_district)).getSelectedItem());
        assertEquals(orange, ((ColorDrawable) again.findViewById(R.id.top_bar_layout).getBackground()).getColor());
        click(again, R.id.rb4);
        // The picker is hidden on the mine tab.
        assertEquals(View.GONE, again.findViewById(R.id.spn_district).getVisibility());
    }

    @Test
    public void districtPickerShowsOnlyForApprovedMembers() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Logged out, the picker is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.spn_district).getVisibility());
        main = member("13800000007", "Service", false);
        assertEquals(View.GONE, main.findViewById(R.id.spn_district).getVisibility());
        // Unapproved, the picker and its arrow are both hidden.
        assertEquals(View.GONE, main.findViewById(R.id.arrow_down).getVisibility());
    }

    /** Starts the app, passing the guide on a first run; the MainActivity reached. */
    static MainActivity startToMain() {
        Intent next = startApp();
        // Only a first run goes through the guide. Later runs go straight to MainActivity.
        if (next.getComponent().getClassName().equals(GuideActivity.class.getName())) {
            GuideActivity guide = open(GuideActivity.class, next);
            click(guide, R.id.btn_guide_enter);
            next = shadowOf(guide).getNextStartedActivity();
        }
        return open(MainActivity.class, next);
    }

    @Test
    public void j5_newVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        member("13800000008", "Farmer", false);
        // "1.1" is published as not mandatory.
        Backend.publishVersion("1.1", false);
        MainActivity main = startToMain();
        // The start records that an update is available.
        assertEquals("true", pref("IsUpdate"));
        assertEquals("是否下载新的版本？", dialogText());
        // The app's own dialog, so 0 is never used as an AlertDialog button.
        confirm(0);
        // next() keeps advancing the clock until the download ends and the installer intent is
        // started.
        Intent install = next(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the package stays in the app's own folder; the installer reads it through the app's provider
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes read through the intent's content URI must match the length of the file saved
        // under the app's files folder.
        assertEquals(new File(main.getFilesDir(), "bigFarmer/jeno.apk").length(),
                main.getContentResolver().openInputStream(install.getData()).readAllBytes().length);
    }

    @Test
    public void updateIsForcedWhenMandatoryAndAboutVersionChecksOnDemand() throws Exception {
        MainActivity main = member("13800000009", "Farmer", false);
        click(main, R.id.rb4);
        click(main, R.id.mine_versioninfo);
        AboutVersionActivity about = open(AboutVersionActivity.class, shadowOf(main).getNextStartedActivity());
        // The installed version is 1.0, so a published "1.1" counts as newer.
        assertEquals("V1.0版本", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        click(about, R.id.btn_checkVersion);
        assertEquals("暂无新版本", ShadowToast.getTextOfLatestToast());

        // A new start with nothing published still finds no update.
        startToMain();
        click(about, R.id.btn_checkVersion);
        assertEquals("暂无新版本", ShadowToast.getTextOfLatestToast());
        // A mandatory "1.1" gives the forced dialog on the next start.
        Backend.publishVersion("1.1", true);
        startToMain();
        assertEquals("发现新版本，是否更新", dialogText());
        // A forced update cannot be dismissed with back or by tapping outside.
        assertFalse(shadowOf(dialog()).isCancelable());
        // The manual check gives the same forced dialog.
        click(about, R.id.btn_checkVersion);
        assertEquals("发现新版本，是否更新", dialogText());
        // Republished as optional, the manual check then offers the plain download dialog.
        Backend.publishVersion("1.1", false);
        startToMain();
        click(about, R.id.btn_checkVersion);
        assertEquals("是否下载新的版本？", dialogText());
        confirm(0);
        // The intent is started from AboutVersionActivity this time, so it is read from that
        // activity's shadow.
        Intent install = next(about);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the package stays in the app's own folder; the installer reads it through the app's provider
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(new File(about.getFilesDir(), "bigFarmer/jeno.apk").length(),
                about.getContentResolver().openInputStream(install.getData()).readAllBytes().length);
    }

    @Test
    public void j6_bannerOpensItsPageWithThePagesTitle() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager banner = main.findViewById(R.id.vp_images);
        // Banner pages are added after the advertisements load, so the clock moves 100 ms per
        // check until the pager has a child.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return banner.getChildCount() > 0;
        });
        banner.getChildAt(0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The clicked advertisement travels as a Serializable extra under the key "MainActivity".
        String url = ((AdvertisementList) open.getSerializableExtra("MainActivity")).getUrl();
        assertTrue(url.startsWith("http://api.farmapp.example/Advertisement/Detail/"));
        BannerInfoActivity info = open(BannerInfoActivity.class, open);
        WebView web = info.findViewById(R.id.wv_bannerInfo);
        // The WebView was asked to load exactly the advertisement's URL.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing: the test fetches the page and hands its title on as a WebView would
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Adding 7, the length of "<title>", starts the substring just past the opening tag.
        String pageTitle = page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>"));
        assertTrue(List.of("春季飞防作业开始预约", "小麦条锈病防治要点").contains(pageTitle));
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, pageTitle);
        assertEquals(pageTitle, title(info));
        // A proxy stands in for the request. Boolean methods answer true only for isForMainFrame,
        // getUrl gives the banner URL, and every other method gives null.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, m, args) -> m.getReturnType() == boolean.class
                        ? (Object) m.getName().equals("isForMainFrame") : m.getName().equals("getUrl") ? Uri.parse(url) : null);
        // A host-lookup failure on the main frame, handed straight to the page's WebViewClient.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals("加载失败，请检查网络环境", ShadowToast.getTextOfLatestToast());
        click(info, R.id.top_bar_back);
        // The back arrow finishes the banner screen.
        assertTrue(info.isFinishing());
    }
}
