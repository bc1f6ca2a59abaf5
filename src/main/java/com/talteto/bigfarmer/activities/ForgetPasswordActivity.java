/*
 * Drives the first half of a password reset: the user enters an 11-character phone number,
 * requests an SMS code, then submits the phone and code for checking. On success the phone is
 * saved to preferences and ResetPasswordActivity is started. The two StringRequest objects are
 * built once as fields and re-added to a single queue on every tap. They read the MobilePhone and
 * code fields in getParams, so those fields must be set before each add. The get-code tap starts a
 * 60 s VerCodeTimer that locks the get-code text until it finishes or a failed response calls
 * inintGetCodeBtn.
 */
package com.talteto.bigfarmer.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {
    ImageButton mBtnBack, mBtnTopMine;
    TextView mTvTopTitle;
    private ClearEditText etForgetPswPhone;
    private ClearEditText etForgetPswGetCode;
    private TextView tvForgetPswGetCode;
    private Button btnForgetPsw;
    private RequestQueue mQueue;  //请求队列
    private String MobilePhone;  //需要发送到服务器的手机
    private String code;  //需要发送到服务器的验证码
    /**
     * A new timer replaces this one on each accepted get-code tap. inintGetCodeBtn cancels it, so
     * it must exist before any get-code response arrives; the click handler ensures this by
     * creating it before queuing.
     */
    private VerCodeTimer mVerCodeTimer;
    /**
     * This activity, used as the Context for toasts, preferences and navigation in the response
     * parsers.
     */
    private ForgetPasswordActivity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        context = this;
        getView();
        setListener();
        mQueue = Volley.newRequestQueue(this);//新建一个请求队列
    }

    /***
     * 声明控件
     */
    private void getView() {
        mBtnBack = (ImageButton) findViewById(R.id.top_bar_back);
        mTvTopTitle = (TextView) findViewById(R.id.top_bar_title);
        mTvTopTitle.setText("重置密码");
        mBtnTopMine= (ImageButton) findViewById(R.id.top_bar_mine);
        mBtnTopMine.setVisibility(View.GONE);
        etForgetPswPhone = (ClearEditText) findViewById(R.id.et_forgetPswPhone);
        etForgetPswGetCode = (ClearEditText) findViewById(R.id.et_forgetPswGetCode);
        tvForgetPswGetCode = (TextView) findViewById(R.id.tv_forgetPswGetCode);
        btnForgetPsw = (Button) findViewById(R.id.btn_forgetPsw);
    }

    /***
     * 设置事件监听
     */
    private void setListener() {
        //提交验证码按钮的点击
        btnForgetPsw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Both fields are stored before queuing because setStringRequest reads them in
                    // getParams when Volley sends it, not at this point.
                    MobilePhone = etForgetPswPhone.getText().toString().trim();
                    code = etForgetPswGetCode.getText().toString().trim();
                    if (TextUtils.isEmpty(MobilePhone) || TextUtils.isEmpty(code)) {
                        Toast.makeText(ForgetPasswordActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                    } else if (MobilePhone.length() != 11) {
                        Toast.makeText(ForgetPasswordActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Disabling the button keeps a second tap from queuing the same request
                        // again. It is re-enabled by the error listener, by the finally in
                        // PaserJsonToString2, or by the catch below.
                        btnForgetPsw.setEnabled(false);
                        setCodeToService();
                    }
                } catch (Exception e) {
                    // If anything before the request is queued throws, the button is turned back
                    // on so the user can retry.
                    e.printStackTrace();
                    btnForgetPsw.setEnabled(true);
                }
            }
        });

        //获取验证码的点击
        tvForgetPswGetCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When offline, nothing is sent and the countdown does not start.
                if (!NetworkUtil.isNetworkConnected(ForgetPasswordActivity.this)) {
                    Toast.makeText(ForgetPasswordActivity.this, "请查看网络状态", Toast.LENGTH_SHORT).show();
                    return;
                }
                MobilePhone = etForgetPswPhone.getText().toString().trim();
                if (TextUtils.isEmpty(MobilePhone)) {
                    Toast.makeText(ForgetPasswordActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (MobilePhone.length() != 11) {
                    Toast.makeText(ForgetPasswordActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();

                } else {
                    // 60000 ms in 1000 ms ticks gives a 60 s countdown. The timer starts and the
                    // text becomes unclickable before the request is queued, so repeat taps cannot
                    // ask for another code while it runs.
                    mVerCodeTimer = new VerCodeTimer(60000, 1000);
                    mVerCodeTimer.start();
                    tvForgetPswGetCode.setClickable(false);
                    getCodeToservice();
                }
            }
        });
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 定义getSendCode，连接服务器获取验证码
     */
    StringRequest getStringRequest = new StringRequest(Request.Method.POST,
            "https://api.farm-service.example/BFApi/VerificationApi/SendCode?Access_Token=",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The raw body goes to PaserJsonToString, which handles both success and
                    // server-side refusals.
                    PaserJsonToString(response);
                }
            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(ForgetPasswordActivity.this, "网络出现错误", Toast.LENGTH_SHORT).show();
                    // A network failure cancels the countdown and restores the get-code text so
                    // the user can ask again at once.
                    inintGetCodeBtn();
                }
            }) {
        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            Map<String, String> map = new HashMap<String, String>();
            map.put("MobilePhone", MobilePhone);
            map.put("SendType","2");
            map.put("Version", VersionUtil.getVersionName(getApplicationContext()));
            return map;
        }
        @Override protected void onFinish() {} // 保留监听器：本请求会再次发送

    };

    /**
     * 连接服务器，提交验证码
     */
    StringRequest setStringRequest = new StringRequest(Request.Method.POST,
            "https://api.farm-service.example/BFApi/VerificationApi/CheckPhoneByCode?Access_Token=",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    PaserJsonToString2(response);
                }
            },
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(ForgetPasswordActivity.this, "网络出现错误", Toast.LENGTH_SHORT).show();
                    // Only the submit button is restored; the get-code countdown keeps running.
                    btnForgetPsw.setEnabled(true);
                }
            }) {
        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            Map<String, String> map = new HashMap<String, String>();
            map.put("MobilePhone", MobilePhone);
            map.put("SendCode", code);
            map.put("SendType","2");
            map.put("Version", VersionUtil.getVersionName(getApplicationContext()));
            return map;
        }
        @Override protected void onFinish() {} // 保留监听器：本请求会再次发送
    };


    /**
     * 获取验证码连接服务器
     */
    private void getCodeToservice() {
        //将其加入请求队列
        mQueue.add(getStringRequest);
    }

    /**
     * 提交验证码验证，连接服务器
     */
    private void setCodeToService() {
        //将其加入请求队列
        mQueue.add(setStringRequest);
    }

    /**
     * 解析获取验证码返回的json数据
     */
    private void PaserJsonToString(String json) {
        // Codes arrive as strings and are compared as strings. A missing code or msg key makes
        // getString throw, which lands in the catch and resets the get-code text.
        try {
            JSONObject obj = new JSONObject(json);
            String code = obj.getString("code");
            if (code.equals("0")) {
                // On success the timer keeps running, and the phone echoed by the server replaces
                // the typed value, so the later check submits that echoed number.
                MobilePhone = obj.getString("MobilePhone");
            }else if (code.equals("40101")){
                ToastUtil.show(context,obj.getString("msg"));
                inintGetCodeBtn();
            }else if (code.equals("40102")){
                ToastUtil.show(context,obj.getString("msg"));
                inintGetCodeBtn();
            }else if (code.equals("40004")){
                // Token expiry starts a refresh tagged with a screen name. The countdown is not
                // reset here, so the text stays locked until the timer finishes.
                UpdateToken.updateToken(context,"ForgetPswActivity");
            }else if (code.equals("40107")){
                ToastUtil.show(context,obj.getString("msg"));
                inintGetCodeBtn();
            }else if (code.equals("40101")){
                DialogUtil.showSingleDialog(context);
            }else {
                // Any other code shows a generic error and unlocks the get-code text.
                ToastUtil.showError(context);
                inintGetCodeBtn();
            }
        } catch (Exception e) {
            ExceptionUtil.handleException(context,e);
            inintGetCodeBtn();
        }
    }


    /**
     * 提交验证码连接服务器，返回json数据解析
     */
    private void PaserJsonToString2(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // Codes are compared as strings. A parse failure or a missing key goes to the catch,
            // and the finally still re-enables submit.
            String code = obj.getString("code");
            if(code.equals("0")){
                ToastUtil.show(context,"验证成功");
                /**
                 * 保存手机号，供重置密码时使用
                 */
                SpfUtil.saveValue(context, "MobilePhone", MobilePhone);
                // This screen stays open underneath ResetPasswordActivity.
                IntentStartUtil.startIntent(context,ResetPasswordActivity.class);
            }else if (code.equals("40103")){
                // Code 40103 shows the server's message, and the user can correct the code and
                // submit again.
                ToastUtil.show(context,obj.getString("msg"));
            }else {
                ToastUtil.showError(context);
            }
        } catch (Exception e) {
            ExceptionUtil.handleException(context,e);
        }finally {
            // Runs on every outcome once a response body arrives, including parse errors, so the
            // submit button disabled on tap is restored.
            btnForgetPsw.setEnabled(true);
        }
    }


    /**
     * 初始化获取验证码的按钮字体颜色和是否可点击
     */
    private void inintGetCodeBtn() {
        // Stopping the timer first keeps a later onTick or onFinish from overwriting the restored
        // text.
        mVerCodeTimer.cancel();
        tvForgetPswGetCode.setTextColor(Color.parseColor("#00AAFF"));
        tvForgetPswGetCode.setText("获取验证码");
        tvForgetPswGetCode.setClickable(true);
    }

    /**
     * 定义一个内部CountDownTimer类定时程序重复获取验证码
     */
    private class VerCodeTimer extends CountDownTimer {
        /**
         * Whole seconds derived from the constructor arguments; with 60000 and 1000 they are 60
         * and 1.
         */
        private int seconds, interval;
        private int nowTime;

        public VerCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            seconds = (int) (millisInFuture / 1000);  //millisInFuture是此项目中传过来的一个总时间  （60000ms）
            interval = (int) (countDownInterval / 1000);   // countDownInterval 是每一次刷新的倒数的时间  （1000ms）
            nowTime = seconds;
            // Greys the text for the countdown; inintGetCodeBtn and onFinish put back the #00AAFF
            // colour.
            tvForgetPswGetCode.setTextColor(getResources().getColor(R.color.edittextcolor));
        }


        /*
         * millisUntilFinished 剩余的时间
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // Decrements before showing, so from a nowTime of 60 the first tick shows "59秒后重发",
            // then 58, and so on. The shown count depends on the number of tick calls, not on
            // millisUntilFinished.
            nowTime -= interval;
            tvForgetPswGetCode.setText(nowTime + "秒后重发");

        }

        @Override
        public void onFinish() {
            // Unlocks the get-code text after the full countdown and labels it for a resend.
            tvForgetPswGetCode.setTextColor(Color.parseColor("#00AAFF"));
            tvForgetPswGetCode.setText("重新获取");
            tvForgetPswGetCode.setClickable(true);

        }
    }

}
