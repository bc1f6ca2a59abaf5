/*
 * Lets the user change their nickname: tapping save checks the text field and posts it, with the
 * stored access token and app version, to the member-update endpoint. On a "0" reply it stores the
 * returned user info and shows a dialog that closes the screen. A "40004" reply asks UpdateToken
 * to refresh the token under the tag "UpdateNameActivity"; the receiver registered in onCreate
 * then sends UPDATETOKKENOK to the handler, which runs the submit again. Network-change events
 * from EventBus show or hide a top banner, and onDestroy undoes the receiver and EventBus
 * registrations made in onCreate.
 */
package com.talteto.bigfarmer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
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
import com.talteto.bigfarmer.utils.NetChangeReceiver;
import com.talteto.bigfarmer.utils.NetEvent;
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

public class UpdateNameActivity extends BaseActivity{
	/**
	 * Holds this activity so the anonymous listeners and HTTP callbacks can use it as a Context;
	 * it is assigned first in onCreate, before any listener exists.
	 */
	private UpdateNameActivity context;
	private LinearLayout	llTopPhotoPopular;
	private TextView ivUpdateBack;
	private TextView ivUpdateNameSave;
	private TextView ivTitle;
	private EditText etUpdateName;
	/**
	 * Trimmed nickname from the last submit; it is read from the field again on every submit,
	 * including the retry after a token refresh.
	 */
	private String updateName;
	private NetChangeReceiver mReceiver;				//网络状态监听				
	private UpdateTokenReceiver_updateName myReceiver;	//自动更新token
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatename);
		try {
			this.context = this;
			setView();
			setListener();
			initReceive();
			EventBus.getDefault().register(this);
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the two receivers that initReceive registered, and the EventBus subscription
		// below, so this destroyed activity gets no more callbacks.
		this.unregisterReceiver(myReceiver);
		this.unregisterReceiver(mReceiver);
		EventBus.getDefault().unregister(this);																	
	}

	private void setView(){
		llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);
		ivUpdateBack = (TextView) findViewById(R.id.top_bar_cancel);
		ivUpdateNameSave = (TextView) findViewById(R.id.top_bar_save);
		ivTitle = (TextView) findViewById(R.id.top_bar_title);
		ivTitle.setText("修改昵称");
		
		etUpdateName = (EditText) findViewById(R.id.et_updateName);
	}
	
	private void setListener(){
		ivUpdateBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.finish();
			}
		});
		
		ivUpdateNameSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setDataToService();
			}
		});
	}

	/**提交数据到服务器端 更新个人资料*/
	private void setDataToService() {
		// Checks run in order (empty, longer than 6 characters, VersionUtil.isSpecialCode), and
		// the first one that fails shows a toast and returns with save still enabled; for example
		// "abcdefg" has 7 characters and fails the length check.
		updateName = etUpdateName.getText().toString().trim();
		if (TextUtils.isEmpty(updateName)) {
			ToastUtil.show(context, "填写不能为空~");
			return;
		} else if (updateName.length() > 6) {
			ToastUtil.show(context, "用户名字过长~");
			return;
		}else if(VersionUtil.isSpecialCode(updateName)){
			ToastUtil.show(context, "用户名中存在敏感字符~");
			return;
		}
		// Disabled so a second tap cannot send a duplicate request; the failure, exception and
		// most reply branches below enable it again.
		ivUpdateNameSave.setEnabled(false);
		// Service界面
		String url = "https://api.farmservice.example/BFApi/MemberApi/UpdateMemberByToken";
		// 实例化传参方式
		Map<String, String> map = new HashMap<String, String>();
		String  Access_Token = SpfUtil.getToken(context);
		map.put("Access_Token", Access_Token);
		map.put("Name", updateName);
		map.put("Version", VersionUtil.getVersionName(context));
		// 进行传参
		RequestParams params = HttpUtil.requestPostParams(map);
		// 创建联网对象
		HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					String json = responseInfo.result;
					// 解析数据，进行提交
					PaserJsonToString(json);
				} catch (Exception e) {
					ExceptionUtil.handleException(context, e);
					// Exceptions thrown while handling the reply enable save again so the user can
					// retry.
					ivUpdateNameSave.setEnabled(true);
				}
			}

			@Override
			public void onFailure(HttpException exception, String msg) {
				ToastUtil.showError(context);
				ivUpdateNameSave.setEnabled(true);
			}
		});
	}
	
	/**解析Json*/
	private void PaserJsonToString( String json) {
		try {
			JSONObject obj = new JSONObject(json);
			String code = obj.getString("code");
			// "0" is success; "40001" shows the single dialog and keeps save disabled; "40004"
			// leaves it disabled until the token refresh starts a resubmit; "40200" shows the
			// server's msg; any other code shows the generic error.
			if (code.equals("0")) {  //验证通过
				ivUpdateNameSave.setEnabled(true);
				SpfUtil.saveUserInfo(context,obj);
				// 弹出提示框显示数据
				showDialogToView();
			}else if (code.equals("40001")) {   //账号在其他地方登录
				DialogUtil.showSingleDialog(context);
				ivUpdateNameSave.setEnabled(false);
			}else if(code.equals("40004")){  //刷新token 后，继续操作
				// The tag must equal the string that UpdateTokenReceiver_updateName compares
				// against, or the refreshed token never leads to a resubmit.
				UpdateToken.updateToken(context, "UpdateNameActivity");
			}else if(code.equals("40200")){
				ToastUtil.show(context, obj.getString("msg"));
				ivUpdateNameSave.setEnabled(true);
			}else {
				ivUpdateNameSave.setEnabled(true);
				ToastUtil.showError(context);
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(context,e);
			ivUpdateNameSave.setEnabled(true);
		}
	}
	
	/**弹出对话框 - 返回*/
	private void showDialogToView() {
		// Confirming the dialog only finishes this activity.
		final SelectionSingleDialog singleDialog = new SelectionSingleDialog(context,"修改成功，请返回首页。", "返回");
		singleDialog.show();
		singleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {
			
			@Override
			public void onConfirm(String result) {
				context.finish();
			}
		});
	}
	
	/**判断网络状态 -- 网络连接不可用*/
	public void onEventMainThread(NetEvent event) {
		setNetState(event.isNet());
	}
	
	/**
	 * The banner is shown when netState is false and hidden when it is true; the null check covers
	 * events that arrive before setView has found the layout.
	 */
	public void setNetState(boolean netState) {
		if (llTopPhotoPopular != null) {
			llTopPhotoPopular.setVisibility(netState ? View.GONE :View.VISIBLE);
		}
	}
	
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
		myReceiver = new UpdateTokenReceiver_updateName();
		// Listens for the "action_updatetoken" broadcast; the receiver below acts only when the
		// broadcast's tag matches this activity.
		context.registerReceiver(myReceiver, new IntentFilter("action_updatetoken"));
	}
	
	/**接收到广播后做的事情*/
	private class UpdateTokenReceiver_updateName extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A missing "UpdateToken" extra makes getStringExtra return null, so equals throws
				// and the catch passes the error to ExceptionUtil.
				if(intent.getStringExtra("UpdateToken").equals("UpdateNameActivity")){
					handler.sendEmptyMessage(Constants.UPDATETOKKENOK);
				}
			} catch (Exception e) {
				ExceptionUtil.handleException(context, e);
			}
		}
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs on the UI
	 * thread and setDataToService can touch views there.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.UPDATETOKKENOK:
				setDataToService();
				break;
			default:
				break;
			}
		}
	};

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // The back key finishes the activity; returning false reports every key, back included, as
        // not handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            context.finish();  
        }  
        return false;  
    }  
 
}
