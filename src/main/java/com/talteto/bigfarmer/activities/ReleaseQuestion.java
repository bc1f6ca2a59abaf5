/*
 * Lets the user compose a forum question with a description, a type picked from cached topic
 * types, a region from a city selector and up to nine photos, then posts it to the server. Camera
 * or gallery results are decoded on worker threads and handed to handler, which appends them to
 * the shared Bimp.tempSelectBitmap list that GridAdapter draws as a horizontal strip. Submitting
 * runs validation in putDataToService, then setImageToByte turns each photo into a Base64 JPEG on
 * a worker thread and hands the strings through handler2 to putService. PaserJsonToString acts on
 * the reply code; an expired-token code starts a refresh whose broadcast returns through
 * UpdateTokenReceiver_ReleaseQuestion and handler2 to submit again. Location updates, two
 * broadcast receivers and an EventBus subscription are started in onCreate and released in
 * onDestroy.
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
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.model.ImageItem;
import com.talteto.bigfarmer.model.PortraitModel;
import com.talteto.bigfarmer.model.ProCityArea;
import com.talteto.bigfarmer.model.ValuesModel;
import com.talteto.bigfarmer.photo.Bimp;
import com.talteto.bigfarmer.photo.Res;
import com.talteto.bigfarmer.utils.BitmapUtil;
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
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.HorizontalListView;
import com.talteto.bigfarmer.viewcomponent.LoadingDialog;
import com.talteto.bigfarmer.viewcomponent.PhotoPopuWindow;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;
import com.talteto.bigfarmer.viewcomponent.SpinnerTextDialog;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseQuestion extends BaseActivity implements PhotoPopuWindow.onItemClickListeners {
    /**
     * Always the activity itself, assigned in onCreate; listeners, worker threads and handlers use
     * it as their Context.
     */
    private ReleaseQuestion context;
    private GridAdapter adapter;
    private TextView tvReleaseQuestionBack;
    private Button tvPutQuestion;
    private HorizontalListView lvReleaseQuestion;
    private GridView gridView;
    /**
     * Request codes for startActivityForResult; the city selector uses the literal 999, which
     * falls into the default branch of onActivityResult.
     */
    protected static final int CHOOSE_PICTURE = 0;
    private static final int TAKE_PICTURE = 1;
    /**
     * Holds the add-picture drawable decoded in setView.
     */
    public static Bitmap bimap;
    /**
     * Written by the decoding worker threads in onActivityResult; each run resets it to null first
     * so that a failed decode is seen as null and reported.
     */
    private Bitmap bitmap;
    private EditText etQuestionDescribe;
    private TextView tvQuestionType;
    /**
     * describe and type are captured at submit time and read again later by handler2, once the
     * photo encoding thread finishes.
     */
    private String describe;
    private String type;
    private String imageFilePath;
    private LinearLayout llTopPhotoPopular;
    private SpinnerTextDialog textDialog;
    private PhotoPopuWindow photoPopuWindow;
    /**
     * Maps each topic type Name shown in the dialog to its server Code; putService looks up the
     * text currently in tvQuestionType.
     */
    private HashMap<String, String> maps;
    /**
     * dialog covers a submission and is created anew on each submit; loadingDialog covers decoding
     * of a newly picked photo.
     */
    private LoadingDialog dialog;
    private LoadingDialog loadingDialog;
    private UpdateTokenReceiver_ReleaseQuestion myReceiver;

    private NetChangeReceiver mReceiver;

    private TextView tvAddress;
    private LinearLayout llHorizonTal;
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();
    /**
     * Overwritten with the address string of each location fix.
     */
    private String locationAddStr;
    /**
     * Stays null until the city selector returns an area; putDataToService refuses to submit while
     * it is null.
     */
    private ProCityArea mProCityArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_releasequestion);
        // Order matters: setView creates the views and textDialog that setListener attaches to,
        // and the list view that setListView fills.
        try {
            setBaiMap();
            context = this;
            Res.init(this);
            setView();
            setListener();
            setListView();
            initReceive();
            // Registration lets onEventMainThread receive NetEvent posts; it is undone in
            // onDestroy.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    /**
     * 设置百度地图API
     */
    private void setBaiMap() {
        //声明LocationClient类
        mLocationClient = new LocationClient(getApplicationContext());
        //注册监听函数
        mLocationClient.registerLocationListener(myListener);
        //配置定位SDK参数
        initLocation();
    }

    /**
     * With a scan span of 1000 ms the client keeps delivering fixes to MyLocationListener about
     * once a second, in the bd09ll coordinate system, until onDestroy stops it.
     */
    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //设置定位模式为高精度
        option.setCoorType("bd09ll");
        //设置返回的定位结果坐标系
        int span = 1000;
        option.setScanSpan(span);
        //设置发起定位请求的间隔
        option.setIsNeedAddress(true);
        //需要地址信息
        option.setOpenGps(true);
        //使用gps
        option.setLocationNotify(true);
        //设置是否当gps有效时输出GPS结果
        option.setIsNeedLocationDescribe(true);
        //需要位置语义化结果，可以在BDLocation.getLocationDescribe里得到
        option.setIsNeedLocationPoiList(true);
        //需要POI结果，可以在BDLocation.getPoiList里得到
        option.setIgnoreKillProcess(false);
        //设置是否在stop的时候杀死定位服务进程
        option.SetIgnoreCacheException(false);
        //设置是否忽略缓存异常
        option.setEnableSimulateGps(false);
        //设置是否允许GPS仿真结果
        mLocationClient.setLocOption(option);
        mLocationClient.start();
    }

    private void setView() {
        try {
            tvAddress = (TextView) findViewById(R.id.tv_address);
            tvAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 999 is read back in the default branch of onActivityResult,
                    // which stores the chosen area.
                    Intent intent = new Intent(ReleaseQuestion.this, CitySelectorDialogActivity.class);
                    startActivityForResult(intent,999);
                }
            });
            llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);
            lvReleaseQuestion = (HorizontalListView) findViewById(R.id.lv_releasequestioin);
            tvReleaseQuestionBack = (TextView) findViewById(R.id.iv_releaseQuestionBack);
            tvPutQuestion = (Button) findViewById(R.id.ibtn_putQuestion);
            etQuestionDescribe = (EditText) findViewById(R.id.et_releaseQustionDescribes);
            tvQuestionType = (TextView) findViewById(R.id.tv_releaseQustionType);
            photoPopuWindow = new PhotoPopuWindow(this);
            photoPopuWindow.setClickListeners(this);
            bimap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_addpicture);
            // The cached value is a JSON array of objects with Code and Name fields; with the
            // empty default no types are loaded and the dialog shows three blank options.
            String ForumTopicsType = (String) SpfUtil.getValue(context, "ForumTopicsType", "");
            maps = new HashMap<>();
            List<String> list = new ArrayList<>();
            if (!TextUtils.isEmpty(ForumTopicsType)) {
                JSONArray array = new JSONArray(ForumTopicsType);
                // Each Name goes both into the dialog list and into maps; a repeated Name keeps
                // the Code of its last occurrence.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject topicType = (JSONObject) array.get(i);
                    String Code = topicType.getString("Code");
                    String Name = topicType.getString("Name");
                    list.add(Name);
                    maps.put(Name, Code);
                }
            }
            while (list.size() < 3) list.add("");// 不足三种时其余选项空着
            textDialog = new SpinnerTextDialog(context, "请选择问题类型", list.get(0), list.get(1), list.get(2));
            // Bimp.tempSelectBitmap is static and shared, so it is emptied here so photos left
            // from an earlier screen do not appear in the strip.
            Bimp.tempSelectBitmap.clear();
            loadingDialog = new LoadingDialog(context, "正在上传，请稍后...");
        }catch (Exception e){
            ExceptionUtil.handleException(context,e);
        }
    }

    private void setListener() {
        tvReleaseQuestionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared photo list is cleared before leaving so the next screen starts empty.
                Bimp.tempSelectBitmap.clear();
                context.finish();
            }
        });
        tvPutQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    putDataToService();
                }catch (Exception e){
                    ExceptionUtil.handleException(context,e);
                }
            }
        });
        tvQuestionType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Dims the window behind the dialog; the dismiss listener below restores alpha
                    // to 1.
                    setBackgroudColorDark();
                    textDialog.show();
                }catch (Exception e){
                    ExceptionUtil.handleException(context,e);
                }
            }
        });
        textDialog.setOnclickDialog(new SpinnerTextDialog.onClickDialog() {
            @Override
            public void onDialogText(String text) {
                tvQuestionType.setText(text);
            }
        });
        textDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

    }

    /**
     * Checks run in order, network, empty fields, characters rejected by
     * VersionUtil.isSpecialCode2, then region, and the first failure shows a toast and stops. It
     * is also re-run by handler2 after a token refresh, so the fields are read again then.
     */
    private void putDataToService() {
        describe = etQuestionDescribe.getText().toString().trim();
        type = tvQuestionType.getText().toString().trim();
        if (!NetworkUtil.isNetworkConnected(context)) {
            ToastUtil.show(context, "请查看网络状态");
        } else if (TextUtils.isEmpty(describe) || TextUtils.isEmpty(type)) {
            ToastUtil.show(context, "填写不能为空");
        } else if(VersionUtil.isSpecialCode2(describe)){
            ToastUtil.show(context, "填写有非法的字符");
        }else if(mProCityArea == null){
            ToastUtil.show(context, "请选择区域");
        }else {
            // The button stays disabled while the upload is in flight; PaserJsonToString,
            // onFailure and the onSuccess catch decide when it is enabled again.
            tvPutQuestion.setEnabled(false);
            dialog = new LoadingDialog(context, "正在提交请稍后...");
            dialog.show();
            // Returns at once; the submission continues in handler2 once the photos are encoded.
            setImageToByte();
        }
    }

    /**
     * Photos are wrapped twice: a list of ValuesModel, each with the same file name and one Base64
     * string, is serialised and stored as the values string inside PortraitModel, which is
     * serialised again. With no photos ImageSrcList is sent as an empty string.
     */
    private void putService(String describe, String type, List<String> listStr) {
        String photoJson = "";
        if (listStr.size() > 0) {
            List<ValuesModel> list = new ArrayList<>();
            for (int i = 0; i < listStr.size(); i++) {
                ValuesModel valuesModel = new ValuesModel();
                valuesModel.setFileName("b.JPEG");
                valuesModel.setImageSource(listStr.get(i));
                list.add(valuesModel);
            }
            String listStrs = GsonUtil.GsonString(list);
            PortraitModel portraitModel = new PortraitModel();
            portraitModel.setFrom("Android");
            portraitModel.setNeedThumbnail("1");
            portraitModel.setTypes("android_question");
            portraitModel.setValues(listStrs);
            photoJson = GsonUtil.GsonString(portraitModel);
        }
        // The token is read on every call, so a resubmission after a token refresh sends the new
        // token.
        String url = "https://api.farm-service.example/BFApi/ForumTopics/AskQuestions?Access_Token="+ SpfUtil.getToken(context);
        Map<String, String> map = new HashMap<>();
        map.put("Content", describe);
        // A type text not present in maps, for example a blank option, gives a null Code here.
        map.put("ForumTopicsTypeCode", maps.get(type));
        map.put("ImageSrcList", photoJson);
        map.put("ProvinceID",mProCityArea.getProvinceId());
        map.put("CityID",mProCityArea.getCityId());
        map.put("CountyID",mProCityArea.getAreaId());
        map.put("Version", VersionUtil.getVersionName(context));
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result;
                try {
                    result = responseInfo.result;
                    PaserJsonToString(result);
                } catch (Exception e) {
                    // A reply that cannot be read still frees the button for another attempt.
                    ExceptionUtil.handleException(context, e);
                    tvPutQuestion.setEnabled(true);
                }
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                // Network failure closes the submit dialog and frees the button so the user can
                // retry.
                ToastUtil.show(context, "onFailure");
                dialog.dismiss();
                tvPutQuestion.setEnabled(true);
            }
        });
    }

    /**
     * Code "0" is success: the success dialog is shown, the form and shared photo list are reset
     * and the goAttention flag is saved. Code "40004" asks UpdateToken for a new token tagged
     * "ReleaseQuestion" and leaves the button disabled until the resubmission. Code "40001" shows
     * DialogUtil's single dialog and keeps the button disabled. Every other code shows the server
     * msg and frees the button.
     */
    private void PaserJsonToString(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            String code = obj.getString("code");
            if (code.equals("0")) {
                showDialogToView();
                tvQuestionType.setText("");
                etQuestionDescribe.setText("");
                Bimp.tempSelectBitmap.clear();
                // Refreshing the adapter after clearing leaves only the add cell in the strip.
                adapter.notifyDataSetChanged();
                tvPutQuestion.setEnabled(true);
                SpfUtil.saveValue(context,"goAttention",true);
            } else if (code.equals("40101")) {
                ToastUtil.show(context, obj.getString("msg"));
                tvPutQuestion.setEnabled(true);
            }else if (code.equals("40100")) {
                ToastUtil.show(context, obj.getString("msg"));
                tvPutQuestion.setEnabled(true);
            } else if (code.equals("40004")) {
                UpdateToken.updateToken(context, "ReleaseQuestion");
            } else if (code.equals("40001")) {
                DialogUtil.showSingleDialog(context);
                tvPutQuestion.setEnabled(false);
            } else if (code.equals("40200")) {
                ToastUtil.show(context, obj.getString("msg"));
                tvPutQuestion.setEnabled(true);
            } else {
                ToastUtil.show(context, obj.getString("msg"));
                tvPutQuestion.setEnabled(true);
            }
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
            tvPutQuestion.setEnabled(true);
        } finally {
            // Runs for every outcome, including the token refresh path, so the submit dialog never
            // stays open after a reply.
            dialog.dismiss();
        }
    }

    // 处理图片选择PopupWindow的点击，并隐藏PopupWindow
    @Override
    public void onclickOkPop(int state) {
        try{
            // The popup dimmed the window when it opened, so alpha is restored before acting on
            // the choice.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
            photoPopuWindow.dissmiss();
            // State 1 opens the camera, state 2 the gallery; any other state only closes the
            // popup.
            switch (state) {
                case 1:
                    if(SDCardUtils.isSDCardEnable()) {
                        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the full image to edtimg.jpg in the external cache;
                        // the TAKE_PICTURE branch reads that same path, and handler deletes it
                        // after adding a photo.
                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalCacheDir(), "edtimg.jpg")));
                        startActivityForResult(openCameraIntent, TAKE_PICTURE);
                    }else{
                        ToastUtil.show(this,"SD卡不存在,请进行检查！");
                    }
                    break;
                case 2:
                    Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
                    openAlbumIntent.setType("image/*");
                    startActivityForResult(openAlbumIntent, CHOOSE_PICTURE);
                    break;
            }
        }catch (Exception e){
            ExceptionUtil.handleException(context, e);
        }
    }

    // onActivityResult方法处理返回的数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            // 相册
            case CHOOSE_PICTURE:
                // The limit of nine matches GridAdapter; a cancelled pick, or a full strip, is
                // ignored.
                if (Bimp.tempSelectBitmap.size() < 9 && resultCode == RESULT_OK) {
                    try {
                        loadingDialog.show();
                        // Decoding runs off the UI thread; a result goes to handler as message 1,
                        // while a failure cancels the loading dialog and posts a toast to the UI
                        // thread.
                        new Thread() {
                            @Override
                            public void run() {
                                bitmap = null;
                                try {
                                    Uri uri = data.getData();
                                    ContentResolver cr = context.getContentResolver();
                                    if (uri != null) {
                                        // getBytes reads the whole stream into memory first;
                                        // inSampleSize 4 decodes at a quarter of each side, for
                                        // example 4000x3000 becomes 1000x750, one sixteenth of the
                                        // pixels.
                                        byte[] mContent = getBytes(cr.openInputStream(uri));
                                        BitmapFactory.Options opts = new BitmapFactory.Options();
                                        opts.inSampleSize = 4;
                                        bitmap = BitmapFactory.decodeByteArray(mContent, 0, mContent.length, opts);//把流转化为Bitmap图片
                                    } else {
                                        // Reached only when the returned Uri is null.
                                        bitmap = BitmapUtil.revitionImageSize(UriUtil.getRealFilePath(context, uri));
                                    }
                                } catch (Exception e) {
                                    ExceptionUtil.handleException(context, e);
                                }
                                if (bitmap != null) {
                                    Message message = new Message();
                                    message.what = 1;
                                    message.obj = bitmap;
                                    handler.sendMessage(message);
                                } else {
                                    loadingDialog.cancel();
                                    runOnUiThread(() -> ToastUtil.show(context, "上传失败"));
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        ExceptionUtil.handleException(context, e);
                    }
                }
                break;
            // 相机
            case TAKE_PICTURE:
                if (Bimp.tempSelectBitmap.size() < 9 && resultCode == RESULT_OK) {
                    try {
                        loadingDialog.show();
                        new Thread() {
                            @Override
                            public void run() {
                            bitmap = null;
                            try{
                                // Reads the file the camera intent was told to write in
                                // onclickOkPop.
                                bitmap = BitmapUtil.getSmallBitmap(context,getExternalCacheDir() + "/edtimg.jpg");
                            }catch (Exception e){
                                ExceptionUtil.handleException(context,e);
                            }
                                if (bitmap != null) {
                                    Message message = new Message();
                                    message.what = 1;
                                    message.obj = bitmap;
                                    handler.sendMessage(message);
                                } else {
                                    loadingDialog.cancel();
                                    runOnUiThread(() -> ToastUtil.show(context, "上传失败"));
                                }
                            }
                        }.start();
                    } catch (Exception e) {
                        ExceptionUtil.handleException(context, e);
                    }
                }
                break;
            default:
                // Only request 999 is handled here; a null result, such as leaving the selector
                // without choosing, keeps the previous region.
                if(data!=null){
                    if(requestCode == 999){
                        mProCityArea = (ProCityArea) data.getExtras().get("area");
                        tvAddress.setText(mProCityArea.getCityNameString());
                    }
                }
                break;
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and returns all bytes; the input
     * stream itself is not closed here.
     */
    public byte[] getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024]; // buffer字节
        int len = 0;
        while ((len = is.read(buffer)) != -1) {
            outstream.write(buffer, 0, len);
        }
        outstream.close();
        // 转换成byte字节
        return outstream.toByteArray();
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views; message 1 appends the decoded bitmap, refreshes and scrolls to the end.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Bitmap b = (Bitmap) msg.obj;
                    ImageItem takePhoto = new ImageItem();
                    takePhoto.setBitmap(b);
                    Bimp.tempSelectBitmap.add(takePhoto);
                    adapter.notifyDataSetChanged();
                    lvReleaseQuestion.setSelection(Bimp.tempSelectBitmap.size());
                    // Deletes the camera temp file whichever source the photo came from.
                    SDCardUtils.delete(new File(getExternalCacheDir() + "/edtimg.jpg"));
                    loadingDialog.cancel();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each photo is compressed to JPEG at quality 30 and Base64-encoded with DEFAULT flags, which
     * insert line breaks; the list of strings goes to handler2 as message 1001. On an exception
     * only handleException runs and no message is sent.
     */
    private void setImageToByte() {
        new Thread() {
            @Override
            public void run() {
                ArrayList<ImageItem> list = Bimp.tempSelectBitmap;
                List<String> photoStr = new ArrayList<>();
                try {
                    for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
                        Bitmap bitmap = list.get(i).getBitmap();
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                        byte[] bytes = stream.toByteArray();
                        String userPhotoByteStr = new String(Base64.encodeToString(bytes, Base64.DEFAULT));
                        photoStr.add(userPhotoByteStr);
                        stream.close();
                    }
                    Message message = new Message();
                    message.obj = photoStr;
                    message.what = 1001;
                    handler2.sendMessage(message);
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }
        }.start();
    }


    /**
     * Message 1001 carries the encoded photos on to putService with the fields saved at submit
     * time; UPDATETOKKENOK repeats validation and upload after a token refresh.
     */
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    List<String> paths = (List<String>) msg.obj;
                    putService(describe, type, paths);
                    break;
                case Constants.UPDATETOKKENOK:
                    putDataToService();
                    break;
            }
        }
    };

    private void setListView() {
        adapter = new GridAdapter(this);
        lvReleaseQuestion.setAdapter(adapter);
    }

    /**
     * Draws one cell per selected photo followed by an add cell, reading Bimp.tempSelectBitmap
     * directly rather than through getItem.
     */
    @SuppressLint("HandlerLeak")
    public class GridAdapter extends BaseAdapter {
        private int selectedPosition = -1;
        private boolean shape;
        private LayoutInflater inflater;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        /**
         * Delegates to the activity's loading, which refreshes and scrolls to the last cell.
         */
        public void update() {
            loading();
        }

        /**
         * The extra cell is the add button, for example 3 photos give 4 cells; at 9 photos the
         * count stops at 9 and no add cell is drawn.
         */
        @Override
        public int getCount() {
            if (Bimp.tempSelectBitmap.size() == 9) {
                return 9;
            }
            return (Bimp.tempSelectBitmap.size() + 1);
        }

        @Override
        public Object getItem(int position) {
            // Items are never looked up through the adapter; getView reads the shared list by
            // position.
            return null;
        }

        @Override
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
         * Rows are recycled through ViewHolder; the BadgeView attached to each image serves as its
         * delete control.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_releasequestion, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_releaseQuestion);
                holder.badgeview = new BadgeView(context, holder.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Positions are kept in tags because a recycled row can be reused for another
            // position; the click handlers read the tag rather than a captured value.
            holder.image.setTag(position);
            holder.badgeview.setTag(position);
            // The cell at index size is the add cell, shown with the add picture and no delete
            // badge.
            if (position == Bimp.tempSelectBitmap.size()) {
                holder.image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_addpicture));
                holder.badgeview.hide();
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                }

            } else {
                holder.image.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
                holder.badgeview.setBackgroundResource(R.drawable.delete);
                holder.badgeview.show();
            }
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the add cell opens the picker; tapping a photo does nothing.
                    if ((Integer) v.getTag() == Bimp.tempSelectBitmap.size()) {
                        // 隐藏软键盘后弹出图片选择窗口
                        View view = context.getWindow().peekDecorView();
                        InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        setBackgroudColorDark();
                        photoPopuWindow.showAsDropDown(v);
                    }
                }
            });
            holder.badgeview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Removes the photo at the tapped position and keeps Bimp.max in step,
                        // setting it to 0 when the last photo goes and lowering it by one
                        // otherwise.
                        int index = (Integer) v.getTag();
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


    public class ViewHolder {
        public ImageView image;
        private BadgeView badgeview;
    }

    /**
     * Refreshes the strip and scrolls it to the last cell, where the add cell sits while fewer
     * than nine photos are selected.
     */
    public void loading() {
        adapter.notifyDataSetChanged();
        lvReleaseQuestion.setSelection(Bimp.tempSelectBitmap.size());
    }

    /**
     * Redraws the strip when the activity comes back to the front, so changes to the shared list
     * made meanwhile are shown.
     */
    @Override
    protected void onRestart() {
        adapter.update();
        super.onRestart();
    }

    /**
     * Back clears the shared photo list and finishes the activity; other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bimp.tempSelectBitmap.clear();
            finish();
        }
        return false;
    }

    /**
     * EventBus calls this on the main thread for each posted NetEvent, because of the
     * onEventMainThread name.
     */
    public void onEventMainThread(NetEvent event) {
        setNetState(event.isNet());
    }

    /**
     * Releases everything started in onCreate: both receivers, the EventBus subscription and the
     * location client.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        unregisterReceiver(myReceiver);
        EventBus.getDefault().unregister(this);
        mLocationClient.stop();
        super.onDestroy();
    }

    /**
     * The llTopPhotoPopular bar is shown while offline and hidden once connected.
     */
    public void setNetState(boolean netState) {
        if (llTopPhotoPopular != null) {
            llTopPhotoPopular.setVisibility(netState ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * mReceiver listens for connectivity changes; myReceiver listens for action_updatetoken
     * broadcasts that report a finished token refresh.
     */
    private void initReceive() {
        mReceiver = new NetChangeReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);
        myReceiver = new UpdateTokenReceiver_ReleaseQuestion();
        //注册广播接收器
        context.registerReceiver(myReceiver, new IntentFilter("action_updatetoken"));
    }


    //弹出窗口时使背景变暗
    private void setBackgroudColorDark() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);
    }

    /**
     * Reacts only when the UpdateToken extra equals "ReleaseQuestion", the tag PaserJsonToString
     * passes to UpdateToken; an intent without that extra throws inside the try and is handed to
     * ExceptionUtil.
     */
    private class UpdateTokenReceiver_ReleaseQuestion extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = "ReleaseQuestion";
                if (intent.getStringExtra("UpdateToken").equals(action)) {
                    handler2.sendEmptyMessage(Constants.UPDATETOKKENOK);
                }
            } catch (Exception e) {
                ExceptionUtil.handleException(context, e);
            }
        }
    }

    /**
     * 百度地图监听器
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                try {
                    locationAddStr = location.getAddrStr();
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }
        }
    }

    /**
     * Logs the submission event with MobclickAgent and shows the success dialog; confirming it
     * clears the shared photo list and closes the screen.
     */
    private void showDialogToView() {
        MobclickAgent.onEvent(context, EventID.ZHIJIATIJIAO);
        SelectionSingleDialog singleDialog = new SelectionSingleDialog(context, "发布成功！", "返回");
        singleDialog.show();
        singleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String result) {
                singleDialog.dismiss();
                Bimp.tempSelectBitmap.clear();
                context.finish();
            }
        });
    }
}
