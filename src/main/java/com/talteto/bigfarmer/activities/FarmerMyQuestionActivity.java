/*
 * Screen where a user writes a question with text, a type, a region and up to nine photos, then
 * posts it to the forum API. The publish button runs putDataToService, which checks the input,
 * disables the button and shows a loading dialog; comPressImg then turns each photo into a Base64
 * JPEG on a worker thread and passes the JSON through handler to startService on the main thread.
 * startService adds the region picked in CitySelectorDialogActivity and the address last reported
 * by the location client, posts the form, and hands the reply to PaserJsonToString. A 40004 code
 * passes the tag ReleaseQuestion to UpdateToken, and a matching broadcast comes back through
 * UpdateTokenReceiver_ReleaseQuestion and handler2, which runs the whole publish again. Photo
 * paths live in listPhoto, which GridAdapter, the picker result and the upload thread all share.
 */
package com.talteto.bigfarmer.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.model.PortraitModel;
import com.talteto.bigfarmer.model.ProCityArea;
import com.talteto.bigfarmer.model.ValuesModel;
import com.talteto.bigfarmer.photo.Bimp;
import com.talteto.bigfarmer.photo.Res;
import com.talteto.bigfarmer.utils.BitmapUtil;
import com.talteto.bigfarmer.utils.Constants;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.GsonUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import com.talteto.bigfarmer.utils.NetChangeReceiver;
import com.talteto.bigfarmer.utils.NetEvent;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.HorizontalListView;
import com.talteto.bigfarmer.viewcomponent.LoadingDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;
import com.talteto.bigfarmer.viewcomponent.SpinnerTextDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.readystatesoftware.viewbadger.BadgeView;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布问题
 */
public class FarmerMyQuestionActivity extends BaseActivity {
    /**
     * Message.what the upload thread uses to tell handler that the photo JSON is ready.
     */
    private static final int HANDLERMESSAGE = 1001;
    private static final int TAKE_PICTURE = 1;
    /**
     * Request code for MultiImageSelectorActivity; onActivityResult matches it and replaces
     * listPhoto with the picker's selection.
     */
    private static final int REQUEST_IMAGE = 2;
    private GridAdapter adapter;
    /**
     * Sent to the picker as select_count_mode.
     */
    int selectedMode = 1;
    /**
     * Sent to the picker as max_select_count; GridAdapter separately caps its tiles at 9.
     */
    int maxNum = 9;
    private NetChangeReceiver mReceiver;
    private LinearLayout llTopPhotoPopular;
    /**
     * Set to this in onCreate before setView, because setView reads the saved question types
     * through it.
     */
    private FarmerMyQuestionActivity context;
    private LoadingDialog dialog;
    private HorizontalListView lvReleaseQuestion;
    private ArrayList<String> listPhoto;
    private TextView tvReleaseQuestionBack;
    private Button tvPutQuestion;
    private EditText etQuestionDescribe;
    private String describe;
    private String type;
    private TextView tvQuestionType;
    /**
     * Created when the field is set up so that setBaiMap can register it; its only effect is to
     * store the latest address string.
     */
    public BDLocationListener myListener = new MyLocationListener();
    public LocationClient mLocationClient = null;
    private SpinnerTextDialog textDialog;
    private LoadingDialog loadingDialog;
    /**
     * Maps each question type's display name to its Code; setView fills it and startService looks
     * up the chosen label here.
     */
    private HashMap<String, String> maps;
    /**
     * Latest address from location fixes; it is empty until the first fix arrives and is sent as
     * Address as it stands.
     */
    private String locationAddStr = "";
    private UpdateTokenReceiver_ReleaseQuestion myReceiver;
    /**
     * Region returned by the city selector; startService will not post while this is null.
     */
    private ProCityArea mProcityArea;
    private TextView tvAddress;
    private String imageFilePath;
    private Bitmap bitmap;

