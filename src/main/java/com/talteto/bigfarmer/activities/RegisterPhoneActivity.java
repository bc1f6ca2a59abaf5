/*
 * Collects a phone number and an SMS verification code to begin registration. Tapping the get-code
 * view checks the network and the number, starts a 60-second VerCodeTimer that locks the view, and
 * sends getCodeStringRequest; an error code in the reply unlocks the view through inintGetCodeBtn.
 * Tapping next checks both fields, disables the button and sends nextStringRequest; on code "0"
 * PaserJsonToString2 saves the number with SpfUtil and opens RegisterActivity. Both requests are
 * single StringRequest fields that are added to the same Volley queue again on every tap. Their
 * parameters are read from the MobilePhone and code fields when each request is sent.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.ClearEditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterPhoneActivity extends BaseActivity implements
		View.OnClickListener {

	// 手机号
	private String MobilePhone;
	// 发送验证码的时候返回的验证吗
	private String code;
	/**
	 * Created in onCreate; both request fields are added to this one queue.
	 */
	RequestQueue mQueue;
	RegisterPhoneActivity context;

	// 获得控件
	ImageButton mBtnTopBack; // 返回按钮
	TextView mTvTitleText; // 登陆按钮
	TextView mTvTitle; // 标题
	EditText mEtMsgCode; // 验证码
	ClearEditText mEtPhoneNum; // 手机号码
	TextView mTvGetCode; // 获取验证码
	Button mBtnNext; // 下一步按钮
	/**
	 * Stays null until the first valid get-code tap; inintGetCodeBtn does nothing while it is
	 * null.
	 */
	VerCodeTimer mVerCodeTimer;  //获取验证码计时器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_phone);
		context = this;
		mQueue = Volley.newRequestQueue(this);
		getView();
		setListener();
	}

	// 获取控件
	private void getView() {
		mTvTitle = (TextView) findViewById(R.id.top_bar_title);
		mTvTitle.setText("申请账号");

		mTvTitleText = (TextView) findViewById(R.id.top_bar_text);
		mTvTitleText.setText("登录");
		mTvTitleText.setVisibility(View.GONE);

		mBtnTopBack = (ImageButton) findViewById(R.id.top_bar_back);
		mEtMsgCode = (EditText) findViewById(R.id.et_loginCode);
		mEtPhoneNum = (ClearEditText) findViewById(R.id.et_loginPhone);

		mTvGetCode = (TextView) findViewById(R.id.tv_getCode);
		mBtnNext = (Button) findViewById(R.id.btn_next);
	}

	// 设置监听器
	private void setListener() {
		mTvTitleText.setOnClickListener(this);
		mBtnTopBack.setOnClickListener(this);
		mTvGetCode.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		int id = v.getId();
		switch (id) {
		case R.id.tv_getCode:
			getCode();
			// 获取验证码
			break;
		case R.id.btn_next:
			onButtonNext();
			break;
		case R.id.top_bar_back:
			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.top_bar_text:
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}
	
	// 获取验证码
		private void getCode() {
			// When offline, only the toast appears: no timer starts and no request is sent.
			if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
				Toast.makeText(this, "请检查网络状态", Toast.LENGTH_SHORT).show();
			} else {
				MobilePhone = mEtPhoneNum.getText().toString().trim();
				if (TextUtils.isEmpty(MobilePhone)) {
					Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				} else if (!VersionUtil.isPhone(MobilePhone)) {
					Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT)
							.show();
				} else {
					// Example: 60*1000 ms in total with 1*1000 ms ticks makes the timer count from
					// 60 down in steps of 1.
					mVerCodeTimer = new VerCodeTimer(60 * 1000, 1 * 1000);
					mVerCodeTimer.start();
					// Stays unclickable until the timer's onFinish runs or inintGetCodeBtn resets
					// it after an error reply.
					mTvGetCode.setClickable(false);
					mTvGetCode.setTextColor(Color.parseColor("#404040"));
					// getParams runs at send time, so the body carries the MobilePhone value just
					// validated.
					mQueue.add(getCodeStringRequest);
				}
			}
		}

	/**
	 * 下一步
	 */
	private void onButtonNext() {
		try {
			MobilePhone = mEtPhoneNum.getText().toString().trim();
			code = mEtMsgCode.getText().toString().trim();
			if (TextUtils.isEmpty(MobilePhone) || TextUtils.isEmpty(code)) {
				ToastUtil.show(this, "输入不能为空！");
			} else if (MobilePhone.length() != 11) {
				ToastUtil.show(this, "请输入正确的手机号码");
			}  else {
				// Disabled to block a second submit; the response listener, the error listener,
				// PaserJsonToString2's finally or the catch below enable it again.
				mBtnNext.setEnabled(false);
				mQueue.add(nextStringRequest);
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(this, e);
			mBtnNext.setEnabled(true);
		}
	}

	/**
	 * 下一步返回数据处理
	 * 
	 * @param jsonStr
	 */
	private void PaserJsonToString2(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String status = jsonObject.getString("code");
			// Code "0" means success, "40103" shows the server's msg, and any other value shows
			// the generic error.
			if (status.equals("0")) {
				// 成功
				ToastUtil.show(context, "验证成功");
				SpfUtil.saveValue(context, "MobilePhone", MobilePhone);
				IntentStartUtil.startIntent(context, RegisterActivity.class);
				context.finish();

			} else if (status.equals("40103")) {
				
				ToastUtil.show(context, jsonObject.getString("msg"));
				// 失败
			} else {
				ToastUtil.showError(context);
				// 失败
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);
		} finally {
			// Runs on every path, including a JSON parse failure, so the button never stays
			// disabled after a reply.
			mBtnNext.setEnabled(true);
		}
	}

	/**
	 * 验证码返回数据处理
	 * 
	 * @param jsonStr
	 */
	private void PaserJsonToString(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			String status = jsonObject.getString("code");
			if (status.equals("0")) {
				// 成功
				MobilePhone = jsonObject.getString("MobilePhone");
			} else if (status.equals("40101")) {
				ToastUtil.show(this, jsonObject.getString("msg"));
				// Codes 40101 and 40102 are handled alike: the server's msg is shown and the
				// get-code view is unlocked at once.
				inintGetCodeBtn();
			} else if (status.equals("40102")) {
				ToastUtil.show(this, jsonObject.getString("msg"));
				inintGetCodeBtn();
			} else {
				// 失败
				ToastUtil.showError(this);
				inintGetCodeBtn();
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(this, e);
			inintGetCodeBtn();
		}
	}
	private void inintGetCodeBtn() {
		if (mVerCodeTimer != null) {
			// Cancelling stops further onTick and onFinish calls, so the text set here is not
			// overwritten by the countdown.
			mVerCodeTimer.cancel();
			mTvGetCode.setTextColor(Color.parseColor("#00AAFF"));
			mTvGetCode.setText("获取验证码");
			mTvGetCode.setClickable(true);
		}
	}

	/**
	 * 验证码StringRequest
	 */
	StringRequest getCodeStringRequest = new StringRequest(Request.Method.POST,
			"https://api.farmapp.example/BFApi/VerificationApi/SendCode?Access_Token=",
			// 请求成功回调
			new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					PaserJsonToString(s);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					// A network error only reports the exception; the timer keeps running and the
					// view stays locked until the countdown ends.
					ExceptionUtil.handleException(RegisterPhoneActivity.this,
							volleyError);
				}
			}) {
		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			Map<String, String> map = new HashMap<>();
			// SendType "1" is sent by both requests alongside the number.
			map.put("MobilePhone", MobilePhone);
			map.put("SendType", "1");
			return map;
		}
		@Override protected void onFinish() {} // 保留监听器：本请求会再次发送

	};

	/**
	 * 下一步网络请求
	 */
	StringRequest nextStringRequest = new StringRequest(Request.Method.POST,
			"https://api.farmapp.example/BFApi/VerificationApi/CheckPhoneByCode?Access_Token=",
			// 请求成功回调
			new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					System.out.println(s);
					PaserJsonToString2(s);
					mBtnNext.setEnabled(true);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					ExceptionUtil.handleException(context, volleyError);
					mBtnNext.setEnabled(true);
				}
			}) {
		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			Map<String, String> map = new HashMap<>();
			map.put("MobilePhone", MobilePhone);
			map.put("SendCode", code);
			map.put("SendType", "1");
			// The app's version name is sent with the check request only, not with the code
			// request.
			map.put("Version",
					VersionUtil.getVersionName(getApplicationContext()));
			return map;
		}
		@Override protected void onFinish() {} // 保留监听器：本请求会再次发送

	};

	/**
	 * 获取验证码计时器
	 */
	private class VerCodeTimer extends CountDownTimer {
		private int second;
		private int interval;
		private int nowTime;

		/**
		 * @param millisInFuture
		 *            总的时间长度
		 * @param countDownInterval
		 *            时间间隔
		 */
		public VerCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// Example: (60000, 1000) gives second 60, interval 1 and nowTime 60.
			second = (int) (millisInFuture / 1000);
			interval = (int) (countDownInterval / 1000);
			nowTime = second;
			mTvGetCode.setTextColor(Color.parseColor("#404040"));
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The interval is subtracted before the text is shown, so the first tick shows
			// "59秒后重发".
			nowTime -= interval;
			mTvGetCode.setText(nowTime + "秒后重发");
			mTvGetCode.setTextColor(Color.parseColor("#404040"));
		}

		@Override
		public void onFinish() {
			// Restores the colour, shows "重新获取" and makes the view clickable for another request.
			mTvGetCode.setTextColor(Color.parseColor("#00AAFF"));
			mTvGetCode.setText("重新获取");
			mTvGetCode.setClickable(true);
		}
	}
	@Override
    public void onBackPressed() {
		// The back key opens MainActivity and finishes this screen, matching the top-bar back
		// button, instead of simply returning to the previous screen.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
    }

}
