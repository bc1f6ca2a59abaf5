package com.talteto.bigfarmer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.AboutUsActivity;
import com.talteto.bigfarmer.activities.AboutVersionActivity;
import com.talteto.bigfarmer.activities.FarmerMyAttentionActivity;
import com.talteto.bigfarmer.activities.FarmerMyCertificateActivity;
import com.talteto.bigfarmer.activities.FeedbackActivity;
import com.talteto.bigfarmer.activities.GrabPostActivity;
import com.talteto.bigfarmer.activities.MerchantMyCertificateActivity;
import com.talteto.bigfarmer.activities.MessagesActivity;
import com.talteto.bigfarmer.activities.MyAccountActivity;
import com.talteto.bigfarmer.activities.MyFavoriteActivity;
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
 * A simple {@link Fragment} subclass.
 * Use the {@link MerchantsMineFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MerchantsMineFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Context context;

    //新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("MerchantsMineFragment", () -> getMessageInfo());
    private ImageView mBtn_headicon;
    private RelativeLayout mRl_myinfo;
    private LinearLayout mLl_myjob;
    private LinearLayout mLl_myquestion;
    private LinearLayout mLl_mymessage;
    private LinearLayout mLl_myattention;
    private LinearLayout mLl_mycertificate;
    private LinearLayout mLl_aboutus;
    private LinearLayout mLl_versioninfo;
    private LinearLayout mLl_myfeedback;
    private LinearLayout mLl_myfavorite;
    private ImageView mIv_myMessage;
    private ImageView mIv_rePoint;
    private ImageButton mBtn_topShare;
    private TextView tv_myname;
    private TextView tv_myphone;

    public MerchantsMineFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MerchantsMineFragment.
     */
    public static MerchantsMineFragment newInstance(String param1, String param2) {
        MerchantsMineFragment fragment = new MerchantsMineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_merchants_mine, container, false);
        initView(view);
        setListeners();
        getActivity().registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
        getMessageInfo();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(tokenReceiver);
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context attachedContext) {
        super.onAttach(attachedContext);
        context = attachedContext;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        int id = view.getId();
        switch (id) {
            case R.id.mine_myjob:
                if (!showRenzhengDialog()) {
                    intent = new Intent(context, GrabPostActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_myquestion:
                if (!showRenzhengDialog()) {
                    intent = new Intent(context, MyQuestion.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_mymessage:
                if (!showRenzhengDialog()) {
                    intent = new Intent(context, MessagesActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_myfavorite:
                intent = new Intent(context, MyFavoriteActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_myattention:
                if (!showRenzhengDialog()) {
                    intent = new Intent(context, FarmerMyAttentionActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_mycertificate:
                IntentStartUtil.startIntent(context, MerchantMyCertificateActivity.class);
                break;
            case R.id.mine_aboutus:
                intent = new Intent(context, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_versioninfo:
                intent = new Intent(context, AboutVersionActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_myfeedback:
                intent = new Intent(context, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_myinfo:
                intent = new Intent(context, MyAccountActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private boolean showRenzhengDialog() {
        boolean dialogShown = false;
        String statusCode = (String) SpfUtil.getValue(getActivity(), "StatusCode","false");
        if ("NotApply".equals(statusCode)
                || "NotAuthenticationApprove".equals(statusCode)) {
            dialogShown = true;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage("还未进行认证，是否立即认证？");
            alertDialog.setNegativeButton("认证", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String memberExpertTypeCode = (String) SpfUtil.getValue(getActivity(), "MemberExpertTypeCode", "false");
                    if (memberExpertTypeCode.equals ("Farmer")) {
                        Intent intent = new Intent(getActivity(),FarmerMyCertificateActivity.class);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(getActivity(), MerchantMyCertificateActivity.class);
                        startActivity(intent);
                    }
                }
            });
            alertDialog.setPositiveButton("离开", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   return;
                }
            });
            alertDialog.show();
        }
       else if ("Applying".equals(statusCode)) {
            dialogShown = true;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setMessage("认证审核中，请稍等");
            alertDialog.setNegativeButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog.show();
        }
        return dialogShown;
    }

    @Override
    public void onResume() {
        super.onResume();
        getMessageInfo();

        String photoPath = (String) SpfUtil.getValue(context, "Portrait", "");
        Log.i("img-->farmermine", photoPath);
        ImageLoaderUtils.displayCirleImg(photoPath, mBtn_headicon);
    }

    private void initView(View view) {
        mRl_myinfo = (RelativeLayout) view.findViewById(R.id.rl_myinfo);
        tv_myname = (TextView) view.findViewById(R.id.tv_myname);
        tv_myphone = (TextView) view.findViewById(R.id.tv_myphone);
        String name = (String) SpfUtil.getValue(getActivity(), "Name","");
        String mobilephone = (String) SpfUtil.getValue(getActivity(), "MobilePhone", "");
        String realname = (String) SpfUtil.getValue(getActivity(), "CallMan", "");
        if (!TextUtils.isEmpty(realname)) {
            tv_myname.setText(realname);
        } else {
            tv_myname.setText(name);
        }
        tv_myphone.setText(mobilephone);
        mBtn_headicon = (ImageView) view.findViewById(R.id.btn_headicon_merchants);
        String photoPath = (String) SpfUtil.getValue(context, "Portrait", "");
        Log.i("img-->farmermine", photoPath);
        ImageLoaderUtils.displayCirleImg(photoPath, mBtn_headicon);
        mLl_myjob = (LinearLayout) view.findViewById(R.id.mine_myjob);
        mLl_myfavorite = (LinearLayout) view.findViewById(R.id.mine_myfavorite);
        mLl_myquestion = (LinearLayout) view.findViewById(R.id.mine_myquestion);
        mLl_mymessage = (LinearLayout) view.findViewById(R.id.mine_mymessage);
        mLl_myattention = (LinearLayout) view.findViewById(R.id.mine_myattention);
        mLl_mycertificate = (LinearLayout) view.findViewById(R.id.mine_mycertificate);
        mLl_aboutus = (LinearLayout) view.findViewById(R.id.mine_aboutus);
        mLl_versioninfo = (LinearLayout) view.findViewById(R.id.mine_versioninfo);
        mLl_myfeedback = (LinearLayout) view.findViewById(R.id.mine_myfeedback);
        mIv_myMessage = (ImageView) view.findViewById(R.id.merchants_iv_myMessage);
        mIv_rePoint = (ImageView) view.findViewById(R.id.iv_redPoint);
    }

    private void setListeners() {
        mRl_myinfo.setOnClickListener(this);
        mLl_myquestion.setOnClickListener(this);
        mLl_mymessage.setOnClickListener(this);
        mLl_myattention.setOnClickListener(this);
        mLl_mycertificate.setOnClickListener(this);
        mLl_aboutus.setOnClickListener(this);
        mLl_versioninfo.setOnClickListener(this);
        mLl_myfeedback.setOnClickListener(this);
        mLl_myfavorite.setOnClickListener(this);
        mLl_myjob.setOnClickListener(this);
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
                    String result = responseInfo.result;
                    JSONObject obj = new JSONObject(result);
                    if (obj.getString("code").equals("0")) {
                        JSONArray array = obj.getJSONArray("MemberMessageIsReadList");
                        boolean isunread = false;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = (JSONObject) array.get(i);
                            String haveNotRead = jsonObject.getString("HaveNotRead");
                            if (haveNotRead.equals("1")) {
                                isunread = true;
                            }
                        }
                        if (isunread) {
                            Context act = getActivity();
                            if (act != null) {
                                if(((String) SpfUtil.getValue(getActivity(), "StatusCode", "false")).equals("AuthenticationApprove")){
                                    mIv_rePoint.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            mIv_rePoint.setVisibility(View.GONE);
                        }
                    } else if (obj.getString("code").equals("40004")) {
                        //token失效
                        UpdateToken.updateToken(getActivity(), "MerchantsMineFragment");
                    }
                } catch (JSONException e) {
                    ExceptionUtil.handleException(getActivity(), e);
                }
            }

            @Override
            public void onFailure(HttpException e, String message) {
                if (mIv_rePoint.getVisibility() == View.VISIBLE) {
                    mIv_rePoint.setVisibility(View.GONE);
                }
            }

        });
    }
}
