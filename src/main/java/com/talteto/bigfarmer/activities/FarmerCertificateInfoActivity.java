/*
 * Runs the farmer certification screen, which shows the saved certification record and lets the
 * user fill in and submit it. The status code saved in SharedPreferences picks one of four
 * layouts: applying, not applied, approved or rejected. Approved and rejected records can be
 * reopened as an editable form through the status title. Submitting validates the fields, then a
 * worker thread turns the chosen ID photos into Base64 JPEG text. A handler message then brings
 * the work back to the main thread, where the photos are wrapped as JSON and posted with the form.
 * The static Bimp.tempSelectBitmap list is shared by the photo grid adapter, the picker result
 * handler, the encoder and the back key. When the reply asks for a token refresh, a broadcast
 * tagged "AttestationInfoActivity" makes the handler submit again. onCreate also fetches the
 * latest profile, saves it, and redraws the layout from it.
 */
package com.talteto.bigfarmer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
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

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.model.ImageItem;
import com.talteto.bigfarmer.model.PortraitModel;
import com.talteto.bigfarmer.model.ProCityArea;
import com.talteto.bigfarmer.model.ValuesModel;
import com.talteto.bigfarmer.photo.Bimp;
import com.talteto.bigfarmer.utils.BitmapUtil;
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
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: 我的信息（农户）
 */

public class FarmerCertificateInfoActivity extends BaseActivity implements PhotoPopuWindow.onItemClickListeners {
    /**
     * Created in setListView and read by the handler and the delete badge, so both can refresh the
     * photo tiles after Bimp.tempSelectBitmap changes.
     */
    private GridAdapter adapter;
    // 返回
    private ImageButton ivAttestatioInfoBack;
    // 未申请
    private TextView tvNotApply;
    // 申请失败原因
    private TextView tvAttestaioninfoReason;
    // 申请成功
    private RelativeLayout rlAttestationInfoApplyOk;
    // 申请失败
    private RelativeLayout rlAttestationInfoApplyNotOk;
    // 申请中
    private RelativeLayout rlAttestationInfoApplying;
    // 申请状态小标题
    private TextView tvAttestationInfoRz;
    // 认证信息提交
    private LinearLayout rlAttestationSubmit;
    // 更改认证信息
    private EditText etAttestationName, etSpeciFicAddress, etAttestationArea, etAttestationIdCard, etAttestationPlant;
    // 地址
    private TextView tvAttestationAddress;
    // 提交按钮
    private Button btnAttestationSubmit;
    /**
     * Banner whose visibility setNetState switches: it is visible while the network is down and
     * hidden once a NetEvent reports a connection.
     */
    private LinearLayout llTopPhotoPopular;
    // 网格
    private HorizontalListView lvAttestationInfo;
    // 单位
    private EditText etAttestationInfoUnits;
    // 提示身份证
    private TextView tvHintIdCard;
    // 用户名
    private TextView tvUserName;

    /**
     * Form values captured by sendDataToService and read later by setPhotoByte. Holding them in
     * fields carries them across the hop to the worker thread and back, so the request uses the
     * text as it was when the user pressed submit.
     */
    private String name;
    private String idCard;
    private String plant;
    private String address;
    private String area;
    private String SpeciAddress;
    private String units;
    private String addrString;
    // 选择图片PopupWindow
    private PhotoPopuWindow photoPopuWindow;
    // 网络变化receiver
    private NetChangeReceiver mReceiver;
    // 用户token失效receiver
    private UpdateTokenReceiver_attestationInfo myReceiver;
    // 选择城市receiver
    private UpdateTokenReceiver_updateCity myUpdateCity;
    // 展示身份证图片正反面
    private ImageView ivReserve1, ivReserve2;
    // 提交中dialog
    private LoadingDialog dialog;
    //展开理由
    private LinearLayout llAttestionInfReason;
    /**
     * Header of the rejected layout. setView and clearView disable it, and only the
     * NotAuthenticationApprove branch of setState enables it and gives it the fold/unfold click.
     */
    private RelativeLayout rlAttestationInfoTop;

    /**
     * Request codes for the picker results that onActivityResult separates. The city picker uses
     * the literal 999, and CROP_SMALL_PICTURE is passed only by startPhotoZoom.
     */
    protected static final int CHOOSE_PICTURE = 0;
    protected static final int TAKE_PICTURE = 1;
    private static final int CROP_SMALL_PICTURE = 2;
    /**
     * Static, so it is shared by all instances. It is written only by startPhotoZoom.
     */
    protected static Uri tempUri;

    /**
     * Assigned first thing in onCreate. setView builds LoadingDialog with it, and the receivers
     * and the handler use it to show toasts, so it must be set before those run.
     */
    private FarmerCertificateInfoActivity context;

