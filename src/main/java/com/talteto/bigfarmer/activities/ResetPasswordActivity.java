/*
 * Lets a user set a new password. Two password fields are checked for emptiness, for format and
 * for a match. Then one Volley POST sends the stored phone number and the encrypted password.
 * onCreate binds the views and listeners and builds the request queue. The reset button's handler
 * fills the phone and encryptPassword fields and queues the shared stringRequest, whose getParams
 * reads those fields when it runs. PaserJsonToString handles the reply, and a success code opens a
 * dialog that leads back to MainActivity. The button stays disabled from a valid submit until a
 * reply, a Volley error or an exception.
 */
package com.talteto.bigfarmer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.DES3;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 重置密码
 */
public class ResetPasswordActivity extends BaseActivity {

    private EditText etResetNewPsw;
    private EditText etResetAgainPsw;
    private Button btnResetPsw;
    /**
     * Points at this activity so the anonymous listeners and the request can call finish and use
     * it as a Context.
     */
    private ResetPasswordActivity context;
    private ImageView ivResetAgainPsw,ivResetFirstPsw,ivResetBack;
    private LinearLayout llResetAgainPsw;
    /**
     * True while the repeat field hides its text; each tap on ivResetAgainPsw flips it, so the
     * first tap reveals the password.
     */
    private boolean isSeePsw = true;
    /**
     * Same flag for etResetNewPsw, toggled by ivResetFirstPsw.
     */
    private boolean isSeePsw2 = true;
    /**
     * Written by the reset button just before the request is queued and read later by getParams,
     * so both must hold current values before requestQueue.add runs.
     */
    private String phone,encryptPassword;
    /**
     * Created after setListener, which is fine because the listeners only use it on a click after
     * onCreate returns.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // An exception while binding views or building the queue is only printed, and the activity
        // stays open.
        try {
            context = this;
            setView();
            setListener();

            //创建网络请求队列
            requestQueue = Volley.newRequestQueue(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化组件
     */
    private void setView() {
        etResetNewPsw = (EditText) findViewById(R.id.et_resetNewPsw);
        etResetAgainPsw = (EditText) findViewById(R.id.et_resetAgainPsw);
        btnResetPsw = (Button) findViewById(R.id.btn_resetPsw);
        llResetAgainPsw = (LinearLayout) findViewById(R.id.ll_resetAgainPsw);
        ivResetAgainPsw = (ImageView) findViewById(R.id.iv_resetAgainPsw);
        ivResetFirstPsw = (ImageView) findViewById(R.id.iv_resetAgainFirstPsw);
        ivResetBack = (ImageView) findViewById(R.id.top_bar_back);
    }
    /**
     * 设置监听
     */
    private void setListener() {
        //返回上一个页面
        ivResetBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.finish();
            }
        });

        //二次密码输入框获取焦点时改变背景
        etResetAgainPsw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    llResetAgainPsw.setBackgroundResource(R.drawable.textfield_activated);
                }else {
                    llResetAgainPsw.setBackgroundResource(R.drawable.textfield_hint);
                }
            }
        });
        //输入框的二次密码是否显示
        ivResetAgainPsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isSeePsw){ //是否显示的标志
                    ivResetAgainPsw.setImageResource(R.drawable.pswicon_true);
                    isSeePsw = false;
                    etResetAgainPsw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Changing the input type moves the cursor, so setSelection puts it back after
                    // the last character.
                    etResetAgainPsw.setSelection(etResetAgainPsw.length());
                }else{//不显示密码
                    ivResetAgainPsw.setImageResource(R.drawable.pswicon_false);
                    isSeePsw = true;
                    etResetAgainPsw.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etResetAgainPsw.setSelection(etResetAgainPsw.length());
                }
            }
        });
        //输入框的一次密码是否显示
        ivResetFirstPsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isSeePsw2){ //是否显示的标志
                    ivResetFirstPsw.setImageResource(R.drawable.pswicon_true);
                    isSeePsw2 = false;
                    etResetNewPsw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // As above, keeps the cursor at the end after the input type changes.
                    etResetNewPsw.setSelection(etResetNewPsw.length());
                }else{//不显示密码
                    ivResetFirstPsw.setImageResource(R.drawable.pswicon_false);
                    isSeePsw2 = true;
                    etResetNewPsw.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    etResetNewPsw.setSelection(etResetNewPsw.length());
                }
            }
        });
        //重置密码
        btnResetPsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Checks run in the order network, empty, format, match; the first one that
                    // fails shows its toast and returns with the button still enabled.
                    if (!NetworkUtil.isNetworkConnected(context)) {
                        Toast.makeText(ResetPasswordActivity.this, "请查看网络状态", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //获取输入的密码
                    String resetNewPsw = etResetNewPsw.getText().toString().trim();
                    String againPassword = etResetAgainPsw.getText().toString().trim();
                    // Both values are trimmed first, so input made only of spaces counts as empty,
                    // and "abc " matches "abc".
                    if (TextUtils.isEmpty(resetNewPsw) || TextUtils.isEmpty(againPassword)) {
                        Toast.makeText(ResetPasswordActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // VersionUtil.isPswOk decides the accepted format; only the new password is
                    // checked, because the repeat must then equal it exactly.
                    if (!VersionUtil.isPswOk(resetNewPsw)) {
                        Toast.makeText(ResetPasswordActivity.this, "密码的格式错误", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //比较两次密码是否相同
                    if (!resetNewPsw.equals(againPassword)) {
                        Toast.makeText(ResetPasswordActivity.this, "两次的密码不一致", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //将按钮改为不可点击
                    btnResetPsw.setEnabled(false);
                    View decorView = context.getWindow().peekDecorView();
                    // peekDecorView returns null when the window has no decor view yet, and then
                    // the keyboard is simply not hidden.
                    if (null != decorView) {
                        InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                    }
                    //加密密码
                    DES3 des3 = new DES3();
                    // againPassword equals resetNewPsw here after the match check, so encrypting
                    // either gives the same input to DES3.encrypt.
                    encryptPassword = des3.encrypt(againPassword);
                    //获取存储手机号码
                    phone = (String) SpfUtil.getValue(context,"MobilePhone","");
                    //发送重置密码请求
                    requestQueue.add(stringRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while reading, encrypting or queueing re-enables the button so the
                    // user can retry.
                    btnResetPsw.setEnabled(true);
                }
            }
        });
    }
    //请求网络
    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.farm-service.example/BFApi/MemberApi/FindPassword", new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            // Volley delivers responses on the main thread, so PaserJsonToString can show toasts
            // and the dialog directly.
            try {
                PaserJsonToString(s);
            } catch (Exception e) {
                e.printStackTrace();
                btnResetPsw.setEnabled(true);
            }
        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Any Volley failure, such as a timeout or a non-2xx status, lands here and frees the
            // button.
            Toast.makeText(ResetPasswordActivity.this,"网络出现错误", Toast.LENGTH_SHORT).show();
            btnResetPsw.setEnabled(true);
        }
    }){
        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            // Runs when the request is sent, not when the field is built, so it picks up the phone
            // and password set by the latest click; phone is the empty string when nothing was
            // stored under MobilePhone.
            Map<String,String> map= new HashMap<String,String>();
            map.put("MobilePhone",phone);//手机号码
            map.put("Password",encryptPassword);//密码
            map.put("Version",VersionUtil.getVersionName(context));
            return map;
        }
        @Override protected void onFinish() {} // 保留监听器：本请求会再次发送
    };

    /**
     * 解析网络返回的数据
     */
    private void PaserJsonToString(String s) {
        try {
            // Expects a JSON object with a code field; an unparseable body or a missing code
            // throws, is only printed, and shows the user nothing.
            JSONObject obj= new JSONObject(s);
            String code= obj.getString("code");
            // Code 0 means success and opens the dialog, 40107 shows the server's own msg text,
            // and any other code shows the generic network error.
            if(code.equals("0")){
                showDialogToView();//弹出对话框
            }else if(code.equals("40107")){
                Toast.makeText(this,obj.getString("msg"), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this,"网络出现错误", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Runs on every outcome, including success, so the button is enabled again even while
            // the dialog is showing.
            btnResetPsw.setEnabled(true);
        }
    }
    /**
     * 弹出对话框
     */
    private void showDialogToView() {
        final SelectionSingleDialog singleDialog= new SelectionSingleDialog(context,"重置成功，请返回首页。","返回");
        singleDialog.show();
        singleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String result) {
                // Confirming opens MainActivity and finishes this screen, so back from there does
                // not return here.
                Intent intent = new Intent(ResetPasswordActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly, and returning false reports the key as not handled.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            context.finish();
        }
        return false;
    }
}
