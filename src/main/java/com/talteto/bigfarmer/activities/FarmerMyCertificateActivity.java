/*
 * Shows the user's certification status and sends them to the certification form. The status
 * cached in shared preferences under StatusCode drives initView, which sets the state icon,
 * message, text colour, button label, background and click action for four known values. onCreate
 * renders from the cached value at once. It then posts the stored token, saves a successful
 * response to preferences and renders again. onResume repeats the render, so the screen reflects
 * changes made on the form after the user returns. The photo list is built with one fixed image
 * URL, but every status branch hides it.
 */
package com.talteto.bigfarmer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的认证
 */
public class FarmerMyCertificateActivity extends BaseActivity {
    /**
     * Holds this activity. It is set first inside the try block, so the exception handler and the
     * listeners created later can use it even if a later setup step throws.
     */
    private FarmerMyCertificateActivity context;
    private ImageButton ivAttestationBack;
    private TextView mTv_title;
    private ImageButton mIb_topmine;
    private Button mBtn_Attestation;
    private ImageView mIv_state;
    private TextView mTv_state;
    private ListView lv_photos;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            initView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_certificate);
        try {
            context = this;

            // findview must come first, because setListener and initView dereference the views it
            // looks up. The adapter it builds also receives context, which is assigned just above.
            findview();
            setListener();
            // The request is asynchronous, so the initView call right after it renders from
            // whatever status is already cached. The response later triggers a second render.
            updateuserinfo();
            initView();

        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    private void findview() {
        ivAttestationBack = (ImageButton) findViewById(R.id.top_bar_back);

        mTv_title = (TextView) findViewById(R.id.top_bar_title);
        mTv_title.setText("我的认证");

        mIb_topmine = (ImageButton) findViewById(R.id.top_bar_mine);
        mIb_topmine.setVisibility(View.GONE);

        mBtn_Attestation = (Button) findViewById(R.id.btn_renzheng);

        // The list holds a single URL, so the adapter reports a count of one.
        List<String> list = new ArrayList<String>();
        list.add("https://news.k618.cn/world/201606/W020160606609908909721.jpg");
        PhotoAdapter photoAdapter = new PhotoAdapter(context, list);

        lv_photos = (ListView) findViewById(R.id.lv_photos);
        lv_photos.setAdapter(photoAdapter);

        mIv_state = (ImageView) findViewById(R.id.iv_state);
        mTv_state = (TextView) findViewById(R.id.tv_state);
    }

    private void initView() {
        // The default "false" matches none of the four branches. In that case, or for any other
        // unknown value, the views keep their layout state and the button keeps the listener from
        // setListener.
        String cetificateState = (String) SpfUtil.getValue(this, "StatusCode", "false");
        if (cetificateState.equals("NotApply")) {                //未进行实名认证时
            mIv_state.setVisibility(View.GONE);
            mTv_state.setTextColor(getResources().getColor(R.color.red));
            mTv_state.setText("您还没有进行认证");

            mBtn_Attestation.setText("申请认证");
            mBtn_Attestation.setBackground(getResources().getDrawable(R.drawable.loginbtn_selector));
            mBtn_Attestation.setEnabled(true);

            showPicture(false);

            // This replaces the listener installed by setListener. On this branch the button
            // therefore opens the form and may set the FirstTime action, instead of adding the
            // Apply extra and finishing this screen.
            mBtn_Attestation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FarmerMyCertificateActivity.this, FarmerCertificateInfoNewAcitivity.class);
                    if (mBtn_Attestation.getText().equals("申请认证")) {
                        intent.setAction("FirstTime");
                    }
                    startActivity(intent);
                }
            });
        } else if (cetificateState.equals("AuthenticationApprove")) {                    //实名认证成功时
            mIv_state.setVisibility(View.VISIBLE);
            mIv_state.setImageDrawable(getResources().getDrawable(R.drawable.pass));
            mTv_state.setTextColor(getResources().getColor(R.color.green));
            mTv_state.setText("您已实名认证成功");

            mBtn_Attestation.setText("修改认证");
            mBtn_Attestation.setBackground(getResources().getDrawable(R.drawable.loginbtn_selector));
            mBtn_Attestation.setEnabled(true);

            showPicture(false);

            // An approved user gets a confirmation dialog first. Only the positive button opens
            // the form, and it does so with no action or extra. The negative button just dismisses
            // the dialog.
            mBtn_Attestation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setMessage("        修改认证信息将重新提交审核，审核过程中将无法进行除农业咨询外的任何操作，是否继续？");

                    alertDialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IntentStartUtil.startIntent(context, FarmerCertificateInfoNewAcitivity.class);
                        }
                    });

                    alertDialog.show();
                }
            });
        } else if (cetificateState.equals("Applying")) {                            //申请认证中
            mIv_state.setVisibility(View.GONE);
            mTv_state.setTextColor(getResources().getColor(R.color.plugin_camera_black));
            mTv_state.setText("正在申请认证，请等待审核");

            mBtn_Attestation.setText("已申请");
            mBtn_Attestation.setBackground(getResources().getDrawable(R.drawable.btn_background_grey));
            mBtn_Attestation.setEnabled(false);

            showPicture(false);
        } else if (cetificateState.equals("NotAuthenticationApprove")) {            //认证失败
            mIv_state.setVisibility(View.GONE);
            mTv_state.setTextColor(getResources().getColor(R.color.red));
            mTv_state.setText("您没有通过认证");

            mBtn_Attestation.setText("重新申请");
            mBtn_Attestation.setBackground(getResources().getDrawable(R.drawable.loginbtn_selector));
            mBtn_Attestation.setEnabled(true);

            showPicture(false);

            // A rejected user goes straight to the form, with no confirmation dialog.
            mBtn_Attestation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentStartUtil.startIntent(context, FarmerCertificateInfoNewAcitivity.class);
                }
            });
        }
    }

    /**
     * Toggles the photo list between VISIBLE and GONE. Every branch of initView passes false.
     */
    public void showPicture(boolean isShow) {        //显示照片
        if (isShow) {
            lv_photos.setVisibility(View.VISIBLE);
        } else {
            lv_photos.setVisibility(View.GONE);
        }
    }

    /**
     * The default button action disables the button, so a second tap cannot fire before finish,
     * then opens the form with extra Apply=NotApply and closes this screen. initView overwrites
     * this listener for three of the four states.
     */
    private void setListener() {
        ivAttestationBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();
            }
        });

        mBtn_Attestation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtn_Attestation.setEnabled(false);
                Intent intent = new Intent(context, FarmerCertificateInfoNewAcitivity.class);
                intent.putExtra("Apply", "NotApply");
                context.startActivity(intent);
                context.finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly. Returning false reports the key event as not
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            context.finish();
        }
        return false;
    }

    /**
     * Posts the stored access token as the Access_Token form field. On failure nothing happens,
     * and the screen keeps showing the cached status.
     */
    private void updateuserinfo() {

        String url = "https://api.farmapp.example/BFApi/MemberApi/MemberByToken";
        Map<String, String> map = new HashMap<>();
        map.put("Access_Token", SpfUtil.getToken(this));
        RequestParams params = HttpUtil.requestPostParams(map);

        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String json = responseInfo.result;
                    PaserJsonToString(json);
                } catch (Exception e) {
                    ExceptionUtil.handleException(FarmerMyCertificateActivity.this, e);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {

            }
        });
    }

    /**
     * Only code "0" has an effect: the whole response object goes to SpfUtil.saveUserInfo, and the
     * screen is re-rendered from preferences. Any other code, malformed JSON or a missing code
     * field leaves the screen unchanged, because the inner catch absorbs the exception.
     */
    private void PaserJsonToString(String json) {
        try {
            try {
                JSONObject obj = new JSONObject(json);
                String code = obj.getString("code");
                if (code.equals("0")) {
                    //头像 手机号 认证状态等保存到preference
                    SpfUtil.saveUserInfo(this, obj);
                    initView();
                } else if (code.equals("40004")) {
                } else if (code.equals("40001")) {
                }
            } catch (Exception e) {

            }
        } finally {
        }
    }

    /**
     * Runs on every return to this screen, for example after the certification form closes. It
     * re-renders from the cached status only and does not refetch it. On first start this means
     * initView runs twice before the network response arrives.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }

    /**
     * Adapts a list of image URLs into rows. Each item's id is its position, and each row loads
     * its URL's image into iv_photo.
     */
    private class PhotoAdapter extends BaseAdapter {
        private List<String> url;

        PhotoAdapter(Context context, List<String> list) {
            url = list;
        }

        @Override
        public int getCount() {
            return url.size();
        }

        @Override
        public Object getItem(int position) {
            return url.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Holder reuse: the three child views are inflated and looked up only for a fresh row,
            // then stored in the tag, so recycled rows skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflating with a null parent means the row root's layout_* attributes are not
                // applied from the ListView.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(
                        R.layout.item_photo, null);
                viewHolder.tv_titel = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_image);
                viewHolder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // If the stored Portrait value does not parse as a JSON array with at least one
            // element, the JSONException is only logged. The row still loads its image below.
            String str = (String) SpfUtil.getValue(context, "Portrait", "");
            try {
                JSONArray jsonArray = new JSONArray(str);
                Object value = jsonArray.get(0);
                String valuestr = value.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ImageLoaderUtils.displayNormalImg(url.get(position), viewHolder.iv_photo);

            return convertView;
        }
    }

    /**
     * Caches one row's child views and is kept in that row's tag.
     */
    private static final class ViewHolder {
        TextView tv_titel;
        ImageView iv_photo;
        ImageView iv_delete;
    }
}
