/*
 * Shows a service provider's certification status and routes to the certification form. onCreate
 * binds views and installs a default button listener. It then renders the status cached in SpfUtil
 * under "StatusCode" and asks the server for fresh member info. When that reply has code "0", the
 * info is saved and initView runs again, and onResume also reruns initView. initView matches the
 * stored status against four known values and sets the status text, colour, icon, button text,
 * enabled state and, for three of them, a new click handler.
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

public class MerchantMyCertificateActivity extends BaseActivity {
    /**
     * The activity itself, used as the Context for dialogs, preferences and navigation and by the
     * inner adapter.
     */
    private MerchantMyCertificateActivity context;
    private TextView mTv_title;
    private ImageButton mIb_topmine;
    private ImageButton ivAttestationBack;
    private TextView tvAttestation;// 我要认证
    private Button mBtn_Attestation;
    private ListView lv_photos;
    private ImageView mIv_state;
    private TextView mTv_state;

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
        // Any exception during setup is passed to ExceptionUtil instead of ending onCreate
        // abruptly.
        try {
            context = MerchantMyCertificateActivity.this;
            // findview must run first because setListener and initView dereference the views it
            // binds.
            findview();
            // setListener runs before initView, so in the NotApply, approved and rejected states
            // initView replaces this button listener. In Applying or an unknown state the one
            // installed here stays.
            setListener();
            initView();
            updateuserinfo();
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    private void findview() {
        ivAttestationBack = (ImageButton) findViewById(R.id.top_bar_back);
        mTv_title = (TextView) findViewById(R.id.top_bar_title);
        mTv_title.setText("服务商认证");
        mIb_topmine = (ImageButton) findViewById(R.id.top_bar_mine);
        mIb_topmine.setVisibility(View.GONE);
        mBtn_Attestation = (Button) findViewById(R.id.btn_renzheng);
        // The adapter gets a one-element list, so the photo list has a single row; each initView
        // branch hides it anyway.
        List<String> list = new ArrayList<String>();
        list.add("https://news.k618.cn/world/201606/W020160606609908909721.jpg");
        PhotoAdapter photoAdapter = new PhotoAdapter(context, list);
        lv_photos = (ListView) findViewById(R.id.lv_photos);
        lv_photos.setAdapter(photoAdapter);
        mIv_state = (ImageView) findViewById(R.id.iv_state);
        mTv_state = (TextView) findViewById(R.id.tv_state);
    }

    /**
     * Back finishes the activity directly. Returning false for every key, Back included, leaves
     * the event unconsumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                context.finish();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Re-runnable: it only reads stored state and resets views and listeners, so calling it from
     * onCreate, onResume and after a server refresh gives the same result for the same stored
     * status.
     */
    private void initView() {
        // The default "false" matches none of the four branches, so with nothing stored the
        // layout's own defaults and setListener's handler stay in effect.
        String cetificateState = (String) SpfUtil.getValue(context, "StatusCode", "false");
        if (cetificateState.equals("NotApply")) {
            mIv_state.setVisibility(View.GONE);
            mTv_state.setTextColor(getResources().getColor(R.color.red));
            mTv_state.setText("您还没有进行认证");
            mBtn_Attestation.setText("申请认证");
            mBtn_Attestation.setBackground(getResources().getDrawable(R.drawable.loginbtn_selector));
            mBtn_Attestation.setEnabled(true);
            showPicture(false);
            mBtn_Attestation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MerchantMyCertificateActivity.this, MerchantCertificateInfoNewActivity.class);
                    // This branch has just set that text, so a tap here sets the "FirstTime"
                    // action on the intent.
                    if (mBtn_Attestation.getText().equals("申请认证")) {
                        intent.setAction("FirstTime");
                    }
                    startActivity(intent);
                }
            });
        } else if (cetificateState.equals("AuthenticationApprove")) {
            mIv_state.setVisibility(View.VISIBLE);
            mIv_state.setImageDrawable(getResources().getDrawable(R.drawable.pass));
            mTv_state.setTextColor(getResources().getColor(R.color.green));
            mTv_state.setText("您已实名认证成功");
            mBtn_Attestation.setText("修改认证");
            mBtn_Attestation.setBackground(getResources().getDrawable(R.drawable.loginbtn_selector));
            mBtn_Attestation.setEnabled(true);


            showPicture(false);
            mBtn_Attestation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Confirmation before editing an approved certification; "否" only dismisses,
                    // and "是" opens the form without finishing this screen.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setMessage("        修改认证信息将重新提交审核，审核过程中将无法进行除农业咨询外的任何操作，是否继续？");
                    alertDialog.setNegativeButton("否",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    return;
                                }
                            });
                    alertDialog.setPositiveButton("是",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    IntentStartUtil.startIntent(context, MerchantCertificateInfoNewActivity.class);
                                }
                            });
                    alertDialog.show();
                }
            });
        } else if (cetificateState.equals("Applying")) {
            // No listener is set here; the button is disabled and greyed, so the one from
            // setListener cannot fire while the application is pending.
            mIv_state.setVisibility(View.GONE);
            mTv_state.setTextColor(getResources().getColor(R.color.plugin_camera_black));
            mTv_state.setText("正在申请认证，请等待审核");
            mBtn_Attestation.setText("已申请");
            mBtn_Attestation.setBackground(getResources().getDrawable(R.drawable.btn_background_grey));
            mBtn_Attestation.setEnabled(false);

            showPicture(false);
        } else if (cetificateState.equals("NotAuthenticationApprove")) {
            mIv_state.setVisibility(View.GONE);
            mTv_state.setTextColor(getResources().getColor(R.color.red));
            mTv_state.setText("您没有通过认证");
            mBtn_Attestation.setText("重新申请");
            mBtn_Attestation.setBackground(getResources().getDrawable(R.drawable.loginbtn_selector));
            mBtn_Attestation.setEnabled(true);
            showPicture(false);
            mBtn_Attestation.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    IntentStartUtil.startIntent(context, MerchantCertificateInfoNewActivity.class);
                }
            });
        }
    }

    /**
     * Toggles the photo list; each caller in this class passes false.
     */
    public void showPicture(boolean isShow) {
        if (isShow) {
            lv_photos.setVisibility(View.VISIBLE);
        } else {
            lv_photos.setVisibility(View.GONE);
        }
    }

    /**
     * Back button finishes. The certification button's default handler disables itself, sends the
     * "Apply"=NotApply extra, opens the form and finishes this screen.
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
                Intent intent = new Intent(context, MerchantCertificateInfoNewActivity.class);
                intent.putExtra("Apply", "NotApply");
                context.startActivity(intent);
                context.finish();
            }
        });
    }

    /**
     * 从服务器刷新当前用户信息
     */
    private void updateuserinfo() {
        // The token is the only parameter. onSuccess hands the raw body to PaserJsonToString, and
        // a failed request does nothing, leaving the cached state on screen.
        String url = "https://api.farmservice.example/BFApi/MemberApi/MemberByToken";
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access_Token", SpfUtil.getToken(context));
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    String json = arg0.result;
                    PaserJsonToString(json);
                } catch (Exception e) {
                    ExceptionUtil.handleException(context, e);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
            }
        });
    }

    /**
     * On code "0" the whole reply is saved through SpfUtil before initView reads "StatusCode"
     * back, so the order of these two calls matters. Other codes change nothing.
     */
    private void PaserJsonToString(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // getString throws if "code" is missing; that exception, like a malformed body, is
            // caught below and ignored, so the screen keeps its previous state.
            String code = obj.getString("code");
            if (code.equals("0")) {
                SpfUtil.saveUserInfo(context, obj);
                initView();
            } else {
                if (code.equals("40004")) {
                } else if (code.equals("40001")) {
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Re-renders from stored state whenever the screen returns to the foreground, e.g. after the
     * certification form closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }

    /**
     * Holds one row's views so a recycled row skips findViewById.
     */
    private static final class ViewHolder {
        TextView tv_titel;
        ImageView iv_photo, iv_delete;
    }

    /**
     * List adapter that shows one image URL per row.
     */
    private class PhotoAdapter extends BaseAdapter {
        List<String> url;
        ViewHolder viewHolder = null;

        PhotoAdapter(Context context, List<String> list) {
            // The caller's list is kept as given, and the context argument is not used.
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
            // A new row is inflated only when the ListView has none to recycle. Otherwise the
            // holder stored as its tag is reused, and the shared viewHolder field is pointed at
            // the current row.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_photo, null);
                viewHolder.tv_titel = (TextView) convertView.findViewById(R.id.tv_title);
                viewHolder.iv_photo = (ImageView) convertView.findViewById(R.id.iv_image);
                viewHolder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String portrait = (String) SpfUtil.getValue(context, "Portrait", "");
            try {
                new JSONArray(portrait).get(0).toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Loads this row's URL into the row's image view each time the row is bound, whether
            // new or recycled.
            ImageLoaderUtils.displayNormalImg(url.get(position), viewHolder.iv_photo);
            return convertView;
        }
    }

}
