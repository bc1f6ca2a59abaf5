/*
 * Lets the user change their phone number in two steps. The get-code button checks the new number,
 * starts a 60-second countdown on itself and asks the send-code endpoint to text a code. The save
 * button then posts the number and the code to the check endpoint; on "0" it stores the returned
 * user info and shows a dialog that opens MainActivity. A "40004" reply to either request starts a
 * token refresh tagged "UpdatePhoneActivity" or "UpdatePhoneActivity2"; the receiver turns these
 * tags into handler messages UPDATETOKKENOK and 1001, which run the matching request again.
 * EventBus network events show or hide a top banner.
 */
package com.talteto.bigfarmer.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.Constants;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.NetChangeReceiver;
import com.talteto.bigfarmer.utils.NetEvent;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdatePhoneActivity extends BaseActivity {
	private UpdatePhoneActivity context;
	private TextView tvUpdatePhoneCancel;
	private TextView tvUpdateSave;
	private TextView tvTitle;
	private EditText etUpdatePhone;
	private EditText etUpdatePhoneCode;
	private TextView tvGetCode;
	private LinearLayout	llTopPhotoPopular;
	private NetChangeReceiver mReceiver;//网络状态监听
	/**
	 * The number is shared by the get-code click, the save flow and the retry handler; a
	 * successful send-code reply overwrites it with the server's "MobilePhone" value.
	 */
	private String MobilePhone;
	private String mobilePhoneCode;
	/**
	 * A new timer is created on each get-code tap; inintGetCodeBtn cancels it, so it runs only
	 * from the send-code callbacks, which start after the timer exists.
	 */
	private VerCodeTimer mVerCodeTimer; // 验证码计时器
	private UpdateTokenReceiver_updatePhone myReceiver;//自动刷新access_Token
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatephone);
		
		try {
			this.context = this;
			setView();
			setListener();
			initReceive();
			EventBus.getDefault().register(this);
		} catch (Exception e) {
			ExceptionUtil.handleException(context,e);
		}
			
	}

	
	private void setView(){
		tvUpdateSave = (TextView) findViewById(R.id.top_bar_save);
		tvUpdatePhoneCancel = (TextView) findViewById(R.id.top_bar_cancel);
		tvTitle = (TextView) findViewById(R.id.top_bar_title);
		tvTitle.setText("修改手机号码");
		
		etUpdatePhone = (EditText) findViewById(R.id.et_updatePhone);
		etUpdatePhoneCode = (EditText) findViewById(R.id.et_updatePhone_code);
		tvGetCode = (TextView) findViewById(R.id.tv_updatePhone_getCode);
		llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);		
	}
	
	private void setListener(){
		tvUpdatePhoneCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.finish();
			}
		});	
		
		tvGetCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Checks run in order: network connected, field not empty, exactly 11
					// characters, and different from the stored number; for example a 10-digit
					// entry stops at the length check.
					if (!NetworkUtil.isNetworkConnected(context)) {
						ToastUtil.show(context, "请查看网络状态~");
						return;
					}
					MobilePhone = etUpdatePhone.getText().toString().trim();
										
					if (TextUtils.isEmpty(MobilePhone)) {
						ToastUtil.show(context, "输入不能为空！");
						return;
					}else if(MobilePhone.length() != 11){
						ToastUtil.show(context, "请输入正确的手机号码");
						return;
					}
					// Defaults to "" when nothing is stored, so equals always has a non-null
					// receiver.
					String olderPhone = (String) SpfUtil.getValue(context, "MobilePhone", "");
					if(olderPhone.equals(MobilePhone)){
						ToastUtil.show(context, "不能填写当前手机号");
						return;
					}
					// 60000 ms in steps of 1000 ms gives a 60-second countdown. The timer starts
					// and the button becomes unclickable before the request is sent, so each
					// failure path calls inintGetCodeBtn to undo both.
					mVerCodeTimer = new VerCodeTimer(60000, 1000);
					mVerCodeTimer.start();
					tvGetCode.setClickable(false);

					getCodeToservice(MobilePhone);
				} catch (Exception e) {
					ExceptionUtil.handleException(context,e);
				}
			}
		});
		
		tvUpdateSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					saveDataToService();
				} catch (Exception e) {
					ExceptionUtil.handleException(context,e);
				}
			}
		});
	}
    
	/**验证 MobilePhone SendCode SendType */
	private void saveDataToService(){
		
		if (!NetworkUtil.isNetworkConnected(context)) {
			ToastUtil.show(context, "请查看网络状态~");
			return;
		}
		MobilePhone = etUpdatePhone.getText().toString().trim();
		mobilePhoneCode = etUpdatePhoneCode.getText().toString().trim();
		// Both fields are required, and the number must also pass VersionUtil.isPhone before
		// anything is sent.
		if (TextUtils.isEmpty(MobilePhone) || TextUtils.isEmpty(mobilePhoneCode)) {
			ToastUtil.show(context, "输入不能为空！");
			return;
		}
		if(!VersionUtil.isPhone(MobilePhone)){
			ToastUtil.show(context, "请输入正确的手机号码");
			return;
		}
		// Disabled to block duplicate checks; it is enabled again on every reply branch except
		// "40004", which waits for the retry, and "40001".
		tvUpdateSave.setEnabled(false);
		String url = "https://api.farmservice.example/BFApi/VerificationApi/CheckPhoneByCode?Access_Token=";
		Map<String, String> map = new HashMap<String, String>();
		map.put("MobilePhone", MobilePhone);
		map.put("SendCode", mobilePhoneCode);
		// Uses the same SendType "3" as the send-code request.
		map.put("SendType", "3");
		map.put("Version", VersionUtil.getVersionName(context));
		
		RequestParams params = HttpUtil.requestPostParams(map);
		
		HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					String json = responseInfo.result;
					PaserJsonToString2(json);
				} catch (Exception e) {
					ExceptionUtil.handleException(context,e);
					tvUpdateSave.setEnabled(true);
				}
			}
			
			@Override
			public void onFailure(HttpException exception, String msg) {
				ToastUtil.showError(context);
				tvUpdateSave.setEnabled(true);
			}
		});
		
	}

	//获取短信验证码
	private void getCodeToservice(String MobilePhone) {
		// The token goes into the URL query string of the send-code request, while the number,
		// SendType and version go in the POST body.
		String accessToken = SpfUtil.getToken(context);
		String url = "https://api.farmservice.example/BFApi/VerificationApi/SendCode?Access_Token="+accessToken;  //短信验证码
		Map<String, String> map = new HashMap<String, String>();
		map.put("MobilePhone", MobilePhone);
		map.put("SendType", "3");
		map.put("Version", VersionUtil.getVersionName(context));
		
		RequestParams params = HttpUtil.requestPostParams(map);
		
		HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					String json = responseInfo.result;
					PaserJsonToString(json);
				} catch (Exception e) {
					ExceptionUtil.handleException(context,e);
					inintGetCodeBtn();
				}
			}
			
			@Override
			public void onFailure(HttpException exception, String msg) {
				ToastUtil.showError(context);
				inintGetCodeBtn();
			}
		});
		
	}

	//解析获取验证码的返回结果，保存 MobilePhone（验证码由服务器核对）
	private void PaserJsonToString(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			String code = obj.getString("code");
			// On "0" the countdown keeps running and only MobilePhone is updated. "40101" and
			// "40102" show the server's msg and reset the button. "40004" keeps the countdown
			// running while the refresh is pending, and "40001" shows the single dialog without
			// resetting the button.
			if (code.equals("0")) {	
			    MobilePhone = obj.getString("MobilePhone");
			}else if (code.equals("40101")) {
				ToastUtil.show(context, obj.getString("msg"));
				inintGetCodeBtn();
			}else if (code.equals("40102")) {
				ToastUtil.show(context, obj.getString("msg"));
				inintGetCodeBtn();
			}else if(code.equals("40004")){	
				// This tag marks the send-code retry; the receiver maps it to UPDATETOKKENOK.
				UpdateToken.updateToken(context, "UpdatePhoneActivity");
			}else if (code.equals("40001")) {
				DialogUtil.showSingleDialog(context);
			}else {
				ToastUtil.showError(context);
				inintGetCodeBtn();
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(context,e);
			inintGetCodeBtn();
		}
	}
	
	/**解析验证手机号的返回结果*/
	private void PaserJsonToString2(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			String code = obj.getString("code");
			if (code.equals("0")) {
				ToastUtil.show(context, "验证成功");
				SpfUtil.saveUserInfo(context, obj);
				//显示对话框 
				showDialogToView();
				
				// Save is enabled again after the dialog is shown, so a further tap before leaving
				// would send the check again.
				tvUpdateSave.setEnabled(true);
			}else if(code.equals("40103")) {
				ToastUtil.show(context, obj.getString("msg"));
				tvUpdateSave.setEnabled(true);
			}else if(code.equals("40004")){	
				// This tag marks the check-request retry and is kept separate from the send-code
				// tag, so the receiver can route it to message 1001.
				UpdateToken.updateToken(context, "UpdatePhoneActivity2");
			}else if (code.equals("40001")) {
				DialogUtil.showSingleDialog(context);
			}else {
				ToastUtil.showError(context);
				tvUpdateSave.setEnabled(true);
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(context,e);
			tvUpdateSave.setEnabled(true);
		}  
	}
	
	// 获取验证码初始化
	private void inintGetCodeBtn() {
		// Cancelling stops the timer before onFinish can run, so this method itself resets the
		// colour and clickability; the label differs from the one onFinish sets.
		mVerCodeTimer.cancel(); //终止定时器
		tvGetCode.setTextColor(Color.parseColor("#00AAFF"));
		tvGetCode.setText("获取验证码");
		tvGetCode.setClickable(true);
	}
	
    //获取验证码的计时器
	@SuppressLint("ResourceAsColor")
	private class VerCodeTimer extends CountDownTimer {
		private int seconds; //秒
		private int nowTime;  //现在时间
		private int interval; //间隔

		public VerCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// For (60000, 1000), seconds is 60, interval is 1 and nowTime starts at 60; each
			// onTick subtracts interval, so the first label reads 59. The label counts ticks and
			// ignores millisUntilFinished.
			seconds = (int) (millisInFuture / 1000);
			interval = (int) (countDownInterval / 1000);
			nowTime = seconds;
			// The waiting colour is applied when the timer is built, that is, when each countdown
			// starts.
			tvGetCode.setTextColor(getResources().getColor(R.color.edittextcolor));
		}

		public void onTick(long millisUntilFinished) {
			nowTime = nowTime - interval;
			tvGetCode.setText(nowTime + "秒后重发");
		}

		public void onFinish() {
			tvGetCode.setTextColor(Color.parseColor("#00AAFF"));
			tvGetCode.setText("重新获取");
			tvGetCode.setClickable(true);
		}

	}

	/**判断网络状态 -- 网络连接不可用*/
	public void onEventMainThread(NetEvent event) {
		setNetState(event.isNet());
	}
	
	/**
	 * The receivers from initReceive and the EventBus subscription are removed before
	 * super.onDestroy runs.
	 */
	protected void onDestroy() {
		this.unregisterReceiver(mReceiver);
		this.unregisterReceiver(myReceiver);
		EventBus.getDefault().unregister(this);																	
		super.onDestroy();
	};
	
	/**
	 * The banner is shown when netState is false and hidden when it is true; the null check covers
	 * events that arrive before setView has run.
	 */
	public void setNetState(boolean netState) {
		if (llTopPhotoPopular != null) {
			llTopPhotoPopular.setVisibility(netState ? View.GONE :View.VISIBLE);
		}
	}
	
	/**注册网络状态监听和token更新广播*/
	private void initReceive(){
		//创建BroadcastReceiver
		mReceiver = new NetChangeReceiver();
		//创建IntentFilter
		IntentFilter mFilter = new IntentFilter();
		//添加要过滤的action
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		//注册监听网络状态
		registerReceiver(mReceiver, mFilter);
		
		// 自动更新token，并重新获取数据
		myReceiver = new UpdateTokenReceiver_updatePhone();
		// Listens for the "action_updatetoken" broadcast; the receiver below filters it by tag.
		context.registerReceiver(myReceiver, new IntentFilter("action_updatetoken"));
		
	}
	
	/**接收到广播后做的事情*/
	private class UpdateTokenReceiver_updatePhone extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A missing extra gives null here, so status.equals throws and the catch passes
				// the error to ExceptionUtil.
				String status = intent.getStringExtra("UpdateToken");
				if(status.equals("UpdatePhoneActivity")){  //获取短信验证码
					handler.sendEmptyMessage(Constants.UPDATETOKKENOK);
				}else if(status.equals("UpdatePhoneActivity2")){ //验证手机号
					// The literal 1001 must match the case in the handler, which runs
					// saveDataToService.
					handler.sendEmptyMessage(1001);
				}
				
			} catch (Exception e) {
				ExceptionUtil.handleException(context, e);
			}
		}
	}
	
	/**
	 * Created on the main thread, so both retries run on the UI thread and may update views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.UPDATETOKKENOK:
				// The retry sends the number stored in MobilePhone from the last tap or reply and
				// does not read the field again.
				getCodeToservice(MobilePhone);
				break;
			case 1001:
				// saveDataToService reads both fields again, so the retry sends whatever is in
				// them now.
				saveDataToService();
				break;
			default:
				break;
			} 
		}
	};
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // The back key finishes the activity; returning false reports every key as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            context.finish();  
        }  
        return false;  
    }  
    
	/*************************弹出对话框*****************************/
	//弹出一个对话框(SelectionSingleDialog)
	private void showDialogToView() {
		// Confirming the dialog opens MainActivity and then finishes this screen.
		final SelectionSingleDialog singleDialog = new SelectionSingleDialog(context,
				"修改成功，请返回首页。", "返回");		
		singleDialog.show();
		singleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {			
			@Override
			public void onConfirm(String result){
				IntentStartUtil.startIntent(context, MainActivity.class);			
				context.finish();
			}
		});
		
	}
	
}
