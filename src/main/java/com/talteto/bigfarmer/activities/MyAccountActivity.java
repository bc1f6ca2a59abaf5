/*
 * Shows the signed-in user's account screen from values kept through SpfUtil, opens the screens
 * that change name, phone and password, logs out, and replaces the portrait. A portrait change
 * runs as a chain: a tap opens PhotoPopuWindow, onclickOkPop starts the camera or the gallery,
 * onActivityResult passes the image to the system crop screen, and the cropped bitmap is
 * JPEG-encoded and Base64-encoded on a worker thread. The result comes back through handler
 * message 1001 on the main thread, is posted by setPhotoToService and is checked in
 * PaserJsonToString. A 40004 reply asks for a new token tagged "AccountActivity", and
 * UpdateTokenReceiver_Account replays the upload once that tag is broadcast. The receivers and the
 * EventBus subscription for network state are registered in onCreate and released in onDestroy.
 */
package com.talteto.bigfarmer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.model.PhotoEntity;
import com.talteto.bigfarmer.model.PortraitModel;
import com.talteto.bigfarmer.model.ValuesModel;
import com.talteto.bigfarmer.utils.Constants;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.GsonUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.NetChangeReceiver;
import com.talteto.bigfarmer.utils.NetEvent;
import com.talteto.bigfarmer.utils.SDCardUtils;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.PhotoPopuWindow;
import com.talteto.bigfarmer.viewcomponent.SelectionDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class Name: MyAccountActivity
 * Description:我的账户
 */
public class MyAccountActivity extends BaseActivity implements PhotoPopuWindow.onItemClickListeners {