    /**
     * Shown while a picked or captured photo is decoded and cancelled by handler case 1. It is
     * kept apart from dialog, which covers the form submission.
     */
    private LoadingDialog loadingDialog;
    /**
     * Written by the decode thread in onActivityResult and handed to the handler as message.obj,
     * so the main thread receives the result of the decode.
     */
    private Bitmap bitmap;  // 定义一个变量，来接收缩放后的bitmap图片
    // 加载
    private Handler handler = new Handler() {
        // Handler接收图片缩放后的进度
        public void handleMessage(android.os.Message msg) {
            // what 1 carries a decoded photo, 1001 the Base64 strings, and
            // Constants.UPDATETOKKENOK a finished token refresh.
            switch (msg.what) {
                case 1:
                    Bitmap b = (Bitmap) msg.obj;
                    // A null bitmap means the decode produced nothing, so the user gets the
                    // unsupported-type toast. Selecting index size scrolls the list to the
                    // trailing add tile.
                    if (b != null) {
                        ImageItem takePhoto = new ImageItem();
                        takePhoto.setBitmap(b);
                        Bimp.tempSelectBitmap.add(takePhoto);
                        adapter.notifyDataSetChanged();
                        lvAttestationInfo.setSelection(Bimp.tempSelectBitmap.size());
                    } else {
                        ToastUtil.show(context, "不支持此类型");
                    }
                    loadingDialog.cancel();
                    break;
                case 1001:
                    // Sent only by setImageToByte. The list holds one Base64 string per selected
                    // photo, in grid order.
                    List<String> photoList = (List<String>) msg.obj;
                    setPhotoByte(photoList);
                    break;
                case Constants.UPDATETOKKENOK:
                    // 再次提交认证信息
                    sendDataToService();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    private TextView mTv_title;
    private ImageButton mIb_topmine;
    // 城市
    private String ProvinceStr, CityStr, CountyStr;
    private String ProvinceId, CityId, AreaId;
    private ProCityArea mProcityArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_info);
        // The order matters. setView must fill the view fields before setListener, setListView and
        // setState touch them. EventBus must be registered before NetEvents can reach
        // onEventMainThread. updateuserinfo goes last so that its async reply calls setState on
        // views that are ready.
        try {
            // 初始化
            context = FarmerCertificateInfoActivity.this;
            // 控件初始化
            setView();
            // 控件监听
            setListener();
            // 初始化listview
            setListView();
            // 设置视图状态
            setState();
            // 网络监听
            initReceive();
            EventBus.getDefault().register(this);
            updateuserinfo();
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    /**
     * @Title: initReceive
     * @Description: 注册监听
     */
    private void initReceive() {
        // 网络监听
        mReceiver = new NetChangeReceiver();
        // Registers three receivers: connectivity changes, the token-refresh broadcast
        // "action_updatetoken" and the city broadcast "action_citity". All three are unregistered
        // in onDestroy.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);

        // token失效监听
        myReceiver = new UpdateTokenReceiver_attestationInfo();
        context.registerReceiver(myReceiver, new IntentFilter("action_updatetoken"));

        // 选择城市监听
        myUpdateCity = new UpdateTokenReceiver_updateCity();
        context.registerReceiver(myUpdateCity, new IntentFilter("action_citity"));
    }

    /**
     * 取消广播接收者
     */
    protected void onDestroy() {
        // Undoes each registration from initReceive and the EventBus registration from onCreate,
        // so no callback reaches the finished activity.
        unregisterReceiver(mReceiver);
        unregisterReceiver(myReceiver);
        unregisterReceiver(myUpdateCity);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * @Title: setState
     * @Description: 设置布局状态
     */
    private void setState() {
        // 初始化用户状态(读取SharedPreferences存储的用户服务器返回的状态码)
        String state = (String) SpfUtil.getValue(context, "StatusCode", "");

        // Reset every panel first, because setState runs again after updateuserinfo and each
        // branch only turns on the panels it needs.
        tvNotApply.setVisibility(View.GONE);
        rlAttestationInfoApplyOk.setVisibility(View.GONE);
        rlAttestationInfoApplyNotOk.setVisibility(View.GONE);
        rlAttestationInfoApplying.setVisibility(View.GONE);
        rlAttestationSubmit.setVisibility(View.GONE);
        // 隐藏软键盘
        View view = context.getWindow().peekDecorView();
        // peekDecorView returns null when the window has not been created yet, and then there is
        // no keyboard to hide.
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // 申请中
        if (state.equals("Applying")) {
            // The pending view is shared with the success path of PaserJsonToString.
            RenZhengState();
        }
        // 未申请
        else if (state.equals("NotApply")) {
            // Only the status message, the ID hint and the editable form are shown. The fields
            // keep whatever text they already hold.
            tvHintIdCard.setVisibility(View.VISIBLE);
            tvNotApply.setVisibility(View.VISIBLE);
            rlAttestationSubmit.setVisibility(View.VISIBLE);
        }
        // 申请成功
        else if (state.equals("AuthenticationApprove")) {

            // Approved: the form is filled from the saved profile, using "暂无数据" for missing text
            // keys, and every field is disabled. The address is Province + City + County joined
            // with no separator, so missing parts simply drop out.
            tvHintIdCard.setVisibility(View.GONE);
            rlAttestationInfoApplyOk.setVisibility(View.VISIBLE);
            rlAttestationSubmit.setVisibility(View.GONE);
            rlAttestationInfoApplying.setVisibility(View.GONE);
            rlAttestationInfoApplyNotOk.setVisibility(View.GONE);
            tvNotApply.setVisibility(View.GONE);
            // 显示认证信息
            etAttestationName.setText((String) SpfUtil.getValue(context, "RealName",
                    "暂无数据"));
            etAttestationIdCard.setText((String) SpfUtil.getValue(context, "IDNumber",
                    "暂无数据"));
            etAttestationArea.setText((String) SpfUtil.getValue(context, "PlantArea",
                    "暂无数据"));
            etAttestationPlant.setText((String) SpfUtil.getValue(context, "PlantCrop",
                    "暂无数据"));
            tvAttestationAddress.setText((String) SpfUtil.getValue(context, "Province", "") +
                    (String) SpfUtil.getValue(context, "City", "") +
                    (String) SpfUtil.getValue(context, "County", ""));
            etSpeciFicAddress.setText((String) SpfUtil.getValue(context, "Address",
                    "暂无数据"));
            etAttestationInfoUnits.setText((String) SpfUtil.getValue(context,
                    "MemberCompany", ""));
            etAttestationName.setEnabled(false);
            etAttestationIdCard.setEnabled(false);
            etAttestationArea.setEnabled(false);
            etAttestationPlant.setEnabled(false);
            tvAttestationAddress.setEnabled(false);
            etSpeciFicAddress.setEnabled(false);
            etAttestationInfoUnits.setEnabled(false);
            lvAttestationInfo.setVisibility(View.GONE);
            // The photo views are hidden, but the saved front and back image addresses are still
            // loaded into them.
            ivReserve1.setVisibility(View.GONE);
            ivReserve2.setVisibility(View.GONE);
            ImageLoaderUtils.displayNormalImg((String) SpfUtil.getValue(context,
                            "IDNumberPictureFront", ""),
                    ivReserve1);
            ImageLoaderUtils.displayNormalImg((String) SpfUtil.getValue(
                            context, "IDNumberPictureVerso",
                            ""), ivReserve2);
        }
        // 申请失败
        else if (state.equals("NotAuthenticationApprove")) {
            // Declared final because the click listener below captures it. It also restores the
            // reason text when the panel folds.
            final String notByReason = (String) SpfUtil.getValue(context, "NotByReason", "");
            tvHintIdCard.setVisibility(View.GONE);
            // The rejected layout starts with the reason panel folded, using the bg_reason_fold
            // background. The first click opens the panel and keeps that drawable; the next click
            // folds it and switches to bg_reason_unfold.
            tvAttestaioninfoReason.setText(notByReason);
            rlAttestationInfoApplyNotOk.setVisibility(View.VISIBLE);
            rlAttestationInfoTop.setBackgroundResource(R.drawable.bg_reason_fold);
            llAttestionInfReason.setVisibility(View.GONE);
            rlAttestationInfoTop.setEnabled(true);
            // 点击展开或隐藏理由
            rlAttestationInfoTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (llAttestionInfReason.getVisibility() == View.GONE) {
                        llAttestionInfReason.setVisibility(View.VISIBLE);
                        rlAttestationInfoTop.setBackgroundResource(R.drawable.bg_reason_fold);
                    } else if (llAttestionInfReason.getVisibility() == View.VISIBLE) {
                        llAttestionInfReason.setVisibility(View.GONE);
                        rlAttestationInfoTop.setBackgroundResource(R.drawable.bg_reason_unfold);
                        tvAttestaioninfoReason.setText(notByReason);
                    }
                }
            });
            // Repeats the hiding from the top reset, then fills the read-only record exactly as
            // the approved branch does.
            tvNotApply.setVisibility(View.GONE);
            rlAttestationInfoApplyOk.setVisibility(View.GONE);
            rlAttestationSubmit.setVisibility(View.GONE);
            rlAttestationInfoApplying.setVisibility(View.GONE);
            // 显示认证信息
            etAttestationName.setText((String) SpfUtil.getValue(context, "RealName",
                    "暂无数据"));
            etAttestationIdCard.setText((String) SpfUtil.getValue(context, "IDNumber",
                    "暂无数据"));
            etAttestationArea.setText((String) SpfUtil.getValue(context, "PlantArea",
                    "暂无数据"));
            etAttestationPlant.setText((String) SpfUtil.getValue(context, "PlantCrop",
                    "暂无数据"));
            tvAttestationAddress.setText((String) SpfUtil.getValue(context, "Province", "") +
                    (String) SpfUtil.getValue(context, "City", "") +
                    (String) SpfUtil.getValue(context, "County", ""));
            etSpeciFicAddress.setText((String) SpfUtil.getValue(context, "Address",
                    "暂无数据"));
            etAttestationInfoUnits.setText((String) SpfUtil.getValue(context,
                    "MemberCompany", ""));
            etAttestationName.setEnabled(false);
            etAttestationIdCard.setEnabled(false);
            etAttestationArea.setEnabled(false);
            etAttestationPlant.setEnabled(false);
            tvAttestationAddress.setEnabled(false);
            etSpeciFicAddress.setEnabled(false);
            etAttestationInfoUnits.setEnabled(false);
            lvAttestationInfo.setVisibility(View.GONE);
            ivReserve1.setVisibility(View.GONE);
            ivReserve2.setVisibility(View.GONE);
            ImageLoaderUtils.displayNormalImg((String) SpfUtil.getValue(context,
                            "IDNumberPictureFront", ""),
                    ivReserve1);
            ImageLoaderUtils.displayNormalImg((String) SpfUtil.getValue(
                            context, "IDNumberPictureVerso",
                            ""), ivReserve2);
        }
    }

    /**
     * @Title: RenZhengState
     * @Description: 认证状态
     */
    private void RenZhengState() {
        rlAttestationInfoApplyNotOk.setVisibility(View.GONE);
        rlAttestationInfoApplying.setVisibility(View.VISIBLE);
        rlAttestationInfoApplyOk.setVisibility(View.GONE);
        tvNotApply.setVisibility(View.GONE);
        rlAttestationSubmit.setVisibility(View.GONE);
        tvHintIdCard.setVisibility(View.GONE);
        etAttestationName.setText((String) SpfUtil.getValue(context, "RealName",
                "暂无数据"));
        etAttestationIdCard.setText((String) SpfUtil.getValue(context, "IDNumber",
                "暂无数据"));
        etAttestationArea.setText((String) SpfUtil.getValue(context, "PlantArea",
                "暂无数据"));
        etAttestationPlant.setText((String) SpfUtil.getValue(context, "PlantCrop",
                "暂无数据"));
        tvAttestationAddress.setText((String) SpfUtil.getValue(context, "Province", "") +
                (String) SpfUtil.getValue(context, "City", "") +
                (String) SpfUtil.getValue(context, "County", ""));
        etSpeciFicAddress.setText((String) SpfUtil.getValue(context, "Address",
                "暂无数据"));
        etAttestationInfoUnits.setText((String) SpfUtil.getValue(context,
                "MemberCompany", ""));
        etAttestationInfoUnits.setEnabled(false);
        etAttestationName.setEnabled(false);
        etAttestationIdCard.setEnabled(false);
        etAttestationArea.setEnabled(false);
        etAttestationPlant.setEnabled(false);
        tvAttestationAddress.setEnabled(false);
        etSpeciFicAddress.setEnabled(false);
        lvAttestationInfo.setVisibility(View.GONE);
        ivReserve1.setVisibility(View.VISIBLE);
        ivReserve2.setVisibility(View.VISIBLE);

        String front = (String) SpfUtil.getValue(context, "IDNumberPictureFront", "");
        String verso = (String) SpfUtil.getValue(context, "IDNumberPictureVerso", "");
        // Each image is loaded from the saved address. An empty default is passed straight to
        // ImageLoaderUtils.
        ImageLoaderUtils.displayNormalImg((String) SpfUtil.getValue(context,
                "IDNumberPictureFront", ""), ivReserve1);
        ImageLoaderUtils.displayNormalImg((String) SpfUtil.getValue(context,
                "IDNumberPictureVerso", ""), ivReserve2);
    }

    /**
     * @Title: setView
     * @Description: view控件初始化
     */
    private void setView() {
        // Looks up every view from activity_certificate_info and sets the title. The top-bar mine
        // button is hidden on this screen.
        ivReserve1 = (ImageView) findViewById(R.id.iv_reserve1);
        ivReserve2 = (ImageView) findViewById(R.id.iv_reserve2);
        rlAttestationInfoTop = (RelativeLayout) findViewById(R.id.rl_attestationinfoTop);
        mTv_title = (TextView) findViewById(R.id.top_bar_title);
        mTv_title.setText("我的(农户)认证");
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
        tvAttestationAddress = (TextView) findViewById(R.id.tv_attestationInfo_Address);
        etAttestationArea = (EditText) findViewById(R.id.et_attestationInfo_area);
        etAttestationIdCard = (EditText) findViewById(R.id.et_attestationInfo_idCard);
        etAttestationPlant = (EditText) findViewById(R.id.et_attestationInfo_plant);
        btnAttestationSubmit = (Button) findViewById(R.id.btn_attestationInfo_submit);
        llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);
        lvAttestationInfo = (HorizontalListView) findViewById(R.id.lv_attestationInfo);
        etAttestationInfoUnits = (EditText) findViewById(R.id.et_attestationInfo_units);
        tvHintIdCard = (TextView) findViewById(R.id.tv_hintIdCard);
        tvUserName = (TextView) findViewById(R.id.tv_attestationinfo_name);
        photoPopuWindow = new PhotoPopuWindow(FarmerCertificateInfoActivity.this);
        // The popup's choice comes back through onclickOkPop, which this activity implements.
        photoPopuWindow.setClickListeners(this);
        // 清空选中的图片
        Bimp.tempSelectBitmap.clear();
        rlAttestationInfoTop.setEnabled(false);
        // Uses context, so onCreate must assign context before calling setView.
        loadingDialog = new LoadingDialog(context, "正在上传，请稍后...");

    }

