package com.talteto.bigfarmer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.AboutUsActivity;
import com.talteto.bigfarmer.activities.AboutVersionActivity;
import com.talteto.bigfarmer.activities.FarmerMyAttentionActivity;
import com.talteto.bigfarmer.activities.FarmerMyCertificateActivity;
import com.talteto.bigfarmer.activities.FarmerMyDemandActivity;
import com.talteto.bigfarmer.activities.FeedbackActivity;
import com.talteto.bigfarmer.activities.MessagesActivity;
import com.talteto.bigfarmer.activities.MyAccountActivity;
import com.talteto.bigfarmer.activities.MyQuestion;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.TokenResendReceiver;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的(农户)
 */
public class FarmerMineFragment extends Fragment implements View.OnClickListener {
    private Context context;

    //新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("FarmerMineFragment", () -> getMessageInfo());
    private RelativeLayout mRl_myinfo;//个人信息 进入"我的账户"
    private ImageView mBtn_headicon;//头像
    private TextView tv_myname;
    private TextView tv_myphone;
    private LinearLayout mLl_myrequest;//我的需求
    private LinearLayout mLl_myquestion;//我的提问
    private LinearLayout mLl_mymessage;//我的消息
    private LinearLayout mLl_myattention;//关注的合作社
    private LinearLayout mLl_mycertificate;//户主证件
    private LinearLayout mLl_aboutus;//关于我们
    private LinearLayout mLl_versioninfo;//关于版本
    private LinearLayout mLl_myfeedback;//意见反馈
    private ImageView mIv_rePoint;//红点提示

    public FarmerMineFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_farmer_mine, container, false);
        initView(view);
        setListeners();
        getActivity().registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(tokenReceiver);
    }

    @Override
    public void onAttach(Context attachedContext) {
        super.onAttach(attachedContext);
        context = attachedContext;
    }

    @Override
    public void onResume() {
        super.onResume();
        getMessageInfo();
        String photoPath = (String) SpfUtil.getValue(context, "Portrait", "");
        ImageLoaderUtils.displayCirleImg(photoPath, mBtn_headicon);
    }

    private void initView(View view) {
        mRl_myinfo = (RelativeLayout) view.findViewById(R.id.rl_myinfo);
        mBtn_headicon = (ImageView) view.findViewById(R.id.btn_headicon);
        tv_myname = (TextView) view.findViewById(R.id.tv_myname);
        tv_myphone = (TextView) view.findViewById(R.id.tv_myphone);
        String name = (String) SpfUtil.getValue(context, "Name", "");
        String realname = (String) SpfUtil.getValue(context, "RealName", "");
        tv_myname.setText(!TextUtils.isEmpty(realname) ? realname : name);
        tv_myphone.setText((String) SpfUtil.getValue(context, "MobilePhone", ""));
        mLl_myrequest = (LinearLayout) view.findViewById(R.id.mine_myrequest);
        mLl_myquestion = (LinearLayout) view.findViewById(R.id.mine_myquestion);
        mLl_mymessage = (LinearLayout) view.findViewById(R.id.mine_mymessage);
        mLl_myattention = (LinearLayout) view.findViewById(R.id.mine_myattention);
        mLl_mycertificate = (LinearLayout) view.findViewById(R.id.mine_mycertificate);
        mLl_aboutus = (LinearLayout) view.findViewById(R.id.mine_aboutus);
        mLl_versioninfo = (LinearLayout) view.findViewById(R.id.mine_versioninfo);
        mLl_myfeedback = (LinearLayout) view.findViewById(R.id.mine_myfeedback);
        mIv_rePoint = (ImageView) view.findViewById(R.id.iv_redPoint_farmer);
    }

    private void setListeners() {
        mRl_myinfo.setOnClickListener(this);
        mLl_myrequest.setOnClickListener(this);
        mLl_myquestion.setOnClickListener(this);
        mLl_mymessage.setOnClickListener(this);
        mLl_myattention.setOnClickListener(this);
        mLl_mycertificate.setOnClickListener(this);
        mLl_aboutus.setOnClickListener(this);
        mLl_versioninfo.setOnClickListener(this);
        mLl_myfeedback.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_myinfo://点击头像跳转个人主页
                startActivity(new Intent(context, MyAccountActivity.class));
                break;
            case R.id.mine_myrequest://我的需求
                if (!showRenzhengDialog()) {
                    startActivity(new Intent(context, FarmerMyDemandActivity.class));
                }
                break;
            case R.id.mine_myquestion://我的提问
                if (!showRenzhengDialog()) {
                    startActivity(new Intent(context, MyQuestion.class));
                }
                break;
            case R.id.mine_mymessage://我的消息
                if (!showRenzhengDialog()) {
                    startActivity(new Intent(context, MessagesActivity.class));
                }
                break;
            case R.id.mine_myattention://我关注的合作社
                if (!showRenzhengDialog()) {
                    startActivity(new Intent(context, FarmerMyAttentionActivity.class));
                }
                break;
            case R.id.mine_mycertificate://户主证书
                IntentStartUtil.startIntent(context, FarmerMyCertificateActivity.class);
                break;
            case R.id.mine_aboutus://关于我们
                startActivity(new Intent(context, AboutUsActivity.class));
                break;
            case R.id.mine_versioninfo://关于版本
                startActivity(new Intent(context, AboutVersionActivity.class));
                break;
            case R.id.mine_myfeedback://意见反馈
                startActivity(new Intent(context, FeedbackActivity.class));
                break;
            default:
                break;
        }
    }

    private boolean showRenzhengDialog() {
        boolean dialogShown = false;
        String statusCode = (String) SpfUtil.getValue(getActivity(), "StatusCode", "false");
        if ("NotApply".equals(statusCode)
                || "NotAuthenticationApprove".equals(statusCode)) {
            dialogShown = true;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage("还未进行认证，是否立即认证？");
            alertDialog.setNegativeButton("认证", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(getActivity(), FarmerMyCertificateActivity.class));
                }
            });
            alertDialog.setPositiveButton("离开", null);
            alertDialog.show();
        } else if ("Applying".equals(statusCode)) {
            dialogShown = true;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage("认证审核中，请稍等");
            alertDialog.setNegativeButton("确认", null);
            alertDialog.show();
        }
        return dialogShown;
    }

    public void getMessageInfo() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access_Token", SpfUtil.getToken(getActivity()));
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest("https://api.farmservice.example/BFApi/MemberMessageApi/GetMyMessageState", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                //消息未读显示红点
                try {
                    JSONObject obj = new JSONObject(responseInfo.result);
                    if (obj.getString("code").equals("0")) {
                        JSONArray array = obj.getJSONArray("MemberMessageIsReadList");
                        boolean isunread = false;
                        for (int i = 0; i < array.length(); i++) {
                            if (array.getJSONObject(i).getString("HaveNotRead").equals("1")) {
                                isunread = true;
                            }
                        }
                        mIv_rePoint.setVisibility(isunread ? View.VISIBLE : View.GONE);
                    } else if (obj.getString("code").equals("40004")) {
                        //token失效
                        UpdateToken.updateToken(getActivity(), "FarmerMineFragment");
                    }
                } catch (JSONException e) {
                    ExceptionUtil.handleException(getActivity(), e);
                }
            }

            @Override
            public void onFailure(HttpException e, String message) {
                mIv_rePoint.setVisibility(View.GONE);
            }
        });
    }
}
