/*
 * Refreshes the access token by posting the stored AppID, the stored encryptPassword and the app
 * version to the token endpoint. On response code "0", the new Access_Token and ExpireTime are
 * saved through SpfUtil, and an "action_updatetoken" broadcast carrying updateState is sent. The
 * two methods send the same request and differ only on code "40002": updateToken clears the stored
 * data, exits the app and asks for a new login, while updateTokenOnStart only clears the data. The
 * response arrives asynchronously in the HTTP callback, so callers get the result from the
 * broadcast or the stored values, not from a return value.
 */
package com.talteto.bigfarmer.utils;

import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateToken {

    /**
     * updateState plays no part in the request; it is echoed back in the broadcast extra
     * "UpdateToken", so receivers can tell refresh requests apart.
     */
    public static void updateToken(final Context context, final String updateState) {

        final String AppID = (String) SpfUtil.getValue(context, "AppID", "");
        String URL = "https://api.farmapp.example/BFApi/MemberApi/getaccesstoken";

        // Read from the first store, which clearValues empties; after a clear, both AppID and
        // Password are sent as empty strings.
        String encryptPassword = (String) SpfUtil.getValue(context, "encryptPassword", "");

        Map<String, String> map = new HashMap<String, String>();
        map.put("Password", encryptPassword);
        map.put("AppID", AppID);
        map.put("Version", VersionUtil.getVersionName(context));

        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                String strResult = responseInfo.result;
                try {
                    JSONObject jobj = new JSONObject(strResult);
                    String code = jobj.getString("code");

                    // Clears the first store, including the token and the stored password, then
                    // calls the application's exit and shows a re-login message with the captured
                    // context.
                    if (code.equals("40002")) {

                        SpfUtil.clearValues(context);
                        BaseApplication.getInstance().exit();
                        ToastUtil.show(context, "请重新登录...");

                    } else if (code.equals("0")) {

                        String access_token = jobj.getString("Access_Token");
                        String expiretime = jobj.getString("ExpireTime");
                        SpfUtil.saveValue(context, "Access_Token", access_token);
                        SpfUtil.saveValue(context, "ExpireTime", expiretime);

                        // The broadcast goes out only after both values are committed, so a
                        // receiver that calls getToken gets the new token.
                        Intent intent = new Intent("action_updatetoken");
                        intent.putExtra("UpdateToken", updateState);
                        context.sendBroadcast(intent);
                    } else {
                        // Any other code, like a network failure below, shows a generic error and
                        // stores nothing.
                        ToastUtil.showError(context);
                    }

                } catch (Exception e) {
                    // A malformed body or a missing field makes a JSON call throw. Both fields are
                    // read before either is saved, so in that case nothing is stored or broadcast.
                    ExceptionUtil.handleException(context, e);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ToastUtil.showError(context);
            }
        });
    }

    /**
     * Sends the same request and follows the same success path as updateToken, but code "40002"
     * only clears the first store: there is no exit and no message.
     */
    public static void updateTokenOnStart(final Context context, final String updateState) {

        final String AppID = (String) SpfUtil.getValue(context, "AppID", "");
        String URL = "https://api.farmapp.example/BFApi/MemberApi/getaccesstoken";

        String encryptPassword = (String) SpfUtil.getValue(context, "encryptPassword", "");

        Map<String, String> map = new HashMap<String, String>();
        map.put("Password", encryptPassword);
        map.put("AppID", AppID);
        map.put("Version", VersionUtil.getVersionName(context));

        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                String strResult = responseInfo.result;
                try {
                    JSONObject jobj = new JSONObject(strResult);
                    String code = jobj.getString("code");

                    if (code.equals("40002")) {
                        SpfUtil.clearValues(context);

                    } else if (code.equals("0")) {
                        String access_token = jobj.getString("Access_Token");
                        String expiretime = jobj.getString("ExpireTime");
                        SpfUtil.saveValue(context, "Access_Token", access_token);
                        SpfUtil.saveValue(context, "ExpireTime", expiretime);

                        Intent intent = new Intent("action_updatetoken");
                        intent.putExtra("UpdateToken", updateState);
                        context.sendBroadcast(intent);
                    } else {
                        ToastUtil.showError(context);
                    }
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                ToastUtil.showError(context);
            }
        });
    }
}
