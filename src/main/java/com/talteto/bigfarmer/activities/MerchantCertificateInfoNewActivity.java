/*
 * Collects a service provider's real-name certification details (name, ID number, services, tools,
 * service area, region, detailed address and company) together with certificate photos, and posts
 * them to a member-update endpoint. Creation loads region data from the city.json asset, binds
 * views and listeners, and, unless the launching action is "FirstTime", refills the form from
 * saved preferences and downloads the saved certificate images on a background thread. Photos are
 * held in the shared static list Bimp.tempSelectBitmap, which GridAdapter renders with a trailing
 * add tile. Background threads hand decoded bitmaps and Base64 strings back to the main thread
 * through the Handler, keyed by message code. Submitting validates the fields, encodes the photos
 * off the main thread, then builds and sends the request; a "0" reply saves the returned profile
 * and closes the screen.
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
import android.provider.MediaStore;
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

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.model.Entity;
import com.talteto.bigfarmer.model.ImageItem;
import com.talteto.bigfarmer.model.PortraitModel;
import com.talteto.bigfarmer.model.ProCityArea;
import com.talteto.bigfarmer.model.ValuesModel;
import com.talteto.bigfarmer.photo.Bimp;
import com.talteto.bigfarmer.utils.BitmapUtil;
import com.talteto.bigfarmer.utils.ConfigFromServer;
import com.talteto.bigfarmer.utils.Constants;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.GsonUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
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
import com.talteto.bigfarmer.viewcomponent.MyGridView;
import com.talteto.bigfarmer.viewcomponent.PhotoPopuWindow;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.readystatesoftware.viewbadger.BadgeView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证
 */