    /**
     * 控件监听
     */
    private void setListener() {

        // 返回
        ivAttestatioInfoBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                context.finish();
            }
        });
        // 点击展开认证
        tvAttestationInfoRz.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Switches the approved or rejected view into the editable form, prefilled with
                // the saved values.
                try {
                    clearView();
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }
        });
        // 提交按钮
        btnAttestationSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Exceptions from validation or from starting the encoding are reported rather
                    // than allowed to escape the click.
                    sendDataToService();
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }

        });

        tvAttestationAddress.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker result arrives in onActivityResult with request code 999, where it
                // sets mProcityArea and the address text.
                Intent intent = new Intent(FarmerCertificateInfoActivity.this,
                        CitySelectorDialogActivity.class);
                startActivityForResult(intent, 999);
            }
        });
    }

    /**
     * @Title: setListView
     * @Description: 初始化listview
     */
    private void setListView() {
        // The adapter reads Bimp.tempSelectBitmap directly, so notifyDataSetChanged after any
        // change to that list is enough to refresh it.
        adapter = new GridAdapter(this);
        new ImageItem();
        lvAttestationInfo.setAdapter(adapter);
    }

    /**
     * @Title: sendDataToService
     * @Description: 发送数据
     */
    private void sendDataToService() {
        // address and addrString both read the same TextView, so both hold the same text.
        address = tvAttestationAddress.getText().toString().trim();// 种植地址
        area = etAttestationArea.getText().toString().trim();// 种植面积
        name = etAttestationName.getText().toString().trim();// 姓名
        idCard = etAttestationIdCard.getText().toString().trim();// ID
        plant = etAttestationPlant.getText().toString().trim();// 种植农作物种类
        SpeciAddress = etSpeciFicAddress.getText().toString().trim();
        units = etAttestationInfoUnits.getText().toString().trim();
        addrString = tvAttestationAddress.getText().toString().trim();
        // The checks run in order: network, required fields, sensitive characters in the name, ID
        // format, then a numeric area. Only the first failure shows a toast. Name, area, region
        // text, specific address and unit are required; ID number and crop may be empty.
        if (!NetworkUtil.isNetworkConnected(context)) {
            ToastUtil.show(context, "请查看网络状态~");
        } else if (!(TextUtils.isEmpty(address)) && !(TextUtils.isEmpty(area)) && !(TextUtils.isEmpty(addrString))
                && !(TextUtils.isEmpty(name)) && !(TextUtils.isEmpty(SpeciAddress))
                && !(TextUtils.isEmpty(units))) {

            if (TextUtils.isEmpty(idCard)) {
                idCard = "";
            }
            if (TextUtils.isEmpty(plant)) {
                plant = "";
            }
            if (VersionUtil.isSpecialCode(name)) {
                ToastUtil.show(context, "姓名中存在敏感字符~");
            } else if (!TextUtils.isEmpty(idCard) && !VersionUtil.isIdCardOk(context, idCard)) {
                // 判断身份证号码是否合规
                ToastUtil.show(context, "身份证的格式不对~");
            } else if (!VersionUtil.isNumber(area)) {
                ToastUtil.show(context, "种植面积只能是数字或者小数~");
            } else {
                // The button stays disabled during the async chain to block double submits. It is
                // enabled again by PaserJsonToString, by onFailure or by the exception path in
                // onSuccess.
                btnAttestationSubmit.setEnabled(false);
                dialog = new LoadingDialog(context, "正在提交请稍后...");
                dialog.show();
                // 网络传输
                setImageToByte();
            }
        } else {
            ToastUtil.show(context, "填写不能为空~");
        }
    }

    /**
     * @Title: setPhotoByte
     * @Description: 图片处理
     */
    private void setPhotoByte(List<String> imageSources) {
        // Each photo is wrapped twice. A one-item ValuesModel list is serialized, and that JSON
        // text becomes the Values field of a PortraitModel, which is serialized again. The server
        // therefore receives JSON text inside JSON.
        String frontPhotoJson = "";
        String versoPhotoJson = "";
        // Two strings: the first becomes the front photo with types "android_attestation", the
        // second the back photo with types "android_question". One string fills only the front.
        // Any other count leaves both fields as empty strings.
        if (imageSources.size() == 2) {
            ValuesModel valuesModel1 = new ValuesModel();
            valuesModel1.setFileName("b.JPEG");
            valuesModel1.setImageSource(imageSources.get(0));
            List<ValuesModel> list1 = new ArrayList<ValuesModel>();
            list1.add(valuesModel1);
            String listStrs1 = GsonUtil.GsonString(list1);
            PortraitModel portraitModel1 = new PortraitModel();
            portraitModel1.setFrom("Android");
            portraitModel1.setNeedThumbnail("0");
            portraitModel1.setTypes("android_attestation");
            portraitModel1.setValues(listStrs1);
            frontPhotoJson = GsonUtil.GsonString(portraitModel1);
            ValuesModel valuesModel2 = new ValuesModel();
            valuesModel2.setFileName("b.JPEG");
            valuesModel2.setImageSource(imageSources.get(1));
            List<ValuesModel> list2 = new ArrayList<ValuesModel>();
            list2.add(valuesModel2);
            String listStrs2 = GsonUtil.GsonString(list2);
            PortraitModel portraitModel2 = new PortraitModel();
            portraitModel2.setFrom("Android");
            portraitModel2.setNeedThumbnail("0");
            portraitModel2.setTypes("android_question");
            portraitModel2.setValues(listStrs2);
            versoPhotoJson = GsonUtil.GsonString(portraitModel2);
        } else if (imageSources.size() == 1) {
            ValuesModel valuesModel1 = new ValuesModel();
            valuesModel1.setFileName("b.JPEG");
            valuesModel1.setImageSource(imageSources.get(0));
            List<ValuesModel> list1 = new ArrayList<ValuesModel>();
            list1.add(valuesModel1);
            String listStrs1 = GsonUtil.GsonString(list1);
            PortraitModel portraitModel1 = new PortraitModel();
            portraitModel1.setFrom("Android");
            portraitModel1.setNeedThumbnail("0");
            portraitModel1.setTypes("android_attestation");
            portraitModel1.setValues(listStrs1);
            frontPhotoJson = GsonUtil.GsonString(portraitModel1);

        }

        // Builds the update form with UpdateTypes "2". The ID number and crop may be empty strings
        // after validation.
        String token = SpfUtil.getToken(context);
        String url = "https://api.farmapp.example/BFApi/MemberApi/UpdateMemberByToken";
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access_Token", token);
        map.put("UpdateTypes", "2");
        map.put("RealName", name);
        map.put("IDNumber", idCard);
        map.put("IDNumberPictureFront", frontPhotoJson);
        map.put("IDNumberPictureVerso", versoPhotoJson);
        map.put("PlantArea", area);
        map.put("PlantCrop", plant);
        map.put("Address", SpeciAddress);
        map.put("MemberCompany", units);
        // mProcityArea is set only by a city-picker result on this screen. The toast does not stop
        // the code below, so the form is then posted without ProvinceID, CityID and CountyID.
        if (mProcityArea == null) {
            ToastUtil.show(this, "请检查地址");
        } else {
            map.put("ProvinceID", mProcityArea.getProvinceId());
            map.put("CityID", mProcityArea.getCityId());
            map.put("CountyID", mProcityArea.getAreaId());
        }
        // The version name is added after the region IDs, and HttpUtil.requestPostParams turns the
        // map into POST parameters.
        map.put("Version", VersionUtil.getVersionName(context));
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String result = responseInfo.result;
                    // PaserJsonToString cancels dialog in its finally block and sets the button
                    // state for each reply code.
                    PaserJsonToString(result);
                    // These read mProcityArea, which only the city picker result sets, so they are
                    // skipped when no city was picked. They run after PaserJsonToString has already
                    // handled the reply.
                    if (mProcityArea != null) {
                        SpfUtil.saveValue(context, "Province", mProcityArea.getProvince());
                        SpfUtil.saveValue(context, "City", mProcityArea.getCity());
                        SpfUtil.saveValue(context, "County", mProcityArea.getArea());
                    }

                } catch (Exception e) {
                    // Exceptions escaping the parse or the prefs writes land here. The dialog is
                    // cancelled and the button enabled so the user can try again.
                    ExceptionUtil.handleException(context, e);
                    dialog.cancel();
                    btnAttestationSubmit.setEnabled(true);
                }

            }

            @Override
            public void onFailure(HttpException exception, String errorMessage) {
                // A transport failure shows the generic error, closes the progress dialog and
                // enables submit again for a retry.
                ToastUtil.showError(context);
                dialog.dismiss();
                btnAttestationSubmit.setEnabled(true);
            }
        });
    }

    /**
     * @Title: setImageToByte
     * @Description: 将选中的图片压缩并转为Base64字符串
     */
    private void setImageToByte() {
        // Encoding runs off the main thread, and its result returns to the handler as what 1001,
        // so setPhotoByte and the request start on the UI thread.
        new Thread() {
            public void run() {
                ArrayList<ImageItem> list = Bimp.tempSelectBitmap;
                List<String> photoStr = new ArrayList<String>();
                ByteArrayOutputStream stream;
                try {
                    for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
                        Bitmap bitmap = list.get(i).getBitmap();
                        stream = new ByteArrayOutputStream();
                        // JPEG quality 30 keeps the upload small. Base64.DEFAULT wraps the output
                        // with line breaks, and those breaks are part of the strings sent.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                        byte[] bytes = stream.toByteArray();
                        String userPhotoByteStr = new String(Base64.encodeToString(bytes, Base64.DEFAULT));
                        photoStr.add(userPhotoByteStr);
                        stream.close();
                    }
                    // An empty photo list still sends a message with an empty list, so the form is
                    // posted with both photo fields empty.
                    Message message = new Message();
                    message.obj = photoStr;
                    message.what = 1001;
                    handler.sendMessage(message);
                } catch (Exception e) {

                }
            }

            ;
        }.start();
    }

    /**
     * @param json
     * @Title: PaserJsonToString
     * @Description: 解析json 并显示反馈信息
     */
    private void PaserJsonToString(String json) {
        // getString throws when "code" is missing, which lands in the catch. The finally block
        // cancels the submission dialog on every path.
        try {
            JSONObject object = new JSONObject(json);
            String code = object.getString("code");
            // Success saves the returned user object, then redraws the pending view from those
            // saved values.
            if (code.equals("0")) {
                SpfUtil.saveUserInfo(context, object);
                RenZhengState();
                btnAttestationSubmit.setEnabled(true);


            } else if (code.equals("40001")) {
                // For code 40001 a single-button dialog is shown and the submit button stays
                // disabled.
                DialogUtil.showSingleDialog(context);
                btnAttestationSubmit.setEnabled(false);
            } else if (code.equals("40004")) {
                // token失效 更新token
                UpdateToken.updateToken(context, "AttestationInfoActivity");
            } else if (code.equals("40200")) {
                btnAttestationSubmit.setEnabled(true);
                // For code 40200 the server's msg text is shown as the toast. Any other code shows
                // the generic error. Both cases enable the button again.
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

    /**
     * Turns the status view into the editable form. The saved values are copied into the fields
     * and every field is enabled, but the photo grid and both photo views stay hidden. It also
     * disables the rejected-reason header and gives it the plain border_1 background.
     */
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
        etAttestationName.setText((String) SpfUtil.getValue(context, "RealName",
                "暂无数据"));
        etAttestationIdCard.setText((String) SpfUtil.getValue(context, "IDNumber",
                "暂无数据"));
        etAttestationArea.setText((String) SpfUtil.getValue(context, "PlantArea",
                "暂无数据"));
        etAttestationPlant.setText((String) SpfUtil.getValue(context, "PlantCrop",
                "暂无数据"));
        tvAttestationAddress.setText((String) SpfUtil.getValue(context, "Province", "") +
                (String) SpfUtil.getValue(context, "City", "") +
                (String) SpfUtil.getValue(context, "County", ""));
        etSpeciFicAddress.setText((String) SpfUtil.getValue(context, "Address",
                "暂无数据"));
        etAttestationInfoUnits.setText((String) SpfUtil.getValue(context,
                "MemberCompany", ""));
        etAttestationInfoUnits.setEnabled(true);
        rlAttestationInfoTop.setBackgroundResource(R.drawable.border_1);

        etAttestationName.setEnabled(true);
        etAttestationIdCard.setEnabled(true);
        etAttestationArea.setEnabled(true);
        etAttestationPlant.setEnabled(true);
        tvAttestationAddress.setEnabled(true);
        etSpeciFicAddress.setEnabled(true);

    }

    /**
     * Reacts only when the UpdateToken extra equals "AttestationInfoActivity", the tag this screen
     * passes to UpdateToken. Other tags, such as "MyActivity", are ignored. A missing extra makes
     * str null, and the resulting exception is reported by the catch.
     */
    private class UpdateTokenReceiver_attestationInfo extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String str = intent.getStringExtra("UpdateToken");
                if (str.equals("AttestationInfoActivity")) {
                    // The resubmission is posted through the handler, so it runs as a separate
                    // main-thread message after onReceive returns.
                    handler.sendEmptyMessage(Constants.UPDATETOKKENOK);
                }
            } catch (Exception e) {
                ExceptionUtil.handleException(context, e);
            }
        }
    }

    /**
     * Reads a ProCityArea from the "citity" extra and keeps its three IDs. The address text is
     * rebuilt from the saved Province, City and County prefs, not from the received object.
     */
    public class UpdateTokenReceiver_updateCity extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ProCityArea area = (ProCityArea) intent.getSerializableExtra("citity");
                ProvinceId = area.getProvinceId();
                CityId = area.getCityId();
                AreaId = area.getAreaId();
                // 显示到界面的
                tvAttestationAddress.setText((String) SpfUtil.getValue(context, "Province", "") +
                        (String) SpfUtil.getValue(context, "City", "") +
                        (String) SpfUtil.getValue(context, "County", ""));
            } catch (Exception e) {
                ExceptionUtil.handleException(context, e);
            }
        }

    }

    /**
     * @ClassName: GridAdapter
     * @Description: 身份证图片列表的适配器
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

        /**
         * With n selected images, n + 1 tiles are shown while n is below 2, the last being the add
         * tile. At exactly 2 there is no add tile. For example, one photo gives two tiles: the
         * photo at 0 and the add tile at 1.
         */
        public int getCount() {
            if (Bimp.tempSelectBitmap.size() == 2) {
                return 2;
            }
            return (Bimp.tempSelectBitmap.size() + 1);
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Standard holder reuse. Inflated rows keep their ImageView and BadgeView in the tag, so
         * recycled rows skip findViewById and the badge is not created again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_releasequestion,
                        parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_releaseQuestion);
                holder.badgeview = new BadgeView(context, holder.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The position is stored on both views because listeners on recycled rows must read
            // the row's current position, not the one captured when the row was first inflated.
            holder.image.setTag(position);
            holder.badgeview.setTag(position);
            // The tile at index size is the add tile. It shows the upload drawable and hides the
            // delete badge. Other tiles show their bitmap with a visible delete badge.
            if (position == Bimp.tempSelectBitmap.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.btn_uploadphoto));
                holder.badgeview.hide();
                if (position == 2) {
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
                    // Only the add tile reacts. It hides the soft keyboard, dims the window, and
                    // opens the photo popup under the tile. onclickOkPop restores the window
                    // alpha.
                    if ((int) v.getTag() == Bimp.tempSelectBitmap.size()) {
                        // 隐藏软键盘
                        View view = context.getWindow().peekDecorView();
                        if (view != null) {
                            InputMethodManager inputmanger = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        setBackgroudColorDark();
                        photoPopuWindow.showAsDropDown(v);
                    }
                }
            });
            // 为删除图标加点击事件
            holder.badgeview.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        // With one image left the list is cleared and Bimp.max reset to 0.
                        // Otherwise the tagged index is removed and Bimp.max is decremented.
                        // notifyDataSetChanged then redraws the tiles, so the add tile returns.
                        int postion = (int) v.getTag();
                        if (Bimp.tempSelectBitmap.size() == 1) {
                            Bimp.tempSelectBitmap.clear();
                            Bimp.max = 0;
                        } else {
                            Bimp.tempSelectBitmap.remove(postion);
                            Bimp.max -= 1;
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
     * One instance per inflated row, kept as the row view's tag so getView can reuse it.
     */
    public class ViewHolder {
        public ImageView image;
        private BadgeView badgeview;
    }

    // 设置popupWindow背景变暗
    private void setBackgroudColorDark() {
        // An alpha of 0.4 dims the whole activity window behind the popup. onclickOkPop sets it
        // back to 1.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);
    }

    // 提示框
    private void showDialogToView() {
        // Confirming the dialog opens MainActivity and finishes this screen.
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

    @Override
    public void onclickOkPop(int state) {
        try {
            // 改变自身透明度
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
            photoPopuWindow.dissmiss();
            switch (state) {
                case 1:
                    // 判断SD卡是否可用
                    if (SDCardUtils.isSDCardEnable()) {
                        Intent openCameraIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(getExternalCacheDir(), "edtimg.jpg")));
                        startActivityForResult(openCameraIntent, TAKE_PICTURE);
                    } else {
                        ToastUtil.show(this, "SD卡不存在,请进行检查！");
                    }
                    break;
                case 2:
                    Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
                    openAlbumIntent.setType("image/*");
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
     * 结果回调部分
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker changes nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        } else if (requestCode == 999) {
            // The area is stored for setPhotoByte, which sends its three IDs, and for the
            // onSuccess callback, which saves its names.
            mProcityArea = (ProCityArea) data.getExtras().get("area");
            // 显示到界面的
            tvAttestationAddress.setText(mProcityArea.getCityNameString());
        }
        if (resultCode == Activity.RESULT_OK) {
            // Decoding runs on a worker thread while loadingDialog is shown. Handler case 1 adds
            // the result to the grid and closes the dialog.
            loadingDialog.show();
            new Thread() {
                public void run() {
                    switch (requestCode) {
                        case CHOOSE_PICTURE:
                            Uri uri = data.getData();// 得到图片的路径
                            ContentResolver cr = context.getContentResolver();
                            try {
                                if (uri != null) {
                                    // An album pick is decoded at full size from the content
                                    // resolver stream.
                                    bitmap = BitmapFactory.decodeStream(cr.openInputStream(uri));
                                } else {
                                    bitmap = BitmapUtil.revitionImageSize(UriUtil.getRealFilePath(context, uri));
                                }
                            } catch (Exception e) {

                            }
                            break;
                        case TAKE_PICTURE:
                            try {
                                // A camera capture is loaded through BitmapUtil.getSmallBitmap
                                // from the file the camera intent was told to write.
                                bitmap = BitmapUtil.getSmallBitmap(context, getExternalCacheDir() + "/edtimg.jpg");
                            } catch (Exception e) {

                            }
                            break;
                    }

                    // The bitmap is sent as what 1 so the grid update and the toast happen on the
                    // main thread.
                    Message message = new Message();
                    message.what = 1;
                    message.obj = bitmap;
                    handler.sendMessage(message);
                }

                ;
            }.start();
        }
    }

    /**
     * 裁剪图片方法实现
     *
     * @param uri
     */
    protected void startPhotoZoom(Uri uri) {
        if (uri == null) {
            Log.i("tag", "The uri is not exist.");
        }
        tempUri = uri;
        // Asks a crop activity for a square 1:1 crop scaled to 150 by 150 pixels and returned in
        // the result data, under request code CROP_SMALL_PICTURE.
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


    /**
     * @param netState
     * @Title: setNetState
     * @Description: 设置网络状态
     */
    public void setNetState(boolean netState) {
        // The null check covers calls made before setView has found the banner.
        if (llTopPhotoPopular != null) {
            if (netState == true) {
                llTopPhotoPopular.setVisibility(View.GONE);
            } else {
                llTopPhotoPopular.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 网络状态改变
     */
    public void onEventMainThread(NetEvent event) {
        // 改变网络状态
        setNetState(event.isNet());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The shared photo list is cleared so no picks from this
        // screen remain in it. Returning false for every key leaves other keys to default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bimp.tempSelectBitmap.clear();
            finish();
        }

        return false;
    }

    /**
     * @Description: 更新本地的用户信息
     */
    private void updateuserinfo() {
        // Fetches the current profile by access token. A failed request does nothing, so the
        // layout stays as setState drew it from the cached prefs.
        String url = "https://api.farmapp.example/BFApi/MemberApi/MemberByToken";
        Map<String, String> params = new HashMap<String, String>();
        params.put("Access_Token", SpfUtil.getToken(getApplicationContext()));
        RequestParams mRequestParams = HttpUtil.requestPostParams(params);
        HttpUtil.PostHttpRequest(url, mRequestParams, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String json = responseInfo.result;
                    PaserJsonToString2(json);
                    // setState runs whatever code the reply carried. When nothing was saved, it
                    // just redraws from the existing prefs.
                    setState();
                } catch (Exception e) {
                    ExceptionUtil.handleException(getApplication(), e);
                }

            }

            @Override
            public void onFailure(HttpException exception, String errorMessage) {
            }
        });
    }

    /**
     * @param json
     * @Description: 解析json 保存在本地
     */
    private void PaserJsonToString2(String json) {
        // Code 0 saves the returned user info for setState. Code 40004 starts a token refresh
        // tagged "MyActivity", which this screen's token receiver ignores. Parse errors are
        // swallowed, so updateuserinfo still goes on to setState.
        try {
            JSONObject obj = new JSONObject(json);
            String code = obj.getString("code");

            if (code.equals("0")) {
                // 保存
                SpfUtil.saveUserInfo(getApplicationContext(), obj);
            } else if (code.equals("40004")) {
                // token失效 更新token
                UpdateToken.updateToken(this, "MyActivity");
            } else if (code.equals("40001")) {
            }
        } catch (Exception e) {

        }
    }

}
