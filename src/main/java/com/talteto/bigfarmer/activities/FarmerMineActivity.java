/*
 * Shows the farmer's personal center: a menu of rows that open other screens, the stored portrait,
 * and a red dot that appears when the message list is non-empty. Token expiry is handled by a
 * broadcast round trip. On a 40004 code a request calls UpdateToken.updateToken with a tag, and
 * the receiver registered in onCreate for "action_updatetoken" reads the "UpdateToken" extra. For
 * "FarmerMineActivity" it refetches messages directly; for "MyActivity" or "MyAction" it posts to
 * the handler, which reruns the member fetch or the access-record upload. The receiver
 * registration in onCreate is paired with unregistration in onDestroy.
 */
package com.talteto.bigfarmer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.Constants;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 我的(农户)
 */

public class FarmerMineActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds this activity; it is used as the Context for preferences and for the token update in
	 * setAction.
	 */
	private FarmerMineActivity context;
	private ImageButton mBtn_topback;//顶部标题的返回按钮
	private ImageButton mBtn_topShare;// 分享按钮
	private TextView mTv_title;
	private LinearLayout mLl_myrequest;//我的需求
	private LinearLayout mLl_myquestion;//我的提问
	private LinearLayout mLl_mycertificate;//户主证件
	private LinearLayout mLl_myattention;//关注的合作社
	private LinearLayout mLl_mymessage;//我的消息
	private LinearLayout mLl_aboutus;//关于我们
	private LinearLayout mLl_versioninfo;//关于版本
	private LinearLayout mLl_myfeedback;//意见反馈
	private ImageView mBtn_headicon;//头像 也执行点击事件 进入"我的账户"
	private ImageView miv_message;
	/**
	 * Visibility is driven only by getMessageInfo: shown when the first page of messages is
	 * non-empty, hidden when it is empty or the request fails.
	 */
	private ImageView mIv_rePoint;//红点提示
	/**
	 * Registered in onCreate and unregistered in onDestroy; both calls must stay paired or the
	 * receiver leaks or unregistering throws.
	 */
	private UpdateTokenReceiver_MyActivity myReceiver;
	
	/**
	 * Turns token-refresh broadcasts into retries: UPDATETOKKENOK reruns the member fetch and 1001
	 * reruns the access-record upload.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case Constants.UPDATETOKKENOK:
					putDataToService();
                    break;
                case 1001:
                    setAction();
                    break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_farmer_mine);
		context = FarmerMineActivity.this;
		myReceiver = new UpdateTokenReceiver_MyActivity();
		// The receiver matches the tag passed to UpdateToken.updateToken against the "UpdateToken"
		// extra, so each tag used below must have a branch there.
		registerReceiver(myReceiver, new IntentFilter("action_updatetoken"));// 新token到后重发
		getView();// 加载适配的布局
		setListeners();// 响应点击事件
	}

	private void getView() {

		mBtn_topback = (ImageButton) findViewById(R.id.top_bar_back);
		mTv_title = (TextView) findViewById(R.id.top_bar_title);
		mTv_title.setText("我的（农户）");
		mBtn_topShare = (ImageButton) findViewById(R.id.top_bar_mine);
		mBtn_topShare.setImageResource(R.drawable.mine_share);
		mLl_myrequest = (LinearLayout) findViewById(R.id.mine_myrequest);
		mLl_myquestion = (LinearLayout) findViewById(R.id.mine_myquestion);
		mLl_mymessage = (LinearLayout) findViewById(R.id.mine_mymessage);
		mLl_myattention = (LinearLayout) findViewById(R.id.mine_myattention);
		mLl_mycertificate = (LinearLayout) findViewById(R.id.mine_mycertificate);
		mLl_aboutus = (LinearLayout) findViewById(R.id.mine_aboutus);
		mLl_versioninfo = (LinearLayout) findViewById(R.id.mine_versioninfo);
		mLl_myfeedback = (LinearLayout) findViewById(R.id.mine_myfeedback);
		mBtn_headicon = (ImageView) findViewById(R.id.btn_headicon);
		miv_message = (ImageView) findViewById(R.id.farmer_iv_myMessage);
		mIv_rePoint = (ImageView) findViewById(R.id.iv_redPoint_farmer);
		// The portrait path is read from preferences with "" as the default, and the same lookup
		// is repeated in onRestart.
		String photoPath = (String) SpfUtil.getValue(context, "Portrait", "");
		Log.i("img-->farmermine", photoPath);
		ImageLoaderUtils.displayCirleImg(photoPath, mBtn_headicon);
		getMessageInfo();//获取信息数量的接口
	}

	public void getMessageInfo(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("Access_Token", SpfUtil.getToken(this));
		// Only the first page of ten is fetched, and only whether it contains anything is used,
		// not the individual items.
		map.put("PageIndex", "0");
		map.put("PageSize", "10");
		RequestParams params = HttpUtil.requestPostParams(map);
		HttpUtil.PostHttpRequest("https://api.farmservice.example/BFApi/SystemManagementApi/Message",
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						try {
							String result=arg0.result;
							JSONObject object=new JSONObject(result);
							// getString throws when "code" is missing; that JSONException is
							// caught below and passed to ExceptionUtil.
							if (object.getString("code").equals("0")) {
								JSONArray MessageList=object.getJSONArray("MessageList");
								if(MessageList.length()>0){
									mIv_rePoint.setVisibility(View.VISIBLE);
								}else{
									mIv_rePoint.setVisibility(View.GONE);
								}
							}else if (object.getString("code").equals("40004")) {
								// This tag makes the receiver call getMessageInfo again once the
								// new token has been broadcast.
								UpdateToken.updateToken(FarmerMineActivity.this,
										"FarmerMineActivity");// 新token到后由广播重发
							}
						} catch (JSONException e) {
							ExceptionUtil.handleException(FarmerMineActivity.this,
									e);
						}
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// A failed request clears the red dot, so a stale indicator is not left
						// showing.
						if(mIv_rePoint.getVisibility()==View.VISIBLE){
							mIv_rePoint.setVisibility(View.GONE);
						}
					}
				});
	}


	private void setListeners() {
		mLl_myrequest.setOnClickListener(this);
		mBtn_topback.setOnClickListener(this);
		mBtn_topShare.setOnClickListener(this);
		mLl_myquestion.setOnClickListener(this);
		mLl_mymessage.setOnClickListener(this);
		mLl_myattention.setOnClickListener(this);
		mLl_mycertificate.setOnClickListener(this);
		mLl_aboutus.setOnClickListener(this);
		mLl_versioninfo.setOnClickListener(this);
		mLl_myfeedback.setOnClickListener(this);
		mBtn_headicon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every clickable row and button registered in setListeners arrives here and is dispatched
		// by view id; unknown ids are ignored.
		int id=v.getId();

		switch (id) {
		case R.id.btn_headicon://点击头像跳转个人主页
			Intent intent = new Intent(FarmerMineActivity.this,
					MyAccountActivity.class);
			startActivity(intent);
			break;
		case R.id.mine_myrequest://我的需求
			Intent intent2 = new Intent(FarmerMineActivity.this,
					FarmerMyDemandActivity.class);
			startActivity(intent2);
			break;

		case R.id.mine_myquestion://我的提问
			Intent intent3 = new Intent(FarmerMineActivity.this, MyQuestion.class);
			startActivity(intent3);
			break;
			
		case R.id.mine_mymessage://我的消息
			Intent intent4 = new Intent(FarmerMineActivity.this,
					FarmerMyMessageActivity.class);
			startActivity(intent4);
			break;
		
		case R.id.mine_myattention://我关注的合作社
			Intent intent5 = new Intent(FarmerMineActivity.this,
					FarmerMyAttentionActivity.class);
			startActivity(intent5);
			break;
			
		case R.id.mine_mycertificate://户主证书
			gotoCertificate();
			break;
			
		case R.id.mine_aboutus://关于我们
			Intent intent6 = new Intent(FarmerMineActivity.this,
					AboutUsActivity.class);
			startActivity(intent6);
			break;
			
		case R.id.mine_versioninfo://关于版本
			Intent intent7= new Intent(FarmerMineActivity.this,
					AboutVersionActivity.class);
			startActivity(intent7);
			break;
			
		case R.id.mine_myfeedback://意见反馈
			Intent intent8= new Intent(FarmerMineActivity.this,
					FeedbackActivity.class);
			startActivity(intent8);
			break;
		
		case R.id.top_bar_back:
			finish();
			break;
		case R.id.top_bar_mine:// 点击分享按钮 跳转邀请好友
			Intent intent9 = new Intent(FarmerMineActivity.this,
					MyShareActivity.class);
			startActivity(intent9);
			break;
		}
	}
	
	/**
	 * Fetches the member record for the current token; it runs from the handler after a
	 * "MyActivity" token broadcast, and the reply is processed by PaserJsonToString.
	 */
	private void putDataToService() {
		String url = "https://api.farmservice.example/BFApi/MemberApi/MemberByToken";
		Map<String, String> map = new HashMap<String, String>();
		map.put("Access_Token", SpfUtil.getToken(getApplicationContext()));
		RequestParams params = HttpUtil.requestPostParams(map);
		HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try {
					String json = arg0.result;
					FarmerMineActivity.this.PaserJsonToString(json);
				} catch (Exception e) {
					ExceptionUtil.handleException(getApplication(), e);
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// Any transport failure shows the same toast; nothing is retried.
				ToastUtil.show(FarmerMineActivity.this, "正在认证中，请稍后再看");
			}
		});
	}


	/**
	 * 上报个人中心访问记录
	 */
	public void setAction() {
		String token = SpfUtil.getToken(getApplicationContext());
		// The token goes in the query string here, while the record code and app version name are
		// sent as POST parameters.
		String url = "https://api.farmservice.example/BFApi/MemberApi/AccessRecord?Access_Token=" + token;
		Map<String, String> map = new HashMap<String, String>();
		map.put("AccessRecordCode", "PersonalCenter");
		map.put("version", VersionUtil.getVersionName(getApplicationContext()));
		RequestParams params = HttpUtil.requestPostParams(map);

		HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {

				try {

					String json = arg0.result;
					Log.i("img", json);
					JSONObject js = new JSONObject(json);
					String code = js.getString("code");
					if (code.equals("40004")) {
						// The "MyAction" tag leads the receiver to post 1001, so setAction runs
						// again with the refreshed token.
						UpdateToken.updateToken(context, "MyAction");
					} else if (code.equals("40001")) {
						DialogUtil.showSingleDialog(getApplicationContext());
					
					}
				} catch (JSONException e) {
					ExceptionUtil.handleException(getApplicationContext(), e);
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}
		});
	}
	

	/**
	 * Code "0" stores the whole response through SpfUtil.saveUserInfo; "40004" starts a token
	 * refresh tagged "MyActivity", which reruns putDataToService; "40001" shows the single-button
	 * dialog; any other code toasts the server's "msg". Parse errors go to ExceptionUtil.
	 */
	private void PaserJsonToString(String json){
		try {
			JSONObject obj = new JSONObject(json);
			String code = obj.getString("code");

			if (code.equals("0")) {
				//保存信息用于显示
				SpfUtil.saveUserInfo(getApplicationContext(), obj);

			}else if (code.equals("40004")) {
				UpdateToken.updateToken(FarmerMineActivity.this, "MyActivity");
			}else if(code.equals("40001")){
				DialogUtil.showSingleDialog(FarmerMineActivity.this); 
			}else{
				ToastUtil.show(getApplicationContext(), obj.getString("msg"));
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(FarmerMineActivity.this, e);
		}
	}

	/**
	 * 跳转到户主证书页面
	 */
	private void gotoCertificate() {
		// Only the exact value "NotApply" opens FarmerMyCertificateActivity; any other value,
		// including the "" default when nothing is stored, opens FarmerCertificateInfoActivity.
		String StatusCode = (String) SpfUtil.getValue(FarmerMineActivity.this,
				"StatusCode", "");
		// 判断是否申请
		if (StatusCode.equals("NotApply")) {
			IntentStartUtil.startIntent(FarmerMineActivity.this,
					FarmerMyCertificateActivity.class);

		} else {
			IntentStartUtil.startIntent(FarmerMineActivity.this,
					FarmerCertificateInfoActivity.class);
		}

	}


	/**
	 * Inner class, so it can reach the handler and getMessageInfo; the activity registers it in
	 * onCreate.
	 */
	private class UpdateTokenReceiver_MyActivity extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			try {
				// If the extra is absent, status is null and the equals call throws; the catch
				// below then routes it to ExceptionUtil.
				String status = intent.getStringExtra("UpdateToken");
				// The three tags are distinct strings, so at most one branch fires per broadcast.
				if (status.equals("MyActivity")) {
					handler.sendEmptyMessage(Constants.UPDATETOKKENOK);
				}
				if (status.equals("MyAction")) {
					handler.sendEmptyMessage(1001);
				}
				if (status.equals("FarmerMineActivity")) {
					// Called directly rather than through the handler; getMessageInfo only queues
					// a request.
					getMessageInfo();
				}
			} catch (Exception e) {
				ExceptionUtil.handleException(context, e);
			}
		}

	}


	/**
	 * Sends the same member request as putDataToService, but its reply goes to PaserJsonToString2
	 * and failures are silent.
	 */
	private void updateuserinfo(){
		String url = "https://api.farmservice.example/BFApi/MemberApi/MemberByToken";
		Map<String, String> map = new HashMap<String, String>();
		map.put("Access_Token", SpfUtil.getToken(getApplicationContext()));
		RequestParams params = HttpUtil.requestPostParams(map);
		HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try {
					String json = arg0.result;
					FarmerMineActivity.this.PaserJsonToString2(json);
				} catch (Exception e) {
					ExceptionUtil.handleException(getApplication(), e);
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
			}
		});
	}

	/**
	 * Same as PaserJsonToString for codes "0" and "40004", but "40001", other codes and parse
	 * errors produce no visible effect.
	 */
	private void PaserJsonToString2(String json){
		try {
			JSONObject obj = new JSONObject(json);
			String code = obj.getString("code");

			if (code.equals("0")) {
				//保存信息用于显示
				SpfUtil.saveUserInfo(getApplicationContext(), obj);

			}else if (code.equals("40004")) {
				UpdateToken.updateToken(FarmerMineActivity.this, "MyActivity");
			}else if(code.equals("40001")){
			}
		} catch (Exception e) {

		}
	}


	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, matching the registration in onCreate.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloading the portrait on restart makes a picture saved while another screen was open
		// visible on return.
		String photoPath = (String) SpfUtil.getValue(context, "Portrait", "");
		Log.i("img-->onrestart", photoPath);
		ImageLoaderUtils.displayCirleImg(photoPath, mBtn_headicon);
	}
}
