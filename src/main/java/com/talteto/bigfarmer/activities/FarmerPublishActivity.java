/*
 * Collects a farmer's request (start and end dates, a deadline, service and crop choices, area,
 * price, phone, address and an optional coupon) and posts it to the server as one JSON object.
 * onCreate sizes the checkbox state arrays from the server-supplied service and crop lists and
 * routes every view's events to this activity's onFocusChange and onClick, which open date
 * pickers, multi-choice dialogs or child activities. Each picker or dialog callback saves its
 * result in fields, and onActivityResult saves the chosen area and coupon. The send button reads
 * those fields, validates them and submits.
 */
package com.talteto.bigfarmer.activities;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.model.CouponInfo;
import com.talteto.bigfarmer.model.ProCityArea;
import com.talteto.bigfarmer.utils.ConfigFromServer;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the focus and click listener for all of its own input views, so each handler switches on
 * the view id to choose what to open.
 */
public class FarmerPublishActivity extends BaseActivity implements
        View.OnFocusChangeListener, View.OnClickListener {
	FarmerPublishActivity context;
	private EditText mEtDateFrom;
	private EditText mEtDateTo;
	private EditText mEtArea;
	private EditText mEtPrice;
	private EditText mEtMobile;
	private EditText mEtDetailAddr;
	private EditText mEtSpecial;
	private Button btnSend;
	private ImageView arrowDeadLine;
	private TextView tvCoupon;
	private TextView tvDeleteCoupon;
	private ImageView arrowService;
	private ImageView arrowCrop;
	private ImageView arrowAddress;
	private TextView tvDeadLine;
	private TextView tvService;
	private TextView tvCrop;
	private TextView tvAddress;
	private int dialogid;
	/**
	 * These two defaults act as open bounds, so the first pick of either date is checked only
	 * against today and the other bound always passes.
	 */
	private String sDateFrom = "1952-01-01";
	private String sDateTo = "2052-01-01";
	/**
	 * Set from the coupon screen's result and cleared by the delete-coupon link; it is sent only
	 * when it also carries a coupon number.
	 */
	private CouponInfo couponInfo;
	/**
	 * ad holds the service dialog and ad1 the crop dialog; the latest one shown supplies the text
	 * box stored in other.
	 */
	AlertDialog ad;
	AlertDialog ad1;
	/**
	 * The committed service choices. The temp array below is what the open dialog edits, and it is
	 * copied back here only on confirm.
	 */
	private boolean[] serChecked;
	private boolean[] serCheckedtemp;
	/**
	 * Same committed and temp pair as for services, indexed to match ConfigFromServer.cropValue
	 * and cropCode.
	 */
	private boolean[] cropChecked;
	private boolean[] cropCheckedtemp;
	/**
	 * Codes and display names are joined with "/" by convertCodes; the two Other fields hold the
	 * free text typed in each dialog's extra box.
	 */
	private String serviceCodes = "";
	private String cropCodes = "";
	private String serviceList = "";
	private String cropOther = "";
	private String serviceOther = "";
	private String cropList = "";
	/**
	 * Points to the extra text box of whichever selection dialog was shown last; positive-button
	 * handlers read it when they run.
	 */
	EditText other;
	/**
	 * Filled only by the city selector's result; its province, city and county ids are sent only
	 * when it is set.
	 */
	private ProCityArea mProCityArea;
	String sCrop="";
	private String couponcode;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_farmer_publish);
		context=this;

		TextView topbartitle = (TextView) findViewById(R.id.top_bar_title);
		topbartitle.setText("发布需求详情页");
		// The arrays are sized from the server lists at creation time, so those lists must already
		// be loaded, and index i of each array matches index i of its list.
		serChecked = new boolean[ConfigFromServer.serviceValue.size()];
		serCheckedtemp = new boolean[ConfigFromServer.serviceValue.size()];
		cropChecked = new boolean[ConfigFromServer.cropValue.size()];
		cropCheckedtemp = new boolean[ConfigFromServer.cropValue.size()];
		initTopBar();
		initView();
	}

	private void initView() {
		mEtDateFrom = (EditText) findViewById(R.id.date_from);
		// A null key listener blocks typing, so the dates can be set only through the picker
		// callbacks, which check them first.
		mEtDateFrom.setKeyListener(null);

		// Both focus and click open the picker. On a tap, a field that lacks focus only takes
		// focus, so onFocusChange covers the first tap and onClick covers later taps.
		mEtDateFrom.setOnFocusChangeListener(this);
		mEtDateFrom.setOnClickListener(this);

		mEtDateTo = (EditText) findViewById(R.id.date_to);
		mEtDateTo.setOnFocusChangeListener(this);
		mEtDateTo.setOnClickListener(this);

		mEtDateTo.setKeyListener(null);
		mEtArea = (EditText) findViewById(R.id.edit_area);
		mEtPrice = (EditText) findViewById(R.id.edit_price);
		mEtMobile = (EditText) findViewById(R.id.edit_phone);
		mEtSpecial = (EditText) findViewById(R.id.edit_special);
		mEtDetailAddr = (EditText) findViewById(R.id.edit_detailaddr);
		arrowDeadLine = (ImageView) findViewById(R.id.arrow_deadline);
		tvCoupon = (TextView) findViewById(R.id.tv_coupon);
		tvCoupon.setOnClickListener(this);

		arrowDeadLine.setOnClickListener(this);
		arrowService = (ImageView) findViewById(R.id.arrow_service);
		arrowService.setOnClickListener(this);
		arrowCrop = (ImageView) findViewById(R.id.arrow_crop);
		arrowCrop.setOnClickListener(this);
		arrowAddress = (ImageView) findViewById(R.id.arrow_address);
		arrowAddress.setOnClickListener(this);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);

		tvDeadLine = (TextView) findViewById(R.id.deadline);
		tvDeadLine.setOnClickListener(this);

		tvService = (TextView) findViewById(R.id.service_dis);
		tvService.setOnClickListener(this);
		tvCrop = (TextView) findViewById(R.id.crop_dis);
		tvCrop.setOnClickListener(this);
		tvAddress = (TextView) findViewById(R.id.address_dis);
		tvAddress.setOnClickListener(this);
		tvDeleteCoupon = (TextView) findViewById(R.id.deletecoupon);
		tvDeleteCoupon.setOnClickListener(this);

	}

	// 重写焦点改变事件
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();
		// c starts at the current time, so each picker opens on today's date. The callback then
		// reuses c to hold the picked date for formatting.
		final Calendar c = Calendar.getInstance();
		SimpleDateFormat formatter  =  new SimpleDateFormat("yyy-MM-dd");
		Date curDate =  new Date(System.currentTimeMillis());
		// Today's date as text, used as the lower bound for both start and end dates.
		final String dateToday = formatter.format(curDate);
		switch (id) {
		case R.id.date_to: // 选择结束时间
			if (hasFocus) {
				// The end date must be on or after the current start and on or after today. If
				// either check fails, a toast is shown and sDateTo and the field stay unchanged.
				DatePickerDialog dialog =new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
												  int monthOfYear, int dayOfMonth) {
								c.set(year, monthOfYear, dayOfMonth);
								String temp=DateFormat.format("yyy-MM-dd", c).toString();
								if(!checkDate(sDateFrom,temp )){
									ToastUtil.show(FarmerPublishActivity.this,"请选择晚于开始时间");
								}
								else
								{
									if(!checkDate(dateToday,temp )) {
										ToastUtil.show(FarmerPublishActivity.this, "请选择晚于今天");
									}
									else
									{
                                        sDateTo=temp;
                                        mEtDateTo.setText(DateFormat.format("yyy-MM-dd",
                                                c));
									}
								}

							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				dialog.show();

			}
			break;
		case R.id.date_from: // 选择开始时间
			if (hasFocus) {
				// The start date must be on or after today and on or before the current end;
				// otherwise the old value stays.
				DatePickerDialog dialog=new DatePickerDialog(this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
												  int monthOfYear, int dayOfMonth) {
								c.set(year, monthOfYear, dayOfMonth);
								String temp=DateFormat.format("yyy-MM-dd", c).toString();
								if(!checkDate(dateToday,temp )) {
									ToastUtil.show(FarmerPublishActivity.this,"请选择晚于今天的时间");
								}
								else{
									if(!checkDate(temp,sDateTo)){
										ToastUtil.show(FarmerPublishActivity.this,"请选择早于结束时间");
									}
									else
									{
										sDateFrom=temp;
										mEtDateFrom.setText(DateFormat.format("yyy-MM-dd",
												c));
									}
								}
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				dialog.show();


			}
			break;
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		final Calendar c = Calendar.getInstance();
		SimpleDateFormat formatter  =  new SimpleDateFormat("yyy-MM-dd");
		Date curDate =  new Date(System.currentTimeMillis());
		final String dateToday = formatter.format(curDate);
		Intent intent;
		switch (id) {

			case R.id.date_to: // 选择结束时间

				// Same end-date checks as in onFocusChange, reached by taps after the field
				// already has focus.
				new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
					                      int monthOfYear, int dayOfMonth) {
						c.set(year, monthOfYear, dayOfMonth);
						String temp=DateFormat.format("yyy-MM-dd", c).toString();
						if(!checkDate(sDateFrom,temp )){
							ToastUtil.show(FarmerPublishActivity.this,"请选择晚于开始时间");
						}
						else
						{
							if(!checkDate(dateToday,temp )) {
								ToastUtil.show(FarmerPublishActivity.this, "请选择晚于今天");
							}
							else
							{
								sDateTo=temp;
								mEtDateTo.setText(DateFormat.format("yyy-MM-dd",
										c));
							}
						}

					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH)).show();


			break;
			case R.id.date_from: // 选择开始时间

				 // Same start-date checks as in onFocusChange: not before today and not after
				 // sDateTo.
				 new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
					                      int monthOfYear, int dayOfMonth) {
						c.set(year, monthOfYear, dayOfMonth);
						String temp=DateFormat.format("yyy-MM-dd", c).toString();
						if(!checkDate(dateToday,temp )) {
							ToastUtil.show(FarmerPublishActivity.this,"请选择晚于今天的时间");
						}
						else{
							if(!checkDate(temp,sDateTo)){
								ToastUtil.show(FarmerPublishActivity.this,"请选择早于结束时间");
							}
							else
							{
								sDateFrom=temp;
								mEtDateFrom.setText(DateFormat.format("yyy-MM-dd",
										c));
							}
						}
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH)).show();


			break;
			case R.id.arrow_deadline:
			case R.id.deadline: // 选择截止日期

				// The deadline picker opens only once both start and end fields have text, because
				// its range check uses sDateFrom and sDateTo.
				if(!TextUtils.isEmpty(mEtDateFrom.getText())&&!TextUtils.isEmpty(mEtDateTo.getText())) {

                    new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
						                      int monthOfYear, int dayOfMonth) {
							c.set(year, monthOfYear, dayOfMonth);
							String temp=DateFormat.format("yyy-MM-dd", c).toString();
							// The deadline must fall inside the start to end range, with either
							// end allowed. A deadline one day after the end date fails the second
							// check.
							if(!checkDate(sDateFrom,temp )){
								ToastUtil.show(FarmerPublishActivity.this,"请选择晚于开始时间");
							}
							else{
								if(!checkDate(temp,sDateTo)){
									ToastUtil.show(FarmerPublishActivity.this,"请选择早于结束时间");
								}
								else
								{
									tvDeadLine.setText(DateFormat.format("yyy-MM-dd", c));
								}
							}
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
							c.get(Calendar.DAY_OF_MONTH)).show();
				}
				else
				{
					ToastUtil.show(FarmerPublishActivity.this,"请先选择开始和结束时间");
				}


			break;
			case R.id.arrow_service:
			case R.id.service_dis:

				final Map<Integer, String> cropValues = new HashMap<>();
				final Map<Integer, String> cropKey = new HashMap<>();
				final ArrayList<String> selectedValues = new ArrayList<>();
				final ArrayList<String> selectedCodes = new ArrayList<>();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("选择服务种类");


				// The custom layout adds a free-text box below the checkbox list. It can be looked
				// up only after the dialog is shown.
				builder.setView(R.layout.others);

				// The dialog edits serCheckedtemp directly, so ticks made without confirming are
				// kept in temp until a dismiss or cancel restores them.
				builder.setMultiChoiceItems(ConfigFromServer.serviceValue.toArray(new CharSequence[ConfigFromServer.serviceValue.size()]),
						serCheckedtemp, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								serCheckedtemp[which] = isChecked;
							}
						});
				// Dismiss also runs after the positive button. By then temp and committed already
				// match, so copying them again changes nothing.
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						for (int i = 0; i < serChecked.length; i++) {
							serCheckedtemp[i] = serChecked[i];
						}
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						for (int i = 0; i < serChecked.length; i++) {
							serCheckedtemp[i] = serChecked[i];
						}
					}
				});
				// Copies the dialog state into serChecked and collects the names and codes of
				// ticked items in list order. For ticked names X and Y plus other text Z, the
				// label reads X/Y/Z.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedValues.clear();
						selectedCodes.clear();
						for (int i = 0; i < serChecked.length; i++) {
							serChecked[i] = serCheckedtemp[i];
							if (serChecked[i]) {
								String value = ConfigFromServer.serviceValue.get(i);
								String code = ConfigFromServer.serviceCode.get(i);
								selectedValues.add(value);
								selectedCodes.add(code);
							}
						}
						String s = convertCodes(selectedValues);

						serviceCodes=convertCodes(selectedCodes);
						// serviceOther is overwritten on every confirm, so an empty box clears any
						// text saved earlier.
						serviceOther = other.getText().toString();



						serviceList=s;
						if(!TextUtils.isEmpty(serviceOther)) {
							tvService.setText(s+"/"+other.getText().toString());
						}
						else
						{
							tvService.setText(s);
						}
                        selectedValues.clear();
                        selectedCodes.clear();
					}
				});

				ad = builder.create();

				ad.show();

				// Lookup happens after show() because the custom view does not exist before the
				// dialog is built and shown.
				other = (EditText)ad.findViewById(R.id.et_others);


				break;
			case R.id.arrow_crop:
			case R.id.crop_dis:

				// Opening the crop dialog presets only sCrop to the first crop's name; cropCodes
				// changes only when the dialog is confirmed, so a cancelled dialog chooses no crop.
				if(ConfigFromServer.cropValue.size()>0)
				{
					sCrop=ConfigFromServer.cropValue.get(0);
				}
				final Map<Integer, String> cropValues1 = new HashMap<>();
				final Map<Integer, String> cropKey1 = new HashMap<>();
				final ArrayList<String> selectedCropValues = new ArrayList<>();
				final ArrayList<String> selectedCropCodes = new ArrayList<>();
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
				builder1.setTitle("选择作物种类");


				builder1.setView(R.layout.others);
				// Mirrors the service dialog with the crop arrays, including the restore on
				// dismiss and cancel.
				builder1.setMultiChoiceItems(ConfigFromServer.cropValue.toArray(new CharSequence[ConfigFromServer.cropValue.size()]),
						cropCheckedtemp, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								cropCheckedtemp[which] = isChecked;
							}
						});
				builder1.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						for (int i = 0; i < cropChecked.length; i++) {
							cropCheckedtemp[i] = cropChecked[i];
						}
					}
				});
				builder1.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						for (int i = 0; i < cropChecked.length; i++) {
							cropCheckedtemp[i] = cropChecked[i];
						}
					}
				});
				// On confirm, cropCodes and cropList take the "/"-joined codes and names of ticked
				// crops, and cropOther takes the extra box text.
				builder1.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedCropValues.clear();
						selectedCropCodes.clear();
						for (int i = 0; i < cropChecked.length; i++) {
							cropChecked[i] = cropCheckedtemp[i];
							if (cropChecked[i]) {
								String value = ConfigFromServer.cropValue.get(i);
								String code = ConfigFromServer.cropCode.get(i);
								selectedCropValues.add(value);
								selectedCropCodes.add(code);
							}
						}
						String s = convertCodes(selectedCropValues);

						cropCodes=convertCodes(selectedCropCodes);
						cropOther = other.getText().toString();
						cropList=s;
						if(!TextUtils.isEmpty(other.getText().toString())) {
							tvCrop.setText(s+"/"+other.getText().toString());
						}
						else
						{
							tvCrop.setText(s);
						}
						selectedCropValues.clear();
						selectedCropCodes.clear();
					}
				});

				ad1 = builder1.create();
				ad1.show();

				// Replaces other with this dialog's box, so the crop confirm handler reads crop
				// text and not the service dialog's box.
				other = (EditText)ad1.findViewById(R.id.et_others);

				break;
			case R.id.address_dis:
				intent = new Intent(this, CitySelectorDialogActivity.class);

				// Request code 999 is matched in onActivityResult to read the chosen area.
				startActivityForResult(intent, 999);
				break;
			// Clearing couponInfo is enough to leave CouponId out of the next submission; the link
			// hides itself again.
			case R.id.deletecoupon:
				this.couponInfo=null;
				tvDeleteCoupon.setVisibility(View.GONE);
				tvCoupon.setText(null);
				break;
			case R.id.tv_coupon:
				intent=new Intent(this,MyCouponActivity.class);
				// Request code 998 is matched in onActivityResult to read the chosen coupon.
				intent.setAction("notused");
				startActivityForResult(intent,998);
				break;

				case R.id.btn_send:
			// Every field must have text, and service and crop each need at least one ticked item
			// or some Other text. The special-demand field alone is optional.
			if(!TextUtils.isEmpty(mEtDateFrom.getText().toString())&&!TextUtils.isEmpty(mEtDateTo.getText().toString())&&!TextUtils.isEmpty(tvDeadLine.getText().toString())&&(!TextUtils.isEmpty(serviceList)||!TextUtils.isEmpty(serviceOther))&&
					(!TextUtils.isEmpty(cropCodes)||!TextUtils.isEmpty(cropOther))&&!TextUtils.isEmpty(mEtArea.getText().toString())&&!TextUtils.isEmpty(mEtPrice.getText().toString())&&!TextUtils.isEmpty(tvAddress.getText().toString())&&!TextUtils.isEmpty(mEtMobile.getText().toString())&&!TextUtils.isEmpty(mEtDetailAddr.getText().toString()))
			{
				RequestQueue queue = Volley.newRequestQueue(this);
				Map<String, String> params = new HashMap<>();
				// The stored access token is sent in the body; a server reply with code 40004
				// starts the token update below.
				params.put("Access_Token", SpfUtil.getToken(this));
				params.put("StartTime", mEtDateFrom.getText().toString());
				params.put("EndTime", mEtDateTo.getText().toString());
				params.put("FinalTender", tvDeadLine.getText().toString());

				params.put("ServiceTypeList", serviceList);
				params.put("ServiceTypeCodeList", serviceCodes);
				params.put("CropCode",cropCodes );
				params.put("CropsOther",cropOther );
				params.put("CropCodeNameList",cropList);
				params.put("SupplyServiceOther",serviceOther);


				params.put("ServiceArea", mEtArea.getText().toString());
				params.put("AddressDeail", mEtDetailAddr.getText().toString());
				params.put("FarmerWritePrice", mEtPrice.getText().toString());
				params.put("ContactPhone", mEtMobile.getText().toString());
				if(couponInfo!=null&&couponInfo.getCouponNum()!=null) {
					params.put("CouponId", couponInfo.getId());
				}
				if(mProCityArea!=null) {
					params.put("ProvinceID", mProCityArea.getProvinceId());
					params.put("CityID", mProCityArea.getCityId());
					params.put("CountyID", mProCityArea.getAreaId());
				}
				// An empty special-demand field is sent as a fixed placeholder text rather than an
				// empty string.
				if(TextUtils.isEmpty(mEtSpecial.getText().toString())) {
					params.put("SpecialDemand", "无");
				}
				else
				{
					params.put("SpecialDemand", mEtSpecial.getText().toString());
				}
				// Only the length of the trimmed phone is checked. Eleven characters pass, and any
				// other length shows a format toast with no request sent.
				if(mEtMobile.getText().toString().trim().length()==11) {
					// Disabled before sending to block duplicate submits; each branch other than
					// success turns it back on.
					btnSend.setEnabled(false);
					JsonObjectRequest request = new JsonObjectRequest("https://api.service.example/BFApi/DemandApi/SubmitDemand",
							new JSONObject(params), new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {

							// optInt yields 0 when the code is missing, so a reply without a code
							// is treated as success.
							int code = response.optInt("code");
							if (code == 0) {
								Toast.makeText(FarmerPublishActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
								// Logs an analytics event for a completed submission, then closes
								// the screen.
								MobclickAgent.onEvent(context, EventID.WANZHENGTIJIAO);
								finish();
							} else if (code == 40004) {
								btnSend.setEnabled(true);
								// The button is enabled again so the user can resend once the
								// token update has run.
								UpdateToken.updateTokenOnStart(FarmerPublishActivity.this,"FarmerPublishActivity");
							} else {
								btnSend.setEnabled(true);
								Toast.makeText(FarmerPublishActivity.this, "网络繁忙", Toast.LENGTH_SHORT).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network or parse failures re-enable sending and show a toast; the
							// form keeps its contents.
							btnSend.setEnabled(true);
							Toast.makeText(FarmerPublishActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
						}
					});
					queue.add(request);
				}
					else
				{
					Toast.makeText(FarmerPublishActivity.this, "手机号的格式不正确", Toast.LENGTH_SHORT).show();
				}
			}
				else
			{
				Toast.makeText(FarmerPublishActivity.this, "请完整填写需求单内容", Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

	// 返回上一级
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, and a child that returns no data leaves the current area or
		// coupon unchanged.
		if(data!=null) {
			if (requestCode == 999) {
				// The extra is cast without a null check, so the city selector must always return
				// an area under this key when it returns data.
				mProCityArea = (ProCityArea) data.getExtras().get("area");
				tvAddress.setText(mProCityArea.getCityNameString());
			} else if (requestCode == 998) {
				// Only a generic label is shown; details stay in couponInfo until submission.
				this.couponInfo = (CouponInfo) data.getExtras().get("CouponInfo");
				tvCoupon.setText("选择了一张优惠券");
				tvDeleteCoupon.setVisibility(View.VISIBLE);

			}
		}
	}

	private void initTopBar(){

		ImageButton btnButton = (ImageButton) findViewById(R.id.top_bar_back);
		ImageButton btnRight = (ImageButton) findViewById(R.id.top_bar_mine);
		// The right-hand top bar button is hidden on this screen; the back button only closes it.
		btnRight.setVisibility(View.GONE);
		btnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				finish();
			}
		});
	}


	/**
	 * Returns true when sDate2 is the same day as sDate1 or later; equal dates pass. For example,
	 * a start on day 5 and an end on day 4 of the same month returns false. A parse failure is
	 * printed and falls through to true.
	 */
	private boolean checkDate(String sDate1,String sDate2)
	{
		SimpleDateFormat  df = new  SimpleDateFormat("yyyy-MM-dd");
		try {
			Date d1=df.parse(sDate1);
			Date d2=df.parse(sDate2);
			if(d2.getTime()<d1.getTime())
			{
				return false;//sDate2早于sDate1
			}
			else
			{
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();

		}
		return true;




	}

	private String convertCode(HashMap<Integer,String> map)
	{

		String s="";
		//Outputting all the elements in hashmap
		Iterator iter = map.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry entry = (Map.Entry) iter.next();
			String val= (String)entry.getValue();
			s=s+val+"/";
		}
		if(s.length()>0)
		{
			s=s.substring(0,s.length()-1);
		}
		return s;
	}
	/**
	 * Joins the list with "/" in order: ["a","b"] builds "a/b/", and the trailing slash is cut to
	 * give "a/b". An empty list gives "".
	 */
	private String convertCodes(ArrayList<String> list)
	{
		String s="";
		for(int i=0;i<list.size();i++)
		{
			s=s+list.get(i)+"/";
		}
		if(s.length()>0)
		{
			s=s.substring(0,s.length()-1);
		}
		return s;
	}

	private boolean checkParamEmpty(Map<String, String> params)
	{
		boolean b=false;
		//Outputting all the elements in hashmap
		Iterator iter = params.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry entry = (Map.Entry) iter.next();
			String val= (String)entry.getValue();
			if(TextUtils.isEmpty(val))
			{
				b=true;
				break;
			}

		}
		return  b;

	}



}
