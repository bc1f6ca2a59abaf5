/*
 * Screen where a signed-in user changes their password. Pressing save checks the three fields
 * locally and compares the old password against the stored encrypted one. It then posts the
 * DES3-encrypted new password with the saved access token, and the server's "code" decides what
 * happens next. On code "40004" it asks UpdateToken for a new token tagged "UpdatePswActivity";
 * the matching broadcast comes back through the receiver and the handler, which resend the same
 * encrypted value. Network changes arrive as EventBus events that show or hide a warning bar.
 * Receivers and EventBus are registered in onCreate and released in onDestroy.
 */
package com.talteto.bigfarmer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.Constants;
import com.talteto.bigfarmer.utils.DES3;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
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

public class UpdatePswActivity extends BaseActivity {
	/**
	 * The activity itself, assigned first in onCreate so that listeners, receivers and exception
	 * handling can use it.
	 */
	private UpdatePswActivity context;
	private LinearLayout llTopPhotoPopular;
	private TextView tvTitle;
	private TextView tvUpdatePswCancel;
	private TextView tvUpdatePswSave;
	private LinearLayout llOlderPsw;
	private LinearLayout llNewPsw;
	private LinearLayout llAgainPsw;
	private EditText etUpdateOlderPsw;
	private EditText etUpdateNewPsw;
	private EditText etUpdateAgainPsw;
	private ImageView ivUpdateOlderPsw;
	private ImageView ivUpdateNewPsw;
	private ImageView ivUpdateAgainPsw;
	/**
	 * DES3 output for the new password, kept in a field so that a retry after a token refresh
	 * resends the same value and the success branch can store it.
	 */
	private String encryptPassword;
	/**
	 * True means the matching field is masked; each click on its eye icon flips the flag.
	 */
	private boolean isSeeOlderPsw = true;
	private boolean isSeeNewPsw = true;
	private boolean isSeeAaginPsw = true;
	private UpdateTokenReceiver_updatePsw myReceiver;
	private NetChangeReceiver mReceiver;
	/**
	 * Confirmation text, re-read on every save click; once validation passes it equals the new
	 * password and is what gets encrypted.
	 */
	private String againPsw;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_updatepsw);
		try {
			context = UpdatePswActivity.this;
			setView();
			setListener();
			// initReceive registers through the context field, so context must already be
			// assigned.
			initReceive();// 注册广播接收者
			EventBus.getDefault().register(UpdatePswActivity.this);// 注册EventBus
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);// 统一处理异常
		}
	}

	private void setView() {
		// Bar shown only while setNetState reports no network.
		llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);// 没有网络的自己提示栏
		tvUpdatePswCancel = (TextView) findViewById(R.id.top_bar_cancel);
		tvUpdatePswSave = (TextView) findViewById(R.id.top_bar_save);
		tvTitle = (TextView) findViewById(R.id.top_bar_title);
		tvTitle.setText("修改密码");
		llOlderPsw = (LinearLayout) findViewById(R.id.ll_updatePsw_olderPsw);
		llNewPsw = (LinearLayout) findViewById(R.id.ll_updatePsw_newPsw);
		llAgainPsw = (LinearLayout) findViewById(R.id.ll_updatePsw_againPsw);
		etUpdateOlderPsw = (EditText) findViewById(R.id.et_updatePsw_olderPsw);
		etUpdateNewPsw = (EditText) findViewById(R.id.et_updatePsw_newPsw);
		etUpdateAgainPsw = (EditText) findViewById(R.id.et_updatePsw_againPsw);
		ivUpdateOlderPsw = (ImageView) findViewById(R.id.iv_updatePsw_olderPsw);
		ivUpdateNewPsw = (ImageView) findViewById(R.id.iv_updatePsw_newPsw);
		ivUpdateAgainPsw = (ImageView) findViewById(R.id.iv_updatePsw_againPsw);
	}

	private void setListener() {
		tvUpdatePswCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.finish();
			}
		});
		// Each focus listener swaps its wrapping layout's background between the activated and
		// hint drawables.
		etUpdateOlderPsw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					llOlderPsw
							.setBackgroundResource(R.drawable.textfield_activated);
				} else {
					llOlderPsw
							.setBackgroundResource(R.drawable.textfield_hint);
				}
			}
		});
		etUpdateNewPsw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					llNewPsw.setBackgroundResource(R.drawable.textfield_activated);
				} else {
					llNewPsw.setBackgroundResource(R.drawable.textfield_hint);
				}
			}
		});
		etUpdateAgainPsw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					llAgainPsw
							.setBackgroundResource(R.drawable.textfield_activated);
				} else {
					llAgainPsw
							.setBackgroundResource(R.drawable.textfield_hint);
				}
			}
		});
		ivUpdateOlderPsw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setInputType replaces the whole type: the visible state sets
				// TYPE_TEXT_VARIATION_VISIBLE_PASSWORD alone, and the masked state combines the
				// password variation with TYPE_CLASS_TEXT.
				if (isSeeOlderPsw) {
					ivUpdateOlderPsw.setImageResource(R.drawable.pswicon_true);
					isSeeOlderPsw = false;
					etUpdateOlderPsw
							.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					// Puts the cursor back at the end of the text after the input type changes.
					etUpdateOlderPsw
							.setSelection(etUpdateOlderPsw.length());
				} else {
					ivUpdateOlderPsw.setImageResource(R.drawable.pswicon_false);
					isSeeOlderPsw = true;
					etUpdateOlderPsw
							.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_CLASS_TEXT);
					etUpdateOlderPsw
							.setSelection(etUpdateOlderPsw.length());
				}
			}
		});
		ivUpdateNewPsw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSeeNewPsw) {
					ivUpdateNewPsw.setImageResource(R.drawable.pswicon_true);
					isSeeNewPsw = false;
					etUpdateNewPsw
							.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					etUpdateNewPsw.setSelection(etUpdateNewPsw.length());
				} else {
					ivUpdateNewPsw.setImageResource(R.drawable.pswicon_false);
					isSeeNewPsw = true;
					etUpdateNewPsw
							.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_CLASS_TEXT);
					etUpdateNewPsw.setSelection(etUpdateNewPsw.length());
				}
			}
		});
		ivUpdateAgainPsw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSeeAaginPsw) {
					ivUpdateAgainPsw.setImageResource(R.drawable.pswicon_true);
					isSeeAaginPsw = false;
					etUpdateAgainPsw
							.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					etUpdateAgainPsw.setSelection(etUpdateAgainPsw.length());
				} else {
					ivUpdateAgainPsw.setImageResource(R.drawable.pswicon_false);
					isSeeAaginPsw = true;
					etUpdateAgainPsw
							.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_CLASS_TEXT);
					etUpdateAgainPsw.setSelection(etUpdateAgainPsw.length());
				}
			}
		});
		tvUpdatePswSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String olderPsw = etUpdateOlderPsw.getText().toString();
					String newPsw = etUpdateNewPsw.getText().toString();
					againPsw = etUpdateAgainPsw.getText().toString();
					// Checks run in order, and the first one that fails shows its toast and stops:
					// network, then empty fields, then format, then match.
					if(!NetworkUtil.isNetworkConnected(context)){
						ToastUtil.show(context, "请查看网络状态~");
					} else if(TextUtils.isEmpty(olderPsw) || TextUtils.isEmpty(newPsw)
							||TextUtils.isEmpty(againPsw)){
						ToastUtil.show(context, "填写不能为空");
					} else if (!VersionUtil.isPswOk(newPsw)) {
						ToastUtil.show(context, "密码的格式错误~");
					}else if (!newPsw.equals(againPsw)) {
						ToastUtil.show(context, "两次密码输入不一样~");
					}else {
						// Compares encrypted forms, so the typed old password is never compared in
						// plain text; a match requires DES3 to give the same output each time for
						// the same input.
						String passsWord = (String) SpfUtil.getValue(context,"encryptPassword", "");
						if (!passsWord.equals(new DES3().encrypt(olderPsw))) {
							ToastUtil.show(context, "输入旧密码不正确~");
						} else if (againPsw.equals(olderPsw)) {
							ToastUtil.show(context, "新密码不能和旧密码相同");
						} else {
							// Disabled so a second tap cannot submit again while the request runs.
							// The failure callback, the exception paths and the finally block in
							// PaserJsonToString turn it back on.
							tvUpdatePswSave.setEnabled(false);
							// peekDecorView may return null before the window is set up, in which
							// case hiding the keyboard is skipped.
							View view = context.getWindow()
									.peekDecorView();
							if (view != null) {
								InputMethodManager inputmanger = (InputMethodManager) context
										.getSystemService(INPUT_METHOD_SERVICE);
								inputmanger.hideSoftInputFromWindow(
										view.getWindowToken(), 0);
							}
							DES3 des3=new DES3();
							encryptPassword = des3.encrypt(againPsw);
							setDataToService(encryptPassword);
							
						}
					}
				} catch (Exception e) {
					ExceptionUtil.handleException(context, e);
					// Re-enables save because the exception may have been thrown after it was
					// disabled.
					tvUpdatePswSave.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Sends Access_Token, Password and Version as POST parameters. Called from the save click and
	 * again from the handler after a token refresh, each time with the encrypted password passed
	 * in.
	 */
	protected void setDataToService(String encrypted) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			String token = SpfUtil.getToken(context);
			map.put("Access_Token", token);
			map.put("Password", encrypted);
			map.put("Version", VersionUtil.getVersionName(context));
			String url = "https://api.farm-service.example/BFApi/MemberApi/UpdateMemberByToken";
			RequestParams params = HttpUtil.requestPostParams(map);
			// onSuccess hands the raw body to PaserJsonToString; onFailure shows a generic error
			// and re-enables save.
			HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> info) {
					try {
						String json = info.result;
						PaserJsonToString(json);
					} catch (Exception e) {
						ExceptionUtil.handleException(context, e);
						tvUpdatePswSave.setEnabled(true);
					}
				}
				@Override
				public void onFailure(HttpException error, String message) {
					ToastUtil.showError(context);
					tvUpdatePswSave.setEnabled(true);
				}
			});
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);
		}
	}

	/**
	 * Chooses an outcome from the "code" string; for example {"code":"40200","msg":"x"} toasts
	 * "x". A body without "code" throws and goes to ExceptionUtil. The finally block re-enables
	 * save in every branch, including the token-refresh one.
	 */
	protected void PaserJsonToString(String json) {
		try {
			JSONObject object = new JSONObject(json);
			String code = object.getString("code");
			if (code.equals("0")) {// 修改成功
				// Storing the new encrypted password keeps later old-password checks in step with
				// the server.
				SpfUtil.saveUserInfo(context, object);
				SpfUtil.saveValue(context, "encryptPassword",
						encryptPassword);
				showDialogToView();
			} else if (code.equals("40001")) {
				DialogUtil.showSingleDialog(context);
			} else if (code.equals("40004")) {// token失效
				// The screen name is passed so that the refresh broadcast can be matched by
				// UpdateTokenReceiver_updatePsw below.
				UpdateToken.updateToken(context, "UpdatePswActivity");
			} else if (code.equals("40200")) {
				ToastUtil.show(context, object.getString("msg"));
			} else {
				ToastUtil.showError(context);
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);
		} finally {
			tvUpdatePswSave.setEnabled(true);
		}
	}

	/**
	 * Success dialog; its confirm button finishes the activity.
	 */
	private void showDialogToView() {
		// 成功，则提示返回首页
		SelectionSingleDialog singleDialog = new SelectionSingleDialog(context,
				"修改成功，请返回首页。", "返回");
		singleDialog.show();
		singleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {
			@Override
			public void onConfirm(String result) {
				context.finish();
			}
		});
	}

	// EventBus的订阅事件 更新界面
	public void onEventMainThread(NetEvent event) {
		// Runs on the main thread for each NetEvent posted to the default EventBus, since this
		// activity registers in onCreate.
		setNetState(event.isNet());
	};

	/**
	 * Undoes the three registrations made in onCreate before the base class tears down.
	 */
	protected void onDestroy() {
		unregisterReceiver(mReceiver);// 注销网络改变广播接收者
		unregisterReceiver(myReceiver);// 销毁更新token自己的接收者
		EventBus.getDefault().unregister(this);// 注销EventBus
		super.onDestroy();
	};

	// 根据网络状态变化处理
	public void setNetState(boolean netState) {
		// Guards against an event arriving before setView has found the bar.
		if (llTopPhotoPopular != null) {
			llTopPhotoPopular.setVisibility(netState ? View.GONE : View.VISIBLE);
		}
	}

	private void initReceive() {// 初始化广播接收者
		// 注册网络改变广播的接收者1
		mReceiver = new NetChangeReceiver();
		IntentFilter mFilter = new IntentFilter();
		// System connectivity-change broadcasts go to NetChangeReceiver.
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);
		// 注册Token失效后重新更新Token的广播接收者2
		myReceiver = new UpdateTokenReceiver_updatePsw();
		// Listens for the token-refresh result broadcast, which carries the requesting screen's
		// name in the "UpdateToken" extra.
		IntentFilter filter = new IntentFilter("action_updatetoken");
		context.registerReceiver(myReceiver, filter);
	}

	/**
	 * Reacts only to refreshes this screen requested. If the extra is missing, getStringExtra
	 * returns null and equals throws, and the catch passes that to ExceptionUtil.
	 */
	private class UpdateTokenReceiver_updatePsw extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// 如果是这个界面发出的更新token请求
				if (intent.getStringExtra("UpdateToken").equals(
						"UpdatePswActivity")) {
					// Hands off to the handler instead of calling setDataToService directly.
					handler.sendEmptyMessage(Constants.UPDATETOKKENOK);
				}
			} catch (Exception e) {
				ExceptionUtil.handleException(context, e);
			}
		}
	}

	/**
	 * Created with no Looper argument during activity construction, so it is bound to the main
	 * thread's looper and messages run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.UPDATETOKKENOK:// token更新后重新提交修改
				// Resends the stored encryptPassword without checking the fields again.
				setDataToService(encryptPassword);
				break;
			default:
				break;
			}
		};
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown is never called, so back only finishes the activity here, and every key,
		// back included, returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			context.finish();
		}
		return false;
	}
}
