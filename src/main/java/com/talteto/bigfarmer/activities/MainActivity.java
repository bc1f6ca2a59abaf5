/*
 * Runs the app's main screen: a bottom radio group of four tabs swaps one fragment container
 * between home, plant-protection service, plant-protection home and a per-role personal page.
 * Every tab switch reads login state, member type and certification status from shared
 * preferences, so the choices track changes made in other screens without a restart. A rejected
 * tab is undone by re-checking the last accepted button id, which is held in currentID alongside
 * currentTab. A region spinner fills from AreasManager, saves the choice under ServiceDistrict,
 * and recolors the top bar and the selected tab label. The screen also posts the token to refresh
 * member info, shows an optional or forced update prompt, and downloads and installs the new APK.
 */
package com.talteto.bigfarmer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.talteto.bigfarmer.Datas.Areas;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.fragment.FarmerMineFragment;
import com.talteto.bigfarmer.fragment.FarmerServiceFragment;
import com.talteto.bigfarmer.fragment.GrabFragment;
import com.talteto.bigfarmer.fragment.HomePageFragment;
import com.talteto.bigfarmer.fragment.MerchantsMineFragment;
import com.talteto.bigfarmer.fragment.MineFragment;
import com.talteto.bigfarmer.fragment.PlantHomeFragment;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.SDCardUtils;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.TopBarColorSetter;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.LoadingDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the top bar button that is wired to this activity in
 * initView.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
    private FragmentTabHost mTabHost;
    /**
     * Read only by initTab, which gives one class per FragmentTabHost tab; the visible content is
     * then swapped by explicit replace calls in the tab click handlers.
     */
    private Class[] fragmentArray = new Class[]{MineFragment.class, MineFragment.class, MineFragment.class, MineFragment.class};

    /**
     * The icon, label and fragment arrays are parallel and indexed by tab position 0 to 3; initTab
     * loops over this array's length and indexes the other two with it, so all three must keep the
     * same length.
     */
    private int[] mImageViewArray = new int[]{R.drawable.homepage_btn_selector, R.drawable.plantservice_btn_selector, R.drawable.planthome_btn_selector, R.drawable.mine_btn_selector};
    private String[] mTextviewArray = {"首页", "植保服务", "植保之家", "个人中心"};

    private String mMineTitle;
    /**
     * Tab position 0 to 3 of the content on show; initSpinner shows the region spinner only when
     * this is 0, and an area change recolors the label at this index.
     */
    private int currentTab;
    /**
     * Radio button id of the last accepted tab; a rejected selection calls radioGroup.check with
     * it to move the checked state back.
     */
    private int currentID;
    private SelectionDialog dialog;
    private LoadingDialog loadingDialog;
    private SelectionSingleDialog dialoSingleDialog;
    public static int COLOR = 0;
    /**
     * Set to true in onResume; the tab-3 click handler built in initTab shows the login dialog
     * only while this is false.
     */
    private boolean isFromResume;
    /**
     * True while the spinner selection is being set from code; onItemSelected skips the
     * region-change analytics event in that case and then clears the flag.
     */
    private boolean isManullySet;

    ImageButton mBtnMine;
    RadioButton[] rb;
    private RadioGroup radioGroup;
    TextView titleView;
    ImageView mIvShare;
    Spinner spn_District;
    ImageView mIvArrowDown;

    HomePageFragment homePageFragment;
    FarmerMineFragment farmerMineFragment;
    MerchantsMineFragment merchantsMineFragment;
    FarmerServiceFragment farmerServiceFragment;
    PlantHomeFragment plantHomeFragment;
    GrabFragment grabFragment;

    List<String> list = new ArrayList<String>();


    /**
     * The six content fragments are created once here and reused by every later replace, so each
     * tab switch reattaches the same instance. They must exist before initView, which commits
     * homePageFragment at once. setListenter must follow initView because it registers on the
     * dialogs and share icon made there, and checkVersion comes last so a confirm already starts
     * the download.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        homePageFragment = new HomePageFragment();
        farmerMineFragment = new FarmerMineFragment();
        merchantsMineFragment = new MerchantsMineFragment();
        farmerServiceFragment = new FarmerServiceFragment();
        plantHomeFragment = new PlantHomeFragment();
        grabFragment = new GrabFragment();
        list.add("河北");
        list.add("其他");
        // Starts the asynchronous member-info request; its result lands in preferences later, and
        // the handler then enables or disables the spinner.
        updateuserinfo();
        initView();
        setListenter();
        checkVersion();
        getIntent().getAction();
    }

    /**
     * Finds the tab buttons, shows the home fragment, wires tab gating, sets the initial
     * selection, then builds the top bar views, the update dialogs and the region spinner.
     */
    private void initView() {
        rb = new RadioButton[4];
        rb[0] = (RadioButton) findViewById(R.id.rb1);
        rb[1] = (RadioButton) findViewById(R.id.rb2);
        rb[2] = (RadioButton) findViewById(R.id.rb3);
        rb[3] = (RadioButton) findViewById(R.id.rb4);

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        mIvShare = (ImageView) findViewById(R.id.iv_share);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.home_page_fragment, homePageFragment);
        // commitAllowingStateLoss lets the swap go through even when the activity state has
        // already been saved, at the cost of the transaction not being restored with that state.
        transaction.commitAllowingStateLoss();

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();

                // Missing preferences default to the string "false", so an absent StatusCode never
                // equals "AuthenticationApprove" and is treated as not approved.
                String loginType = (String) SpfUtil.getValue(MainActivity.this, "MemberExpertTypeCode", "false");
                boolean isLogin = (Boolean) SpfUtil.getValue(MainActivity.this, "LoginState", false);
                String statusCode = (String) SpfUtil.getValue(MainActivity.this, "StatusCode", "false");
                switch (checkedId) {
                    // The home tab is open to everyone; the region spinner and its arrow show only
                    // for a logged-in user whose status is approved.
                    case R.id.rb1:
                        titleView.setText("智农联");
                        setTextColor(0);
                        if (!isLogin) {
                            spn_District.setVisibility(View.GONE);
                            mIvArrowDown.setVisibility(View.GONE);
                        } else if (!statusCode.equals("AuthenticationApprove")) {
                            spn_District.setVisibility(View.GONE);
                            mIvArrowDown.setVisibility(View.GONE);
                        } else {
                            spn_District.setVisibility(View.VISIBLE);
                            mIvArrowDown.setVisibility(View.VISIBLE);
                        }
                        currentTab = 0;
                        currentID = R.id.rb1;
                        mIvShare.setVisibility(View.GONE);
                        transaction.replace(R.id.home_page_fragment, homePageFragment);
                        transaction.commitAllowingStateLoss();
                        break;
                    // Service tab needs login and approved status. Type "Farmer" gets
                    // farmerServiceFragment and any other type gets grabFragment. On refusal,
                    // check(currentID) fires this listener again for the previous button before
                    // the prompt opens; for example, from home while logged out, the rb1 branch
                    // re-commits the home fragment, then the login dialog shows.
                    case R.id.rb2:
                        if (isLogin) {
                            if ("AuthenticationApprove".equals(statusCode)) {
                                titleView.setText(mTextviewArray[1]);    //植保服务
                                currentTab = 1;
                                currentID = R.id.rb2;
                                mIvShare.setVisibility(View.GONE);
                                setTextColor(1);
                                spn_District.setVisibility(View.GONE);
                                mIvArrowDown.setVisibility(View.GONE);
                                MobclickAgent.onEvent(context, EventID.ZHIBAOFUWU);
                                if (loginType.equals("Farmer")) {
                                    transaction.replace(R.id.home_page_fragment, farmerServiceFragment);
                                    transaction.commitAllowingStateLoss();
                                } else {
                                    transaction.replace(R.id.home_page_fragment, grabFragment);
                                    transaction.commitAllowingStateLoss();
                                }

                            } else {
                                radioGroup.check(currentID);
                                showRenzhengDialog();
                            }
                        } else {
                            radioGroup.check(currentID);
                            showDialog();
                        }
                        break;
                    // Gated by showRenzhengDialog instead of an exact status match: it lets
                    // through any status other than NotApply, NotAuthenticationApprove and
                    // Applying. So a logged-in user with no stored status ("false") can open this
                    // tab but is refused by rb2.
                    case R.id.rb3:
                        if (isLogin) {
                            if (!showRenzhengDialog()) {
                                MobclickAgent.onEvent(context, EventID.ZHIBAOZHIJIA);
                                titleView.setText(mTextviewArray[2]);//植保之家
                                setTextColor(2);
                                currentTab = 2;
                                currentID = R.id.rb3;
                                spn_District.setVisibility(View.GONE);
                                mIvArrowDown.setVisibility(View.GONE);
                                mIvShare.setVisibility(View.GONE);
                                transaction.replace(R.id.home_page_fragment, plantHomeFragment);
                                transaction.commitAllowingStateLoss();
                            } else {
                                radioGroup.check(currentID);
                            }

                        } else {
                            showDialog();
                            radioGroup.check(currentID);
                        }
                        break;
                    // Types "Farmer" and "Service" each get their own fragment; any other type
                    // commits nothing, yet currentTab, currentID and the share icon still update.
                    case R.id.rb4:
                        if (isLogin) {
                            setTextColor(3);
                            if (loginType.equals("Farmer")) {
                                //农户
                                transaction.replace(R.id.home_page_fragment, farmerMineFragment);
                                transaction.commitAllowingStateLoss();
                                titleView.setText("我的(农户)");
                            } else if (loginType.equals("Service")) {
                                //服务商
                                transaction.replace(R.id.home_page_fragment, merchantsMineFragment);
                                transaction.commitAllowingStateLoss();
                                titleView.setText("我的(服务商)");
                            }
                            MobclickAgent.onEvent(context, EventID.MINE);
                            currentTab = 3;
                            currentID = R.id.rb4;
                            spn_District.setVisibility(View.GONE);
                            mIvArrowDown.setVisibility(View.GONE);
                            mIvShare.setVisibility(View.VISIBLE);
                        } else {
                            showDialog();
                            radioGroup.check(currentID);
                        }
                        break;
                    default:
                        break;
                }

            }
        });
        // currentID is set before the check so any revert inside the listener falls back to the
        // home button.
        currentID = R.id.rb1;
        radioGroup.check(R.id.rb1);
        setTextColor(0);
        titleView = (TextView) findViewById(R.id.top_bar_title);
        titleView.setText("智农联");
        mBtnMine = (ImageButton) findViewById(R.id.top_bar_mine);
        mBtnMine.setOnClickListener(this);
        mIvArrowDown = (ImageView) findViewById(R.id.arrow_down);
        spn_District = (Spinner) findViewById(R.id.spn_district);
        // Optional update prompt; its confirm starts the download through the listener set in
        // setListenter.
        dialog = new SelectionDialog(this, "提示", "是否下载新的版本？", "立即下载", "暂不下载");        //新版本下载提示框
        loadingDialog = new LoadingDialog(this, "正在下载，请稍后...");            //下载进度框
        dialoSingleDialog = new SelectionSingleDialog(this, "发现新版本，是否更新", "确定");
        // The forced-update dialog cannot be dismissed by back or by an outside touch, and
        // setListenter also consumes the search key on it, so confirming is the only way out.
        dialoSingleDialog.setCancelable(false);
        dialoSingleDialog.setCanceledOnTouchOutside(false);
        // Must run after spn_District and mIvArrowDown are found, because it sets their visibility
        // and adapter.
        initSpinner();
    }

    /**
     * 设置地区选择spinner
     */
    private void initSpinner() {
        // Same login and approval rule as the home tab. When the user is approved but another tab
        // is showing, visibility is left as it was, so the spinner does not reappear over another
        // tab.
        boolean isLogin = (Boolean) SpfUtil.getValue(this, "LoginState", false);
        String statusCode = (String) SpfUtil.getValue(this, "StatusCode", "false");
        if (!isLogin) {
            spn_District.setVisibility(View.GONE);
            mIvArrowDown.setVisibility(View.GONE);
        } else if (!statusCode.equals("AuthenticationApprove")) {
            spn_District.setVisibility(View.GONE);
            mIvArrowDown.setVisibility(View.GONE);
        } else {
            if (currentTab == 0) {
                spn_District.setVisibility(View.VISIBLE);
                mIvArrowDown.setVisibility(View.VISIBLE);
            }
        }
        String[] name;
        // With no area list loaded, the adapter gets one empty entry and the spinner is disabled;
        // the handler later re-enables it from login state.
        if (AreasManager.getInstance().getAreaList() == null) {
            spn_District.setEnabled(false);
            name = new String[1];
            name[0] = "";
        } else {
            int count = AreasManager.getInstance().getAreaList().size();
            name = new String[AreasManager.getInstance().getAreaList().size()];
            for (int i = 0; i < count; i++) {
                name[i] = AreasManager.getInstance().getAreaList().get(i).AreaName;
            }
            // The saved district is matched by name. If names repeat, the last match sets the
            // index; if none match, the current index in AreasManager stays unchanged.
            String savedDistrict = (String) SpfUtil.getValue(this, "ServiceDistrict", "");
            for (int i = 0; i < count; i++) {
                if (savedDistrict.equals(name[i])) {
                    AreasManager.getInstance().setCurrentAreasIndex(i);
                }
            }
        }

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_check_text_white, name);

        arrayAdapter.setDropDownViewResource(R.layout.spinner_drop_down_style);
        spn_District.setAdapter(arrayAdapter);
        spn_District.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saving the name under ServiceDistrict lets the next initSpinner restore the same
                // index. The new area's color then goes to the top bar and the tab label at
                // currentTab.
                String districtName = spn_District.getSelectedItem().toString();
                AreasManager.getInstance().setCurrentAreasIndex(position);
                SpfUtil.saveValue(MainActivity.this, "ServiceDistrict", districtName);
                TopBarColorSetter.getInstance();
                TopBarColorSetter.setTopBarColor(MainActivity.this);
                setTextColor(currentTab);
                if (!isManullySet) {
                    MobclickAgent.onEvent(context, EventID.CHANGEDISTRICT);
                }
                isManullySet = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        int index = AreasManager.getInstance().getCurrentAreaIndex();
        // selection made by code, not by the user: skip the analytics event once
        isManullySet = true;
        spn_District.setSelection(index);
    }

    /**
     * Builds FragmentTabHost tabs, with indicators from getTabItemView (color 1 picks the blue
     * label color). Each tab view gets its own click listener, which applies login and
     * certification gating and swaps the fragment itself. For a logged-in user of a type other
     * than Farmer or Service, mMineTitle keeps its previous value.
     */
    private void initTab(int color) {
        String mLoginTypeCode = (String) SpfUtil.getValue(this, "MemberExpertTypeCode", "false");
        boolean isLogin = (Boolean) SpfUtil.getValue(this, "LoginState", false);
        if (isLogin) {
            String typeCode = (String) SpfUtil.getValue(this, "MemberExpertTypeCode", "");
            if (typeCode.equals("Farmer")) {
                mMineTitle = "我的(农户)";
            } else if (typeCode.equals("Service")) {
                mMineTitle = "我的(服务商)";
            }
        } else {
            mMineTitle = "我的(农户)";
        }
        mTabHost.setup(this, getSupportFragmentManager(), R.id.home_page_fragment);
        for (int i = 0; i < mImageViewArray.length; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i])
                    .setIndicator(getTabItemView(i, color));
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
        }
        mTabHost.getTabWidget().setDividerDrawable(null);
        // Tab 0 mirrors the radio-group home branch but does not update currentID.
        mTabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                titleView.setText("智农联");
                mTabHost.setCurrentTab(0);
                setTextColor(0);
                boolean isLogin = (Boolean) SpfUtil.getValue(MainActivity.this, "LoginState", false);
                String statusCode = (String) SpfUtil.getValue(MainActivity.this, "StatusCode", "false");
                if (!isLogin) {
                    spn_District.setVisibility(View.GONE);
                    mIvArrowDown.setVisibility(View.GONE);
                } else if (!statusCode.equals("AuthenticationApprove")) {
                    spn_District.setVisibility(View.GONE);
                    mIvArrowDown.setVisibility(View.GONE);
                } else {
                    spn_District.setVisibility(View.VISIBLE);
                    mIvArrowDown.setVisibility(View.VISIBLE);
                }
                currentTab = 0;
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.home_page_fragment, homePageFragment);
                transaction.commitAllowingStateLoss();
            }
        });
        // Unlike the radio group, an approved "Service" user opens MerchantServiceActivity instead
        // of a fragment, and an approved user of any other type is sent to LoginActivity.
        mTabHost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String loginType = (String) SpfUtil.getValue(MainActivity.this, "MemberExpertTypeCode", "false");
                boolean isLogin = (Boolean) SpfUtil.getValue(MainActivity.this, "LoginState", false);
                //判断是否登陆，是否是在审核范围内
                //是否登录
                if (isLogin) {
                    String statusCode = (String) SpfUtil.getValue(MainActivity.this, "StatusCode", "false");
                    if ("AuthenticationApprove".equals(statusCode)) {
                        //判断角色
                        if (loginType.equals("Farmer") || loginType.equals("Service")) {
                            if (loginType.equals("Farmer")) {
                                mTabHost.setCurrentTab(1);
                                titleView.setText(mTextviewArray[1]);
                                currentTab = 1;
                                setTextColor(1);
                                spn_District.setVisibility(View.GONE);
                                mIvArrowDown.setVisibility(View.GONE);
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction transaction = fm.beginTransaction();
                                transaction.replace(R.id.home_page_fragment, farmerServiceFragment);
                                transaction.commitAllowingStateLoss();
                            } else {
                                //服务商进入页面
                                Intent intent = new Intent(MainActivity.this, MerchantServiceActivity.class);
                                startActivity(intent);

                            }
                        } else {
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        }
                    } else {
                        showRenzhengDialog();
                    }

                } else {
                    showDialog();
                }
            }
        });
        // Content is shown only when showRenzhengDialog returns false, meaning no certification
        // prompt was needed.
        mTabHost.getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isLogin = (Boolean) SpfUtil.getValue(MainActivity.this, "LoginState", false);
                if (isLogin) {
                    if (!showRenzhengDialog()) {
                        titleView.setText(mTextviewArray[2]);//植保之家
                        mTabHost.setCurrentTab(2);
                        setTextColor(2);
                        currentTab = 2;
                        spn_District.setVisibility(View.GONE);
                        mIvArrowDown.setVisibility(View.GONE);
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.replace(R.id.home_page_fragment, plantHomeFragment);
                        transaction.commitAllowingStateLoss();
                    }

                } else {
                    showDialog();
                }
            }
        });
        // Logged-in users see mMineTitle and the fragment for their type; other types leave the
        // content unchanged while currentTab becomes 3.
        mTabHost.getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isLogin = (Boolean) SpfUtil.getValue(MainActivity.this, "LoginState", false);
                String loginType = (String) SpfUtil.getValue(MainActivity.this, "MemberExpertTypeCode", "false");
                if (isLogin) {
                    titleView.setText(mMineTitle);
                    mTabHost.setCurrentTab(3);
                    setTextColor(3);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    if (loginType.equals("Farmer")) {
                        //农户
                        transaction.replace(R.id.home_page_fragment, farmerMineFragment);
                        transaction.commitAllowingStateLoss();
                    } else if (loginType.equals("Service")) {
                        //服务商
                        transaction.replace(R.id.home_page_fragment, merchantsMineFragment);
                        transaction.commitAllowingStateLoss();
                    }
                    currentTab = 3;
                    spn_District.setVisibility(View.GONE);
                    mIvArrowDown.setVisibility(View.GONE);
                } else {
                    if (!isFromResume) {
                        isFromResume = false;
                        showDialog();
                    }
                }
            }
        });
        // callOnClick runs the listener above for currentTab directly, so the starting tab goes
        // through the same gating and fragment swap as a tap.
        mTabHost.getTabWidget().getChildTabViewAt(currentTab).callOnClick();
    }

    /**
     * Colors the label at index with the current area's ColorCode, or with the green resource when
     * no area is set, and gives the other three the hint color. For example, index 2 colors rb[2]
     * and greys rb[0], rb[1] and rb[3]. The loop bound of 4 relies on rb holding four buttons.
     */
    private void setTextColor(int index) {
        for (int i = 0; i < 4; i++) {
            if (index == i) {
                Areas areas = AreasManager.getInstance().getCurrentArea();
                if (areas != null) {
                    rb[i].setTextColor(Color.parseColor(AreasManager.getInstance().getCurrentArea().ColorCode));
                } else {
                    rb[i].setTextColor(getResources().getColor(R.color.green));
                }
            } else {
                rb[i].setTextColor(getResources().getColor(R.color.hintcolor));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when a prompt was shown and false when the status needs none; callers treat
     * false as permission to open the tab. NotApply and NotAuthenticationApprove offer
     * certification, Applying only informs. For example, "Applying" shows the waiting dialog and
     * returns true, so the tab stays put.
     */
    private boolean showRenzhengDialog() {
        boolean flag = true;
        String statusCode = (String) SpfUtil.getValue(this, "StatusCode", "false");
        if ("NotApply".equals(statusCode) || "NotAuthenticationApprove".equals(statusCode)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("还未进行认证，是否立即认证？");
            // The negative button is the one that opens certification: Farmer goes to the farmer
            // certificate screen and every other type goes to the merchant one. The positive
            // button only closes the dialog.
            alertDialog.setNegativeButton("认证", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String mLoginTypeCode = (String) SpfUtil.getValue(MainActivity.this, "MemberExpertTypeCode", "false");
                    if (mLoginTypeCode.equals("Farmer")) {
                        Intent intent = new Intent(MainActivity.this, FarmerMyCertificateActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, MerchantMyCertificateActivity.class);
                        startActivity(intent);
                    }
                }

            });
            alertDialog.setPositiveButton("离开", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        } else if ("Applying".equals(statusCode)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("认证审核中，请稍等");
            alertDialog.setNegativeButton("确认", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            });
            alertDialog.show();
        } else {
            flag = false;
        }
        return flag;
    }

    private void setTabItemTextColor(int index, int select) {
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View v = inflater.inflate(R.layout.tab_item, null);
        TextView child = (TextView) v.findViewById(R.id.textview);
        if (select == 1) {
            child.setTextColor(getResources().getColor(R.color.btn_text_color_selector_blue));
        } else {
            child.setTextColor(getResources().getColor(R.color.btn_text_color_selector_blue));
        }
    }

    /**
     * Inflates a detached tab indicator for one position: the icon's background is the state
     * selector drawable and the label comes from mTextviewArray; select 1 picks the blue text
     * selector color, any other value the default one.
     */
    private View getTabItemView(int index, int select) {
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        View v = inflater.inflate(R.layout.tab_item, null);
        ImageView imageview = (ImageView) v.findViewById(R.id.imageview);
        imageview.setBackgroundResource(mImageViewArray[index]);
        TextView textView = (TextView) v.findViewById(R.id.textview);
        textView.setText(mTextviewArray[index]);
        if (select == 1) {
            textView.setTextColor(getResources().getColor(R.color.btn_text_color_selector_blue));
        } else {
            textView.setTextColor(getResources().getColor(R.color.btn_text_color_selector));
        }
        return v;
    }


    /**
     * Both update dialogs start the same download on confirm. The key listener returns true only
     * for the search key, which consumes it, so that key cannot close the forced-update dialog.
     */
    private void setListenter() {
        dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {

            @Override
            public void onConfirm(String result) {
                downLoadNewVersion();

            }
        });
        dialoSingleDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                return false;
            }
        });
        dialoSingleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {

            @Override
            public void onConfirm(String result) {
                downLoadNewVersion();
            }
        });
        mIvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, MyShareActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * 下载新版本
     */
    public void downLoadNewVersion() {
        File filesDir = getFilesDir();// 安装包放在应用自己的目录里，别的应用改不了
        // The previous download directory is removed first, so the existence check in installAPK
        // can only find the file this download writes; the directory is then recreated and the APK
        // goes to bigFarmer/jeno.apk under filesDir.
        File oldDownloadDir = new File(filesDir.getAbsoluteFile() + "/bigFarmer");
        if (oldDownloadDir.exists()) {
            SDCardUtils.delete(oldDownloadDir);
        }
        // checkVersion shows a prompt only when this link is non-empty, so a download started from
        // those prompts has a URL.
        String url = (String) SpfUtil.getValue(getBaseContext(), "downLink", "");
        File f = getFilesDir();
        File file = new File(f.getAbsoluteFile() + "/bigFarmer");
        if (!file.exists()) {
            file.mkdir();
        }
        File apkFile = new File(file, "jeno.apk");
        String target = apkFile.getAbsolutePath();
        HttpUtil.DownLoad(url, target, new RequestCallBack<File>() {

            @Override
            public void onStart() {
                try {
                    // Re-checks the last accepted tab before showing progress; if showing fails,
                    // the error is reported and the progress dialog cancelled.
                    radioGroup.check(currentID);
                    loadingDialog.show();
                } catch (Exception e) {
                    ExceptionUtil.handleException(getBaseContext(), e);
                    loadingDialog.cancel();
                }
                super.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ToastUtil.show(getBaseContext(), "下载失败");
                loadingDialog.cancel();
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
                // Only a 200 status closes the progress dialog and launches the installer.
                if (responseInfo.statusCode == 200) {
                    loadingDialog.cancel();
                    installAPK();
                }
            }
        });
    }

    /**
     * 安装APK
     */
    protected void installAPK() {
        // The path must match the one downLoadNewVersion writes. FileProvider turns the private
        // file into a content URI under the authority packageName + ".fileprovider", which has to
        // match the provider declared in the manifest. The read-permission flag lets the installer
        // open it. Nothing happens if the file is absent.
        File f = getFilesDir();
        File file = new File(f.getAbsoluteFile() + "/bigFarmer", "jeno.apk");
        String target = file.getAbsolutePath();
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            intent.setDataAndType(uri,
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /**
     * Runs on every return to the screen: the analytics resume (paired with onPause), a fresh
     * member-info request, tab restore, spinner rebuild so a newly loaded area list or saved
     * district is picked up, and reapplied top bar color. A logged-out user is forced back to
     * home, for example after logging out elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        isFromResume = true;
        updateuserinfo();
        boolean isLogin = (Boolean) SpfUtil.getValue(this, "LoginState", false);
        String value = (String) SpfUtil.getValue(this, "StatusCode", "false");
        if (isLogin) {
            // RadioGroup.check does not notify its listener when the id is already checked, so
            // returning to the same tab does not re-run its branch or re-commit the fragment.
            radioGroup.check(currentID);
        } else {
            currentID = R.id.rb1;
            radioGroup.check(R.id.rb1);
        }
        initSpinner();
        TopBarColorSetter.getInstance();
        TopBarColorSetter.setTopBarColor(MainActivity.this);
    }


    /**
     * Handles only the top bar button, opening the coupon screen with the action string "all".
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.top_bar_mine) {
            Intent intent = new Intent(MainActivity.this,MyCouponActivity.class);
            intent.setAction("all");
            startActivity(intent);
        }
    }

    /**
     * Set to this in onCreate; the analytics calls inside the listeners pass it as their context.
     */
    MainActivity context;

    public static final String ACTION_ID_FARMER = "action.id.farmer";
    public static final String ACTION_ID_SERVICER = "action.id.servicer";

    /**
     * Both flags are strings compared with "true". A forced update wins: Mandatory "true" shows
     * the non-cancelable dialog whatever IsUpdate holds. IsUpdate "true" with Mandatory "false"
     * shows the optional prompt. No download link means no prompt, and any exception is passed to
     * ExceptionUtil.
     */
    private void checkVersion() {
        try {
            //是否有升级
            String isUpdate = (String) SpfUtil.getValue(getBaseContext(), "IsUpdate", "false");
            //是否是强制升级
            String Mandatory = (String) SpfUtil.getValue(getBaseContext(), "Mandatory", "false");
            if (!TextUtils.isEmpty((String) SpfUtil.getValue(getBaseContext(), "downLink", ""))) {
                if (!TextUtils.isEmpty(isUpdate) && !TextUtils.isEmpty(Mandatory)) {
                    if (Mandatory.equals("true")) {
                        //强制升级 显示不可取消dialog
                        dialoSingleDialog.show();
                    } else if (isUpdate.equals("true")) {
                        //可取消升级
                        dialog.show();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionUtil.handleException(getBaseContext(), e);
        }
    }

    //登录提示dialog
    public void showDialog() {
        // A new dialog is built on each call and cannot be cancelled by back or an outside touch;
        // confirming opens LoginActivity and the cancel button closes it.
        final SelectionDialog dialog = new SelectionDialog(this, "提示", "登录可以享受优质服务，是否现在登录？", "立即登录", "暂不登录");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String result) {
                IntentStartUtil.startIntent(MainActivity.this, LoginActivity.class);
            }
        });
        dialog.setOnCancleListener(new BaseDialog.OnCancleListener() {
            @Override
            public void onCancle(String result) {
                dialog.cancel();
            }
        });
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch the spinner; it enables the spinner only for a logged-in user.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean isLogin = (Boolean) SpfUtil.getValue(MainActivity.this, "LoginState", false);
            spn_District.setEnabled(isLogin);
        }
    };

    /**
     * Posts the stored access token. On success the reply is parsed into preferences, then the
     * handler updates the spinner. Failures are ignored, so the stored member info stays as it
     * was.
     */
    private void updateuserinfo() {
        String url = "https://api.service.example/BFApi/MemberApi/MemberByToken";
        Map<String, String> params = new HashMap<String, String>();
        params.put("Access_Token", SpfUtil.getToken(this));
        RequestParams rp = HttpUtil.requestPostParams(params);
        HttpUtil.PostHttpRequest(url, rp, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String json = responseInfo.result;
                    PaserJsonToString(json);
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    ExceptionUtil.handleException(MainActivity.this, e);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }

    /**
     * Only code "0" stores the reply through SpfUtil.saveUserInfo; codes 40004 and 40001 and any
     * other value leave preferences unchanged. Parse errors are swallowed here, so the caller
     * still sends the handler message.
     */
    private void PaserJsonToString(String s) {
        try {
            JSONObject obj = new JSONObject(s);
            String code = obj.getString("code");
            if (code.equals("0")) {

                //保存用户信息
                SpfUtil.saveUserInfo(this, obj);

            } else if (code.equals("40004")) {
                //未登录状态
            } else if (code.equals("40001")) {
                //请求错误
            }
        } catch (Exception e) {

        }
    }

    /**
     * Pairs with the analytics resume call in onResume so each visit to the screen is measured.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


}
