/*
 * Collects a farmer's real-name verification details and submits them to the member-update
 * endpoint: name, ID number, planting area, crops, region, street address, organisation and up to
 * two ID-card photos. Unless launched with the "FirstTime" action, the form is prefilled from
 * values saved through SpfUtil, and the saved photos are downloaded on worker threads. Photos live
 * in the static Bimp.tempSelectBitmap list, which GridAdapter draws and the submit path
 * compresses. Worker threads report back through the handler messages. Submission flows from
 * sendDataToService to setImageToByte on a worker, then to setPhotoByte via message 1001, then to
 * the HTTP post, whose reply PaserJsonToString handles.
 */
package com.talteto.bigfarmer.activities;

import android.annotation.SuppressLint;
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
import android.support.v7.app.AlertDialog;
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
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.GsonUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.NetChangeReceiver;
import com.talteto.bigfarmer.utils.NetEvent;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.SDCardUtils;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.utils.UriUtil;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.HorizontalListView;
import com.talteto.bigfarmer.viewcomponent.LoadingDialog;
import com.talteto.bigfarmer.viewcomponent.PhotoPopuWindow;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.readystatesoftware.viewbadger.BadgeView;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FarmerCertificateInfoNewAcitivity extends BaseActivity implements PhotoPopuWindow.onItemClickListeners {
    /**
     * Holds this activity so that anonymous listeners, worker threads and the inner adapter can
     * reach its views and methods.
     */
    FarmerCertificateInfoNewAcitivity context;
    /**
     * 控件
     */
    private TextView mTv_title;
    private EditText etAttestationName, etAttestationArea,
            etAttestationIdCard;
    private TextView tvAttestationAddress ;
    private TextView etAttestationPlant;
    private Button btnAttestationSubmit;
    private PhotoPopuWindow photoPopuWindow;
    private GridAdapter adapter;

    private LoadingDialog dialog;
    /**
     * Snapshot of the form, taken in sendDataToService on the main thread and read later by
     * setPhotoByte once the photo encoding comes back through the handler.
     */
    private String name, address, area, units, idCard, plant;
    /**
     * Request codes for startActivityForResult, matched again in onActivityResult: 0 for the
     * gallery pick, 1 for the camera and 2 for the crop screen.
     */
    protected static final int TAKE_PICTURE = 1;
    protected static final int CHOOSE_PICTURE = 0;
    private static final int CROP_SMALL_PICTURE = 2;
    /**
     * Set by startPhotoZoom to the image being cropped.
     */
    protected static Uri tempUri;
    /**
     * 动态获取网络控件
     */
    private ImageButton ivAttestatioInfoBack;
    private LinearLayout llAttestionInfReason;
    private TextView tvAttestaioninfoReason;
    private TextView tvHintIdCard;
    private LinearLayout rlAttestationSubmit;

    /**
     * idcard图片控件
     */
    private HorizontalListView lvAttestationInfo;
    private LoadingDialog loadingDialog;
    private ImageButton mIb_topmine;
    private LinearLayout llTopPhotoPopular;
    private NetChangeReceiver mReceiver;
    /**
     * Registered in onCreate for the "action_updatetoken" broadcast and unregistered in onDestroy,
     * so it only listens while this screen exists.
     */
    private UpdateTokenReceiver_attestationInfo myReceiver = new UpdateTokenReceiver_attestationInfo();
    /**
     * Action of the launching intent; "FirstTime" makes RenZhengState leave the form empty instead
     * of prefilling it.
     */
    private String action = "";
    /**
     * Written by the image worker thread in onActivityResult and then handed to the handler as
     * message 1.
     */
    private Bitmap bitmap;

    /**
     * The crop dialog is kept in this field so that the free-text field `other` can be looked up
     * from it after it is shown.
     */
    AlertDialog ad1;
    private TextView tvUserName;
    private EditText etSpeciFicAddress;
    private EditText etAttestationInfoUnits;
    /**
     * Region chosen for submission. It is filled from the saved profile or from the city selector
     * result. While it is null, setPhotoByte refuses to post and asks the user to check the
     * address.
     */
    private ProCityArea mProcityArea;
    private String addrString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The two crop arrays are sized to ConfigFromServer.cropValue, so index i in each matches
        // entry i of cropValue and cropCode. setListView must run before RenZhengState because
        // RenZhengState calls adapter.notifyDataSetChanged.
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_farmer_certificate_infor_new_acitivity);
        MobclickAgent.onEvent(context, EventID.RENZHENG);
        Intent intent = getIntent();
        action = intent.getAction();//取用赋值
        cropChecked = new boolean[ConfigFromServer.cropValue.size()];
        cropCheckedtemp = new boolean[ConfigFromServer.cropValue.size()];
        registerReceiver(myReceiver, new IntentFilter("action_updatetoken"));
        try {
            setView();
            setListener();
            setListView();
            RenZhengState();
            // Registered after the views are bound, because onEventMainThread touches
            // llTopPhotoPopular.
            EventBus.getDefault().register(this); //注册eventbus
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    private void setView() {
        // Hides the soft keyboard. peekDecorView returns null before the window's decor exists,
        // and in that case this step is skipped.
        View view = context.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        mTv_title = (TextView) findViewById(R.id.top_bar_title);
        mTv_title.setText("农户实名认证");
        mIb_topmine = (ImageButton) findViewById(R.id.top_bar_mine);
        mIb_topmine.setVisibility(View.GONE);
        ivAttestatioInfoBack = (ImageButton) findViewById(R.id.top_bar_back);
        llAttestionInfReason = (LinearLayout) findViewById(R.id.ll_attestionInfoReason);
        tvAttestaioninfoReason = (TextView) findViewById(R.id.tv_attestaionInfoReason);
        rlAttestationSubmit = (LinearLayout) findViewById(R.id.rl_attestationInfo_submit);
        etAttestationName = (EditText) findViewById(R.id.et_attestationInfo_name);
        etSpeciFicAddress = (EditText) findViewById(R.id.et_attestationInfo_SpecificAddress);
        tvAttestationAddress = (TextView) findViewById(R.id.tv_attestationInfo_Address);
        etAttestationArea = (EditText) findViewById(R.id.et_attestationInfo_area);
        etAttestationIdCard = (EditText) findViewById(R.id.et_attestationInfo_idCard);
        etAttestationPlant = (TextView) findViewById(R.id.et_attestationInfo_plant);
        btnAttestationSubmit = (Button) findViewById(R.id.btn_attestationInfo_submit);
        llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);
        lvAttestationInfo = (HorizontalListView) findViewById(R.id.lv_attestationInfo);
        etAttestationInfoUnits = (EditText) findViewById(R.id.et_attestationInfo_units);
        tvHintIdCard = (TextView) findViewById(R.id.tv_hintIdCard);
        tvUserName = (TextView) findViewById(R.id.tv_attestationinfo_name);//真实姓名
        photoPopuWindow = new PhotoPopuWindow(this);
        photoPopuWindow.setClickListeners(this);
        // The photo list is static and shared, so it is cleared here; otherwise pictures left over
        // from an earlier screen would appear in this grid.
        Bimp.tempSelectBitmap.clear();
        loadingDialog = new LoadingDialog(context, "正在上传，请稍后...");
    }
    private void RenZhengState() {
        // On a first-time visit the form stays blank; otherwise every field is refilled from the
        // saved profile.
        if (action != null && action.equals("FirstTime")) {
        } else {
            etAttestationName.setText((String) SpfUtil.getValue(context, "RealName", "暂无数据"));
            etAttestationIdCard.setText((String) SpfUtil.getValue(context, "IDNumber", "暂无数据"));
            etAttestationArea.setText((String) SpfUtil.getValue(context, "PlantArea", "暂无数据"));
            etAttestationPlant.setText((String) SpfUtil.getValue(context, "PlantCrop", "暂无数据"));
            cropCodes = (String) SpfUtil.getValue(context, "PlantCropCode", "");
            // The address label joins the saved province, city and county names with no separator;
            // missing parts read as empty strings.
            tvAttestationAddress.setText((String) SpfUtil.getValue(context, "Province", "") + ((String) SpfUtil.getValue(context, "City", "")) + ((String) SpfUtil.getValue(context, "County", "")));
            String savedProvinceId =  (String) SpfUtil.getValue(context, "ProvinceID", "");
            String savedCityId =  (String) SpfUtil.getValue(context, "CityID", "");
            String savedCountyId =  (String) SpfUtil.getValue(context, "CountyID", "");
            String savedProvince =  (String) SpfUtil.getValue(context, "Province", "");
            String savedCity =  (String) SpfUtil.getValue(context, "City", "");
            String savedCounty =  (String) SpfUtil.getValue(context, "County", "");
            // The region model is rebuilt only when all six saved names and IDs are present.
            // Otherwise mProcityArea keeps its previous value, which is null on a first fill, and
            // the user must pick a region before submitting.
            if (!TextUtils.isEmpty(savedProvinceId) && !TextUtils.isEmpty(savedProvince)
                    && !TextUtils.isEmpty(savedCityId) && !TextUtils.isEmpty(savedCity)
                    && !TextUtils.isEmpty(savedCountyId) && !TextUtils.isEmpty(savedCounty)) {
                if (mProcityArea == null) {
                    mProcityArea = new ProCityArea();
                }
                mProcityArea.setProvince(savedProvince);
                mProcityArea.setCity(savedCity);
                mProcityArea.setArea(savedCounty);
                mProcityArea.setProvinceId(savedProvinceId);
                mProcityArea.setCityId(savedCityId);
                mProcityArea.setAreaId(savedCountyId);
            }
            etSpeciFicAddress.setText((String) SpfUtil.getValue(context, "Address", "暂无数据"));
            etAttestationInfoUnits.setText((String) SpfUtil.getValue(context, "MemberCompany", ""));
            final String frontPicture = (String) SpfUtil.getValue(context, "IDNumberPictureFront", "");
            final String versoPicture = (String) SpfUtil.getValue(context, "IDNumberPictureVerso", "");
            // Existing photos are recycled and the grid is refreshed before the saved pictures are
            // downloaded again, so a refill after a successful submit does not show stale images.
            Bimp.recycle();
            adapter.notifyDataSetChanged();
            if (!TextUtils.isEmpty(frontPicture)) {
                // Downloads must not block the main thread. Each thread posts message 1, and
                // photos are appended in the order their downloads finish.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = returnBitMap(frontPicture);
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = bitmap;
                        msg.sendToTarget();
                    }
                }).start();
            }
            if (!TextUtils.isEmpty(versoPicture)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = returnBitMap(versoPicture);
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = bitmap;
                        msg.sendToTarget();
                    }
                }).start();
            }
        }
    }

    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there. This is what lets worker threads safely update views and start the
     * upload.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by the token receiver after a refresh; the whole submission is retried
                // with the new token.
                case Constants.UPDATETOKKENOK:
                    sendDataToService();
                    break;
                // Adds a decoded photo to the shared list, or reports an unsupported image when
                // decoding gave null. The upload dialog is cancelled in both cases.
                case 1:
                    // 更新界面
                    Bitmap b = (Bitmap) msg.obj;
                    if (b != null) {
                        ImageItem takePhoto = new ImageItem();
                        takePhoto.setBitmap(b);
                        Bimp.tempSelectBitmap.add(takePhoto);
                        adapter.notifyDataSetChanged();
                        // Scrolls to the position equal to the list size, which is the trailing
                        // add tile.
                        lvAttestationInfo.setSelection(Bimp.tempSelectBitmap.size());
                    } else {
                        ToastUtil.show(context, "不支持此类型");
                    }
                    loadingDialog.cancel();
                    break;
                // Sent by PaserJsonToString after a successful submit to close the screen.
                case 111:
                    context.finish();
                    break;
                // Carries the Base64 strings built by setImageToByte on the worker; the upload
                // continues here on the main thread.
                case 1001:
                    //设置获取Bitmap转换bytes
                    List<String> photoList = (List<String>) msg.obj;
                    setPhotoByte(photoList);
                    break;
            }
        }

    };
    /**
     * Blocking download of an image. It returns null when the read fails or when the bytes are not
     * a decodable image, so it must be called from a worker thread.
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
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            byte[] bytes =getBytes(is);
            // decodeByteArray returns null for data it cannot decode, which the handler turns into
            // the unsupported-type toast.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            is.close();
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    /**
     * Reads the stream in 1024-byte chunks until read returns -1. For example, a 2500-byte stream
     * is read as 1024, 1024 and 452 bytes. The stream is not closed here, so the caller owns it.
     */
    public byte[] getBytes(InputStream is) throws IOException {

        int len ;
        int size = 1024;
        byte[] buf;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        buf = new byte[size];
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        buf = bos.toByteArray();
        bos.close();
        return buf;
    }
    private void setListener() {
        etAttestationPlant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Defaults the crop name and code to the first configured entry before the dialog
                // opens; a confirmed selection overwrites cropCodes.
                if (ConfigFromServer.cropValue.size() > 0) {//所添加的 作物分类
                    sCrop = ConfigFromServer.cropValue.get(0);
                    cropCodes = ConfigFromServer.cropCode.get(0);
                }
                Map<String, String> dic = new HashMap<String, String>();
                Map<String, String> dic1 = new HashMap<String, String>();

                AlertDialog.Builder builder = new AlertDialog.Builder(FarmerCertificateInfoNewAcitivity.this);
                builder.setTitle("选择作物种类");
                // The custom layout supplies the et_others field used for crops not in the list.
                builder.setView(R.layout.others);
                final ArrayList<String> valuess1 = new ArrayList<String>();//定义用于用式显示的字段的集合
                final ArrayList<String> codess1 = new ArrayList<String>();//存储作物的编号Code
                // Checkmarks are shown from cropCheckedtemp, which the listener updates in place
                // as the user toggles items.
                builder.setMultiChoiceItems(ConfigFromServer.cropValue.toArray(new CharSequence[ConfigFromServer.cropValue.size()]),
                        cropCheckedtemp,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                cropCheckedtemp[which]=isChecked;
                            }
                        });
                // On dismiss, the working copy is restored from the committed selection so that
                // unconfirmed toggles are discarded. After the OK button the two arrays already
                // match, so the copy changes nothing.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        for (int i = 0; i < cropChecked.length; i++) {
                            cropCheckedtemp[i] = cropChecked[i];
                        }
                    }
                });
                // Cancelling with back or an outside touch discards the toggles in the same way.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        for (int i = 0; i < cropChecked.length; i++) {
                            cropCheckedtemp[i] = cropChecked[i];
                        }
                    }
                });

                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // 取出选中的内容并进行处理
                                valuess1.clear();
                                codess1.clear();

                                // Commits each working flag and, for checked rows, collects the
                                // name and code at the same index, so both lists stay aligned.
                                for (int i = 0; i < cropChecked.length; i++) {
                                    cropChecked[i]=cropCheckedtemp[i];
                                    if (cropChecked[i]) {
                                        String value = ConfigFromServer.cropValue.get(i);
                                        String code = ConfigFromServer.cropCode .get(i);
                                        valuess1.add(value);
                                        codess1.add(code);
                                    }
                                }


                                // For example, checked entries "Rice" and "Wheat" with codes "01"
                                // and "03" give the label "Rice/Wheat" and cropCodes "01/03"; with
                                // no rows checked both are empty strings.
                                String s = convertCodes(valuess1);
                                cropCodes=convertCodes(codess1);
                                cropOther=other.getText().toString();
                                cropList=s;

                                // Free text is appended to the label only, for example
                                // "Rice/Wheat/Tea"; it never enters cropCodes.
                                if(!TextUtils.isEmpty(cropOther)) {
                                    etAttestationPlant.setText(s+"/"+other.getText().toString());
                                }else{
                                    etAttestationPlant.setText(s);
                                }
                                valuess1.clear();
                                codess1.clear();
                            }
                        });

                ad1 = builder.create();
                ad1.show();
                // Looked up after show because the dialog's content view exists only once it is
                // shown; the OK handler reads it later.
                other = (EditText) ad1.findViewById(R.id.et_others);
            }
        })

        ;
        ivAttestatioInfoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();
            }
        });
        btnAttestationSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Validation failures only show toasts; exceptions thrown during the submit
                    // path are routed to ExceptionUtil instead of crashing.
                    sendDataToService();
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }
        });
        tvAttestationAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CitySelectorDialogActivity.class);
                // The chosen region comes back in onActivityResult under request code 999.
                startActivityForResult(intent, 999);
            }
        });
    }

    private void setListView() {
        // Must be created before RenZhengState or the token retry touches the adapter.
        adapter = new GridAdapter(this);
        ImageItem ImageItemPath = new ImageItem();
        lvAttestationInfo.setAdapter(adapter);
    }

    /**
     * Entered both from the submit button and from the handler after a token refresh, so the form
     * is re-read on every attempt.
     */
    private void sendDataToService() {
        address = tvAttestationAddress.getText().toString().trim();
        area = etAttestationArea.getText().toString().trim();
        name = etAttestationName.getText().toString().trim();
        idCard = etAttestationIdCard.getText().toString().trim();
        plant = etAttestationPlant.getText().toString().trim();
        SpeciAddress = etSpeciFicAddress.getText().toString().trim();
        units = etAttestationInfoUnits.getText().toString().trim();
        addrString = tvAttestationAddress.getText().toString().trim();

        // Checks run in order: network first, then required fields, then the name, the ID format
        // and the area format. The first failure shows a toast and stops the submission.
        if (!NetworkUtil.isNetworkConnected(context)) {
            ToastUtil.show(context, "请查看网络状态~");
        } else if (TextUtils.isEmpty(address) || TextUtils.isEmpty(area) || TextUtils.isEmpty(addrString)
                || TextUtils.isEmpty(name) || TextUtils.isEmpty(SpeciAddress) || TextUtils.isEmpty(units)) {
            ToastUtil.show(context, "请尽量将资料填写完整~");
        } else {
            // The ID number and crops are optional. The ID format is checked only when an ID was
            // entered.
            if (TextUtils.isEmpty(idCard)) {
                idCard = "";
            }
            if (TextUtils.isEmpty(plant)) {
                plant = "";
            }
            if (VersionUtil.isSpecialCode(name)) {
                ToastUtil.show(context, "姓名中存在敏感字符~");
            } else if (!TextUtils.isEmpty(idCard) && !VersionUtil.isIdCardOk(context, idCard)) {
                ToastUtil.show(context, "身份证的格式不对~");
            } else if (!VersionUtil.isNumber(area)) {
                ToastUtil.show(context, "种植面积只能是数字或者小数~");
            } else {
                // Disabled to block double submission; the failure paths and most reply codes
                // re-enable it.
                btnAttestationSubmit.setEnabled(false);
                dialog = new LoadingDialog(context, "正在提交请稍后...");
                dialog.show();
                // JPEG compression and Base64 encoding run off the main thread; the result returns
                // as message 1001.
                new Thread() {
                    public void run() {
                        setImageToByte();
                    }
                }.start();
            }
        }
    }

    /**
     * 将图片字符串封装后连同资料一起提交
     *
     * @param listStr
     */
    private void setPhotoByte(List<String> listStr) {

        String PhotoFrontStr = "";
        String PhotoVersoStr = "";

        if (listStr.size() == 2) {
            ValuesModel valuesModel = new ValuesModel();
            valuesModel.setFileName("b.JPEG");
            valuesModel.setImageSource(listStr.get(0));
            List<ValuesModel> list = new ArrayList<ValuesModel>();
            list.add(valuesModel);
            String listStrs = GsonUtil.GsonString(list);
            PortraitModel portraitModel = new PortraitModel();
            portraitModel.setFrom("Android");
            portraitModel.setNeedThumbnail("1");
            portraitModel.setTypes("android_attestation");
            portraitModel.setValues(listStrs);
            //转化成字符串，然后由集合转成字符串
            PhotoFrontStr = GsonUtil.GsonString(portraitModel);

            ValuesModel valuesModel2 = new ValuesModel();
            valuesModel2.setFileName("b.JPEG");
            valuesModel2.setImageSource(listStr.get(1));
            List<ValuesModel> list2 = new ArrayList<ValuesModel>();
            list2.add(valuesModel2);
            String listStrs2 = GsonUtil.GsonString(list2);
            PortraitModel portraitModel2 = new PortraitModel();
            portraitModel2.setFrom("Android");
            portraitModel2.setNeedThumbnail("1");
            portraitModel2.setTypes("android_question");
            portraitModel2.setValues(listStrs2);
            //转化成字符串，然后由集合转成字符串
            PhotoVersoStr = GsonUtil.GsonString(portraitModel2);

        } else if (listStr.size() == 1) {
            ValuesModel valuesModel = new ValuesModel();
            valuesModel.setFileName("b.JPEG");
            valuesModel.setImageSource(listStr.get(0));
            List<ValuesModel> list = new ArrayList<ValuesModel>();
            list.add(valuesModel);
            String listStrs = GsonUtil.GsonString(list);
            PortraitModel portraitModel = new PortraitModel();
            portraitModel.setFrom("Android");
            portraitModel.setNeedThumbnail("1");
            portraitModel.setTypes("android_attestation");
            portraitModel.setValues(listStrs);
            //转化成字符串，然后由集合转成字符串
            PhotoFrontStr = GsonUtil.GsonString(portraitModel);
        }


        String token = SpfUtil.getToken(context);
        String url = "https://api.service.example/BFApi/MemberApi/UpdateMemberByToken";
        // The token, update type "2" and form values form the POST body; cropCodes comes from the
        // crop dialog or from the saved profile.
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access_Token", token);
        map.put("UpdateTypes", "2");
        map.put("RealName", name);
        map.put("IDNumber", idCard);
        map.put("IDNumberPictureFront", PhotoFrontStr);
        map.put("IDNumberPictureVerso", PhotoVersoStr);
        map.put("PlantArea", area);
        map.put("PlantCropCode", cropCodes);
        map.put("PlantCrop", plant);
        map.put("Address", SpeciAddress);
        map.put("MemberCompany", units);

        // This check comes after the photo work, so the dialog and the button must be reset here
        // as well.
        if (mProcityArea == null) {
            ToastUtil.show(this, "请检查地址");
            dialog.cancel();
            btnAttestationSubmit.setEnabled(true);
        } else {
            map.put("ProvinceID", mProcityArea.getProvinceId());
            map.put("CityID", mProcityArea.getCityId());
            map.put("CountyID", mProcityArea.getAreaId());
            // Same keys as above with the same values; the later put simply overwrites them.
            map.put("IDNumberPictureFront", PhotoFrontStr);
            map.put("IDNumberPictureVerso", PhotoVersoStr);
            map.put("Version", VersionUtil.getVersionName(context));
            RequestParams params = HttpUtil.requestPostParams(map);
            // The success path passes the raw body to PaserJsonToString. A network failure
            // re-enables the button so the user can try again.
            HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        String jsonString = responseInfo.result;
                        PaserJsonToString(jsonString);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionUtil.handleException(context, e);
                        dialog.cancel();
                        btnAttestationSubmit.setEnabled(true);
                    }

                }

                @Override
                public void onFailure(HttpException exception, String msg) {
                    exception.printStackTrace();
                    ToastUtil.showError(context);
                    dialog.dismiss();
                    btnAttestationSubmit.setEnabled(true);
                }
            });
        }
    }

    /**
     * 传入图片数据，得到处理压缩字节流
     */
    private void setImageToByte() {
        ArrayList<ImageItem> list = Bimp.tempSelectBitmap;
        List<String> photoStr = new ArrayList<String>();
        try {
            for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
                Bitmap bitmap = list.get(i).getBitmap();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // 将图片转化成字节,压缩到30
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                byte[] photobytes = baos.toByteArray();
                String userPhotoByteStr = new String(Base64.encodeToString(photobytes, Base64.DEFAULT));
                photoStr.add(userPhotoByteStr);
                baos.close();
            }
            Message message = new Message();
            message.obj = photoStr;
            message.what = 1001;
            handler.sendMessage(message);
        } catch (Exception e) {

        }
    }

    /**
     * Code "0" saves the returned profile, refills the form from it and closes the screen through
     * message 111. Codes 40001, 40004 and 40200 get the special handling below, and every other
     * code shows a generic error.
     */
    private void PaserJsonToString(String jsonString) {
        try {
            // 解析返回的json
            JSONObject object = new JSONObject(jsonString);
            String code = object.getString("code");
            if (code.equals("0")) {
                // 保存用户信息
                SpfUtil.saveUserInfo(context, object);
                RenZhengState();
                handler.sendEmptyMessage(111);
                ToastUtil.show(context, "提交成功");
                MobclickAgent.onEvent(context, EventID.RENZHENGTIJIAO);
                btnAttestationSubmit.setEnabled(true);
            } else if (code.equals("40001")) {
                DialogUtil.showSingleDialog(context);
                btnAttestationSubmit.setEnabled(false);
            } else if (code.equals("40004")) {
                // Requests a new token tagged "AttestationInfoActivity". The receiver matches that
                // tag and posts UPDATETOKKENOK, which reruns sendDataToService; the button stays
                // disabled until then.
                UpdateToken.updateToken(context, "AttestationInfoActivity");
            } else if (code.equals("40200")) {
                btnAttestationSubmit.setEnabled(true);
                // For this code the server's own message is shown.
                ToastUtil.show(context, object.getString("msg"));
            }else {
                btnAttestationSubmit.setEnabled(true);
                ToastUtil.showError(context);
            }
        } catch (Exception e) {
            btnAttestationSubmit.setEnabled(true);
            ExceptionUtil.handleException(context, e);
        } finally {
            // The progress dialog is cancelled on every branch, including parse failures.
            dialog.cancel();
        }

    }

    @Override
    public void onclickOkPop(int state) {
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
            photoPopuWindow.dissmiss();
            switch (state) {
                case 1:
                    if (SDCardUtils.isSDCardEnable()) {
                        // The camera writes a full-size file to edtimg.jpg in the external cache;
                        // the TAKE_PICTURE branch reads it back from that same path.
                        Intent openCameraIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // 指定照片保存路径（SD卡），
                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(new File(getExternalCacheDir(),
                                        "edtimg.jpg")));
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
            }
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            // Code 999 is the city selector; its "area" extra becomes the region sent with the
            // submission.
            if (requestCode == 999) {
                ProCityArea area = (ProCityArea) data.getExtras().get("area");
                mProcityArea = area;
                tvAttestationAddress.setText(area.getCityNameString());
            }
            // Images are decoded on a worker thread, and the bitmap reaches the grid through
            // handler message 1.
            if (resultCode == RESULT_OK) {
                loadingDialog.show();
                new Thread() {
                    public void run() {
                        switch (requestCode) {
                            //如果是直接从相册获取
                            case CHOOSE_PICTURE:
                                Uri uri = data.getData();
                                ContentResolver cr = context.getContentResolver();
                                try {
                                    if (uri != null) {
                                        byte[] data = getBytes(cr.openInputStream(uri));
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // A sample size of 4 shrinks each side by four. For
                                        // example, a 4000×3000 photo decodes to 1000×750, using a
                                        // sixteenth of the memory.
                                        options.inSampleSize = 4;//将高宽各缩小4倍像素点
                                        bitmap = BitmapFactory.decodeByteArray(data, 0,
                                                data.length, options);
                                    } else {
                                        bitmap = BitmapUtil.revitionImageSize(UriUtil
                                                .getRealFilePath(context, uri));
                                    }
                                } catch (Exception e) {
                                }
                                break;
                            //相机
                            case TAKE_PICTURE:
                                try {
                                    // Reads back the file the camera wrote to the external cache.
                                    bitmap = BitmapUtil.getSmallBitmap(
                                            context, getExternalCacheDir() + "/edtimg.jpg");
                                } catch (Exception e) {
                                }
                                break;
                            case 2:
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
    }

    /**
     * Asks a crop activity for a square 150×150 image, returned inline in the result extras under
     * request code CROP_SMALL_PICTURE.
     */
    protected void startPhotoZoom(Uri uri) {
        if (uri == null) {
            Log.i("tag", "The uri is not exist.");
        }
        tempUri = uri;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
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
     * 根据网络状态显示或隐藏顶部提示栏
     *
     * @param netState
     */
    public void setNetState(boolean netState) {
        // The top banner is shown when offline and hidden when online.
        if (llTopPhotoPopular != null) {
            llTopPhotoPopular.setVisibility(netState ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Dims the window to 40% opacity while the photo popup is open; onclickOkPop restores it.
     */
    private void setBackgroudColorDark() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);
    }

    /**
     * EventBus delivers each posted NetEvent to this method on the main thread.
     */
    public void onEventMainThread(NetEvent event) {
        setNetState(event.isNet());
    }

    public class ViewHolder {
        /**
         * image is the photo or add-tile view; badgeview is the delete badge drawn over it.
         */
        public ImageView image;
        private BadgeView badgeview;
    }

    /**
     * 适配器
     */
    @SuppressLint("HandlerLeak")
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater; //視圖容器
        private int selectedPosition = -1;//選中的位置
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
         * For example, 0 photos give 1 cell (only the add tile), 1 photo gives 2 cells, and 2
         * photos give 2 cells with no add tile, which caps the grid at two pictures.
         */
        public int getCount() {
            if (Bimp.tempSelectBitmap.size() == 2) {
                return 2;
            }
            return (Bimp.tempSelectBitmap.size() + 1);
        }

        /**
         * Items are never looked up through the adapter; getView reads Bimp.tempSelectBitmap
         * directly.
         */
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

        /**
         * ListView Item设置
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
            // Recycled views get fresh position tags, which the click handlers read to know which
            // cell was tapped.
            holder.image.setTag(position);
            holder.badgeview.setTag(position);
            // The cell at index equal to the list size is the add tile, which has no delete badge.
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
                @Override
                public void onClick(View v) {
                    // Only the add tile opens the popup; taps on a photo do nothing.
                    if ((int) v.getTag() == Bimp.tempSelectBitmap.size()) {
                        View view = context.getWindow().peekDecorView();
                        if (view != null) {
                            InputMethodManager inputmanger = (InputMethodManager) context
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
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
                        int index = (int) v.getTag();
                        // Removes the tapped photo and keeps Bimp.max in step with the count,
                        // resetting it to 0 when the last photo goes.
                        if (Bimp.tempSelectBitmap.size() == 1) {
                            Bimp.tempSelectBitmap.clear();
                            Bimp.max = 0;
                        } else {
                            Bimp.tempSelectBitmap.remove(index);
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

    @Override
    protected void onDestroy() {
        // Unregisters the token receiver and the EventBus subscription.
        unregisterReceiver(myReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //拦截keyEvent
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bimp.tempSelectBitmap.clear();
            finish();
        }
        return false;
    }

    private class UpdateTokenReceiver_attestationInfo extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String fromTo = intent.getStringExtra("UpdateToken");
                // Only the "AttestationInfoActivity" tag triggers a retry. A missing extra makes
                // equals throw, and that exception is handled by the catch below.
                if (fromTo.equals("AttestationInfoActivity")) {
                    handler.sendEmptyMessage(Constants.UPDATETOKKENOK);
                }
            } catch (Exception e) {
                ExceptionUtil.handleException(context, e);
            }
        }
    }

    public class UpdateTokenReceiver_updateCity extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ProCityArea serializableExtra = (ProCityArea) intent.getSerializableExtra("citity");
                // Rebuilds the address label from the province, city and county names saved
                // through SpfUtil.
                tvAttestationAddress.setText((String) SpfUtil.getValue(context, "Province", "") + ((String) SpfUtil.getValue(context, "City", "")) + ((String) SpfUtil.getValue(context, "County", "")));
            } catch (Exception e) {
                ExceptionUtil.handleException(context, e);
            }
        }
    }

    private void updateuserinfo() {
        // Fetches the member profile for the current token, saves it through PaserJsonToString2
        // and then refills the form. Failures are ignored.
        String url = "https://api.service.example/BFApi/MemberApi/MemberByToken";
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access_Token", SpfUtil.getToken(getApplicationContext()));
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String jsonString = responseInfo.result;
                    PaserJsonToString2(jsonString);
                    RenZhengState();
                } catch (Exception e) {
                    ExceptionUtil.handleException(getApplication(), e);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }

    private void PaserJsonToString2(String jsonString) {
        // Code "0" saves the profile; codes 40004 and 40001 both request a token refresh tagged
        // with this class name; parse errors are swallowed.
        try {
            // 解析返回的json
            JSONObject obj = new JSONObject(jsonString);
            String code = obj.getString("code");
            if (code.equals("0")) {
                SpfUtil.saveUserInfo(getApplicationContext(), obj);
            } else if (code.equals("40004")) {
                UpdateToken.updateToken(context, "FarmerCertificateInfoNewAcitivity");
            } else if (code.equals("40001")) {
                UpdateToken.updateToken(context, "FarmerCertificateInfoNewAcitivity");
            }
        } catch (Exception e) {

        }
    }
    /**
     * 对应键值转换
     * @param map
     * @return
     */
    private String convertCode(HashMap<Integer,String> map){
        // Joins the map's values with "/", following HashMap iteration order, which is not
        // insertion order; an empty map gives "".
        String s="";
        Iterator<Map.Entry<Integer, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer,String> entry = iter.next();
            String val =entry.getValue();
            s+=val+"/";
        }
        if(s.length()>0){
            s=s.substring(0,s.length()-1);
        }
        return s;
    }
    /**
     * For example, ["a", "b", "c"] gives "a/b/c". The trailing slash is cut off, and an empty list
     * gives "".
     */
    private String convertCodes(ArrayList<String> list){
        String s="";
        for (int i = 0; i < list.size(); i++) {
            s+=list.get(i)+"/";
        }
        if(s.length()>0){
            s=s.substring(0,s.length()-1);
        }
        return s;
    }


    /**
     * Committed crop selection, index-aligned with ConfigFromServer.cropValue and cropCode.
     */
    private boolean[] cropChecked;
    /**
     * Working copy edited while the crop dialog is open; it is copied into cropChecked on OK and
     * reset from it on dismiss or cancel.
     */
    private boolean[] cropCheckedtemp;
    private EditText other;
    /**
     * Street address read from the form and sent as "Address".
     */
    private String SpeciAddress;
    private String sCrop = "";
    /**
     * Slash-joined crop codes sent as "PlantCropCode"; prefilled from the saved "PlantCropCode"
     * value.
     */
    private String cropCodes="";
    private String cropOther="";
    private String cropList="";
}
