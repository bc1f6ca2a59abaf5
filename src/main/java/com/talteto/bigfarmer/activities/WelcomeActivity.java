/*
 * Shows the welcome screen, then decides which screen comes next once the version check has
 * answered. onCreate reads the stored isFirstLogin flag and starts three independent requests:
 * version check, area list and current user profile. Every outcome of the version request's
 * callback stores the update flags and calls startService. startService posts a delayed GO_MAIN
 * message and refreshes the token at once. When that message arrives, handleMessage uses action,
 * isFirstLogin and the stored LoginState and StatusCode to open MainActivity, GuideActivity or
 * MessagesActivity, then finishes this activity. The area and profile requests only update stored
 * data and never hold up navigation.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
    private static final int GO_MAIN = 1;
    private static final int UPDATETOKEN = 2;
    /**
     * Milliseconds between startService running and the navigation message being handled, so 3000
     * keeps the welcome screen up about three seconds after the version response arrives.
     */
    private static final long DELAY_TIME = 3000;
    /**
     * Read once in onCreate; any non-empty stored value skips GuideActivity, while an empty value,
     * including the "" default, always routes to it.
     */
    private String isFirstLogin;

    private String action;
    private WelcomeActivity context;
    /**
     * Created in a field initializer while the activity is built on the main thread, so the
     * delayed GO_MAIN message is handled on the UI thread, where starting activities is allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_MAIN:
                    // Without an action the choice is only MainActivity or GuideActivity, decided
                    // by isFirstLogin; each path calls finish so Back does not return to this
                    // screen.
                    if (action == null) {
                        //判断是否第一次登录，如果是第一次登录，则启动向导页
                        if (!TextUtils.isEmpty(isFirstLogin)) {
                            //否则直接进入主页面
                            Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // MessagesActivity is opened only when LoginState is true and StatusCode
                        // equals "AuthenticationApprove"; the "false" default for a missing
                        // StatusCode fails that test and falls through to MainActivity or
                        // GuideActivity. A non-null action other than "CheckMsg" starts nothing.
                        if (action.equals("CheckMsg")) {
                            // Stored as a Boolean and unboxed in the test below; the false default
                            // sends users with no saved login state down the non-message branch.
                            Boolean loginstate = (Boolean) SpfUtil.getValue(WelcomeActivity.this, "LoginState", false);
                            String status = (String) SpfUtil.getValue(WelcomeActivity.this, "StatusCode", "false");
                            if ((loginstate) && status.equals("AuthenticationApprove")) {
                                if (!TextUtils.isEmpty(isFirstLogin)) {
                                    Intent intent = new Intent(WelcomeActivity.this, MessagesActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                if (!TextUtils.isEmpty(isFirstLogin)) {
                                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Intent intent = new Intent(WelcomeActivity.this, GuideActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }

                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Read before any request starts, so the value handleMessage uses is the one stored when
        // the screen opened.
        isFirstLogin = (String) SpfUtil.getValue2(this, "isFirstLogin", "");
        // Must be assigned before the three calls below, because updateVersion and
        // updateDistrictList read context right away and all the callbacks read it later.
        context = this;
        // Only the version request leads to navigation, through startService; the other two run
        // alongside it and their results do not affect which screen opens next.
        updateVersion();
        updateDistrictList();
        updateuserinfo();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Logs the analytics event on every resume, not just the first, so coming back to this
        // screen counts again.
        MobclickAgent.onEvent(context, EventID.LOGIN);
    }

    /**
     * 更新当前用户个人信息
     */

    private void updateuserinfo() {
        String url = "https://api.farm-service.example/BFApi/MemberApi/MemberByToken";
        Map<String, String> param = new HashMap<String, String>();
        // The stored token identifies the user; the server answers with that user's profile, which
        // PaserJsonToString saves.
        param.put("Access_Token", SpfUtil.getToken(WelcomeActivity.this));
        RequestParams requestParams = HttpUtil.requestPostParams(param);
        HttpUtil.PostHttpRequest(url,
                requestParams, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(
                            ResponseInfo<String> responseInfo) {
                        try {
                            String data = responseInfo.result;
                            PaserJsonToString(data);
                        } catch (Exception e) {
                            ExceptionUtil.handleException(WelcomeActivity.this, e);
                        }

                    }

                    @Override
                    public void onFailure(HttpException error,
                                          String msg) {
                    }
                });
    }


    public void startService() {
        // Navigation is delayed by DELAY_TIME while the token refresh starts right away, so the
        // refresh runs during the wait.
        mHandler.sendEmptyMessageDelayed(GO_MAIN, DELAY_TIME);
        UpdateToken.updateTokenOnStart(this, "WelcomeActivity");//立刻刷新
    }


    /**
     * 更新地区信息
     */

    protected void updateDistrictList() {

        // LoginState decides the request form: logged-in users POST with their token, everyone
        // else sends a plain GET with no parameters to the same URL.
        boolean isLogin = (Boolean) SpfUtil.getValue(context,
                "LoginState", false);
        String url = "https://api.farm-service.example/BFApi/AreasApi/GetAreas";


        if (isLogin) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Access_Token", SpfUtil.getToken(context));
            RequestParams requestParams = HttpUtil.requestPostParams(params);
            HttpUtil.PostHttpRequest(url, requestParams,
                    new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(
                                ResponseInfo<String> responseInfo) {
                            try {
                                String result = responseInfo.result;
                                JSONObject jsonObj = new JSONObject(result);
                                String code = jsonObj.getString("code");
                                // Only code "0" replaces the cached areas, both in AreasManager
                                // and in the persisted "DistrictString"; any other code or
                                // malformed JSON leaves the earlier cache as it was.
                                if (code.equals("0")) {
                                    AreasManager.getInstance().setAreases(result);
                                    SpfUtil.saveValue(context,
                                            "DistrictString", result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                        }
                    });
        } else {
            HttpUtil.GetHttpRequest(url,
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(
                                ResponseInfo<String> responseInfo) {
                            try {
                                String result = responseInfo.result;
                                JSONObject jsonObj = new JSONObject(result);
                                String code = jsonObj.getString("code");
                                // Same handling as the logged-in branch: a successful response is
                                // cached in memory and persisted; anything else is ignored.
                                if (code.equals("0")) {
                                    AreasManager.getInstance().setAreases(result);
                                    SpfUtil.saveValue(context,
                                            "DistrictString", result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                        }
                    });
        }
    }


    /**
     * 检查更新地址
     */

    protected void updateVersion() {
        String url = "https://api.farm-service.example/BFApi/MemberApi/DownLoadLink";
        Map<String, String> params = new HashMap<String, String>();
        // The current version name is sent so the server can decide IsUpdate, Mandatory and the
        // download link for this install.
        params.put("From", "Android");
        params.put("Version", VersionUtil.getVersionName(context));
        RequestParams requestParams = HttpUtil.requestPostParams(params);
        HttpUtil.PostHttpRequest(url, requestParams,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(
                            ResponseInfo<String> responseInfo) {
                        try {
                            String result = responseInfo.result;
                            JSONObject jsonObject = new JSONObject(result);
                            String code = jsonObject.getString("code");
                            // On code "0" four fields are saved one after another; if a later
                            // getString throws, the catch block overwrites IsUpdate and Mandatory
                            // with "false". Example: IsUpdate "true" is saved, then a missing
                            // "Cotent" raises JSONException and IsUpdate ends up "false".
                            if (code.equals("0")) {
                                SpfUtil.saveValue(context, "IsUpdate", jsonObject.getString("IsUpdate"));
                                SpfUtil.saveValue(context, "downLink", jsonObject.getString("Link"));
                                SpfUtil.saveValue(context, "Mandatory", jsonObject.getString("Mandatory"));
                                SpfUtil.saveValue(context, "Cotent", jsonObject.getString("Cotent"));
                                startService();
                            } else {
                                // A non-zero code forces both flags to "false" so later reads see
                                // no pending update, while downLink and Cotent keep any older
                                // values.
                                SpfUtil.saveValue(context, "IsUpdate", "false");
                                SpfUtil.saveValue(context, "Mandatory", "false");
                                startService();
                            }

                        } catch (JSONException e) {
                            ExceptionUtil.handleException(context, e);
                            SpfUtil.saveValue(context, "IsUpdate", "false");
                            SpfUtil.saveValue(context, "Mandatory", "false");
                            startService();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error,
                                          String msg) {
                        // A network failure counts as "no update", and startService still runs so
                        // the welcome screen moves on instead of waiting forever.
                        SpfUtil.saveValue(context, "IsUpdate", "false");
                        SpfUtil.saveValue(context, "Mandatory", "false");
                        startService();
                    }
                });
    }

    /**
     * 解析json的相关登录数据到本地文件
     *
     * @param response json数据
     */

    private void PaserJsonToString(String response) {
        // Only code "0" stores user info; "40004" and "40001" reach empty branches, and parse
        // errors are swallowed, so in those cases nothing saved earlier is changed.
        try {
            JSONObject obj = new JSONObject(response);
            String sCode = obj.getString("code");
            if (sCode.equals("0")) {
                SpfUtil.saveUserInfo(WelcomeActivity.this, obj);//保存用户信息
            } else {
                if (sCode.equals("40004")) {

                } else if (sCode.equals("40001")) {
                }
            }
        } catch (Exception e) {

        }
    }

}