    /**
     * 重新登录后所做的操作
     */
    private Handler handler2 = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case Constants.UPDATETOKKENOK:
                    putDataToService();// 发布问题
                    break;
                case HANDLERMESSAGE:
                    List<String> listStrPhoto = (List<String>) msg.obj;
                    break;
            }
        }
    };

    /**
     * 图片处理完成后提交问题
     */
    Handler handler = new Handler() {
        // Receives the JSON built by the upload thread, or an empty string when there are no
        // photos, and starts the HTTP post on the main thread.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case HANDLERMESSAGE:
                    String listStrPhoto = (String) msg.obj;
                    startService(listStrPhoto);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_releasequestion);
        // Order matters: setView needs context, setListener needs textDialog built in setView, and
        // setListView needs lvReleaseQuestion; the first exception skips every later step and goes
        // to ExceptionUtil.
        try {
            //百度
            setBaiMap();
            context = this;
            Res.init(this);
            //初始化控件
            setView();
            //设置监听器
            setListener();
            //适配图片
            setListView();
            initReceive();
            //注册事件
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    /**
     * 百度地图设置
     */
    private void setBaiMap() {
        mLocationClient = new LocationClient(getApplicationContext());// 声明LocationClient类
        mLocationClient.registerLocationListener(myListener);// 注册监听函数
        initLocation();

    }

    /**
     * 配置位置对象
     **/
    private void initLocation() {
        // Asks for high-accuracy fixes in bd09ll coordinates, with the address filled in, so
        // getAddrStr has something to return.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // Scan span in milliseconds, so a fix is requested every second until onDestroy stops the
        // client.
        int span = 1000;
        option.setScanSpan(span);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        mLocationClient.setLocOption(option);
        // From here on, fixes are delivered to MyLocationListener.
        mLocationClient.start();
    }

    /**
     * 初始化控件
     */
    private void setView() {
        try {
            llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);// 网络
            lvReleaseQuestion = (HorizontalListView) findViewById(R.id.lv_releasequestioin);// 发布图片位置
            tvReleaseQuestionBack = (TextView) findViewById(R.id.iv_releaseQuestionBack);// 返回
            tvPutQuestion = (Button) findViewById(R.id.ibtn_putQuestion);// 发布
            etQuestionDescribe = (EditText) findViewById(R.id.et_releaseQustionDescribes);// 内容问题
            tvQuestionType = (TextView) findViewById(R.id.tv_releaseQustionType);// 问题类型
            tvAddress = (TextView) findViewById(R.id.tv_address);// 地址
            // 问题类型
            String ForumTopicsType = (String) SpfUtil.getValue(context, "ForumTopicsType", "");
            // Saved types are a JSON array of objects with Code and Name; each Name becomes a
            // dialog option and a key back to its Code, so if two names are the same the later
            // Code wins.
            maps = new HashMap<String, String>();
            List<String> list = new ArrayList<String>();
            // A missing or empty saved value leaves the list empty, so the dialog gets three blank
            // options.
            if (!TextUtils.isEmpty(ForumTopicsType)) {
                JSONArray array = new JSONArray(ForumTopicsType);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject ojb = (JSONObject) array.get(i);
                    String Code = ojb.getString("Code");
                    String Name = ojb.getString("Name");
                    list.add(Name);
                    maps.put(Name, Code);
                }
            }
            while (list.size() < 3) list.add("");// 不足三种时其余选项空着
            // Only the first three names reach the dialog; any further types stay in maps but
            // cannot be picked on this screen.
            textDialog = new SpinnerTextDialog(context, "请选择问题类型", list.get(0), list.get(1), list.get(2));
            loadingDialog = new LoadingDialog(context, "正在上传，请稍后...");
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    /**
     * 设置监听器
     */
    private void setListener() {
        tvReleaseQuestionBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                context.finish();
            }
        });

        // 发布
        tvPutQuestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    putDataToService();
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }
        });

        // 选择类型
        tvQuestionType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Dims the window to 0.4 alpha while the dialog is open; the dismiss listener
                    // below sets it back to 1.
                    setBackgroudColorDark();
                    textDialog.show();
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }
        });

        // 页面文字
        textDialog.setOnclickDialog(new SpinnerTextDialog.onClickDialog() {
            @Override
            public void onDialogText(String text) {
                tvQuestionType.setText(text);
            }
        });

        // 恢复窗口透明度
        textDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        // 地址
        tvAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FarmerMyQuestionActivity.this, CitySelectorDialogActivity.class);
                // Request code 999 is handled in onActivityResult, which stores the returned
                // region and shows its city name.
                startActivityForResult(intent, 999);
            }
        });
    }

    /**
     * 发布数据到服务器
     */
    private void putDataToService() {
        // describe and type are kept in fields because startService reads them later, after the
        // photos have been compressed.
        describe = etQuestionDescribe.getText().toString().trim();
        type = tvQuestionType.getText().toString().trim();
        String addr = tvAddress.getText().toString().trim();
        // The network check comes first, so an offline user sees the network toast rather than a
        // validation one.
        if (!NetworkUtil.isNetworkConnected(context)) {
            ToastUtil.show(context, "请查看网络状态");
            return;
        }
        // addr is the city name shown after the selector, not locationAddStr; all three values
        // must be non-blank after trimming.
        if (TextUtils.isEmpty(describe) || TextUtils.isEmpty(type) || TextUtils.isEmpty(addr)) {
            ToastUtil.show(context, "填写不能为空");
        } else {
            if (VersionUtil.isSpecialCode2(describe)) {
                ToastUtil.show(context, "填写有非法的字符");
            } else {
                // The button stays disabled until a server reply, an HTTP failure or an unreadable
                // photo turns it back on, so the same question is not submitted twice while one is
                // in flight.
                tvPutQuestion.setEnabled(false);
                // A new dialog is made for each attempt; this field is the one that
                // PaserJsonToString and onFailure dismiss.
                dialog = new LoadingDialog(context, "正在提交请稍后...");
                dialog.show();
                comPressImg();// 压缩图片并上传
            }
        }
    }

    /**
     * 压缩图片并且转byte64 发布问题
     */
    public void comPressImg() {
        try {
            // With photos, compression runs on a background thread; with none, an empty string
            // goes straight to handler.
            if (listPhoto.size() > 0) {
                new Thread() {
                    public void run() {

                        List<String> photoStr = new ArrayList<String>();
                        // Photos are processed in list order, so ImageSrcList keeps the order the
                        // user picked them in.
                        for (int i = 0; i < listPhoto.size(); i++) {
                            // 压缩
                            Bitmap bitmap = BitmapUtil.getSmallBitmap(getBaseContext(), listPhoto.get(i));
                            // The first photo that cannot be decoded stops the whole upload;
                            // photos already encoded are dropped and no request is sent.
                            if (bitmap == null) {// 图片解不开：提示上传失败，可重新提交
                                runOnUiThread(() -> {
                                    ToastUtil.show(context, "上传失败");
                                    dialog.dismiss();
                                    tvPutQuestion.setEnabled(true);
                                });
                                return;
                            }
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();// 实例化字节数组输出流
                            // JPEG quality 30 keeps the upload small; Base64.DEFAULT breaks the
                            // output into lines, and those line breaks stay in the string that is
                            // sent.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                            byte[] bytes = stream.toByteArray();
                            String userPhotoByteStr = new String(Base64.encodeToString(bytes, Base64.DEFAULT));
                            // 添加
                            photoStr.add(userPhotoByteStr);
                            try {
                                stream.close();
                            } catch (IOException e) {
                            }
                        }
                        // Reached only with at least one encoded photo, so setBeenToJson returns a
                        // non-empty string here.
                        String json = setBeenToJson(photoStr);
                        // 返回消息
                        Message message = new Message();
                        message.obj = json;
                        message.what = HANDLERMESSAGE;
                        // Posting to handler moves the result back to the main thread, where
                        // startService can touch views.
                        handler.sendMessage(message);
                    }
                }.start();
            } else {
                // With no photos, ImageSrcList is sent as an empty string.
                Message message = new Message();
                message.obj = "";
                message.what = HANDLERMESSAGE;
                handler.sendMessage(message);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 装图片为实体类 转换json串
     *
     * @param listStr 图片转字符串后的集合
     * @return
     */
    public String setBeenToJson(List<String> listStr) {
        // Wraps each Base64 string in a ValuesModel with the fixed name b.JPEG, turns that list
        // into a JSON string, and stores the string as the values field of a PortraitModel, so
        // values is JSON carried as text inside the outer JSON; for example, two photos give a
        // values string holding a two-element array. An empty list returns an empty string.
        String listStrs = "";
        String json = "";
        if (listStr.size() > 0) {
            List<ValuesModel> list = new ArrayList<ValuesModel>();
            for (int i = 0; i < listStr.size(); i++) {
                ValuesModel valuesModel = new ValuesModel();
                valuesModel.setFileName("b.JPEG");
                valuesModel.setImageSource(listStr.get(i));
                list.add(valuesModel);
            }
            listStrs = GsonUtil.GsonString(list);
            PortraitModel portraitModel = new PortraitModel();
            portraitModel.setFrom("Android");
            portraitModel.setNeedThumbnail("1");
            portraitModel.setTypes("android_question");
            portraitModel.setValues(listStrs);
            json = GsonUtil.GsonString(portraitModel);
        }
        return json;
    }

    /**
     * 处理API返回数据
     *
     * @param json
     */
    private void PaserJsonToString(String json) {
        try {
            // A body that is not JSON, or that has no code, throws and lands in the catch, which
            // turns the button back on; the finally closes the loading dialog on every path,
            // including 40004, which waits for a token refresh.
            JSONObject obj = new JSONObject(json);
            String code = obj.getString("code");
            // On success the inputs are cleared, a dialog offers to close the screen, and
            // goAttention is saved as true.
            if (code.equals("0")) {// 成功
                showDialogToView();
                tvQuestionType.setText("");
                etQuestionDescribe.setText("");
                Bimp.tempSelectBitmap.clear();// 清除图片
                adapter.notifyDataSetChanged();
                tvPutQuestion.setEnabled(true);
                SpfUtil.saveValue(context, "goAttention", true);// 去关注页面
            } else if (code.equals("40101")) {
                ToastUtil.show(context, obj.getString("msg"));
                tvPutQuestion.setEnabled(true);
            } else if (code.equals("40100")) {
                ToastUtil.show(context, obj.getString("msg"));
                tvPutQuestion.setEnabled(true);
            } else if (code.equals("40004")) {// 更新token
                // The button stays disabled while the refresh runs; the replay through handler2
                // disables it again and repeats the whole publish.
                UpdateToken.updateToken(context, "ReleaseQuestion");
            } else if (code.equals("40001")) {
                // For 40001 the button stays disabled, so this screen cannot submit again.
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
            dialog.dismiss();
        }
    }

    /**
     * 设置显示图片集合的 listview
     */
    private void setListView() {
        // An empty list makes GridAdapter show only the add tile.
        listPhoto = new ArrayList<String>();
        adapter = new GridAdapter();
        lvReleaseQuestion.setAdapter(adapter);
    }

    /**
     * 提交数据并返回结果
     */
    public void startService(String listStrPhoto) {
        // The token is read when the call is made, so a replay after a refresh uses the new token.
        String url = "https://api.farmservice.example/BFApi/ForumTopics/AskQuestions?Access_Token="
                + SpfUtil.getToken(context);
        Map<String, String> map = new HashMap<String, String>();
        map.put("Content", describe);
        // If the label does not match a saved type name, the code sent is null.
        map.put("ForumTopicsTypeCode", maps.get(type));
        // Sent as is, so it is empty if no location fix has arrived yet.
        map.put("Address", locationAddStr);
        map.put("ImageSrcList", listStrPhoto);
        map.put("Version", VersionUtil.getVersionName(context));
        // The region is checked here, after compression has already run.
        if (mProcityArea == null) {
            ToastUtil.show(context, "填写不能为空");
        } else {
            map.put("ProvinceID", mProcityArea.getProvinceId());
            map.put("CityID", mProcityArea.getCityId());
            map.put("CountyID", mProcityArea.getAreaId());
            RequestParams params = HttpUtil.requestPostParams(map);
            HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        String result = responseInfo.result;
                        // Parsing runs inside this try, so anything it throws re-enables the
                        // button.
                        PaserJsonToString(result);
                    } catch (Exception e) {
                        ExceptionUtil.handleException(context, e);
                        tvPutQuestion.setEnabled(true);
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    ToastUtil.show(context, "onFailure");
                    dialog.dismiss();
                    tvPutQuestion.setEnabled(true);
                }
            });
        }
    }

    /**
     * 返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 重写返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return false;
    }

    /**
     * 用于注册事件
     *
     * @param event
     */
    public void onEventMainThread(NetEvent event) {
        // greenrobot EventBus finds this method by its name and calls it on the main thread for
        // each posted NetEvent once onCreate has registered the activity.
        setNetState(event.isNet());
    }

    /**
     * 注销事件
     */
    protected void onDestroy() {
        if (myReceiver != null) unregisterReceiver(myReceiver);// onCreate 中途出错时未注册
        if (mReceiver != null) unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);
        mLocationClient.stop();// 停止定位，不再回调本页面
        super.onDestroy();
        if (listPhoto != null) {
            listPhoto.clear();
            listPhoto = null;
        }
    }

    /**
     * 网络状态改变
     *
     * @param netState
     */
    public void setNetState(boolean netState) {
        if (llTopPhotoPopular != null) {
            // The network banner is shown when offline and hidden when online.
            llTopPhotoPopular.setVisibility(netState ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 初始化广播
     */
    private void initReceive() {
        // 网络
        mReceiver = new NetChangeReceiver();
        IntentFilter mFilter = new IntentFilter();
        // Listens for system connectivity changes for as long as the screen is alive; onDestroy
        // unregisters it.
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);
        // token
        myReceiver = new UpdateTokenReceiver_ReleaseQuestion();
        // The token receiver takes every action_updatetoken broadcast; onReceive then filters by
        // the UpdateToken extra.
        IntentFilter filter = new IntentFilter("action_updatetoken");
        context.registerReceiver(myReceiver, filter);
    }

    /**
     * 重新登录的广播 actionUpdateToken
     */
    private class UpdateTokenReceiver_ReleaseQuestion extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only the ReleaseQuestion tag, the one PaserJsonToString passes to UpdateToken,
                // replays the publish; if the extra is missing, getStringExtra returns null and
                // the equals call throws into the catch.
                if (intent.getStringExtra("UpdateToken").equals("ReleaseQuestion")) {
                    handler2.sendEmptyMessage(Constants.UPDATETOKKENOK);// 发布问题
                }
            } catch (Exception e) {
                ExceptionUtil.handleException(context, e);
            }
        }
    }

    /**
     * 设置全屏透明
     */
    private void setBackgroudColorDark() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);
    }

    private void showDialogToView() {
        // Confirming the success dialog closes it and finishes the screen.
        final SelectionSingleDialog singleDialog = new SelectionSingleDialog(context, "发布成功！", "返回");
        singleDialog.show();
        singleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String result) {
                singleDialog.dismiss();
                context.finish();
            }
        });
    }

    public class ViewHolder {
        public ImageView image;
        private BadgeView badgeview;
    }

    @SuppressLint("HandlerLeak")
    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One tile per photo plus an add tile, except that with 9 photos only the photos show;
            // for example, 3 photos give 4 tiles, with positions 0 to 2 as images and 3 as the add
            // button.
            return (listPhoto.size() == 9) ? 9 : listPhoto.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // 每次都重新创建条目视图
            if (true) {
                convertView = LayoutInflater.from(FarmerMyQuestionActivity.this)
                        .inflate(R.layout.item_releasequestion, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.item_releaseQuestion);
                // A badge attached to each image acts as that photo's delete button.
                holder.badgeview = new BadgeView(FarmerMyQuestionActivity.this, holder.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position is saved on both views so the click handlers can read which tile was
            // tapped.
            holder.image.setTag(R.id.item_releaseQuestion, position);
            holder.badgeview.setTag(position);
            // 最后一个为添加图片按钮
            if (position == listPhoto.size()) {
                // The tile at position listPhoto.size() is the add button, and it has no delete
                // badge.
                holder.image
                        .setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_addpicture));
                holder.badgeview.hide();
                if (position == 9) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {
                // Photo tiles load the image from its stored path and show the delete badge.
                ImageLoaderUtils.displayNormalImg(listPhoto.get(position), holder.image);
                holder.badgeview.setBackgroundResource(R.drawable.delete);
                holder.badgeview.show();
            }
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 添加图片
                    if ((Integer) v.getTag(R.id.item_releaseQuestion) == listPhoto.size()) {
                        // 进入相册
                        Intent intent = new Intent(FarmerMyQuestionActivity.this, MultiImageSelectorActivity.class);
                        // 是否显示调用相机拍照
                        intent.putExtra("show_camera", true);
                        // 最大图片选择数量
                        intent.putExtra("max_select_count", maxNum);
                        // 设置模式
                        intent.putExtra("select_count_mode", selectedMode);
                        // 默认选择
                        if (listPhoto != null && listPhoto.size() > 0) {
                            // The current selection goes to the picker as default_list, so it
                            // opens with those photos already checked; its result then replaces
                            // listPhoto as a whole.
                            intent.putExtra("default_list", listPhoto);
                        }
                        startActivityForResult(intent, REQUEST_IMAGE);
                    }
                }
            });
            holder.badgeview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is the tile position; removing a photo shifts later ones left, and
                    // notifyDataSetChanged rebuilds every tile so the saved positions match again.
                    int index = (Integer) v.getTag();
                    if (listPhoto.size() == 1) {
                        listPhoto.clear();
                    } else {
                        listPhoto.remove(index);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            return convertView;
        }
    }

    /**
     * 返回图片
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                // The picker returns the whole selection, so the list is replaced rather than
                // added to.
                listPhoto = data.getStringArrayListExtra("select_result");
                adapter.notifyDataSetChanged();
                lvReleaseQuestion.setSelection(listPhoto.size() + 1);
            }
        } else if (requestCode == 999) {
            // A cancelled selector returns no data and keeps the earlier region and address text.
            if (data == null) {
                return;
            }
            // The region's city name is shown here, and startService sends its province, city and
            // county IDs.
            mProcityArea = (ProCityArea) data.getExtras().get("area");
            tvAddress.setText(mProcityArea.getCityNameString());
        }
    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Called about once a second while the client runs; each non-null fix replaces
            // locationAddStr, which startService sends as Address.
            if (location != null) {
                try {
                    locationAddStr = location.getAddrStr();
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }
        }
    }

}
