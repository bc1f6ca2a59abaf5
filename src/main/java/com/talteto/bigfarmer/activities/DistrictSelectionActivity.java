/*
 * Final step of service-provider registration. The user picks a district through
 * DistrictSelectorDialogActivity, then confirm posts the registration, logs in with the same
 * credentials, refreshes the area data and opens MainActivity. Account fields arrive as intent
 * extras from the previous screen, and the district id comes back through onActivityResult. The
 * three requests chain through their success callbacks: register, then login, then the area list.
 * The area list reports to a Handler, which shows the final outcome. The LoadingDialog is shown
 * when registration starts and is cancelled on failure paths or once the login reply has been
 * parsed; the confirm button is disabled while sending and re-enabled by the failure and finally
 * paths.
 */
package com.talteto.bigfarmer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.LoadingDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DistrictSelectionActivity extends BaseActivity {


    private ImageButton ivBack;
    private TextView mTv_title,tv_district;
    private LinearLayout ll_district;
    private Button btn_confirm;
    private Context context;

    /**
     * The registration fields come from the launching intent; id is the area id returned by the
     * district dialog and stays null until a result comes back.
     */
    private String name,encryptPassword,district,id,phone,promotioncode,password;
    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_district_selection);
        context=this;
        initView();
        Intent intent = getIntent();
        if(intent!=null){
            name=intent.getStringExtra("name");
            encryptPassword=intent.getStringExtra("encryptPassword");
            phone=intent.getStringExtra("phone");
            promotioncode=intent.getStringExtra("promotioncode");
            password=intent.getStringExtra("password");
        }
    }

    private void initView() {
        ivBack=(ImageButton) findViewById(R.id.top_bar_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistrictSelectionActivity.this.finish();
            }
        });
        mTv_title=(TextView) findViewById(R.id.top_bar_title);
        mTv_title.setText("选择区域");

        tv_district = (TextView) findViewById(R.id.tv_district);
        ll_district = (LinearLayout) findViewById(R.id.ll_district);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);

        ll_district.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(DistrictSelectionActivity.this,DistrictSelectorDialogActivity.class);
                // The current id is passed along. onActivityResult treats every returning result
                // the same way and does not check the request code.
                intent.putExtra("id",id);
                startActivityForResult(intent,0);
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label stays empty until a district has been returned from the selector
                // dialog.
                if(TextUtils.isEmpty(tv_district.getText())){
                    ToastUtil.show(context,"请选择所在区域");
                }else{
                    // Disabled before sending so a second tap cannot start another registration
                    // while one is in flight.
                    btn_confirm.setEnabled(false);
                    sendToServer();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
        // data is null when the dialog was closed with back, since it then sets no result; the
        // previous selection is kept.
        if(data!=null) {
            String district = data.getStringExtra("district");
            id = data.getStringExtra("id");
            // id is taken from every returned result, while the label only changes when a
            // non-empty district came back.
            if(!district.equals(""))  tv_district.setText(district);
        }
    }
    //服务商注册
    private void sendToServer() {
        // The registration body carries the single area id from the dialog as AreaIds and fixes
        // MemberExpertTypeCode to "Service".
        String url = "https://api.agriservice.example/BFApi/MemberApi/Register";
        Map<String, String> map = new HashMap<String, String>();
        map.put("MobilePhone",phone);
        map.put("Name",name);
        map.put("Password",encryptPassword);
        map.put("ByRecommend",promotioncode);
        map.put("Version", VersionUtil.getVersionName(context));
        map.put("AreaIds", id);
        map.put("MemberExpertTypeCode", "Service");
        // The district label is saved to preferences before the request, so it is stored even when
        // registration fails.
        SpfUtil.saveValue(this,"ServiceDistrict",tv_district.getText());
        RequestParams params = HttpUtil.requestPostParams(map);
        // This dialog is shared by the callbacks of the registration and login requests and by the
        // handler, each of which cancels it on its own paths.
        loadingDialog=new LoadingDialog(this,"注册中...");
        loadingDialog.show();
        HttpUtil.PostHttpRequest(url, params,new RequestCallBack<String>(){
            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    String json = arg0.result;
                    PaserJsonToString(json);
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                    btn_confirm.setEnabled(true);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // On a network failure the dialog is dismissed and the button re-enabled so the
                // user can retry.
                ToastUtil.showError(context);
                loadingDialog.cancel();
                btn_confirm.setEnabled(true);
            }
        });
    }

    private void PaserJsonToString(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String code = obj.getString("code");
            // Any non-zero code closes the dialog here; on "0" it stays open while the login
            // request runs.
            if (!code.equals("0")) loadingDialog.cancel();
            // On success the encrypted password and the returned user info are saved before
            // logging in with the same phone and password.
            if (code.equals("0")) {
                SpfUtil.saveValue(context,"encryptPassword",encryptPassword);
                //保存用户信息
                SpfUtil.saveUserInfo(context,obj);
                SpfUtil.saveValue(context,"isShowPlant",true);
                //友盟统计事件--注册
                MobclickAgent.onEvent(context,EventID.REGISTER);
                //注册成功后登陆
                login();
            } else if (code.equals("40101")) {
                // These listed codes show the server's msg text as it is; any other non-zero code
                // gets the generic error toast.
                ToastUtil.show(context, obj.getString("msg"));
            } else if (code.equals("40100")) {
                ToastUtil.show(context, obj.getString("msg"));
            } else if (code.equals("40102")){
                ToastUtil.show(context, obj.getString("msg"));
            }else{
                ToastUtil.showError(context);
            }
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
            loadingDialog.cancel();
        }finally {
            // The finally block runs on success too, so the button becomes usable again while the
            // login request is still pending.
            btn_confirm.setEnabled(true);
        }
    }
    //登录接口
    private void login() {
        String url = "https://api.agriservice.example/BFApi/MemberApi/Login";
        Map<String, String> map = new HashMap<String, String>();
        map.put("MobilePhone",phone);
        String registrationID = JPushInterface.getRegistrationID(this);
        // The device's push registration ID is sent along with the credentials.
        map.put("RegistrationID",registrationID);
        map.put("Password",encryptPassword);
        map.put("Version", VersionUtil.getVersionName(getApplicationContext()));
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    String json = arg0.result;
                    PaserLoginJsonToString(json);
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                    btn_confirm.setEnabled(true);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                ToastUtil.showError(context);
                loadingDialog.cancel();
                btn_confirm.setEnabled(true);
            }
        });
    }

    private void PaserLoginJsonToString(String json) {
        try {
            JSONObject obj=new JSONObject(json);
            String code = obj.getString("code");
            // On success the phone, password, forum topic type and user info are saved, and then
            // the area list is requested.
            if(code.equals("0")){
                SpfUtil.saveValue(getApplicationContext(),"isShowPlant",true);
                SpfUtil.saveValue(getApplicationContext(),"MobilePhone",phone);
                SpfUtil.saveValue(getApplicationContext(),"encryptPassword",encryptPassword);
                // getString throws if ForumTopicsType is missing. The catch then only prints it,
                // so the user info and the area refresh are skipped.
                SpfUtil.saveValue(getApplicationContext(),"ForumTopicsType",obj.getString("ForumTopicsType"));
                //保存用户信息
                SpfUtil.saveUserInfo(getApplicationContext(),obj);
                //更新地区数据
                updateDistrictList();
            }else if(code.equals("40101")){
                Toast.makeText(this,obj.getString("msg"),Toast.LENGTH_SHORT).show();
            }else if(code.equals("40100")){
                Toast.makeText(this,obj.getString("msg"),Toast.LENGTH_SHORT).show();
            }else if(code.equals("40009")){
                Toast.makeText(this,obj.getString("msg"),Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this,"网络出现错误",Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Closes the dialog for every login outcome, before the area request started by
            // updateDistrictList has answered.
            loadingDialog.cancel();
            btn_confirm.setEnabled(true);
        }
    }

    /**
     * Fetches the area list using the stored token and reports the outcome to the handler: what 0
     * on success, 1 on a non-zero code, a parse error or a network failure.
     */
    protected void updateDistrictList() {
        boolean state=(boolean) SpfUtil.getValue(context, "LoginState", false);
        String url = "https://api.agriservice.example/BFApi/AreasApi/GetAreas";
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access_Token", SpfUtil.getToken(context));
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String result = responseInfo.result;
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getString("code");
                    if (code.equals("0")) {
                        //更新地区数据
                        AreasManager.getInstance().setAreases(result);
                        // Success is only signalled after the response has been stored in
                        // AreasManager.
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread and
     * can touch views and start activities.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    // LoginState is set to true only here, after registration, login and the area
                    // fetch have all succeeded; then MainActivity opens and this screen closes.
                    Toast.makeText(DistrictSelectionActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    //保存账户状态
                    SpfUtil.saveValue(getApplicationContext(),"LoginState", true);
                    loadingDialog.cancel();
                    Intent intent = new Intent(DistrictSelectionActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 1:
                    // When this runs, registration and login have already succeeded, but
                    // LoginState stays unset and the confirm button is enabled again.
                    Toast.makeText(DistrictSelectionActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                    loadingDialog.cancel();
                    btn_confirm.setEnabled(true);
                    break;
            }
        }
    };
}
