/*
 * Shows a service provider's certification record and lets the user submit or resubmit it, with up
 * to two ID photos and a chosen region. onCreate finds the views, wires listeners, draws a layout
 * picked from the stored "StatusCode", registers three receivers and EventBus, then fetches the
 * profile from the server and redraws. A submit reads and checks the form, encodes the selected
 * photos on a worker thread, hands them back through the handler, and posts everything with
 * mProCityArea's IDs. The server's reply either flips the screen to the applying layout or starts
 * a token refresh, whose broadcast re-runs the submit. Photos live in the static
 * Bimp.tempSelectBitmap list, which the adapter, handler, encoder and delete badge all share.
 */
package com.talteto.bigfarmer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.model.ImageItem;
import com.talteto.bigfarmer.model.PortraitModel;
import com.talteto.bigfarmer.model.ProCityArea;
import com.talteto.bigfarmer.model.ValuesModel;
import com.talteto.bigfarmer.photo.Bimp;
import com.talteto.bigfarmer.utils.BitmapUtil;
import com.talteto.bigfarmer.utils.ConfigFromServer;
import com.talteto.bigfarmer.utils.Constants;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.GsonUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.NetChangeReceiver;
import com.talteto.bigfarmer.utils.NetEvent;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.SDCardUtils;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.utils.UriUtil;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.HorizontalListView;
import com.talteto.bigfarmer.viewcomponent.LoadingDialog;
import com.talteto.bigfarmer.viewcomponent.PhotoPopuWindow;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.readystatesoftware.viewbadger.BadgeView;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的(申请)服务商认证
 */
