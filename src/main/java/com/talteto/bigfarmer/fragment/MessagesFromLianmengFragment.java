/*
 * Shows the MessageAssociationInfomation web page in a WebView and routes the links it opens.
 * onCreateView inflates the layout and hands the WebView to setView. setView configures it, builds
 * the start URL from the login state and AppID in SpfUtil, prompts a logged-out user to log in,
 * loads the page and ties the back key to page history. webViewClientforinfoPraise decides for
 * each tapped link whether to load it in place, open it in WebViewActivity or show a login dialog.
 * A separate path posts the access token to a message API and, on success, rebuilds items from the
 * JSON reply and notifies msgAdapter.
 */
package com.talteto.bigfarmer.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talteto.bigfarmer.Datas.MessageItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.LoginActivity;
import com.talteto.bigfarmer.activities.WebViewActivity;
import com.talteto.bigfarmer.adapters.MessageAdapter;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示联盟资讯网页的fragment
 */
public class MessagesFromLianmengFragment extends android.support.v4.app.Fragment{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private String LINK_URL = "";

    RelativeLayout titleLayout;
    ListView listView;
    private RelativeLayout rl_askQuestion;
    private ImageButton button;
    private MessageAdapter msgAdapter;
    private boolean isNetworkConnected;

    private static final String ACTION_INFO_DISPLAY = "com.webvivew.infodisplay";
    private static final String INFO_DETAIL = "资讯详情";
    public static final String TITLE_ZIXUN = "农业资讯";
    public static final String TITLE_LIANMENG = "联盟资讯";
    public static final String TITLE_ZHIJIA = "植保之家";
    public static final String ACTION_ZIXUN = "com.webview.zixun";
    public static final String ACTION_LIANMENG = "com.webview.lianmeng";
    public static final String ACTION_ZHIJIA = "com.webview.zhijia";
    private static String action;


    private WebView webview;
    private String title = "" ;
    private String numberStr = "";
    private TextView titleText;
    private WebSettings webSettings;
    /**
     * Start address chosen by setView. The Title branch of the WebViewClient compares tapped links
     * against it, so it must be set before the page loads.
     */
    private String url = null;

    /**
     * Rows filled by PaserJsonToString; each successful reply clears the list and rebuilds it.
     */
    private ArrayList<MessageItem> items = new ArrayList<>();

    public MessagesFromLianmengFragment() {
    }

    /**
     * The arguments go into a Bundle via setArguments, which the framework keeps across
     * recreation; onCreate copies them back into fields.
     */
    public static MessagesFromLianmengFragment newInstance(String param1, String param2) {
        MessagesFromLianmengFragment fragment = new MessagesFromLianmengFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when built by the no-arg constructor, both params remain
        // null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_messages_from_lianment, container, false);
        webview = (WebView) view.findViewById(R.id.webview);
        // Must come after findViewById, since setView uses webview immediately.
        setView(null);

        return view;
    }


