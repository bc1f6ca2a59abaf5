/*
 * Message screen that switches between a native list of messages fetched by POST and a WebView
 * page whose URL is built from the stored AppID. onCreate wires the views through setView, puts
 * the adapter over items, registers a connectivity broadcast receiver and an EventBus
 * subscription, then requests the list. NetEvent deliveries toggle between the offline panel and
 * the WebView, and onDestroy undoes both registrations. The first button reloads the list and
 * hides the page; the second hides the list and loads the page. Links inside the page either open
 * TwoLink_plant, when the URL contains "Title", or load in the same WebView.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talteto.bigfarmer.Datas.MessageItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.MessageAdapter;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.NetChangeReceiver;
import com.talteto.bigfarmer.utils.NetEvent;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的消息界面
 *
 */
public class FarmerMyMessageActivity extends BaseActivity {

    /**
     * Holds the last in-page link loaded by shouldOverrideUrlLoading; it is only ever written.
     */
    private String sencondUrl;
    private NetChangeReceiver mReceiver;
     /*定义控件*/
    private ListView mLv_msg;
    private ImageButton mIb_topmine,ivMyMessageBack;
    private TextView mTv_title;
    private Button mBtn_mydemand,mBtn_anwserquestion;
    private LinearLayout llTopPhotoPopular,rlMyMessage;
    private WebView wvMyMessage;
    private ProgressBar pbMessageLoading;
     /*定义数据源*/
    private ArrayList<MessageItem> items = new ArrayList<MessageItem>();
    private MessageAdapter msgAdapter;
    private WebSettings webSettings;
    /**
     * Typed as this activity rather than a plain Context so listeners can call finish() through
     * it.
     */
    private FarmerMyMessageActivity context;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farmer_my_message);
        try {
            context = this;
            setView();
            msgAdapter=new MessageAdapter(this,items);
            mLv_msg.setAdapter(msgAdapter);
            initReceive();
            // Registered after setView because the event handler touches the views it finds.
            EventBus.getDefault().register(this);
            putDataToService(); //加载json数据
        }catch (Exception e){
            ExceptionUtil.handleException(context,e);
        }
    }

    /**
     * EventBus 2 finds this handler by its name and runs it on the main thread, so it may change
     * view visibility directly.
     */
    public void onEventMainThread(NetEvent event){
        boolean isNet = event.isNet();
        setNetState(isNet);
    }


    /**
     * 解除广播接收器
     */
    @Override
    protected void onDestroy() {
        // Pairs with initReceive and the register call in onCreate; both must be undone here so
        // the receiver and subscriber do not outlive the activity.
        unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //设置当前网络状态显示
    public void setNetState(boolean netState){
        // Connected hides the banner and offline panel and shows the WebView whichever button was
        // last pressed; mLv_msg visibility is not touched here.
        if (llTopPhotoPopular!=null){
            llTopPhotoPopular.setVisibility(netState?View.GONE:View.VISIBLE);
        }

        if (netState){
            rlMyMessage.setVisibility(View.GONE);
            wvMyMessage.setVisibility(View.VISIBLE);
        }else {

            rlMyMessage.setVisibility(View.VISIBLE);
            wvMyMessage.setVisibility(View.GONE);
        }
    }
    /**
     * 初始化广播接收器
     */
    private void initReceive() {
        mReceiver = new NetChangeReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);
    }

    /*设置控件显示数据*/
    private void setView() {
        try {
            mLv_msg=(ListView) findViewById(R.id.lv_msglist);
            mIb_topmine=(ImageButton) findViewById(R.id.top_bar_mine);
            mIb_topmine.setVisibility(View.GONE);
            mTv_title=(TextView) findViewById(R.id.top_bar_title);
            mTv_title.setText("我的消息");
            mBtn_mydemand=(Button) findViewById(R.id.btn_mydemand);
            // The default "false" never equals "Farmer", so a missing key gives the "我的工作" label.
            if(((String)SpfUtil.getValue(getApplicationContext(),
                    "MemberExpertTypeCode", "false")).equals("Farmer")){
                mBtn_mydemand.setText("我的需求");
            }else {
                mBtn_mydemand.setText("我的工作");
            }
            mBtn_anwserquestion = (Button)findViewById(R.id.btn_anwserquestion);

            llTopPhotoPopular = (LinearLayout)findViewById(R.id.ll_topPhotoPopular);
            wvMyMessage = (WebView)findViewById(R.id.wv_myMessage);
            rlMyMessage = (LinearLayout)findViewById(R.id.rl_my_Message);
            ivMyMessageBack = (ImageButton)findViewById(R.id.top_bar_back);
            pbMessageLoading = (ProgressBar)findViewById(R.id.pb_messageLoading);

            // 支持滚动条
            wvMyMessage.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webSettings = wvMyMessage.getSettings();
            //设置WebView缓存
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            //设置WebView属性，能够执行JavaScript脚本
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            //设置先不加载图片
            webSettings.setBlockNetworkImage(true);
            wvMyMessage.requestFocus();

            /*WebView加载网络URL*/
            String appId  = (String) SpfUtil.getValue(context, "AppID", "");
            url = "https://api.service.example/MessageAssociationInfomation/Index?appId="+appId;

            if(!NetworkUtil.isNetworkConnected(context)){
                wvMyMessage.setVisibility(View.GONE);
                rlMyMessage.setVisibility(View.VISIBLE);
                mLv_msg.setVisibility(View.GONE);
            }
            rlMyMessage.setVisibility(View.GONE);
            wvMyMessage.setVisibility(View.GONE);
            pbMessageLoading.setVisibility(View.GONE);

            wvMyMessage.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Log.i("img", url);
                    if(!TextUtils.isEmpty(url)){
                        if(url.contains("Title")){
                            Intent intent = new Intent(context, TwoLink_plant.class);
                            intent.putExtra("html_key", url);
                            context.startActivity(intent);
                        }else{
                            sencondUrl = url;
                            wvMyMessage.loadUrl(url);
                        }
                    }else{
                        rlMyMessage.setVisibility(View.VISIBLE);
                        wvMyMessage.setVisibility(View.GONE);
                    }

                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Lifting the block once the page is done lets the deferred images load; the
                    // spinner shown in onPageStarted is hidden here or in onReceivedError.
                    webSettings.setBlockNetworkImage(false);
                    pbMessageLoading.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    pbMessageLoading.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    pbMessageLoading.setVisibility(View.GONE);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            });

            wvMyMessage.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // On back with WebView history the activity finishes instead of stepping back;
                    // otherwise false passes the key on to onKeyDown, which also finishes on back.
                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            if(wvMyMessage .canGoBack()){
                                context.finish();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            ivMyMessageBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.finish();
                }
            });

            mBtn_mydemand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The progress bar is hidden here too, because a page load started by the
                    // other button may still be showing it.
                    putDataToService();
                    pbMessageLoading.setVisibility(View.GONE);
                    mLv_msg.setVisibility(View.VISIBLE);
                    wvMyMessage.setVisibility(View.GONE);
                }
            });

            mBtn_anwserquestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String appId  = (String) SpfUtil.getValue(context, "AppID", "");
                    // The URL is rebuilt from the stored AppID on each press, so a value saved
                    // after onCreate is picked up.
                    String url = "https://api.service.example/MessageAssociationInfomation/Index?appId="+appId;

                    mLv_msg.setVisibility(View.GONE);
                    wvMyMessage.setVisibility(View.VISIBLE);
                    pbMessageLoading.setVisibility(View.VISIBLE);
                    wvMyMessage.loadUrl(url);
                }
            });
        }catch (Exception e){
            ExceptionUtil.handleException(context,e);
        }

    }
    /** 返回键点击事件*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key, including back after finish() has been called.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            context.finish();
        }

        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * 获取消息 数据
     */
    private void putDataToService() {
        String url = "https://api.service.example/BFApi/SystemManagementApi/Message";
        Map<String,String> map = new HashMap<String,String>();
        map.put("Access_Token",SpfUtil.getToken(FarmerMyMessageActivity.this));
        // Requests one page of up to 100 messages; no paging beyond it.
        map.put("PageIndex","0");
        map.put("PageSize","100");
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    String json = arg0.result;
                    PaserJsonToString(json);

                } catch (Exception e) {
                    ExceptionUtil.handleException(getApplication(), e);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                ToastUtil.showError(FarmerMyMessageActivity.this);
            }
        });
    }
    /**
     * 解析消息列表json
     */
    private void PaserJsonToString(String str) {
        try {
            JSONObject obj=new JSONObject(str);
            if (obj.getString("code").equals("0")) {
                // Clearing before refilling keeps repeated presses of the list button from
                // duplicating messages.
                items.clear();
                JSONArray messageArray=obj.getJSONArray("MessageList");
                for (int i=0;i<messageArray.length();i++){
                    JSONObject msgjson=messageArray.getJSONObject(i);
                    MessageItem msg= new MessageItem();
                    msg.Content=msgjson.getString("Content");
                    msg.CreateTime=msgjson.getString("CreateTime");
                    items.add(msg);
                }
                // Other codes are ignored silently. Only JSONException is caught below; any other
                // runtime exception from parsing reaches ExceptionUtil in onSuccess.
                msgAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
