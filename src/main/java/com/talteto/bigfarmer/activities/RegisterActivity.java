/*
 * Drives new-account sign-up. The form collects a name, a password typed twice, an optional
 * 11-character referral code and a role picked by tapping one of two icons. The register button
 * validates these in a fixed order before acting. For the farmer role it encrypts the password
 * with DES3, reads the phone number already stored in SpfUtil under "MobilePhone", and chains
 * three POST requests (register, then login, then area list), each started from the previous one's
 * success parse. For the service-provider role it passes the same values to
 * DistrictSelectionActivity instead of posting. The fields name, phone and encryptPassword carry
 * values from the click handler into these callbacks, and the final area-list result reaches the
 * UI through the handler.
 */
package com.talteto.bigfarmer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.DES3;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.ClearEditText;
import com.talteto.bigfarmer.viewcomponent.LoadingDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionThreeDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册页面
 */
public class RegisterActivity extends BaseActivity {
	
	/**
	 * Set to this in onCreate before setView runs, so listeners and callbacks can use it as a
	 * Context; it is null until then.
	 */
	private RegisterActivity context;
	private ClearEditText etCurrentName;
	private EditText etFirstPsw;
	private EditText etVerifyPsw;
	private Button btnRegister;
	private ImageView ivRegisterPsw;
	private ImageView ivRegisterAgainPsw;
	private LinearLayout llRegisterPsw;
	private LinearLayout llRegisterAgainPsw;
	/**
	 * Both flags start true, matching the masked password fields; each eye-icon tap flips its flag
	 * and swaps the input type, keeping flag and field in step.
	 */
	private boolean isSeeFirstPsw = true;
	private boolean isSeeAgainPsw = true;
	private TextView tvRegisterAgreement;
	private ImageButton ivBack;
	private TextView mTv_title;
	private ImageView ivXieYiIconUn;
	private ImageView ivXieYiIconShow;
	private TextView tvReadAndAccept;
	private ImageView user;
	private ImageView server;
	private ImageView user_indicator;
	private ImageView server_indicator;
	/**
	 * Role codes held in state; NON_SELECTED blocks registration until one of the two role icons
	 * is tapped, which sets state to FARMER_SELECTED or MERCHANT_SELECTED.
	 */
	private final int FARMER_SELECTED = 1;
	private final int MERCHANT_SELECTED = 2;
	private final int NON_SELECTED = 0;
	private int state = NON_SELECTED;
	private ClearEditText etPromotionCode;
	/**
	 * againPassword, name and phone are written by the register click and read later by the
	 * request callbacks and intent extras.
	 */
	private String againPassword;
	/**
	 * DES3 output of againPassword, reused as the Password field of both the register and login
	 * requests and saved to SpfUtil on success.
	 */
	private String encryptPassword;
	private String phone;
	private String name;
	private TextView tvRegisterLogin;
	/**
	 * Created only in the farmer branch of the register click, so every callback that cancels it
	 * relies on that branch having run first.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Receives the outcome of updateDistrictList, the last step of the register, login and area
	 * chain; message 0 means success and 1 means any failure.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
	        	Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
	        	// LoginState is set only here, after the area list is stored, so the user counts
	        	// as logged in only when all three requests succeeded.
	        	SpfUtil.saveValue(getApplicationContext(), "LoginState", true);
	    		loadingDialog.cancel();
	    		Intent intent =new Intent(RegisterActivity.this,MainActivity.class);
	    		startActivity(intent);
	    		// Finishing removes the register screen, so pressing back from MainActivity does
	    		// not return to it.
	    		finish();
			break;
			case 1:
				Toast.makeText(RegisterActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
				loadingDialog.cancel();
				// Re-enables the button that the farmer branch disabled, letting the user try
				// again.
				btnRegister.setEnabled(true);
			break;

			default:
			break;
			}
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Errors from view lookup or listener wiring go to ExceptionUtil instead of escaping
		// onCreate.
		try{
			context = this;
			setView();
			setListener();
		}catch(Exception e){
			ExceptionUtil.handleException(context, e);
		}
		
	}
	
	/**
	 * Binds every widget from activity_register; setListener dereferences these fields, so it must
	 * run after this.
	 */
	private void setView() {
		ivBack = (ImageButton) findViewById(R.id.top_bar_back);
		mTv_title = (TextView) findViewById(R.id.top_bar_title);
		mTv_title.setText("申请账号");
		etCurrentName = (ClearEditText) findViewById(R.id.et_currentName);
		etFirstPsw = (EditText) findViewById(R.id.et_firstpsw);
		etVerifyPsw = (EditText) findViewById(R.id.et_verifypws);
		btnRegister = (Button) findViewById(R.id.btn_register);
		ivRegisterPsw = (ImageView) findViewById(R.id.iv_registerPsw);
		ivRegisterAgainPsw = (ImageView) findViewById(R.id.iv_registerAgainPsw);
		llRegisterPsw = (LinearLayout) findViewById(R.id.ll_registerPsw);
		llRegisterAgainPsw = (LinearLayout) findViewById(R.id.ll_registerAgainRegister);
		tvRegisterAgreement = (TextView) findViewById(R.id.tv_registerAgreement);
		ivXieYiIconUn = (ImageView) findViewById(R.id.iv_register_xieyiIconUn);
		ivXieYiIconShow = (ImageView) findViewById(R.id.iv_register_xieyiIconShow);
		tvReadAndAccept = (TextView) findViewById(R.id.tv_readAndAccept);
		user = (ImageView) findViewById(R.id.user_icon);
		server = (ImageView) findViewById(R.id.serviceprovider_icon);
		user_indicator = (ImageView) findViewById(R.id.user_icon_indicator);
		server_indicator = (ImageView) findViewById(R.id.serviceprovider_icon_indicator);
		etPromotionCode = (ClearEditText) findViewById(R.id.et_promotioncode);
	}