    /**
     * Shown only while the device is offline; setNetState toggles it from NetEvent updates.
     */
    private LinearLayout llTopPhotoPopular;// 联网更新的布局
    // 当前类对象
    private MyAccountActivity context;
    private ImageButton ivBack;
    private TextView mTv_title;
    private ImageButton mIb_topmine;
    private ImageView ivAccountPhoto;
    private TextView tvAccountPhone;
    private TextView tvAccountName;
    private TextView tvAccountPsw;
    private TextView tvPromotionCode;
    private Button btnCancel;
    private RelativeLayout rlClose;
    private TextView tvClose;
    private PhotoPopuWindow photoPopuWindow;
    /**
     * Request codes for the three activities started for a result; onActivityResult switches on
     * them to move each step of the portrait chain forward.
     */
    protected static final int TAKE_PICTURE = 1;
    protected static final int CHOOSE_PICTURE = 0;
    private static final int CROP_SMALL_PICTURE = 2;
    /**
     * Static, so it is shared by all instances. It is set to the camera output file before the
     * camera starts, read back when TAKE_PICTURE returns, and overwritten by startPhotoZoom with
     * the image being cropped.
     */
    protected static Uri tempUri;// 图片的URI地址
    private Uri uri;
    private String path;
    private Bitmap userPhoto;// 用户的头像
    private boolean setUserPhoto = false;
    /**
     * Holds the last Base64 portrait so a token refresh can resend it. It stays null until one
     * photo has been encoded in this instance.
     */
    private String photoStr;// 用于存储照片的String字符串
    private String json;
    private NetChangeReceiver mReceiver;
    //更新token的广播接收器
    private UpdateTokenReceiver_Account myReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        try {
            this.context = this;
            setView();
            setListener();
            initReceive();
            // Registers this activity for onEventMainThread; onDestroy must unregister it.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the two receivers and the EventBus registration made in onCreate, so none of
        // them fires into a destroyed activity.
        unregisterReceiver(myReceiver);
        unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread. compressImg hands its result in here so that the upload and the UI
     * updates that follow leave the worker thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case Constants.UPDATETOKKENOK://token已更新
                    //重新发请求
                    if (photoStr != null) {
                        setPhotoToService(photoStr);
                    }
                    break;
                /**
                 * 1001--imageString
                 */
                case 1001:
                    // The photo is stored before uploading so that the UPDATETOKKENOK case can resend
                    // the same string if the server answers 40004.
                    photoStr = (String) msg.obj;
                    //上传图片给服务器
                    setPhotoToService(photoStr);
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Title:setView
     * Description:设置布局
     */
    private void setView() {
        // Every label is filled from stored preferences. The promotion-code field shows the stored
        // MobilePhone value.
        llTopPhotoPopular= (LinearLayout) findViewById(R.id.ll_topPhotoPopular);

        ivBack = (ImageButton) findViewById(R.id.top_bar_back);
        mTv_title = (TextView) findViewById(R.id.top_bar_title);
        mTv_title.setText("我的账户");
        mIb_topmine = (ImageButton) findViewById(R.id.top_bar_mine);
        mIb_topmine.setVisibility(View.GONE);
        ivAccountPhoto = (ImageView) findViewById(R.id.iv_accountPhoto);
        tvAccountName = (TextView) findViewById(R.id.tv_accountName);
        tvAccountPhone = (TextView) findViewById(R.id.tv_accountPhone);
        tvAccountPsw = (TextView) findViewById(R.id.tv_accountPsw);
        tvPromotionCode = (TextView) findViewById(R.id.tv_promotioncode);
        tvPromotionCode.setText((String) SpfUtil.getValue(context, "MobilePhone", ""));
        btnCancel = (Button) findViewById(R.id.btn_cancel);


        photoPopuWindow = new PhotoPopuWindow(this);
        photoPopuWindow.setClickListeners(this);


        String photoPath = (String) SpfUtil.getValue(context, "Portrait", "");
        Log.i("img-->myaccount", photoPath);
        // Shows the stored portrait address as a circular image; the same helper shows the new
        // address after a successful upload.
        ImageLoaderUtils.displayCirleImg(photoPath, ivAccountPhoto);

        tvAccountPhone.setText((String) SpfUtil.getValue(context, "MobilePhone", ""));
        tvAccountName.setText((String) SpfUtil.getValue(context, "Name", ""));
    }

    /**
     * Title:setListener Description:设置监听
     */
    private void setListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();
            }
        });
        // 头像
        ivAccountPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Hides the soft keyboard before the popup opens, so the popup is not covered.
                    View view = context.getWindow().peekDecorView();
                    if (view != null) {
                        InputMethodManager inputmanger = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Dims the window to alpha 0.4 while the popup is open; onclickOkPop sets it
                    // back to 1.
                    setBackgroudColorDark();
                    photoPopuWindow.showAsDropDown(v);
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }
        });
        // 姓名
        tvAccountName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentStartUtil.startIntent(context, UpdateNameActivity.class);
            }
        });
        // 电话
        tvAccountPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IntentStartUtil.startIntent(context, UpdatePhoneActivity.class);
            }
        });
        // 密码
        tvAccountPsw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IntentStartUtil.startIntent(context, UpdatePswActivity.class);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SelectionDialog dialog = new SelectionDialog(context, "提示",
                            "是否退出登录？", "确定", "取消");
                    dialog.show();
                    dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {

                        @Override
                        public void onConfirm(String result) {
                            // Logging out clears the stored phone and service district, sets
                            // LoginState to false and isShowPlant to true, then returns to
                            // MainActivity and closes this screen.
                            SpfUtil.saveValue(context, "MobilePhone", "");
                            SpfUtil.saveValue(context, "isShowPlant", true);
                            SpfUtil.saveValue(context, "LoginState", false);
                            SpfUtil.saveValue(context, "ServiceDistrict", "");
                            IntentStartUtil.startIntent(context, MainActivity.class);
                            context.finish();
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see com.talteto.bigfarmer.viewcomponent.PhotoPopuWindow.onItemClickListeners
     * #onclickOkPop(int)
     */
    @Override
    public void onclickOkPop(int state) {
        // Called by PhotoPopuWindow with the user's choice. It restores full window alpha and
        // dismisses the popup before acting on the choice.
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1f;
            getWindow().setAttributes(lp);
            photoPopuWindow.dissmiss();
            switch (state) {
                case TAKE_PICTURE: // 拍照
                    if (SDCardUtils.isSDCardEnable()) {
                        Intent openCameraIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes the full-size photo to image.jpg at the external
                        // storage root. tempUri keeps that location for the TAKE_PICTURE result.
                        tempUri = Uri.fromFile(new File(Environment
                                .getExternalStorageDirectory(), "image.jpg"));

                        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                tempUri);
                        startActivityForResult(openCameraIntent, TAKE_PICTURE);
                    } else {
                        ToastUtil.show(this, "SD卡不存在,请进行检查！");
                    }
                    break;
                // Popup state 2 opens the gallery, and the activity is started with request code
                // CHOOSE_PICTURE (0).
                case 2: // 从相册取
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the chain simply stops.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE: // 拍照获取图片
                    String files = new File(Environment.getExternalStorageDirectory(), "image.jpg").getAbsolutePath();
                    // The camera gives no data intent when EXTRA_OUTPUT is set, so the saved file
                    // URI is cropped instead.
                    startPhotoZoom(tempUri);
                    break;
                case CHOOSE_PICTURE: // 选择图片
                    Uri uri = data.getData();
                    startPhotoZoom(uri);
                    break;
                case CROP_SMALL_PICTURE: // 截图的小图片
                    if (data != null) {
                        // Because the crop intent asked for return-data, the cropped bitmap comes
                        // back inline under the extra key "data".
                        userPhoto = data.getExtras().getParcelable("data");
                        // 压缩图片是耗时操作--
                        compressImg();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks the system crop activity for a square crop scaled to 150 by 150 pixels, returned as a
     * bitmap in the result. The answer arrives in onActivityResult as CROP_SMALL_PICTURE.
     */
    protected void startPhotoZoom(Uri uri) {
        if (uri == null) {
            Log.i("tag", "The uri is not exist.");
        }
        tempUri = uri;
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪切
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX,outputY 是剪切图片的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, CROP_SMALL_PICTURE);
    }

    /**
     * Title:setPhotoToService Description:上传头像图片给服务器
     *
     * @param userStr
     */
    private void setPhotoToService(String userStr) {
        String token = SpfUtil.getToken(context);
        String mobilePhone = (String) SpfUtil.getValue(context, "MobilePhone", "");
        String url = "https://api.farmservice.example/BFApi/MemberApi/UpdateMemberByToken";
        Map<String, String> map = new HashMap<String, String>();
        try {
            String fileType = "android_headIcon";
            String fileFrom = "Android";
            List<ValuesModel> valuesList = new ArrayList<ValuesModel>();
            ValuesModel valuesModel = new ValuesModel();
            valuesModel.setFileName("a.png");
            valuesModel.setImageSource(userStr);
            valuesList.add(valuesModel);
            String listStr = GsonUtil.GsonString(valuesList);

            PortraitModel portraitModel = new PortraitModel();
            portraitModel.setFrom(fileFrom);
            portraitModel.setNeedThumbnail("0");
            portraitModel.setValues(listStr);
            portraitModel.setTypes(fileType);

            String portraitJson = GsonUtil.GsonString(portraitModel);
            PhotoEntity entity = new PhotoEntity();
            entity.setPortrait(portraitJson);
            Log.i("img", portraitJson);
            map.put("Access_Token", token);
            map.put("UpdateTypes", "1");
            map.put("Portrait", portraitJson);
        } catch (Exception e) {
            map.put("Version", VersionUtil.getVersionName(context));
            ExceptionUtil.handleException(context, e);
        }
        // The request is sent even when building the map threw, with whatever entries were added
        // before the exception.
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.upload(url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                Log.i("img", result);
                PaserJsonToString(result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ToastUtil.showError(context);
            }

        });

    }

    /**
     * Title:compressImg Description:压缩图片,属于耗时操作,单开线程
     */
    private void compressImg() {
        // The encoding runs off the main thread and never touches views; it only posts its result
        // to handler.
        new Thread() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 keeps the small cropped bitmap at full JPEG quality before encoding.
                userPhoto.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] PhotoByte = baos.toByteArray();
                // Base64.DEFAULT inserts a line break every 76 characters of
                // output.
                String userPhotoByteStr = new String(
                        Base64.encodeToString(PhotoByte, Base64.DEFAULT));
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.obj = userPhotoByteStr;
                // 1001 is the case in handler that stores the string in photoStr and starts the
                // upload.
                message.what = 1001;
                // 给主线程发消息
                handler.sendMessage(message);
            }
        }.start();
    }

    /**
     * Title:PaserJsonToString Description:解析服务器上传图片的的返回值json解析
     *
     * @param json
     */
    private void PaserJsonToString(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            String code = obj.getString("code");
            if (code.equals("0")) {
                String photoPath = obj.getString("Portrait");
                ImageLoaderUtils.displayCirleImg(photoPath, ivAccountPhoto);
                ToastUtil.show(context, "修改头像成功");
                SpfUtil.saveUserInfo(context, obj);
            } else if (code.equals("40101")) {
                ToastUtil.show(context, obj.getString("msg"));
            } else if (code.equals("40100")) {
                ToastUtil.show(context, obj.getString("msg"));
            } else if (code.equals("40004")) {
                // token过期，重新获取token
                UpdateToken.updateToken(context, "AccountActivity");
            } else if (code.equals("40001")) {
                DialogUtil.showSingleDialog(context);
            } else {
                ToastUtil.show(context, "上传失败，请稍后重试");
            }
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    /**
     * Pairs with the alpha reset at the start of onclickOkPop; the window stays dim if that
     * callback is never made.
     */
    private void setBackgroudColorDark() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.4f;
        getWindow().setAttributes(lp);
    }

    /**************************************************************************************************************************************
     * 系统监测网络实时变化
     * ****************************************************************************************************************************************/
    public void onEventMainThread(NetEvent event) {
            setNetState(event.isNet());
    }

    public void setNetState(boolean netState) {
        // The null check covers events that arrive before setView has found the view.
        if (llTopPhotoPopular != null)
            llTopPhotoPopular.setVisibility(netState ? View.GONE : View.VISIBLE);
    }

    /**
     * Must run after context is set in onCreate, because the token receiver is registered through
     * that field.
     */
    private void initReceive() {
        //监听网络
        mReceiver = new NetChangeReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);
        //监听重新获取到的token
        myReceiver = new UpdateTokenReceiver_Account();
        context.registerReceiver(myReceiver, new IntentFilter("action_updatetoken"));
    }

    /**
     * Listens for the "action_updatetoken" broadcast and reacts only when its UpdateToken extra
     * equals "AccountActivity", so refreshes asked for by other screens are ignored.
     */
    private class UpdateTokenReceiver_Account extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without the extra yields null here, and the resulting
                // NullPointerException goes to ExceptionUtil.
                if (intent.getStringExtra("UpdateToken").equals("AccountActivity")) {
                    //重新获取的token需要重新发请求
                    handler.sendEmptyMessage(Constants.UPDATETOKKENOK);
                }
            } catch (Exception e) {
                ExceptionUtil.handleException(context, e);
            }
        }
    }


    /**
     * Shows a one-button "上传成功" dialog that closes itself when confirmed.
     */
    private void showDialogToView() {
        SelectionSingleDialog singleDialog = new SelectionSingleDialog(context, "上传成功", "确定");
        singleDialog.show();
        singleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {

            @Override
            public void onConfirm(String result) {
                singleDialog.dismiss();
            }
        });
    }


    /**
     * 监听物理键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity. False is returned for every key, including back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            context.finish();
        }
        return false;
    }

    @Override
    protected void onRestart() {
        // Rereads name and phone each time the activity comes back from being stopped, such as
        // after the user returns from one of the edit screens opened above.
        super.onRestart();
        tvAccountName.setText((String) SpfUtil.getValue(context, "Name", ""));
        tvAccountPhone.setText((String) SpfUtil.getValue(context, "MobilePhone", ""));
    }

}
