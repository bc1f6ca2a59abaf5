/*
 * Signs a user in with phone number and password, then loads the area list before opening the main
 * screen. onLogin checks connectivity and input format, encrypts the password with DES3, locks the
 * button behind a loading dialog, and enqueues one reusable Volley POST whose parameters are read
 * from fields at send time. A reply code of "0" stores credentials and user info through SpfUtil
 * and starts a second request for areas using the saved token. That request's callback posts
 * message 0 or 1 to a Handler, which either records the login state and moves to MainActivity or
 * reports a network error.
 */
package com.talteto.bigfarmer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.DES3;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.ClearEditText;
import com.talteto.bigfarmer.viewcomponent.LoadingDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private Button logininButton;
	private ImageButton backButton;
	private TextView forgetPwd, registerButton;
	private ClearEditText phoneNumberEdit;
	private EditText pwdEdit;
	private LoadingDialog loadingDialog;
	/**
	 * Set by onLogin before the request is queued. getParams reads them when Volley builds the
	 * body, so they must be assigned first.
	 */
	private String MobilePhone, Password, encryptPassword;
	private Context context;
	private ImageView ivLoginPsw;
	/**
	 * True while the password is masked; onLoginPsw flips it on each tap.
	 */
	private boolean isSeePsw = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getView();
		setListener();
		context = this;
		mQueue = Volley.newRequestQueue(this);

	}

	/**
	 * 获取View
	 */
	private void getView() {
		logininButton = (Button) findViewById(R.id.login_button);
		backButton = (ImageButton) findViewById(R.id.top_bar_back);
		forgetPwd = (TextView) findViewById(R.id.forgetPsw);
		phoneNumberEdit = (ClearEditText) findViewById(R.id.login_phone_number);
		pwdEdit = (EditText) findViewById(R.id.login_pwd);
		registerButton = (TextView) findViewById(R.id.top_bar_text);
		ivLoginPsw = (ImageView) findViewById(R.id.iv_loginPsw);

	}

	private void setListener() {
		backButton.setOnClickListener(this);
		logininButton.setOnClickListener(this);
		forgetPwd.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		ivLoginPsw.setOnClickListener(this);
	}

	/**
	 * Volley delivers responses on the main thread, so these listeners can touch views directly.
	 */
	Response.Listener<String> listener = new Response.Listener<String>() {
		@Override
		public void onResponse(String msg) {
			PaserJsonToString(msg);
		}
	};
	/**
	 * Any network or HTTP failure only closes the dialog and re-enables the button; no message is
	 * shown.
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError msg) {
			loadingDialog.cancel();
			logininButton.setEnabled(true);
		}
	};
	/**
	 * A single request object shared by every login attempt; each tap re-adds this same instance
	 * to the queue.
	 */
	StringRequest stringRequest = new StringRequest(Request.Method.POST,
			"https://api.agriservice.example/BFApi/MemberApi/Login", listener, errorListener) {
		// Called when the request is sent, so it picks up the latest phone number, encrypted
		// password, push registration id and app version.
		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			Map<String, String> map = new HashMap<String, String>();
			map.put("MobilePhone", MobilePhone);
			String registrationID = JPushInterface
					.getRegistrationID(LoginActivity.this);
			map.put("RegistrationID", registrationID);
			map.put("Password", encryptPassword);
			map.put("Version", VersionUtil.getVersionName(getApplicationContext()));
			return map;
		}
		@Override protected void onFinish() {} // 保留监听器：本请求会再次发送
	};
	RequestQueue mQueue;
	/**
	 * Created on the main thread, so messages from the area-list callback are handled there.
	 * Message 0 means the area list was stored; 1 means the area request returned a non-zero code.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:

				Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT)
						.show();

				// LoginState is written only here, after both the login request and the area
				// request have succeeded.
				SpfUtil.saveValue(getApplicationContext(), "LoginState",
						true);
				loadingDialog.cancel();
				Intent intent = new Intent(LoginActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();
				break;
			case 1:
				Toast.makeText(LoginActivity.this, "网络异常，请稍后重试",
						Toast.LENGTH_SHORT).show();
				loadingDialog.cancel();
				logininButton.setEnabled(true);
				break;
			}
		}
	};

	/**
	 * 单击事件处理
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.iv_loginPsw:
			onLoginPsw();
			break;
		case R.id.login_button:
			onLogin();
			break;
		case R.id.forgetPsw:
			onForgetPwd();
			break;
		case R.id.top_bar_back:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.top_bar_text:
			onRegisterTitle();
			break;
		default:
			break;
		}
	}

	/**
	 * 密码可见不可见
	 */
	private void onLoginPsw() {
		// setInputType moves the cursor, so each branch puts it back at the end of the text.
		if (isSeePsw == true) {
			ivLoginPsw.setImageResource(R.drawable.pswicon_true);
			isSeePsw = false;
			pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			pwdEdit.setSelection(pwdEdit.length());
		} else {
			ivLoginPsw.setImageResource(R.drawable.pswicon_false);
			isSeePsw = true;
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
			| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			pwdEdit.setSelection(pwdEdit.length());
		}

	}

	/**
	 * 登录
	 */
	private void onLogin() {
		// Checks run in order and stop at the first failure: connectivity, then both fields
		// non-empty, then phone format, then password format, each with its own toast.
		if (!NetworkUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "请查看网络状态", Toast.LENGTH_SHORT).show();
		} else {
			MobilePhone = phoneNumberEdit.getText().toString();
			Password = pwdEdit.getText().toString();
			if (TextUtils.isEmpty(MobilePhone) || TextUtils.isEmpty(Password)) {
				Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
			} else if (!VersionUtil.isPhone(MobilePhone)) {
				Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT)
						.show();
			} else if (!VersionUtil.isPswOk(Password)) {
				Toast.makeText(this, "密码格式错误", Toast.LENGTH_SHORT).show();
			} else {

				// If encryption throws here, the error is reported through ExceptionUtil and the
				// flow continues. The second attempt below decides whether the request is actually
				// sent.
				try {
					DES3 des3 = new DES3();
					encryptPassword = des3.encrypt(Password);
				} catch (Exception e) {
					ExceptionUtil.handleException(getApplicationContext(), e);
				}
				/**
				 * 取消输入法
				 */
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(),
							0);
				}
				// The button stays disabled until a reply, an error or an exception path
				// re-enables it, so a second tap cannot queue the request while one is pending.
				logininButton.setEnabled(false);
				loadingDialog = new LoadingDialog(this, "正在登录...");
				loadingDialog.show();
				try {
					DES3 des3 = new DES3();
					encryptPassword = des3.encrypt(Password);
					mQueue.add(stringRequest);
				} catch (Exception e) {
					loadingDialog.cancel();
					logininButton.setEnabled(true);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 忘记密码跳转
	 */
	private void onForgetPwd() {
		Intent intent = new Intent(this, ForgetPasswordActivity.class);
		startActivity(intent);
	}

	/**
	 * 注册跳转
	 */
	private void onRegisterTitle() {
		Intent intent = new Intent(this, RegisterPhoneActivity.class);
		startActivity(intent);
	}

	private void PaserJsonToString(String msg) {
		try {
			JSONObject obj = new JSONObject(msg);
			String code = obj.getString("code");
			// Code "0" saves the phone, encrypted password and server fields, then chains to
			// updateDistrictList. Codes 40101, 40100 and 40009 show the server's msg text, and any
			// other code shows a generic error.
			if (code.equals("0")) {
				
				SpfUtil.saveValue(getApplicationContext(), "isShowPlant", true);
				SpfUtil.saveValue(getApplicationContext(),
						"MobilePhone", MobilePhone);
				SpfUtil.saveValue(getApplicationContext(), "encryptPassword", encryptPassword);
				
				SpfUtil.saveValue(getApplicationContext(), "ForumTopicsType", obj.getString("ForumTopicsType"));
				logininButton.setEnabled(false);
				SpfUtil.saveUserInfo(getApplicationContext(), obj);
				updateDistrictList();
			} else if (code.equals("40101")) {
				Toast.makeText(this, obj.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			} else if (code.equals("40100")) {
				Toast.makeText(this, obj.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			} else if (code.equals("40009")) {
				Toast.makeText(this, obj.getString("msg"), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(this, "网络出现错误", Toast.LENGTH_SHORT).show();

			}

		} catch (Exception e) {
			e.printStackTrace();

			logininButton.setEnabled(true);
		} finally {
			// Runs on every path, so the dialog closes as soon as the login reply is parsed, even
			// while the area request is still pending.
			loadingDialog.cancel();
			logininButton.setEnabled(true);
		}
	}

	protected void updateDistrictList() {
		boolean isLogin = (Boolean) SpfUtil.getValue(context, "LoginState", false);

		String url = "https://api.agriservice.example/BFApi/AreasApi/GetAreas";
		Map<String, String> params = new HashMap<String, String>();
		// Uses the token stored through SpfUtil; on the success path this runs right after
		// saveUserInfo.
		params.put("Access_Token", SpfUtil.getToken(context));
		RequestParams requestParams = HttpUtil.requestPostParams(params);
		
		HttpUtil.PostHttpRequest(url, requestParams, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				try {
					String content = responseInfo.result;
					JSONObject obj = new JSONObject(content);
					String code = obj.getString("code");
					if (code.equals("0")) {
						// The raw reply text is handed to AreasManager before the handler
						// completes the login.
						AreasManager.getInstance().setAreases(content);
						handler.sendEmptyMessage(0);

					} else {

						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					// Parse failures here, and HTTP failures below, only show a toast. Neither
					// sends a handler message, so the user stays on this screen.
					Toast.makeText(LoginActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(LoginActivity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
		
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