	private void setListener() {
		
		// Tapping the accept text toggles which of the two agreement icons is visible; the
		// visibility of ivXieYiIconShow is the only record of agreement and is checked by the
		// register click.
		tvReadAndAccept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ivXieYiIconShow.getVisibility()==View.GONE){
					ivXieYiIconShow.setVisibility(View.VISIBLE);
					ivXieYiIconUn.setVisibility(View.GONE);
				}else{
					ivXieYiIconShow.setVisibility(View.GONE);
					ivXieYiIconUn.setVisibility(View.VISIBLE);
				}
			}
		});
		
		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				context.finish();
			}
		});

		btnRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// The network check comes before any field is read, so an offline tap only
					// shows a toast.
					if(!NetworkUtil.isNetworkConnected(context)) {
						ToastUtil.show(context, "请查看网络状态~");
					}else{
						name = etCurrentName.getText().toString().trim();
						String firstPassword = etFirstPsw.getText().toString().trim();
						againPassword = etVerifyPsw.getText().toString().trim();
						String promotioncode =etPromotionCode.getText().toString().trim();

						// Checks run in order and stop at the first failure: empty fields, name
						// over 6 characters, special characters in the name, password format
						// (tested on the second entry), mismatch, no role, agreement not accepted,
						// then referral code length. Each tap shows at most one toast.
						if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(firstPassword) && !TextUtils.isEmpty(againPassword)) {
							if (name.length() > 6) {   //姓名长度验证
								ToastUtil.show(context, "用户名不能大于6位~");
							}else if(VersionUtil.isSpecialCode(name)){
								ToastUtil.show(context, "用户名输入不能有敏感字符~");
							}else if (!VersionUtil.isPswOk(againPassword)) {              //密码验证
								ToastUtil.show(context, "密码的格式错误~");
							}else if (!firstPassword.equals(againPassword)) {  //密码验证
								ToastUtil.show(context, "两次密码不一致~");
							}else if (state== NON_SELECTED){
								ToastUtil.show(context, "请选择您的登陆身份~");
							}else if(ivXieYiIconShow.getVisibility()==View.GONE){
								ToastUtil.show(context, "请先阅读《植保服务平台协议》");
							}else if(promotioncode.length()!=0&&promotioncode.length()!=11){
								ToastUtil.show(context, "请检查您的推荐码");
							}else{
								// peekDecorView can return null before the window has a decor
								// view, so the keyboard is hidden only when a view exists.
								View view = context.getWindow().peekDecorView();
								if (view != null) {
									InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
									inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
								}
								DES3 des3 = new DES3();
								encryptPassword = des3.encrypt(againPassword);
								// The phone number is not typed on this screen; it must already be
								// stored under MobilePhone, and the empty-string default is passed
								// on unchanged if it is absent.
								phone = (String) SpfUtil.getValue(context, "MobilePhone", "");
								if(state == FARMER_SELECTED){
									loadingDialog = new LoadingDialog(RegisterActivity.this, "注册中...");
									loadingDialog.show();
									// The button is disabled once the request is queued, so
									// repeated taps cannot send a second register request while
									// the chain runs.
									registerToService(name, encryptPassword, phone,promotioncode);
									btnRegister.setEnabled(false);
								}else if(state == MERCHANT_SELECTED){
									// Service-provider sign-up does not post here. The plain and
									// encrypted passwords, name, phone and referral code go as
									// extras to DistrictSelectionActivity, and this activity stays
									// open with the button enabled.
									Intent intent = new Intent(context, DistrictSelectionActivity.class);
									intent.putExtra("name", name);
									intent.putExtra("encryptPassword", encryptPassword);
									intent.putExtra("phone", phone);
									intent.putExtra("promotioncode", promotioncode);
									intent.putExtra("password", againPassword);
									startActivity(intent);

								}
								
							}
						}else{
							ToastUtil.show(context, "姓名或密码不能为空~");
						}
					}
				}catch(Exception e){
					ExceptionUtil.handleException(context, e);
				}
				
			}
		});
		
		// Each password row's background follows its field's focus, switching between the
		// activated and hint drawables.
		etFirstPsw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					llRegisterPsw.setBackgroundResource(R.drawable.textfield_activated);
				} else {
					llRegisterPsw.setBackgroundResource(R.drawable.textfield_hint);
				}
			}
		});

		etVerifyPsw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					llRegisterAgainPsw.setBackgroundResource(R.drawable.textfield_activated);
				} else {
					llRegisterAgainPsw.setBackgroundResource(R.drawable.textfield_hint);
				}
			}
		});

		// Changing the input type moves the cursor, so setSelection puts it back at the end of the
		// text after each toggle.
		ivRegisterPsw.setOnClickListener(new OnClickListener() {  //第一次密码的小眼睛

			@Override
			public void onClick(View v) {
				if(isSeeFirstPsw) {
					ivRegisterPsw.setImageResource(R.drawable.pswicon_true);
					isSeeFirstPsw = false;
					etFirstPsw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					etFirstPsw.setSelection(etFirstPsw.length());
				} else {
					ivRegisterPsw.setImageResource(R.drawable.pswicon_false);
					isSeeFirstPsw = true;
					etFirstPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					etFirstPsw.setSelection(etFirstPsw.length());
				}
			}
		});
		
		ivRegisterAgainPsw.setOnClickListener(new OnClickListener() {  //再次密码的小眼睛

			@Override
			public void onClick(View v) {
				if(isSeeAgainPsw) {
					ivRegisterAgainPsw.setImageResource(R.drawable.pswicon_true);
					isSeeAgainPsw = false;
					etVerifyPsw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					etVerifyPsw.setSelection(etVerifyPsw.length());
				} else {
					ivRegisterAgainPsw.setImageResource(R.drawable.pswicon_false);
					isSeeAgainPsw = true;
					etVerifyPsw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					etVerifyPsw.setSelection(etVerifyPsw.length());
				}
			}
		});
		
		tvRegisterAgreement.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				IntentStartUtil.startIntent(context, RegisterAgreement.class);	
			}
		});

		// Tapping either agreement icon directly has the same effect as tapping the accept text.
		ivXieYiIconUn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivXieYiIconShow.setVisibility(View.VISIBLE);
				ivXieYiIconUn.setVisibility(View.GONE);
			}
		});
		ivXieYiIconShow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivXieYiIconShow.setVisibility(View.GONE);
				ivXieYiIconUn.setVisibility(View.VISIBLE);
			}
		});
		
		// Choosing the farmer role shows the referral field, and choosing the service-provider
		// role hides it. Any text already typed stays in the field and is still read and checked
		// by the register click.
		user.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				user_indicator.setVisibility(View.VISIBLE);
				server_indicator.setVisibility(View.GONE);
				state = FARMER_SELECTED;
				etPromotionCode.setVisibility(View.VISIBLE);
			}
		});
		
		server.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				user_indicator.setVisibility(View.GONE);
				server_indicator.setVisibility(View.VISIBLE);
				state = MERCHANT_SELECTED;
				etPromotionCode.setVisibility(View.GONE);
			}
		});
	
	}
	
	/**
	 * 注册新用户
	 */
	private void registerToService(String name, String password, String phone,String promotioncode) {

		// The password argument is the DES3 value. MemberExpertTypeCode follows state, and
		// ByRecommend is sent only for the farmer role, possibly as an empty string.
		String url = "https://api.farmplatform.example/BFApi/MemberApi/Register";
		Map<String,String> map =new HashMap<>();
			map.put("MobilePhone", phone);
			map.put("Name", name);
			map.put("Password", password);
			map.put("Version", VersionUtil.getVersionName(context));
			if(state==FARMER_SELECTED) {
				map.put("MemberExpertTypeCode", "Farmer");
				map.put("ByRecommend",promotioncode);
			}else if(state==MERCHANT_SELECTED) {
				map.put("MemberExpertTypeCode", "Service");
			}
		RequestParams params =HttpUtil.requestPostParams(map);
		// On success the response body goes to PaserJsonToString; on HTTP failure the dialog is
		// dismissed and the button re-enabled.
		HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try{
					String json = arg0.result;
					PaserJsonToString(json);
				}catch (Exception e) {
					ExceptionUtil.handleException(context, e);
					// PaserJsonToString catches its own parse errors, so this catch only sees what
					// escapes it.
					btnRegister.setEnabled(true);
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				ToastUtil.showError(context);
				loadingDialog.cancel();
				btnRegister.setEnabled(true);
			}
		});
	}
	
	/**
	 * Reads code from the register response. Only "0" continues to login, and the dialog stays
	 * open in that case because the login and area steps still show it. The three listed non-zero
	 * codes show the server's msg text, and any other code shows a generic error.
	 */
	private void PaserJsonToString(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			String code = obj.getString("code");
			if (!code.equals("0")) loadingDialog.cancel();
			if (code.equals("0")) {
				// Credentials and user info are saved before login starts, so they remain stored
				// even if a later step fails.
				SpfUtil.saveValue(context, "encryptPassword", encryptPassword);
				SpfUtil.saveUserInfo(context, obj);
				SpfUtil.saveValue(context, "isShowPlant", true);
				String value = (String)SpfUtil.getValue(context, "MemberExpertTypeCode", "");
				MobclickAgent.onEvent(context, EventID.REGISTER);
				login();
			} else if (code.equals("40101")) {
				ToastUtil.show(context, obj.getString("msg"));
			} else if (code.equals("40100")) {
				ToastUtil.show(context, obj.getString("msg"));
			} else if (code.equals("40102")) {
				ToastUtil.show(context, obj.getString("msg"));
			} else {
				ToastUtil.showError(context);
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);
			loadingDialog.cancel();
		}finally{
			// The finally re-enables the button on every path, including code "0" while the login
			// request is still pending.
			btnRegister.setEnabled(true);
		}
	}
	/**
	 * 登录功能
	 */
	private void login(){
		// Logs in with the phone and encrypted password just registered, and also sends this
		// device's JPush registration ID.
		String url ="https://api.farmplatform.example/BFApi/MemberApi/Login";
		Map<String,String>map =new HashMap<>();
		map.put("MobilePhone",phone);
		String registrationID = JPushInterface.getRegistrationID(this);
		map.put("RegistrationID", registrationID);
		map.put("Password",encryptPassword);
		map.put("Version", VersionUtil.getVersionName(getApplicationContext()));
		RequestParams params =HttpUtil.requestPostParams(map);
		HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try{
					String json = arg0.result;
					PaserLoginJsonToString(json);
				}catch (Exception e) {
					ExceptionUtil.handleException(context, e);
					btnRegister.setEnabled(true);
				}
			}
			@Override
			public void onFailure(HttpException arg0, String arg1) {
				ToastUtil.showError(context);
				loadingDialog.cancel();
				btnRegister.setEnabled(true);
			}
		});
	}

	/**
	 * 登录成功后，保存用户信息
	 * @param json 用户信息json字符串
	 */
	private void PaserLoginJsonToString(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// On code "0" it saves phone, password, ForumTopicsType and user info, then starts the
			// area request. If ForumTopicsType is missing, getString throws and control lands in
			// the catch.
			String code = obj.getString("code");
			if (code.equals("0")) {
				SpfUtil.saveValue(getApplicationContext(), "isShowPlant", true);
				SpfUtil.saveValue(getApplicationContext(), "MobilePhone", phone);
				SpfUtil.saveValue(getApplicationContext(), "encryptPassword", encryptPassword);
				SpfUtil.saveValue(getApplicationContext(), "ForumTopicsType", obj.getString("ForumTopicsType"));
				SpfUtil.saveUserInfo(getApplicationContext(), obj);
				updateDistrictList();
			} else if (code.equals("40101")) {
				Toast.makeText(RegisterActivity.this, obj.getString("msg"), Toast.LENGTH_SHORT).show();
			} else if (code.equals("40100")) {
				Toast.makeText(RegisterActivity.this, obj.getString("msg"), Toast.LENGTH_SHORT).show();
			} else if(code.equals("40009")){
				Toast.makeText(RegisterActivity.this, obj.getString("msg"), Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(RegisterActivity.this, "网络出现错误", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The finally cancels the dialog on every path, so on success it closes before the
			// area request answers and before the handler cancels it again.
			loadingDialog.cancel();
			btnRegister.setEnabled(true);
		}
	}

	protected void updateDistrictList() {
		final boolean loginstate = (boolean) SpfUtil.getValue(context, "LoginState", false);
			String url = "https://api.farmplatform.example/BFApi/AreasApi/GetAreas";
			Map<String,String> map =new HashMap<>();
			// The area request is authorized with the token returned by SpfUtil.getToken, so it
			// runs only after PaserLoginJsonToString has saved the login response.
			map.put("Access_Token", SpfUtil.getToken(context));
			RequestParams params =HttpUtil.requestPostParams(map);
			HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						String result=responseInfo.result;
						JSONObject jsonObject=new JSONObject(result);
						String code = jsonObject.getString("code");
						if(code.equals("0")) {
							// Stores the full raw response string in the AreasManager singleton
							// before signalling success.
							AreasManager.getInstance().setAreases(result);
							// Outcomes are posted to the handler, so the toast, navigation and
							// dialog work in handleMessage run on the thread that created the
							// handler.
							handler.sendEmptyMessage(0);
						}else{
							handler.sendEmptyMessage(1);
						}
					}catch (Exception e){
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
	 * 提示注册服务商需要认证的对话框
	 */
	private void showDialogToView() {
		// Offers to verify now, which opens MerchantMyCertificateActivity, or later, which opens
		// MainActivity; either choice finishes this activity.
		final SelectionThreeDialog dialog = new SelectionThreeDialog(context,"注册服务商需要您进行认证。","立即认证","稍后认证");
		dialog.show();
		dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {

			@Override
			public void onConfirm(String result) {
				startActivity(new Intent(RegisterActivity.this, MerchantMyCertificateActivity.class));
				context.finish();
			}
		});
		dialog.setOnCancleListener(new BaseDialog.OnCancleListener() {

			@Override
			public void onCancle(String result) {
				IntentStartUtil.startIntent(context, MainActivity.class);
				context.finish();
			}
		});
	}
	
	/**
	 * 设置窗口透明度
	 * @param number 透明度
	 */
	private void  setBackgroudColorDark(float number){
		// Sets the window's alpha; for example 0.5f makes the whole window half transparent and 1f
		// makes it opaque again.
		WindowManager.LayoutParams  lp =getWindow().getAttributes();
		lp.alpha = number;
		getWindow().setAttributes(lp);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity directly; returning false reports the key event as
		// not consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			context.finish();
		}
		return false;
	}
}