public class MerchantCertificateInfoNewActivity extends BaseActivity implements
		PhotoPopuWindow.onItemClickListeners {
	private NetChangeReceiver mReceiver;
	/**
	 * Registered in onCreate for "action_updatetoken" and unregistered in onDestroy; it turns a
	 * matching token-refresh broadcast into a resubmission through the handler.
	 */
	private UpdateTokenReceiver_attestationInfo myReceiver = new UpdateTokenReceiver_attestationInfo();
	RequestQueue mQueue;
	/**
	 * Refers to this activity so anonymous listeners, callbacks and the inner adapter can reach
	 * it.
	 */
	MerchantCertificateInfoNewActivity context;
	private ImageButton ivAttestatioInfoBack;
	private ImageButton mIb_topmine;
	private LinearLayout rlAttestationSubmit;
	private TextView tvMyService;
	private TextView tvCityAddress;
	private EditText etAttestationName;
	private EditText etAttestationIdCard;
	private Button btnAttestationSubmit;
	private LinearLayout llTopPhotoPopular;
	private LoadingDialog dialog;
	private EditText etMyMachine;
	/**
	 * These form values are captured, trimmed, at the start of sendDataToService and read later by
	 * setPhotoByte when the request is built.
	 */
	private String myservice;
	private String area;
	private String name;
	private String idCard;
	private String mytool;
	private String addrString;

	private HorizontalListView lvAttestationInfo;

	private EditText etAttestationInfoUnits;

	protected static final int TAKE_PICTURE = 1;
	private static final int CROP_SMALL_PICTURE = 2;
	protected static final int CHOOSE_PICTURE = 0;
	/**
	 * Written by startPhotoZoom with the URI handed to the crop intent.
	 */
	protected static Uri tempUri;
	private PhotoPopuWindow photoPopuWindow;
	/**
	 * Written by the background thread in onActivityResult and then posted to the handler as
	 * message 1.
	 */
	private Bitmap bitmap;
	private TextView mTv_title;
	private ImageView ivAttestationInfoDown;
	private EditText etSpeciFicAddress;
	private String SpeciAddress;
	private LinearLayout llAttestionInfReason;
	private RelativeLayout rlAttestationInfoTop;
	private String units;
	private TextView tvAttestaioninfoReason;
	private List<String> imageURL;
	private GridAdapter adapter;
	private LoadingDialog loadingDialog;
	/**
	 * These three ids are written only by UpdateTokenReceiver_updateCity.
	 */
	private String ProvinceId;
	private String CityId;
	private String AreaId;
	private TextView tvHintIdCard;
	private MyGridView gridView;
	private TextView tvServiceErea;
	/**
	 * Comma-separated service-area ids, taken from the "ServiceAreaNewIds" preference or from the
	 * "code" extra returned by the multi-city selector, and sent unchanged as ServiceAreaNewIds.
	 */
	private String serviceAreacode;
	/**
	 * Region entities parsed from city.json; RenZhengState uses them to turn saved service-area
	 * ids into names.
	 */
	private List<Entity> list;

	private String ProvinceStr;
	private String CityStr;
	private String CountyStr;

	private ImageView ivReserve1;
	private ImageView ivReserve2;

	/**
	 * Created as an instance field while the activity is constructed on the main thread, so it
	 * binds to that thread's looper and every case below runs on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Message 1 carries one decoded bitmap, from either a saved-image download or a camera
			// or gallery result; null means decoding produced nothing.
			case 1:
				Bitmap b = (Bitmap) msg.obj;
				if (b != null) {
					ImageItem takePhoto = new ImageItem();
					takePhoto.setBitmap(b);
					Bimp.tempSelectBitmap.add(takePhoto);
					adapter.notifyDataSetChanged();
					// Scrolls both views to index size, which is the add tile, so the newest photo
					// comes into view.
					lvAttestationInfo.setSelection(Bimp.tempSelectBitmap.size());
					gridView.setSelection(Bimp.tempSelectBitmap.size());
				} else {
					ToastUtil.show(context, "不支持此类型");
				}
				// The loading dialog is closed whether or not a bitmap arrived.
				loadingDialog.cancel();
				break;
			// Sent by the token receiver after a refresh; the whole submission runs again using
			// the current field values.
			case Constants.UPDATETOKKENOK:
				sendDataToService();
				break;
			case 111:
				// Message 111 is sent by PaserJsonToString after a successful submission.
				finish();
				break;
			case 1001:
				// Message 1001 carries the Base64 photo strings from setImageToByte and continues
				// the submission on the main thread.
				List<String> str = (List<String>) msg.obj;
				setPhotoByte(str);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_certificate_info_new);

		// serChecked holds the confirmed service choices and serCheckedtemp the choices being
		// edited in the dialog; both are sized once here from the current server option count, so
		// the option list must already be loaded.
		serChecked = new boolean[ConfigFromServer.serviceValue.size()];
		serCheckedtemp = new boolean[ConfigFromServer.serviceValue.size()];
		context = this;

		MobclickAgent.onEvent(context, EventID.RENZHENG);
		// 初始化
		Intent intent = getIntent();
		// May be null; RenZhengState checks for null before comparing with "FirstTime".
		action = intent.getAction();
		mQueue = Volley.newRequestQueue(getApplicationContext());
		registerReceiver(myReceiver, new IntentFilter("action_updatetoken"));
		// The order matters: initJsonData fills list before RenZhengState reads it, setView binds
		// the views that setListener and RenZhengState use, and setListView creates the adapter
		// that RenZhengState refreshes. An exception skips every later step and goes to
		// ExceptionUtil.
		try {
			initJsonData();// 获取城市数据
			setView();
			setListener();
			setListView();
			RenZhengState();
			EventBus.getDefault().register(this);
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);
		}
	}

	/**
	 * Refills the form from saved preferences unless this is a first certification; it also runs
	 * after a successful submission, once the returned profile has been saved.
	 */
	private void RenZhengState() {
		if (action != null && action.equals("FirstTime")) {
			// 第一次认证
		} else {
			// 非第一次认证
			// 获取相关数据
			etAttestationName.setText((String) SpfUtil.getValue(context,
					"CallMan", ""));
			etAttestationIdCard.setText((String) SpfUtil.getValue(context,
					"IDNumber", ""));
			etMyMachine.setText((String) SpfUtil.getValue(context, "MyTools", ""));

			String code = (String) SpfUtil.getValue(context,
					"ServiceAreaNewIds", "");
			// For example a code of "12,34", where entity 12 is named A and 34 is named B, yields
			// "A/B"; an empty preference splits to one empty id that matches no entity, leaving
			// the name empty.
			String[] ids = code.split("\\,");
			String serviceAreaName = "";
			for (int i = 0; i < ids.length; i++) {
				for (int j = 0; j < list.size(); j++) {
					if (list.get(j).getID().equals(ids[i])) {
						if (i == ids.length - 1) {
							serviceAreaName += list.get(j).getName();
						} else {
							serviceAreaName += list.get(j).getName() + "/";
						}
					}
				}
			}

			tvServiceErea.setText(serviceAreaName);
			tvMyService.setText((String) SpfUtil.getValue(context, "MyService",
					""));
			etSpeciFicAddress.setText((String) SpfUtil.getValue(context,
					"Address", ""));
			etAttestationInfoUnits.setText((String) SpfUtil.getValue(context,
					"MemberCompany", ""));
			String savedProvinceId = (String) SpfUtil.getValue(context, "ProvinceID", "");
			String savedCityId = (String) SpfUtil.getValue(context, "CityID", "");
			String savedCountyId = (String) SpfUtil.getValue(context, "CountyID", "");
			String savedProvince = (String) SpfUtil.getValue(context, "Province", "");
			String savedCity = (String) SpfUtil.getValue(context, "City", "");
			String savedCounty = (String) SpfUtil.getValue(context, "County", "");
			// The saved region is restored only when all six values exist; otherwise mProCityArea
			// keeps its earlier value, which is null on a fresh screen, and setPhotoByte will then
			// ask the user to pick the region.
			if (!TextUtils.isEmpty(savedProvinceId) && !TextUtils.isEmpty(savedProvince)
					&& !TextUtils.isEmpty(savedCityId) && !TextUtils.isEmpty(savedCity)
					&& !TextUtils.isEmpty(savedCountyId) && !TextUtils.isEmpty(savedCounty)) {
				if (null == mProCityArea) {
					mProCityArea = new ProCityArea();
				}
				mProCityArea.setProvince(savedProvince);
				mProCityArea.setCity(savedCity);
				mProCityArea.setArea(savedCounty);
				mProCityArea.setProvinceId(savedProvinceId);
				mProCityArea.setCityId(savedCityId);
				mProCityArea.setAreaId(savedCountyId);
			}
			tvCityAddress.setText((String) SpfUtil.getValue(context, "Province",
					"") + (String) SpfUtil.getValue(context, "City", "")
					+ (String) SpfUtil.getValue(context, "County", ""));

			// Restoring the name and code strings lets a resubmission send the saved services even
			// if the selection dialog is never opened.
			serviceName = (String) SpfUtil.getValue(context, "MyService", "");
			serviceCodes = (String) SpfUtil.getValue(context, "MyServiceCode",
					"");
			serviceAreacode = (String) SpfUtil.getValue(context,
					"ServiceAreaNewIds", "");
			String certificateImage = (String) SpfUtil.getValue(context,
					"CertificateImageList", "");

			// 图片
			Bimp.recycle();
			adapter.notifyDataSetChanged();

			if (!TextUtils.isEmpty(certificateImage)) {
				try {
					// The preference holds a JSON array of image URLs; they are downloaded one
					// after another on a new thread because network I/O is not allowed on the
					// Android main thread.
					final JSONArray ja = new JSONArray(certificateImage);
					new Thread(new Runnable() {

						@Override
						public void run() {
							for (int i = 0; i < ja.length(); i++) {
								try {
									String str = ja.getString(i);
									Bitmap bitmap = returnBitMap(str);
									// Each image, decoded or null, is posted separately, so the
									// handler adds them in array order.
									Message msg = handler.obtainMessage();

									msg.what = 1;
									msg.obj = bitmap;
									msg.sendToTarget();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取网络图片
	 * 
	 * @param url
	 *            网络的url地址
	 * @return Bitmap
	 */
	public Bitmap returnBitMap(String url) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			// The whole body is read into memory first so BitmapFactory decodes from a byte array.
			byte[] bytes = getBytes(is);
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			is.close();
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Copies the stream into a byte array in 1024-byte chunks until read returns -1; the input
	 * stream is left open for the caller to close.
	 */
	public byte[] getBytes(InputStream is) throws IOException {
		int len;
		int size = 1024;
		byte[] buf;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		buf = new byte[size];
		while ((len = is.read(buf)) != -1)
			bos.write(buf, 0, len);
		buf = bos.toByteArray();
		bos.close();
		return buf;
	}

	private void setView() {
		// Hides the soft keyboard if the window's decor view already exists.
		View view = context.getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) context
					.getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// 初始化控件
		ivReserve1 = (ImageView) findViewById(R.id.iv_reserve1);
		ivReserve2 = (ImageView) findViewById(R.id.iv_reserve2);

		rlAttestationInfoTop = (RelativeLayout) findViewById(R.id.rl_attestationinfoTop);
		mTv_title = (TextView) findViewById(R.id.top_bar_title);
		mTv_title.setText("服务商实名认证");
		mIb_topmine = (ImageButton) findViewById(R.id.top_bar_mine);
		mIb_topmine.setVisibility(View.GONE);

		ivAttestatioInfoBack = (ImageButton) findViewById(R.id.top_bar_back);
		llAttestionInfReason = (LinearLayout) findViewById(R.id.ll_attestionInfoReason);
		tvAttestaioninfoReason = (TextView) findViewById(R.id.tv_attestaionInfoReason);
		rlAttestationSubmit = (LinearLayout) findViewById(R.id.rl_attestationInfo_submit);
		etAttestationName = (EditText) findViewById(R.id.et_attestationInfo_name);
		etSpeciFicAddress = (EditText) findViewById(R.id.et_attestationInfo_SpecificAddress);
		tvCityAddress = (TextView) findViewById(R.id.tv_attestationInfo_Address);

		etAttestationIdCard = (EditText) findViewById(R.id.et_attestationInfo_idCard);
		btnAttestationSubmit = (Button) findViewById(R.id.btn_attestationInfo_submit);

		llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);
		lvAttestationInfo = (HorizontalListView) findViewById(R.id.lv_attestationInfo);

		etAttestationInfoUnits = (EditText) findViewById(R.id.et_attestationInfo_units);
		tvHintIdCard = (TextView) findViewById(R.id.tv_hintIdCard);
		photoPopuWindow = new PhotoPopuWindow(this);
		photoPopuWindow.setClickListeners(this);

		// Empties the shared static photo list so photos from another screen do not appear here;
		// it runs before the adapter is created.
		Bimp.tempSelectBitmap.clear();// 初始化
		// This dialog covers photo loading; the separate dialog field covers submission.
		loadingDialog = new LoadingDialog(context, "正在上传，请稍后...");
		tvMyService = (TextView) findViewById(R.id.tv_attestationInfo_myservice);
		etMyMachine = (EditText) findViewById(R.id.et_attestationInfo_machine);
		tvServiceErea = (TextView) findViewById(R.id.tv_attestationInfo_service_area);
		gridView = (MyGridView) findViewById(R.id.gv_photo);
	}

	private void setListener() {
		tvServiceErea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						MultiCitySelectorDialogActivity.class);
				// Request code 993 is handled in onActivityResult, which reads the "name" and
				// "code" extras.
				startActivityForResult(intent, 993);
			}
		});
		// 返回
		ivAttestatioInfoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.finish();
			}
		});
		// 我的服务
		tvMyService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectionDialog();
			}
		});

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

		tvCityAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						CitySelectorDialogActivity.class);
				// Request code 999 is handled in onActivityResult, which reads a ProCityArea from
				// the "area" extra.
				startActivityForResult(intent, 999);
			}
		});

	}

	private void setListView() {
		// One adapter backs both the horizontal list and the grid, so both show the same shared
		// photo list.
		adapter = new GridAdapter(this, imageURL);
		ImageItem takePhoto = new ImageItem();
		lvAttestationInfo.setAdapter(adapter);
		gridView.setAdapter(adapter);
	}

	private boolean[] serChecked;
	/** 暂存选择结果 */
	private boolean[] serCheckedtemp;
	String serviceName = "";
	String serviceCodes = "";

	/**
	 * The dialog edits serCheckedtemp; cancel or back copies serChecked back over it, and confirm
	 * copies it into serChecked and rebuilds the service strings. For options A, B and C with A
	 * and C checked, serviceName becomes "A/C" and serviceCodes holds the two matching codes
	 * joined by "/".
	 */
	private void showSelectionDialog() {
		StringBuilder str = new StringBuilder();
		final ArrayList<String> selectedValues = new ArrayList<>();
		final ArrayList<String> selectedCodes = new ArrayList<>();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择服务种类");
		builder.setMultiChoiceItems(ConfigFromServer.serviceValue
				.toArray(new CharSequence[ConfigFromServer.serviceValue.size()]),
				serCheckedtemp, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which,
										boolean isChecked) {
						serCheckedtemp[which] = isChecked;
					}
				});

		/** 返回键事件监听 */
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				for (int i = 0; i < serChecked.length; i++)
					serCheckedtemp[i] = serChecked[i];
			}
		});

		/** 取消事件 */
		builder.setNegativeButton("取 消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < serChecked.length; i++)
							serCheckedtemp[i] = serChecked[i];
					}
				});

		/** 确定事件 */
		builder.setPositiveButton("确 定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedValues.clear();
						selectedCodes.clear();
						// Index i of the checked arrays lines up with index i of both serviceValue
						// and serviceCode.
						for (int i = 0; i < serChecked.length; i++) {
							serChecked[i] = serCheckedtemp[i];
							if (serChecked[i]) {
								String value = ConfigFromServer.serviceValue
										.get(i);
								String code = ConfigFromServer.serviceCode.get(i);
								selectedValues.add(value);
								selectedCodes.add(code);
							}
						}

						serviceName = convertCodes(selectedValues);
						serviceCodes = convertCodes(selectedCodes);
						tvMyService.setText(serviceName);
						selectedValues.clear();
						selectedCodes.clear();
					}
				});
		builder.show();
	}

	/** 提交到服务器 */
	private void sendDataToService() {
		// Every field is read and trimmed before the checks, so values with only spaces count as
		// empty.
		myservice = tvMyService.getText().toString().trim();
		mytool = etMyMachine.getText().toString().trim();
		area = tvServiceErea.getText().toString().trim();
		name = etAttestationName.getText().toString().trim();
		idCard = etAttestationIdCard.getText().toString().trim();
		SpeciAddress = etSpeciFicAddress.getText().toString().trim();
		units = etAttestationInfoUnits.getText().toString().trim();
		addrString = tvCityAddress.getText().toString().trim();

		if (!NetworkUtil.isNetworkConnected(context)) {
			ToastUtil.show(context, "请查看网络状态~");
		} else {
			// Every field except the ID number is required.
			if (TextUtils.isEmpty(area) || TextUtils.isEmpty(myservice)
					|| TextUtils.isEmpty(mytool) || TextUtils.isEmpty(name)
					|| TextUtils.isEmpty(SpeciAddress)
					|| TextUtils.isEmpty(units) || TextUtils.isEmpty(addrString)) {
				ToastUtil.show(context, "请尽量将资料填写完整~");
			} else {
				if (VersionUtil.isSpecialCode(name)) {
					ToastUtil.show(context, "姓名中存在敏感字符~");
				} else if (!TextUtils.isEmpty(idCard) && !VersionUtil.isIdCardOk(context, idCard)) {
					ToastUtil.show(context, "身份证的格式不对~");
				} else {
					// The button stays disabled until a reply or failure re-enables it, so one
					// submission runs at a time; encoding then starts, and the request is sent
					// later from setPhotoByte via message 1001.
					btnAttestationSubmit.setEnabled(false);
					dialog = new LoadingDialog(context, "正在提交请稍后...");
					dialog.show();
					setImageToByte();
				}
			}

		}
	}

	/**
	 * Wraps each Base64 string in a ValuesModel with a fixed file name, serializes that list to
	 * JSON, stores the JSON string inside a PortraitModel and serializes again, so
	 * CertificateImageList carries JSON nested as a string.
	 */
	private void setPhotoByte(final List<String> listStr) {
		final String[] str = new String[listStr.size()];

		List<ValuesModel> list = new ArrayList<ValuesModel>();
		// str's length equals the photo count and drives this loop.
		for (int i = 0; i < str.length; i++) {
			ValuesModel valuesModel = new ValuesModel();
			valuesModel.setFileName("b.JPEG");
			valuesModel.setImageSource(listStr.get(i));
			list.add(valuesModel);
		}
		String listStrs = GsonUtil.GsonString(list);
		PortraitModel portraitModel = new PortraitModel();
		portraitModel.setFrom("Android");
		portraitModel.setNeedThumbnail("1");
		portraitModel.setTypes("android_attestation");
		portraitModel.setValues(listStrs);
		String images = GsonUtil.GsonString(portraitModel);
		String token = SpfUtil.getToken(context);
		String url = "https://api.service.example/BFApi/MemberApi/UpdateMemberByToken";
		Map<String, String> map = new HashMap<String, String>();
		map.put("Access_Token", token);
		map.put("UpdateTypes", "2");
		map.put("MemberCompany", units);
		map.put("CallMan", name);
		map.put("IDNumber", idCard);
		map.put("MyTools", mytool);
		// The service name and code come from the dialog strings, not from the text view that was
		// validated.
		map.put("MyService", serviceName);
		map.put("MyServiceCode", serviceCodes);
		map.put("Address", etSpeciFicAddress.getText().toString().trim());
		map.put("Version", VersionUtil.getVersionName(context));
		map.put("ServiceAreaNewIds", serviceAreacode);
		// The request is only built when a province/city/county is known; otherwise the user is
		// asked to pick the region again.
		if (null != mProCityArea) {
			map.put("ProvinceID", mProCityArea.getProvinceId());
			map.put("CityID", mProCityArea.getCityId());
			map.put("CountyID", mProCityArea.getAreaId());

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < str.length; i++) {
				sb.append(str[i]);
			}

			map.put("CertificateImageList", images);
			RequestParams params = HttpUtil.requestPostParams(map);
			// Any exception thrown while handling the reply cancels the dialog and re-enables the
			// button here.
			HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> response) {
					try {
						String result = response.result;
						PaserJsonToString(result);
					} catch (Exception e) {
						ExceptionUtil.handleException(context, e);
						dialog.cancel();
						btnAttestationSubmit.setEnabled(true);
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					ToastUtil.showError(context);
					dialog.dismiss();
					btnAttestationSubmit.setEnabled(true);
				}
			});
		} else {
			// Without a region no request is sent, and the dialog and button are reset at once.
			ToastUtil.show(context, "请检查地址");
			dialog.cancel();
			btnAttestationSubmit.setEnabled(true);
		}
	}

	/**
	 * Runs on a new thread: each photo is compressed to JPEG at quality 30 and Base64-encoded with
	 * DEFAULT flags, which insert line breaks; the list goes to the handler as message 1001. With
	 * no photos, an empty list is sent and an empty values array is submitted.
	 */
	private void setImageToByte() {
		new Thread() {
			public void run() {
				ArrayList<ImageItem> list = Bimp.tempSelectBitmap;
				List<String> photoStr = new ArrayList<>();
				try {
					for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
						Bitmap bitmap = list.get(i).getBitmap();
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);

						byte[] bytes = stream.toByteArray();
						String userPhotoByteStr = new String(
								Base64.encodeToString(bytes, Base64.DEFAULT));
						photoStr.add(userPhotoByteStr);
						stream.close();
					}
					Message message = new Message();
					message.obj = photoStr;
					message.what = 1001;
					handler.sendMessage(message);
				} catch (Exception e) {
				}
			};

		}.start();
	}

	@SuppressLint("SdCardPath")
	@SuppressWarnings("deprecation")
	private void PaserJsonToString(String json) {
		try {
			JSONObject object = new JSONObject(json);
			String code = object.getString("code");

			if (code.equals("0")) {
				// The returned profile is saved before RenZhengState so the form refills from the
				// new preferences.
				SpfUtil.saveUserInfo(context, object);
				RenZhengState();
				ToastUtil.show(context, "提交成功");
				MobclickAgent.onEvent(context, EventID.RENZHENGTIJIAO);
				handler.sendEmptyMessage(111);
				btnAttestationSubmit.setEnabled(true);
			} else if (code.equals("40001")) {
				DialogUtil.showSingleDialog(context);
				// The button is left disabled on this branch.
				btnAttestationSubmit.setEnabled(false);
			} else if (code.equals("40004")) {
				// The tag passed here matches the one UpdateTokenReceiver_attestationInfo checks,
				// so a broadcast carrying it triggers a resubmission; the button stays disabled
				// meanwhile.
				UpdateToken.updateToken(context, "AttestationInfoActivity");
			} else if (code.equals("40200")) {
				btnAttestationSubmit.setEnabled(true);
				// Shows the server's own "msg" text.
				ToastUtil.show(context, object.getString("msg"));
			} else {
				btnAttestationSubmit.setEnabled(true);
				ToastUtil.showError(context);
			}
		} catch (Exception e) {
			btnAttestationSubmit.setEnabled(true);
			ExceptionUtil.handleException(context, e);
		} finally {
			dialog.cancel();
		}
	}

	/** 背景变暗 */
	private void setBackgroudColorDark() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.4f;
		getWindow().setAttributes(lp);
	}

	/** 修改成功提示 */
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

	/** 从 photoPopuWindow 回调过来的值 */
	@Override
	public void onclickOkPop(int state) {
		try {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = 1f;
			getWindow().setAttributes(lp);
			photoPopuWindow.dissmiss();
			switch (state) {
			case 1:
				// 判断sd卡是否挂载
				if (SDCardUtils.isSDCardEnable()) {
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to edtimg.jpg in the external cache
					// directory; the TAKE_PICTURE branch reads it back from the same path.
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(getExternalCacheDir(),
									"edtimg.jpg")));
					startActivityForResult(openCameraIntent, TAKE_PICTURE);// 用户点击了从照相机获取
				} else {
					ToastUtil.show(this, "SD卡不存在,请进行检查！");
				}
				break;
			case 2:
				Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
				openAlbumIntent.setType("image/*");
				startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);// 用户点击了从图库选择
				break;
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);
		}
	}

	@SuppressLint("SdCardPath")
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The selector results are handled before the resultCode checks and rely only on data
		// being present.
		if (requestCode == 993 && data != null) {
			String str = data.getStringExtra("name");
			tvServiceErea.setText(str);
			serviceAreacode = data.getStringExtra("code");
		}

		if (requestCode == 999 && data != null) {
			mProCityArea = (ProCityArea) data.getExtras().get("area");
			String cityNameString = mProCityArea.getCityNameString();

			tvCityAddress.setText(cityNameString);
		}

		if (resultCode == RESULT_CANCELED)
			return;
		// The loading dialog shown here is closed by handler message 1.
		if (resultCode == RESULT_OK) {
			loadingDialog.show();
			new Thread() {
				public void run() {

					switch (requestCode) {
					case CHOOSE_PICTURE:// 用户点击了从图库选择
						// Gallery images decode at inSampleSize 4, dividing each side by 4: a
						// 4000x3000 photo becomes 1000x750, a sixteenth of the pixels.
						Uri uri = data.getData();
						ContentResolver cr = context.getContentResolver();

						try {
							if (uri != null) {
								byte[] bytes = getBytes(cr
										.openInputStream(uri));
								BitmapFactory.Options opts = new BitmapFactory.Options();
								opts.inSampleSize = 4;
								bitmap = BitmapFactory.decodeByteArray(bytes, 0,
										bytes.length, opts);
							} else {
								String filePath = UriUtil.getRealFilePath(
										context, uri);
								bitmap = BitmapUtil.revitionImageSize(filePath);
							}
						} catch (Exception e) {
						}
						break;
					case TAKE_PICTURE:// 用户点击了从照相机获取
						try {
							// Reads back the file that the capture intent wrote to the external
							// cache directory.
							bitmap = BitmapUtil.getSmallBitmap(context,
									getExternalCacheDir() + "/edtimg.jpg");
						} catch (Exception e) {
						}
						break;
					}

					// The shared bitmap field is posted even when null, in which case the handler
					// shows a toast.
					Message message = new Message();
					message.what = 1;
					message.obj = bitmap;
					handler.sendMessage(message);
				};
			}.start();
		}
	}

	/** 获取地址json数据 */
	private void initJsonData() {
		try {
			StringBuffer sb = new StringBuffer();
			InputStream is = getAssets().open("city.json");
			InputStreamReader inputStreamReader = new InputStreamReader(is,
					"utf-8");
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			inputStreamReader.close();
			bufferedReader.close();
			String json = sb.toString();
			list = GsonUtil.stringToArray(json, Entity[].class);
		} catch (IOException e) {
			ExceptionUtil.handleException(this, e);
		}
	}

	// 裁剪图片
	protected void startPhotoZoom(Uri uri) {
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
		}
		tempUri = uri;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CROP_SMALL_PICTURE);
	}

	private ProCityArea mProCityArea;
	private HashMap<Integer, String> values = new HashMap<Integer, String>();
	private HashMap<Integer, String> codes = new HashMap<Integer, String>();

	/** 接收选择的城市 */
	public class UpdateTokenReceiver_updateCity extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				ProCityArea serializableExtra = (ProCityArea) intent
						.getSerializableExtra("citity");
				ProvinceId = serializableExtra.getProvinceId();
				CityId = serializableExtra.getCityId();
				AreaId = serializableExtra.getAreaId();
			} catch (Exception e) {
				ExceptionUtil.handleException(context, e);
			}
		}
	}

	/**
	 * Shows the top banner when the network is down and hides it when connected.
	 */
	public void setNetState(boolean netState) {
		if (llTopPhotoPopular != null) {
			llTopPhotoPopular.setVisibility(netState ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * EventBus calls methods named onEventMainThread on the main thread for each posted NetEvent
	 * once onCreate has registered this activity.
	 */
	public void onEventMainThread(NetEvent event) {
		setNetState(event.isNet());
	}

	/**
	 * Resubmits only when the "UpdateToken" extra equals "AttestationInfoActivity"; a missing
	 * extra makes equals throw, which the catch reports.
	 */
	private class UpdateTokenReceiver_attestationInfo extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getStringExtra("UpdateToken").equals(
						"AttestationInfoActivity")) {
					handler.sendEmptyMessage(Constants.UPDATETOKKENOK);
				}
			} catch (Exception e) {
				ExceptionUtil.handleException(context, e);
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver and EventBus registrations made in onCreate.
		unregisterReceiver(myReceiver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the shared photo list before finishing; the method returns false for every
		// key, back included.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bimp.tempSelectBitmap.clear();
			finish();
		}
		return false;

	}

	/** 重新获取用户信息 */
	private void updateuserinfo() {
		String url = "https://api.service.example/BFApi/MemberApi/MemberByToken";
		Map<String, String> map = new HashMap<String, String>();
		map.put("Access_Token", SpfUtil.getToken(getApplicationContext()));
		RequestParams params = HttpUtil.requestPostParams(map);
		HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					String json = response.result;
					PaserJsonToString2(json);
					RenZhengState();
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	/**
	 * Saves the profile on "0"; "40004" and "40001" both request a token update tagged with this
	 * activity's class name, and other codes do nothing.
	 */
	private void PaserJsonToString2(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			String code = obj.getString("code");
			if (code.equals("0")) {
				SpfUtil.saveUserInfo(getApplicationContext(), obj);
			} else if (code.equals("40004")) {
				UpdateToken.updateToken(context, "MerchantCertificateInfoNewActivity");
			} else if (code.equals("40001")) {
				UpdateToken.updateToken(context, "MerchantCertificateInfoNewActivity");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Caches the image view and its badge so recycled cells skip the lookups.
	 */
	public class ViewHolder {
		private BadgeView badgeview;

		public ImageView image;
	}

	@SuppressLint("HandlerLeak")
	public class GridAdapter extends BaseAdapter {

		private int selectedPosition = -1;
		private boolean shape;
		private LayoutInflater inflater;
		private List<String> imageURL;

		public GridAdapter(Context context, List<String> URL) {
			imageURL = URL;
			this.inflater = LayoutInflater.from(context);
		}

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		/**
		 * Adds one cell for the add tile except at nine photos: 3 photos give 4 cells with the add
		 * tile at index 3, while 9 photos give 9 cells and no add tile.
		 */
		public int getCount() {
			if (Bimp.tempSelectBitmap.size() != 9) {
				return Bimp.tempSelectBitmap.size() + 1;
			} else {
				return 9;
			}
		}

		public Object getItem(int arg0) {
			return null;
		}

		public long getItemId(int arg0) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_releasequestion,
						parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_releaseQuestion);

				// The badge is drawn on the image and serves as the delete control.
				holder.badgeview = new BadgeView(context, holder.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Positions are stored as tags because recycled views keep old listeners' closures;
			// the click handlers read the position from the tag.
			holder.image.setTag(position);
			holder.badgeview.setTag(position);

			if (position == Bimp.tempSelectBitmap.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.btn_uploadphoto));
				holder.badgeview.hide();
				if (position == 9) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setImageBitmap(Bimp.tempSelectBitmap.get(position)
						.getBitmap());
				holder.badgeview.setBackgroundResource(R.drawable.delete);
				holder.badgeview.show();
			}

			holder.image.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					int position = (Integer) v.getTag();
					// Only the add tile responds; tapping an existing photo does nothing.
					if (position == Bimp.tempSelectBitmap.size()) {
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

			holder.badgeview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int position = (Integer) v.getTag();
						// With one photo the list is cleared and Bimp.max reset to 0; otherwise
						// the tapped index is removed and Bimp.max decremented, keeping it in step
						// with the list.
						if (Bimp.tempSelectBitmap.size() == 1) {
							Bimp.tempSelectBitmap.clear();
							Bimp.max = 0;
						} else {
							Bimp.tempSelectBitmap.remove(position);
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

	/** 转化成/的形式 */
	private String convertCode(HashMap<Integer, String> map) {
		String s = "";
		Iterator<Map.Entry<Integer, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, String> entry = iter.next();
			String val = entry.getValue();
			s += val + "/";
		}
		if (!TextUtils.isEmpty(s))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** 转化成,的形式 */
	private String convertCode2(HashMap<Integer, String> map) {
		String s = "";
		Iterator<Map.Entry<Integer, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, String> entry = iter.next();
			String val = entry.getValue();
			s += val + ",";
		}
		if (!TextUtils.isEmpty(s))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Joins in list order with "/": ["A","B"] gives "A/B" and an empty list gives "".
	 */
	private String convertCodes(ArrayList<String> list) {
		String s = "";
		for (int i = 0; i < list.size(); i++) {
			s += list.get(i) + "/";
		}
		if (s.length() > 0) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Replaced in onCreate by the launching intent's action, which may be null.
	 */
	private String action = "";
}