public class MerchantCertificateInfo extends BaseActivity implements
		PhotoPopuWindow.onItemClickListeners {

	/**
	 * Keyed by the index of the item in the service dialog. The dialog's click handler puts into
	 * and removes from both maps together, so values and codes always hold the same keys.
	 */
	private HashMap<Integer, String> values = new HashMap<Integer, String>();
	private HashMap<Integer, String> codes = new HashMap<Integer, String>();

	/**
	 * Progress dialog for a submit. sendDataToService makes a new one for each valid submit; the
	 * finally block in PaserJsonToString closes it, and so do the failure paths in setPhotoByte.
	 */
	private LoadingDialog dialog;
	/**
	 * Shown while a picked or captured photo is decoded in onActivityResult, and cancelled by
	 * handler message 1.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Both are registered in initReceive and unregistered in onDestroy, so the two methods must
	 * stay paired.
	 */
	private UpdateTokenReceiver_attestationInfo myReceiver;
	private UpdateTokenReceiver_updateCity myUpdateCity;

	/**
	 * Written by the decode thread in onActivityResult and passed to the main thread as the obj of
	 * message 1.
	 */
	private Bitmap bitmap;
	private ImageView ivReserve1, ivReserve2;
	private RelativeLayout rlAttestationInfoTop;
	private TextView mTv_title;
	private ImageButton mIb_topmine, ivAttestatioInfoBack;
	private LinearLayout llAttestionInfReason;
	private TextView tvNotApply, tvAttestaioninfoReason, tvAttestationInfoRz,
			tvHintIdCard, tvCityAddress, tvMyService;
	private RelativeLayout rlAttestationInfoApplyOk, rlAttestationInfoApplyNotOk,
			rlAttestationInfoApplying;
	private LinearLayout rlAttestationSubmit;
	private EditText etAttestationName, etSpeciFicAddress, etAttestationIdCard,
			etAttestationInfoUnits, etMyMachine;
	private TextView etServiceErea;
	private Button btnAttestationSubmit;
	private ImageView ivAttestationInfoDown;
	private HorizontalListView lvAttestationInfo;
	/**
	 * Set to this at the start of onCreate, before any method below reads it.
	 */
	private MerchantCertificateInfo context;
	private LinearLayout llTopPhotoPopular;
	private GridAdapter adapter;
	private PhotoPopuWindow photoPopuWindow;
	/**
	 * sendDataToService fills the form values on each submit, and setPhotoByte reads them into the
	 * request map.
	 */
	private String SpeciAddress, units, myservice, mytool, area, name, idCard,
			addrString, CityStr, ProvinceStr, CountyStr;
	private NetChangeReceiver mReceiver;

	/**
	 * Handles "action_citity" broadcasts by copying the three IDs from the ProCityArea extra
	 * "citity" into ProvinceId, CityId and AreaId. A missing extra throws inside the try and goes
	 * to ExceptionUtil.
	 */
	public class UpdateTokenReceiver_updateCity extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				ProCityArea proCity = (ProCityArea) intent
						.getSerializableExtra("citity");
				ProvinceId = proCity.getProvinceId();
				CityId = proCity.getCityId();
				AreaId = proCity.getAreaId();

			} catch (Exception e) {
				ExceptionUtil.handleException(context, e);
			}

		}
	}

	/**
	 * Written only by UpdateTokenReceiver_updateCity.
	 */
	private String ProvinceId;
	private String CityId;
	private String AreaId;
	/**
	 * The region sent on submit. It is null until the city picker returns (request 999) or
	 * clearView rebuilds it from the stored profile. While it is null, setPhotoByte refuses to
	 * send.
	 */
	private ProCityArea mProCityArea;

	/**
	 * The order matters: setView must find the views before setListener, setListView and setState
	 * use them. updateuserinfo comes last, and its callback calls setState again once the fresh
	 * profile is stored. An exception at any step skips the steps after it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_certificate_info);

		try {
			context = this;
			setView();
			setListener();
			setListView();
			setState();
			initReceive();
			EventBus.getDefault().register(this);
			updateuserinfo();
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);
		}
	}

	// 注册网络监听广播
	private void initReceive() {
		// Listens for connectivity changes while the activity is alive.
		mReceiver = new NetChangeReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);

		// Token refresh results come back on "action_updatetoken"; the receiver resubmits only
		// when the broadcast names this screen.
		myReceiver = new UpdateTokenReceiver_attestationInfo();
		context.registerReceiver(myReceiver, new IntentFilter(
				"action_updatetoken"));

		myUpdateCity = new UpdateTokenReceiver_updateCity();
		context.registerReceiver(myUpdateCity, new IntentFilter("action_citity"));

	}

	/**
	 * Undoes every registration from initReceive and onCreate. Unregistering a receiver that was
	 * never registered throws, so both lists must match.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		unregisterReceiver(myReceiver);
		unregisterReceiver(myUpdateCity);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	// 认证状态
	private void setState() {
		String state = (String) SpfUtil.getValue(context, "StatusCode", "");
		tvNotApply.setVisibility(View.GONE);
		rlAttestationInfoApplyOk.setVisibility(View.GONE);
		rlAttestationInfoApplyNotOk.setVisibility(View.GONE);
		rlAttestationInfoApplying.setVisibility(View.GONE);
		rlAttestationSubmit.setVisibility(View.GONE);
		if (state.equals("Applying")) {
			RenZhengState();
		} else if (state.equals("NotApply")) {
			// 没有申请认证
			tvHintIdCard.setVisibility(View.VISIBLE);
			// Only here does the submit panel appear on first draw. Otherwise it appears after
			// clearView.
			tvNotApply.setVisibility(View.VISIBLE);
			rlAttestationSubmit.setVisibility(View.VISIBLE);
		} else if (state.equals("AuthenticationApprove")) {
			// 通过认证
			tvHintIdCard.setVisibility(View.GONE);
			rlAttestationInfoApplyOk.setVisibility(View.VISIBLE);
			rlAttestationSubmit.setVisibility(View.GONE);
			rlAttestationInfoApplying.setVisibility(View.GONE);
			rlAttestationInfoApplyNotOk.setVisibility(View.GONE);
			tvNotApply.setVisibility(View.GONE);

			// Each field falls back to the placeholder text when the stored key is missing.
			// MemberCompany falls back to "" instead.
			etMyMachine.setText((String) SpfUtil.getValue(context, "MyTools",
					"暂无数据"));
			etServiceErea.setText((String) SpfUtil.getValue(context, "ServiceArea",
					"暂无数据"));
			tvMyService.setText((String) SpfUtil.getValue(context, "MyService",
					"暂无数据"));

			etAttestationName.setText((String) SpfUtil.getValue(context,
					"CallMan", "暂无数据"));
			etAttestationIdCard.setText((String) SpfUtil.getValue(context,
					"IDNumber", "暂无数据"));
			etSpeciFicAddress.setText((String) SpfUtil.getValue(context,
					"Address", "暂无数据"));

			etAttestationInfoUnits.setText((String) SpfUtil.getValue(context,
					"MemberCompany", ""));
			// The address is the stored province, city and county names joined with no separator,
			// so three missing keys show the placeholder three times.
			tvCityAddress.setText((String) SpfUtil.getValue(context, "Province",
					"暂无数据")
					+ (String) SpfUtil.getValue(context, "City", "暂无数据")
					+ (String) SpfUtil.getValue(context, "County", "暂无数据"));

			// Locks the form so an approved record can only be viewed. clearView turns the same
			// fields back on.
			etAttestationInfoUnits.setEnabled(false);
			etAttestationName.setEnabled(false);
			etAttestationIdCard.setEnabled(false);
			tvMyService.setEnabled(false);
			etMyMachine.setEnabled(false);
			etServiceErea.setEnabled(false);
			etSpeciFicAddress.setEnabled(false);
			tvCityAddress.setEnabled(false);
			lvAttestationInfo.setVisibility(View.GONE);
			ivReserve1.setVisibility(View.GONE);
			ivReserve2.setVisibility(View.GONE);
			ImageLoaderUtils.displayNormalImg(
					(String) SpfUtil.getValue(context, "IDNumberPictureFront",
							""), ivReserve1);
			ImageLoaderUtils.displayNormalImg(
					(String) SpfUtil.getValue(context, "IDNumberPictureVerso",
							""), ivReserve2);

		} else if (state.equals("NotAuthenticationApprove")) {
			// 未通过认证
			final String notByReason = (String) SpfUtil.getValue(context,
					"NotByReason", "");
			tvHintIdCard.setVisibility(View.GONE);
			tvAttestaioninfoReason.setText(notByReason);
			rlAttestationInfoApplyNotOk.setVisibility(View.VISIBLE);
			rlAttestationInfoTop
					.setBackgroundResource(R.drawable.bg_reason_fold);
			llAttestionInfReason.setVisibility(View.GONE);
			// setView and clearView disable this row, so only the rejected state makes the reason
			// row clickable.
			rlAttestationInfoTop.setEnabled(true);
			rlAttestationInfoTop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap flips the reason panel between hidden and shown, and swaps the row
					// background to match.
					if (llAttestionInfReason.getVisibility() == View.GONE) {
						llAttestionInfReason.setVisibility(View.VISIBLE);
						rlAttestationInfoTop
								.setBackgroundResource(R.drawable.bg_reason_fold);
					} else if (llAttestionInfReason.getVisibility() == View.VISIBLE) {
						llAttestionInfReason.setVisibility(View.GONE);
						rlAttestationInfoTop
								.setBackgroundResource(R.drawable.bg_reason_unfold);
						tvAttestaioninfoReason.setText(notByReason);
					}
				}
			});
			tvNotApply.setVisibility(View.GONE);
			rlAttestationInfoApplyOk.setVisibility(View.GONE);
			rlAttestationSubmit.setVisibility(View.GONE);
			rlAttestationInfoApplying.setVisibility(View.GONE);

			etAttestationName.setText((String) SpfUtil.getValue(context,
					"CallMan", "暂无数据"));
			etAttestationIdCard.setText((String) SpfUtil.getValue(context,
					"IDNumber", "暂无数据"));
			etMyMachine.setText((String) SpfUtil.getValue(context, "MyTools",
					"暂无数据"));
			etServiceErea.setText((String) SpfUtil.getValue(context, "ServiceArea",
					"暂无数据"));
			tvMyService.setText((String) SpfUtil.getValue(context, "MyService",
					"暂无数据"));
			etSpeciFicAddress.setText((String) SpfUtil.getValue(context,
					"Address", "暂无数据"));
			etAttestationInfoUnits.setText((String) SpfUtil.getValue(context,
					"MemberCompany", ""));

			tvCityAddress.setText((String) SpfUtil.getValue(context, "Province",
					"暂无数据")
					+ (String) SpfUtil.getValue(context, "City", "暂无数据")
					+ (String) SpfUtil.getValue(context, "County", "暂无数据"));

			etAttestationInfoUnits.setEnabled(false);
			etAttestationName.setEnabled(false);
			etAttestationIdCard.setEnabled(false);
			tvMyService.setEnabled(false);
			etMyMachine.setEnabled(false);
			etServiceErea.setEnabled(false);
			etSpeciFicAddress.setEnabled(false);
			tvCityAddress.setEnabled(false);
			lvAttestationInfo.setVisibility(View.GONE);

			ivReserve1.setVisibility(View.GONE);
			ivReserve2.setVisibility(View.GONE);
			ImageLoaderUtils.displayNormalImg(
					(String) SpfUtil.getValue(context, "IDNumberPictureFront",
							""), ivReserve1);

			ImageLoaderUtils.displayNormalImg(
					(String) SpfUtil.getValue(context, "IDNumberPictureVerso",
							""), ivReserve2);
		}

		// 隐藏键盘
		View view = context.getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) context
					.getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Draws the "applying" layout from the stored profile. PaserJsonToString also calls it right
	 * after a successful submit, once SpfUtil.saveUserInfo has stored the reply, so the form shows
	 * the values just sent. Unlike the other filled states, it makes both ID photo views visible.
	 */
	private void RenZhengState() {
		// 正在申请
		rlAttestationInfoApplyNotOk.setVisibility(View.GONE);
		rlAttestationInfoApplying.setVisibility(View.VISIBLE);
		rlAttestationInfoApplyOk.setVisibility(View.GONE);
		tvNotApply.setVisibility(View.GONE);
		rlAttestationSubmit.setVisibility(View.GONE);
		tvHintIdCard.setVisibility(View.GONE);

		etAttestationName.setText((String) SpfUtil.getValue(context, "CallMan",
				"暂无数据"));
		etAttestationIdCard.setText((String) SpfUtil.getValue(context, "IDNumber",
				"暂无数据"));

		etMyMachine
				.setText((String) SpfUtil.getValue(context, "MyTools", "暂无数据"));
		etServiceErea.setText((String) SpfUtil.getValue(context, "ServiceArea",
				"暂无数据"));
		tvMyService.setText((String) SpfUtil
				.getValue(context, "MyService", "暂无数据"));
		etSpeciFicAddress.setText((String) SpfUtil.getValue(context, "Address",
				"暂无数据"));
		etAttestationInfoUnits.setText((String) SpfUtil.getValue(context,
				"MemberCompany", ""));
		tvCityAddress.setText((String) SpfUtil.getValue(context, "Province",
				"暂无数据")
				+ (String) SpfUtil.getValue(context, "City", "暂无数据")
				+ (String) SpfUtil.getValue(context, "County", "暂无数据"));

		etAttestationInfoUnits.setEnabled(false);
		etAttestationName.setEnabled(false);
		etAttestationIdCard.setEnabled(false);
		tvMyService.setEnabled(false);
		etMyMachine.setEnabled(false);
		etServiceErea.setEnabled(false);
		etSpeciFicAddress.setEnabled(false);
		tvCityAddress.setEnabled(false);
		lvAttestationInfo.setVisibility(View.GONE);

		ivReserve1.setVisibility(View.VISIBLE);
		ivReserve2.setVisibility(View.VISIBLE);
		ImageLoaderUtils.displayNormalImg(
				(String) SpfUtil.getValue(context, "IDNumberPictureFront", ""),
				ivReserve1);
		ImageLoaderUtils.displayNormalImg(
				(String) SpfUtil.getValue(context, "IDNumberPictureVerso", ""),
				ivReserve2);

	}

	/**
	 * Must run before any other setup method, because they all use the view fields found here.
	 */
	private void setView() {

		// 服务商认证状态
		ivReserve1 = (ImageView) findViewById(R.id.iv_reserve1);
		ivReserve2 = (ImageView) findViewById(R.id.iv_reserve2);
		rlAttestationInfoTop = (RelativeLayout) findViewById(R.id.rl_attestationinfoTop);
		mTv_title = (TextView) findViewById(R.id.top_bar_title);
		mTv_title.setText("我的(服务商)认证");

		mIb_topmine = (ImageButton) findViewById(R.id.top_bar_mine);
		mIb_topmine.setVisibility(View.GONE);
		ivAttestatioInfoBack = (ImageButton) findViewById(R.id.top_bar_back);
		llAttestionInfReason = (LinearLayout) findViewById(R.id.ll_attestionInfoReason);

		tvNotApply = (TextView) findViewById(R.id.tv_attestationInfo_notApply);
		tvAttestaioninfoReason = (TextView) findViewById(R.id.tv_attestaionInfoReason);
		rlAttestationInfoApplyOk = (RelativeLayout) findViewById(R.id.rl_attestationInfo_applyOk);
		rlAttestationInfoApplyNotOk = (RelativeLayout) findViewById(R.id.rl_attestationInfo_applyNotOk);
		rlAttestationInfoApplying = (RelativeLayout) findViewById(R.id.rl_attestationInfo_applying);

		tvAttestationInfoRz = (TextView) findViewById(R.id.tv_attestationInfo_renzheng);
		rlAttestationSubmit = (LinearLayout) findViewById(R.id.rl_attestationInfo_submit);

		etAttestationName = (EditText) findViewById(R.id.et_attestationInfo_name);
		etSpeciFicAddress = (EditText) findViewById(R.id.et_attestationInfo_SpecificAddress);
		tvCityAddress = (TextView) findViewById(R.id.tv_attestationInfo_Address);
		etAttestationIdCard = (EditText) findViewById(R.id.et_attestationInfo_idCard);
		btnAttestationSubmit = (Button) findViewById(R.id.btn_attestationInfo_submit);
		llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);
		lvAttestationInfo = (HorizontalListView) findViewById(R.id.lv_attestationInfo);
		lvAttestationInfo.setVisibility(View.GONE);
		etAttestationInfoUnits = (EditText) findViewById(R.id.et_attestationInfo_units);
		tvHintIdCard = (TextView) findViewById(R.id.tv_hintIdCard);
		photoPopuWindow = new PhotoPopuWindow(this);
		photoPopuWindow.setClickListeners(this);

		// The photo list is a static shared by other screens, so it is emptied to start this
		// screen with no photos.
		Bimp.tempSelectBitmap.clear();
		// 拒绝原因展开收缩
		rlAttestationInfoTop.setEnabled(false);
		loadingDialog = new LoadingDialog(context, "正在上传，请稍后...");

		// 服务范围 服务区域 拥有机械
		tvMyService = (TextView) findViewById(R.id.tv_attestationInfo_myservice);
		etMyMachine = (EditText) findViewById(R.id.et_attestationInfo_machine);
		etServiceErea = (TextView) findViewById(R.id.tv_attestationInfo_service_area);

	}

	private void setListener() {

		ivAttestatioInfoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.finish();
			}
		});

		// 商服类型
		tvMyService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectionDialog();
			}
		});

		// 重新认证
		tvAttestationInfoRz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					clearView();
				} catch (Exception e) {
					ExceptionUtil.handleException(context, e);
				}
			}
		});
		// 提交 注册
		btnAttestationSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					sendDataToService();
				} catch (Exception e) {
					ExceptionUtil.handleException(context, e);
				}
			}
		});

		// Request code 999 ties this to the branch in onActivityResult that stores the returned
		// ProCityArea.
		tvCityAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MerchantCertificateInfo.this,CitySelectorDialogActivity.class);
				startActivityForResult(intent, 999);
			}
		});

	}

	/**
	 * The adapter reads Bimp.tempSelectBitmap directly, so every change to that list must be
	 * followed by notifyDataSetChanged.
	 */
	private void setListView() {
		adapter = new GridAdapter(this);
		new ImageItem();
		lvAttestationInfo.setAdapter(adapter);
	}

	/**
	 * The service names and codes sent as MyService and MyServiceCode. The dialog's OK button sets
	 * them, or clearView restores them. The text of tvMyService only serves the empty check.
	 */
	String serviceCodes = "";
	String serviceName = "";

	/**
	 * Builds a multi-choice list from ConfigFromServer.serviceValue and reads the code at the same
	 * index from serviceCode, so the two lists must be parallel. Only OK commits the picks. For
	 * example, checking items 0 and 2 with values "A" and "C" and codes "a" and "c" gives
	 * serviceName "A/C" and serviceCodes "a/c". Cancel leaves the earlier serviceName and
	 * serviceCodes in place.
	 */
	private void showSelectionDialog() {
		// 获取dialog对象
		StringBuilder sb = new StringBuilder();
		// The dialog opens with nothing checked, so earlier picks must not stay in the maps.
		values.clear();
		codes.clear();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择服务种类");

		builder.setMultiChoiceItems(ConfigFromServer.serviceValue
				.toArray(new CharSequence[ConfigFromServer.serviceValue.size()]),
				null, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						String value = ConfigFromServer.serviceValue.get(which);
						String code = ConfigFromServer.serviceCode.get(which);
						if (isChecked) {
							values.put(which, value);
							codes.put(which, code);
						} else {
							values.remove(which);
							codes.remove(which);
						}
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取 消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// AlertDialog buttons close the dialog on their own, so this only leaves without
				// committing.
				return;
			}
		});
		builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				serviceName = convertCode(values);
				serviceCodes = convertCode(codes);
				tvMyService.setText(serviceName);
			}
		});
		builder.show();
	}

	/**
	 * Runs on a button tap, and again from the handler after a token refresh; each run re-reads
	 * the form. Every field except the ID number must be non-empty. The name must pass
	 * VersionUtil.isSpecialCode, and a non-empty ID number must pass VersionUtil.isIdCardOk. The
	 * rest goes on through setImageToByte, handler message 1001 and setPhotoByte.
	 */
	private void sendDataToService() {

		myservice = tvMyService.getText().toString().trim();
		mytool = etMyMachine.getText().toString().trim();
		area = etServiceErea.getText().toString().trim();
		name = etAttestationName.getText().toString().trim();
		idCard = etAttestationIdCard.getText().toString().trim();
		SpeciAddress = etSpeciFicAddress.getText().toString().trim();
		units = etAttestationInfoUnits.getText().toString().trim();
		addrString = tvCityAddress.getText().toString().trim();

		if (!NetworkUtil.isNetworkConnected(context)) {
			ToastUtil.show(context, "请查看网络状态~");
		} else if (TextUtils.isEmpty(area) || TextUtils.isEmpty(myservice) || TextUtils.isEmpty(mytool)
				|| TextUtils.isEmpty(name) || TextUtils.isEmpty(SpeciAddress)|| TextUtils.isEmpty(units)	|| TextUtils.isEmpty(addrString)) {
			ToastUtil.show(context, "填写不能为空~");

		} else {

			if (TextUtils.isEmpty(idCard)) {
				idCard = "";
			}
			if (VersionUtil.isSpecialCode(name)) {
				ToastUtil.show(context, "姓名中存在敏感字符~");
			} else if (!TextUtils.isEmpty(idCard)
					&& !VersionUtil.isIdCardOk(context, idCard)) {
				ToastUtil.show(context, "身份证的格式不对~");
			} else {
				// 取消点击事件
				btnAttestationSubmit.setEnabled(false);
				dialog = new LoadingDialog(context, "正在提交请稍后...");
				dialog.show();
				setImageToByte();
			}
		}

	}

	/**
	 * 组装图片数据并提交认证信息
	 * 
	 * @param listStr
	 */
	private void setPhotoByte(List<String> listStr) {
		String questionJson = "";
		String attestationJson = "";
		if (listStr.size() == 2) {
			ValuesModel valuesModel = new ValuesModel();
			valuesModel.setFileName("b.JPEG");
			valuesModel.setImageSource(listStr.get(0));
			List<ValuesModel> list1 = new ArrayList<ValuesModel>();
			list1.add(valuesModel);
			final String listStrs = GsonUtil.GsonString(list1);
			PortraitModel portraitModel = new PortraitModel();
			portraitModel.setFrom("Android");
			portraitModel.setNeedThumbnail("0");
			portraitModel.setTypes("android_attestation");
			portraitModel.setValues(listStrs);
			attestationJson = GsonUtil.GsonString(portraitModel);

			ValuesModel valuesModel1 = new ValuesModel();
			valuesModel1.setFileName("b.JPEG");
			valuesModel1.setImageSource(listStr.get(1));
			List<ValuesModel> list2 = new ArrayList<ValuesModel>();
			list2.add(valuesModel1);
			final String listStrs1 = GsonUtil.GsonString(list2);
			PortraitModel portraitModel2 = new PortraitModel();
			portraitModel2.setFrom("Android");
			portraitModel2.setNeedThumbnail("0");
			portraitModel2.setTypes("android_question");
			portraitModel2.setValues(listStrs1);
			questionJson = GsonUtil.GsonString(portraitModel2);

		} else if (listStr.size() == 1) {
			ValuesModel valuesModel = new ValuesModel();
			valuesModel.setFileName("b.JPEG");
			valuesModel.setImageSource(listStr.get(0));
			List<ValuesModel> list = new ArrayList<ValuesModel>();
			list.add(valuesModel);
			final String listStrs2 = GsonUtil.GsonString(list);
			PortraitModel portraitModel = new PortraitModel();
			portraitModel.setFrom("Android");
			portraitModel.setNeedThumbnail("0");
			portraitModel.setTypes("android_attestation");
			portraitModel.setValues(listStrs2);
			attestationJson = GsonUtil.GsonString(portraitModel);
		}

		// Keys in this map are the server's field names. Empty fields are sent as "" rather than
		// left out.
		final String Access_Token = SpfUtil.getToken(context);
		final String url = "https://api.farmapp.example/BFApi/MemberApi/UpdateMemberByToken";
		Map<String, String> map = new HashMap<String, String>();
		map.put("Access_Token", Access_Token);
		map.put("UpdateTypes", "2");
		map.put("MemberCompany", units);
		map.put("CallMan", name);
		map.put("IDNumber", idCard);
		map.put("ServiceArea", area);
		map.put("MyTools", mytool);
		map.put("MyService", serviceName);
		map.put("MyServiceCode", serviceCodes);
		map.put("IDNumberPictureFront", attestationJson);// 身份证正面
		map.put("IDNumberPictureVerso", questionJson);// 身份证背面
		map.put("Address", etSpeciFicAddress.getText().toString().trim());
		map.put("Version", VersionUtil.getVersionName(context));
		
		
		// The request is built and sent only when a region is known: picked through request code 999
		// or restored from the stored profile by clearView. The IDs come from mProCityArea, not from
		// ProvinceId/CityId/AreaId.
		if(mProCityArea!=null){
			map.put("ProvinceID", mProCityArea.getProvinceId());
			map.put("CityID",mProCityArea.getCityId());
			map.put("CountyID",mProCityArea.getAreaId());
			// Map<String,String>转RequestParams
			RequestParams params = HttpUtil.requestPostParams(map);
			// PaserJsonToString reads the reply and closes the dialog. After it, the region names
			// are stored under Province, City and County whatever the reply code was, so setState
			// and clearView show them next time.
			HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					try {
						String json = arg0.result;
						PaserJsonToString(json);
						SpfUtil.saveValue(context,"Province", mProCityArea.getProvince());
						SpfUtil.saveValue(context, "City",mProCityArea.getCity());
						SpfUtil.saveValue(context, "County",mProCityArea.getArea());
	
					} catch (Exception e) {
						// An exception thrown while handling the reply closes the dialog and
						// allows another submit.
						ExceptionUtil.handleException(context, e);
						dialog.cancel();
						btnAttestationSubmit.setEnabled(true);
					}
				}
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					// A network or HTTP failure shows the generic error and allows another submit.
					ToastUtil.showError(context);
					dialog.dismiss();
					btnAttestationSubmit.setEnabled(true);
				}
			});
		
				
			
		} else {
			// No region chosen: the request is never sent, and the dialog opened by
			// sendDataToService is closed here.
			ToastUtil.show(context, "请检查地址");
			dialog.cancel();
			btnAttestationSubmit.setEnabled(true);
		}
		
	}

	/**
	 * 将图片转化为byte
	 */
	private void setImageToByte() {
		new Thread() {
			public void run() {
				ArrayList<ImageItem> list = Bimp.tempSelectBitmap;
				List<String> photoStr = new ArrayList<String>();
				try {
					for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
						Bitmap bit = list.get(i).getBitmap();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Quality 30 keeps the upload small. Base64.DEFAULT adds
						// line breaks. Output is about 4/3 of the input, so 30,000 JPEG bytes
						// become about 40,000 characters.
						bit.compress(Bitmap.CompressFormat.JPEG, 30, out);
						byte[] imgBytes = out.toByteArray();
						String userPhotoByteStr = new String(
								Base64.encodeToString(imgBytes, Base64.DEFAULT));
						photoStr.add(userPhotoByteStr);
						out.close();
					}
					// A Message's obj carries the list to the handler, which casts it back in case
					// 1001.
					Message msg = new Message();
					msg.obj = photoStr;
					msg.what = 1001;
					handler.sendMessage(msg);
				} catch (Exception e) {
				} finally {

				}
			};
		}.start();

	}

	/**
	 * Request codes that onActivityResult switches on. CHOOSE_PICTURE is the gallery, TAKE_PICTURE
	 * the camera, and CROP_SMALL_PICTURE is used by startPhotoZoom.
	 */
	protected static final int CHOOSE_PICTURE = 0;
	protected static final int TAKE_PICTURE = 1;
	private static final int CROP_SMALL_PICTURE = 2;
	/**
	 * startPhotoZoom keeps its last source URI here.
	 */
	protected static Uri tempUri;

	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs on the
	 * UI thread. It takes three messages: 1 carries a decoded photo from onActivityResult,
	 * UPDATETOKKENOK re-runs the submit after a token refresh, and 1001 carries the encoded photo
	 * list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bitmap bit = (Bitmap) msg.obj;
				if (bit != null) {
					ImageItem takePhoto = new ImageItem();
					takePhoto.setBitmap(bit);
					Bimp.tempSelectBitmap.add(takePhoto);
					adapter.notifyDataSetChanged();
					// Scrolls to the last index, which is the add tile whenever fewer than two
					// photos are held.
					lvAttestationInfo.setSelection(Bimp.tempSelectBitmap
							.size());
				} else {
					// A null bitmap means decoding produced nothing, so no photo is added.
					ToastUtil.show(context, "不支持此类型");
				}
				// Runs in both branches, closing the dialog shown in onActivityResult.
				loadingDialog.cancel();
				break;
			case Constants.UPDATETOKKENOK:
				sendDataToService();
				break;
			case 1001:
				@SuppressWarnings("unchecked")
				List<String> listStr = (List<String>) msg.obj;
				setPhotoByte(listStr);// 服务器接口数据
				break;
			}
		}
	};

	/**
	 * 对服务器认证返回的结果解析
	 * 
	 * @param json
	 */
	private void PaserJsonToString(String json) {
		String code;
		try {
			JSONObject jsonObj = new JSONObject(json);
			code = jsonObj.getString("code");

			if (code.equals("0")) {
				SpfUtil.saveUserInfo(context, jsonObj);
				RenZhengState();
				btnAttestationSubmit.setEnabled(true);
			} else if (code.equals("40001")) {
				DialogUtil.showSingleDialog(context);
				btnAttestationSubmit.setEnabled(false);
			} else if (code.equals("40004")) {
				// 尝试令牌更新，更新成功后再继续认证
				UpdateToken.updateToken(context, "AttestationInfoActivity");
			} else if (code.equals("40200")) {
				btnAttestationSubmit.setEnabled(true);
				ToastUtil.show(context, jsonObj.getString("msg"));
			} else {
				btnAttestationSubmit.setEnabled(true);
				ToastUtil.showError(context);
			}
		} catch (Exception e) {
			btnAttestationSubmit.setEnabled(true);
			ExceptionUtil.handleException(context, e);
		} finally {
			// Runs on every path, including "40004", so the resubmit after a refresh opens a new
			// dialog of its own.
			dialog.cancel();
		}
	}

	// 点击重新认证后的布局显示
	private void clearView() {
		tvHintIdCard.setVisibility(View.VISIBLE);
		llAttestionInfReason.setVisibility(View.GONE);
		rlAttestationInfoTop.setEnabled(false);
		rlAttestationInfoApplyNotOk.setVisibility(View.GONE);
		tvNotApply.setVisibility(View.VISIBLE);
		rlAttestationSubmit.setVisibility(View.VISIBLE);
		rlAttestationInfoApplying.setVisibility(View.GONE);
		rlAttestationInfoApplyOk.setVisibility(View.GONE);
		lvAttestationInfo.setVisibility(View.GONE);
		ivReserve1.setVisibility(View.GONE);
		ivReserve2.setVisibility(View.GONE);

		etAttestationName.setText((String) SpfUtil.getValue(context, "CallMan",
				"暂无数据"));
		etAttestationIdCard.setText((String) SpfUtil.getValue(context,
				"IDNumber", "暂无数据"));
		etSpeciFicAddress.setText((String) SpfUtil.getValue(context, "Address",
				"暂无数据"));
		etMyMachine
				.setText((String) SpfUtil.getValue(context, "MyTools", "暂无数据"));
		etServiceErea.setText((String) SpfUtil.getValue(context, "ServiceArea",
				"暂无数据"));
		tvMyService.setText((String) SpfUtil
				.getValue(context, "MyService", "暂无数据"));
		etAttestationInfoUnits.setText((String) SpfUtil.getValue(context,
				"MemberCompany", ""));
		tvCityAddress.setText((String) SpfUtil.getValue(context, "Province",
				"暂无数据")
				+ (String) SpfUtil.getValue(context, "City", "暂无数据")
				+ (String) SpfUtil.getValue(context, "County", "暂无数据"));
		// The shown service and region are what is sent, until the user picks again.
		serviceName = (String) SpfUtil.getValue(context, "MyService", "");
		serviceCodes = (String) SpfUtil.getValue(context, "MyServiceCode", "");
		String savedProvinceId = (String) SpfUtil.getValue(context, "ProvinceID", "");
		String savedCityId = (String) SpfUtil.getValue(context, "CityID", "");
		String savedCountyId = (String) SpfUtil.getValue(context, "CountyID", "");
		String savedProvince = (String) SpfUtil.getValue(context, "Province", "");
		String savedCity = (String) SpfUtil.getValue(context, "City", "");
		String savedCounty = (String) SpfUtil.getValue(context, "County", "");
		// The region is rebuilt only when all six stored values are non-empty. For example, an
		// empty stored "CountyID" leaves mProCityArea as it was, and a submit then stops at the
		// address toast until the user picks a city.
		if (!TextUtils.isEmpty(savedProvinceId) && !TextUtils.isEmpty(savedProvince)
				&& !TextUtils.isEmpty(savedCityId) && !TextUtils.isEmpty(savedCity)
				&& !TextUtils.isEmpty(savedCountyId) && !TextUtils.isEmpty(savedCounty)) {
			mProCityArea = new ProCityArea();
			mProCityArea.setProvince(savedProvince);
			mProCityArea.setCity(savedCity);
			mProCityArea.setArea(savedCounty);
			mProCityArea.setProvinceId(savedProvinceId);
			mProCityArea.setCityId(savedCityId);
			mProCityArea.setAreaId(savedCountyId);
		}

		etAttestationInfoUnits.setEnabled(true);
		rlAttestationInfoTop.setBackgroundResource(R.drawable.border_1);
		etAttestationName.setEnabled(true);
		etAttestationIdCard.setEnabled(true);
		tvMyService.setEnabled(true);
		etMyMachine.setEnabled(true);
		etServiceErea.setEnabled(true);
		etSpeciFicAddress.setEnabled(true);
		tvCityAddress.setEnabled(true);

	}

	/**
	 * 设置添加照片布局出现时背景变暗
	 */
	private void setBackgroudColorDark() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);
	}

	/**
	 * Cached on each recycled row view, so getView skips findViewById and skips making a new
	 * badge.
	 */
	public class ViewHolder {
		public ImageView image;
		private BadgeView badgeview;
	}

	/**
	 * Backs the horizontal photo strip: the selected photos, then one add tile while fewer than
	 * two are held. getCount gives 1 for zero photos (add tile only), 2 for one photo (photo plus
	 * add tile) and 2 for two photos (no add tile).
	 */
	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater; // 视图容器
		private int selectedPosition = -1;// 选中的位置
		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);

		}

		public int getCount() {
			if (Bimp.tempSelectBitmap.size() == 2) {
				return 2;
			}
			return (Bimp.tempSelectBitmap.size() + 1);
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		/**
		 * Each row's position is saved as the tag on its image and badge, and the click listeners
		 * read it to tell the add tile (position equal to the list size) from a photo. A photo row
		 * shows its bitmap with a delete badge; the add tile shows the upload icon with no badge.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_releasequestion, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.item_releaseQuestion);
				viewHolder.badgeview = new BadgeView(context, viewHolder.image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.image.setTag(position);
			viewHolder.badgeview.setTag(position);
			if (position == Bimp.tempSelectBitmap.size()) {
				viewHolder.image.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.btn_uploadphoto));
				viewHolder.badgeview.hide();
				if (position == 2) {
					viewHolder.image.setVisibility(View.GONE);
				}
			} else {
				viewHolder.image.setImageBitmap(Bimp.tempSelectBitmap.get(
						position).getBitmap());
				viewHolder.badgeview.setBackgroundResource(R.drawable.delete);
				viewHolder.badgeview.show();
			}
			// 添加照片
			viewHolder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Only the add tile reacts. It hides the keyboard, dims the window and opens
					// the camera-or-gallery popup below the tile.
					if ((Integer) v.getTag() == Bimp.tempSelectBitmap.size()) {
						// 隐藏键盘
						View view = context.getWindow().peekDecorView();
						if (view != null) {
							InputMethodManager inputmanger = (InputMethodManager) context
									.getSystemService(INPUT_METHOD_SERVICE);
							inputmanger.hideSoftInputFromWindow(
									view.getWindowToken(), 0);
						}
						setBackgroudColorDark();
						photoPopuWindow.showAsDropDown(v);
					}
				}
			});
			// 删除照片
			viewHolder.badgeview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// The badge tag is the position of the photo to delete. Bimp.max follows
						// the list: it goes to 0 when the last photo is cleared, and down by one
						// otherwise.
						int index = (Integer) v.getTag();
						if (Bimp.tempSelectBitmap.size() == 1) {
							Bimp.tempSelectBitmap.clear();
							Bimp.max = 0;
						} else {
							Bimp.tempSelectBitmap.remove(index);
							Bimp.max--;
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						ExceptionUtil.handleException(context, e);
					}

				}
			});
			return convertView;
		}
	}

	/**
	 * 选择照片来源（拍照或本地相册）
	 */
	@Override
	public void onclickOkPop(int state) {
		try {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = 1f;
			getWindow().setAttributes(lp);
			photoPopuWindow.dissmiss();
			switch (state) {
			// 拍照
			case 1:
				if (SDCardUtils.isSDCardEnable()) {
					Intent openCameraIntent = new Intent(
							"android.media.action.IMAGE_CAPTURE");
					// 将拍照结果保存至缓存目录的临时文件中
					openCameraIntent
							.putExtra(
									"output",
									Uri.fromFile(new File(getExternalCacheDir(),
											"edtimg.jpg")));
					startActivityForResult(openCameraIntent, TAKE_PICTURE);
				} else {
					ToastUtil.show(MerchantCertificateInfo.this, "SD卡不存在,请进行检查！");
				}

				break;
			// 本地
			case 2:
				Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
				openAlbumIntent.setType("image/*");
				/* 取得相片后返回本画面 */
				startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);

				break;
			default:
				break;
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);
		}

	}

	/**
	 * A 999 result with data sets the region and its display text, whatever the result code. For
	 * RESULT_OK, a worker thread decodes the photo: a gallery URI is opened through the
	 * ContentResolver, and a camera shot is read from the cache file the camera wrote. Decoding
	 * errors are swallowed, and the bitmap always goes to the handler as message 1.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode==999&&data!=null){
			mProCityArea=(ProCityArea) data.getExtras().get("area");
			tvCityAddress.setText(mProCityArea.getCityNameString());
		}
		// 如果RESULT_OK
		if (resultCode == RESULT_OK) {
			loadingDialog.show();
			new Thread() {
				@Override
				public void run() {
					switch (requestCode) {
					// 本地
					case CHOOSE_PICTURE:
						Uri uri = data.getData();
						// 该uri是上一个Activity返回的
						ContentResolver cr = context.getContentResolver();
						try {
							if (uri != null) {
								bitmap = BitmapFactory.decodeStream(cr
										.openInputStream(uri));
							} else {
								bitmap = BitmapUtil
										.revitionImageSize(UriUtil
												.getRealFilePath(context, uri));
							}
						} catch (Exception e) {
						}
						break;
					// 拍照
					case TAKE_PICTURE:
						try {
							bitmap = BitmapUtil.getSmallBitmap(context,getExternalCacheDir()+ "/edtimg.jpg");
						} catch (Exception e1) {
						}
						break;
					}
					Message msg = new Message();
					msg.what = 1;
					msg.obj = bitmap;
					handler.sendMessage(msg);

				}
			}.start();
		}
	}

	/**
	 * 裁剪图片
	 *
	 * @param uri
	 */
	protected void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
		}
		tempUri = uri;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX , aspectY :宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX , outputY : 裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_SMALL_PICTURE);
	}

	/**
	 * The top banner shows while there is no network and hides once connected. The null check
	 * covers a call made before setView has found the view.
	 */
	public void setNetState(boolean netState) {
		if (llTopPhotoPopular != null)
			llTopPhotoPopular.setVisibility(netState ? View.GONE : View.VISIBLE);
	}

	/**
	 * Resubmits only for broadcasts tagged "AttestationInfoActivity", the tag PaserJsonToString
	 * passes. The "MyActivity" tag from PaserJsonToString2 is ignored here. A missing extra throws
	 * inside the try.
	 */
	private class UpdateTokenReceiver_attestationInfo extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String value = intent.getStringExtra("UpdateToken");
				if (value.equals("AttestationInfoActivity")) {
					handler.sendEmptyMessage(Constants.UPDATETOKKENOK);
				}
			} catch (Exception e) {
				ExceptionUtil.handleException(context, e);
			}
		}
	}

	// 网络状态变化事件
	public void onEventMainThread(NetEvent event) {
		setNetState(event.isNet());
	}

	// 监听返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bimp.tempSelectBitmap.clear();
			finish();
		}
		return false;
	}

	/**
	 * Shows a one-button dialog. Confirming opens MainActivity and closes this screen.
	 */
	@SuppressWarnings("deprecation")
	private void showDialogToView() {
		final SelectionSingleDialog singleDialog = new SelectionSingleDialog(
				context, "修改成功，请返回首页。", "返回");
		singleDialog.show();
		singleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {

			@Override
			public void onConfirm(String result) {
				IntentStartUtil.startIntent(context, MainActivity.class);
				context.finish();
			}
		});

	}

	/**
	 * Fetches the member profile with the stored token. On success PaserJsonToString2 stores it,
	 * and setState redraws from the stored values whatever the reply code was. A failed request is
	 * ignored, which leaves the layout onCreate drew from earlier stored values.
	 */
	private void updateuserinfo() {
		final String url = "https://api.farmapp.example/BFApi/MemberApi/MemberByToken";
		Map<String, String> map = new HashMap<String, String>();
		map.put("Access_Token", SpfUtil.getToken(getApplicationContext()));
		RequestParams params = HttpUtil.requestPostParams(map);
		HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				try {
					String json = arg0.result;
					PaserJsonToString2(json);
					setState();
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}
		});
	}

	/**
	 * 用户信息-解析
	 */
	private void PaserJsonToString2(String json) {
		String code;
		try {
			JSONObject jsonObj = new JSONObject(json);
			code = jsonObj.getString("code");

			if (code.equals("0")) {
				SpfUtil.saveUserInfo(getApplicationContext(), jsonObj);// 将用户信息保存到本地
			} else if (code.equals("40004")) {
				UpdateToken.updateToken(MerchantCertificateInfo.this,
						"MyActivity");
			} else if (code.equals("40001")) {
			}
		} catch (Exception e) {
		} finally {
		}

	}

	/**
	 * Joins the map's values with "/" in iteration order, then cuts off the trailing slash. For
	 * example, {0:"A", 2:"C"} builds "A/C/" and returns "A/C". An empty map returns "".
	 */
	private String convertCode(HashMap<Integer, String> map) {
		String s = "";
		Iterator<Map.Entry<Integer, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, String> entry = iter
					.next();
			String val = entry.getValue();
			s += val + "/";
		}
		if (!TextUtils.isEmpty(s))
			s = s.substring(0, s.length() - 1);
		return s;
	}
}