    private void setView(String action) {


        webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // No cache: every load goes to the network, so the page is always fetched fresh.
        webSettings.setCacheMode(webSettings.LOAD_NO_CACHE);
        // Network images stay blocked until onPageFinished, so text shows before images download.
        webSettings.setBlockNetworkImage(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webview.setFocusable(true);
        // Focus lets the OnKeyListener below receive the back key.
        webview.requestFocus();

        //判断登录状态
        String appId = (String) SpfUtil.getValue(getActivity(), "AppID", "");
        boolean isLogin = (boolean) SpfUtil.getValue(getActivity(), "LoginState", false);

        // The query key here is appId. It carries the stored AppID when logged in and is empty
        // otherwise.
        if (isLogin) {
            url = "https://api.agri-service.example/MessageAssociationInfomation/Index?appId=" + appId;
        } else {
            url = "https://api.agri-service.example/MessageAssociationInfomation/Index?appId=";
        }


        // Installed before loadUrl so links on the first page are already routed by the client.
        webview.setWebViewClient(webViewClientforinfoPraise);
        boolean isLogined = (boolean) SpfUtil.getValue(getActivity(), "LoginState", false);
        // The modal prompt appears over the page while it loads.
        if ((!isLogined)) {
            //弹出dialog
            showDialog();
        }
        if (url != null) {
            webview.loadUrl(url);
        } else {
            webview.setVisibility(View.GONE);
        }


        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);


        // 设置监听,截获返回按键事件
        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the back key's ACTION_DOWN counts. Returning true after goBack keeps the
                // activity from also handling back. When the WebView has no history, false passes
                // the key on.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webview.canGoBack()) {
                        webview.goBack();//返回上一页面
                        return true;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Handles every link the page opens. All branches return true, so the WebView itself never
     * follows a link; these branches choose what happens.
     */
    WebViewClient webViewClientforinfoPraise = new WebViewClient() {
        private boolean isSearch = false;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Branch order matters: a URL containing both Title and Keyword is treated as a Title
            // link.
            if (url.contains("Title")) {
                // Compares against the fragment's start address, which the parameter name hides
                // here. A Title link equal to it reloads in this WebView. Any other Title link is
                // handed to WebViewActivity with the info-display action.
                if(url.equals(MessagesFromLianmengFragment.this.url)){
                    webview.loadUrl(url);
                }else {
                    String segments[] = url.split("\\?");
                    String str = segments [0];
                    int lastI = str.lastIndexOf("/");
                    str = str.substring(lastI+1);
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.setAction(ACTION_INFO_DISPLAY);
                    intent.putExtra("URL", url);
                    // The screen title passed on is a fixed string, not one read from a view.
                    intent.putExtra("TITLE", "联盟咨询");
                    getActivity().startActivity(intent);
                }
            } else if (url.contains("Keyword")) {
                webview.loadUrl(url);
                isSearch=true;
            }else if(url.contains("GoLogin")){
                // GoLogin links open the shared login dialog instead of loading a page.
                DialogUtil.showDialog(getActivity());
            }else{
                webview.loadUrl(url);
            }
            return true;
        }




        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error hides the entire WebView, and no code here shows it again.
            webview.setVisibility(View.GONE);
        }


        @Override
        public void onPageFinished(WebView view, String url) {

            // Releases the image block from setView once the page is done.
            webSettings.setBlockNetworkImage(false);
            super.onPageFinished(view, url);
        }
    };




    public void onButtonPressed(Uri uri) {

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sends the saved access token with PageIndex 0 and PageSize 100, asking for at most 100
     * messages in one page; PaserJsonToString handles the reply.
     */
    private void putDataToService() {
        String urlisVaile = "https://api.agri-service.example/BFApi/SystemManagementApi/Message";
        Map<String, String> map = new HashMap<String, String>();
        String token = SpfUtil.getToken(getActivity());
        map.put("Access_Token", token);
        map.put("PageIndex", "0");
        map.put("PageSize", "100");
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(urlisVaile, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String string = responseInfo.result;
                    // Exceptions from parsing or the adapter update are routed to ExceptionUtil
                    // rather than thrown out of the callback.
                    PaserJsonToString(string);
                } catch (Exception e) {
                    ExceptionUtil.handleException(getActivity(), e);
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A detached fragment has no context, so the network-failure toast is skipped
                // then.
                Context context = getContext();
                if(context!=null){
                    Toast.makeText(context, "请检查您的网络状态", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 解析得到的信息
     */
    private void PaserJsonToString(String result) {
        try {
            JSONObject json = new JSONObject(result);
            String code = json.getString("code");
            // Any code other than "0" leaves items untouched. With code "0" and three entries in
            // MessageList, items ends with exactly three rows.
            if (code.equals("0")) {
                items.clear();
                JSONArray msgArray = json.getJSONArray("MessageList");
                for (int j = 0; j < msgArray.length(); j++) {
                    JSONObject msgjson = msgArray.getJSONObject(j);
                    MessageItem msg = new MessageItem();
                    msg.Content = msgjson.getString("Content");
                    msg.CreateTime = msgjson.getString("CreateTime");
                    items.add(msg);
                }
                msgAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            // Because items was cleared first, a missing Content or CreateTime key leaves only the
            // rows parsed before it. The adapter is not notified in that case.
            e.printStackTrace();
        }

    }

    public void showDialog(){
        final SelectionDialog dialog = new SelectionDialog(getActivity(),"提示","登录可以享受优质服务，是否现在登录？","立即登录","暂不登录");
        // Back and outside taps are both disabled, so only the two buttons close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String result) {
                IntentStartUtil.startIntent(getActivity(), LoginActivity.class);
            }
        });
        dialog.setOnCancleListener(new BaseDialog.OnCancleListener() {
            @Override
            public void onCancle(String result) {
                dialog.cancel();
                // Choosing not to log in finishes the host activity as well as cancelling the
                // dialog.
                getActivity().finish();
            }
        });
    }

}
