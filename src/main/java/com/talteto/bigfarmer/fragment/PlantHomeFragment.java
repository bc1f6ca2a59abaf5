/*
 * Hosts a forum home page in a `WebView` and hands every link the page opens to `WebViewActivity`,
 * with a title and action chosen from the decoded link text. `setView` configures the `WebView`,
 * builds the page address from the stored AppID and the current area, wires the ask-question
 * button and back-key handling, and loads the page. It also shows a login prompt when preferences
 * say the user is not logged in. Load errors swap the `WebView` for a network-disconnected layout.
 * Declining the login prompt finishes the host activity.
 */
package com.talteto.bigfarmer.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.LoginActivity;
import com.talteto.bigfarmer.activities.ReleaseQuestion;
import com.talteto.bigfarmer.activities.WebViewActivity;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionDialog;
import com.umeng.analytics.MobclickAgent;

public class PlantHomeFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private WebView webview;
    private WebSettings webSettings;
    private TextView titleText;
    private String LINK_URL="";
    private String title="";
    private String numberStr="";
    private String url=null;
    private ImageButton button;
    private static String action;

    private RelativeLayout rl_askQuestion;
    private LinearLayout networkdisconnect;
    private boolean isNetworkConnected;

    RelativeLayout titleLayout;

    private String mParam1;

    private String mParam2;

    public static PlantHomeFragment newInstance(String param1, String param2) {
        PlantHomeFragment fragment = new PlantHomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public PlantHomeFragment() {
        // Required empty public constructor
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
        View view= inflater.inflate(R.layout.fragment_plant_home, container, false);
        webview=(WebView)view.findViewById(R.id.webview);
        titleText=(TextView)view.findViewById(R.id.top_bar_title);
        rl_askQuestion=(RelativeLayout)view.findViewById(R.id.rl_askQuestion);
        // Hidden here only briefly; `setView`, called just below, makes the ask-question bar
        // visible again.
        rl_askQuestion.setVisibility(View.GONE);
        networkdisconnect=(LinearLayout)view.findViewById(R.id.networkdisconnect);
        setView();

        return view;
    }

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

    private void setView(){
        webSettings=webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // With caching off, every load of the forum page goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Network images stay blocked until `onPageFinished` unblocks them, so text renders before
        // images are fetched.
        webSettings.setBlockNetworkImage(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webview.setFocusable(true);
        webview.requestFocus();

        String appId = (String)SpfUtil.getValue(getActivity(),"AppID","");
        rl_askQuestion.setVisibility(View.VISIBLE);
        // The area filter is appended only when a current area exists; for example, area ID 12
        // adds "&AreaIds=12" after the appId parameter.
        if(AreasManager.getInstance().getCurrentArea()!=null) {
            int id = AreasManager.getInstance().getCurrentArea().ID;
            String idstr = id + "";
            url = "https://manager.farmapp.example/Forum/ForumIndex?appId=" + appId + "&AreaIds=" + idstr;
        }else{
            url = "https://manager.farmapp.example/Forum/ForumIndex?appId=" + appId;
        }

        webview.setWebViewClient(webViewClientforinfoPraise);
        rl_askQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getActivity();
                if(context != null) {
                    // The analytics event is skipped without a context, but the question screen is
                    // still started.
                    MobclickAgent.onEvent(context, EventID.ZHIJIATIWEN);
                }
                IntentStartUtil.startIntent(getActivity(),ReleaseQuestion.class);
            }
        });

        //判断是否登录

        boolean isLogins=(boolean)SpfUtil.getValue(getActivity(), "LoginState",false);
        // The prompt does not stop the page from loading below; the user sees the forum behind the
        // dialog.
        if(!isLogins){
            showDialog();
        }
        if(url!=null){
            webview.loadUrl(url);
        }else{
            webview.setVisibility(View.GONE);
            networkdisconnect.setVisibility(View.VISIBLE);
        }

        // This replaces the inside-overlay style set at the top of this method, so outside-overlay
        // is the style that takes effect.
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);



        webview.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back is consumed only on key-down and only when the `WebView` has history.
                // Otherwise `false` lets the activity handle Back normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {

                        if (webview.canGoBack()) {// 表示按返回键

                            // 时的操作

                            webview.goBack(); // 后退

                            return true; // 已处理

                        }

                    }

                }

                return false;

            }

        });
    }

    /**
     * Installed on the `WebView` in `setView`. Because `shouldOverrideUrlLoading` always returns
     * true, the `WebView` itself never leaves the forum home page.
     */
    WebViewClient webViewClientforinfoPraise= new WebViewClient(){
        private boolean isSearch=false;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Decoding turns percent-encoded characters back into text, so the Chinese markers
            // below can be matched against the link.
            String urlStr= Uri.decode(url);
            String thisTitle="";
            // Links containing the question-detail marker get one of three titles. For example, a
            // decoded link containing both that marker and "answered", but not the answer marker,
            // gets the "more answers" title. All other links are checked against the section
            // markers in order and fall back to the app title.
            if(urlStr.contains("问题详情")){
                if(urlStr.contains("我来答")){
                    thisTitle="我来答";
                }else if(urlStr.contains("answered")){
                    thisTitle="更多回答";
                }else{
                    thisTitle="问题详情";
                }
            }else{
                if(urlStr.contains("我来答")){
                    thisTitle="我来答";
                }else if(urlStr.contains("虫情测报")){
                    thisTitle="虫情测报";
                }else if(urlStr.contains("植物网络医院")){
                    thisTitle="植物网络医院";
                }else if(urlStr.contains("信息发布")){
                    thisTitle="信息发布";
                }else if(urlStr.contains("我来答")){
                    thisTitle="我来答";
                }else if(urlStr.contains("省站公众号")){
                    thisTitle="省站公众号";
                }else if(urlStr.contains("更多回答")){
                    thisTitle="更多回答";
                }else{
                    thisTitle="智农联";
                }
            }
            Log.i("urlStr",urlStr);
            // Splits off the query string to isolate the last path segment of the link.
            String[] segments=url.split("\\?");
            String typeCodeId=segments[0];

            int start=typeCodeId.lastIndexOf("/");
            String codeStr="";
            codeStr=typeCodeId.substring(start+1);
            Intent intent=new Intent(getActivity(),WebViewActivity.class);
            // The answer marker selects the question action, and every other link uses the
            // info-display action, so `WebViewActivity` can tell the two cases apart.
            if(urlStr.contains("我来答")){
                intent.setAction("com.webview.question");
            }else{
                intent.setAction("com.webvivew.infodisplay");
            }
            // The original encoded URL is passed on, not the decoded text used for matching.
            intent.putExtra("URL",url);
            intent.putExtra("TITLE",thisTitle);
            getActivity().startActivity(intent);

            return true;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error replaces the page with the disconnected layout; nothing here restores
            // the `WebView` afterwards.
            webview.setVisibility(View.GONE);
            networkdisconnect.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Re-enables image loading once the page text has finished, which undoes the block set
            // in `setView`.
            webSettings.setBlockNetworkImage(false);
            super.onPageFinished(view, url);
        }
    };
    WebViewClient webViewClientforinfo= new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
           if(url!=null&&url.length()!=0){
               webview.loadUrl(url);
           }else{
               webview.setVisibility(View.GONE);
               networkdisconnect.setVisibility(View.VISIBLE);
           }
            return true;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            webview.setVisibility(View.GONE);
            networkdisconnect.setVisibility(View.VISIBLE);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            webSettings.setBlockNetworkImage(false);
            super.onPageFinished(view, url);
        }
    };
    //判断是否登录
    public void showDialog(){

        // A two-button prompt asking whether to log in now; back presses and outside touches
        // cannot dismiss it.
        final SelectionDialog dialog=new SelectionDialog(getActivity(),"提示","登录可以享受优质服务，是否现在登录？", "立即登录","暂不登录");
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String result) {
                // Confirming opens the login screen while this fragment's activity stays open
                // underneath.
                IntentStartUtil.startIntent(getActivity(),LoginActivity.class);
            }
        });
        dialog.setOnCancleListener(new BaseDialog.OnCancleListener() {
            @Override
            public void onCancle(String result) {
                dialog.cancel();
                // Declining closes the dialog and finishes the host activity, so a user who is not
                // logged in and refuses leaves this screen.
                getActivity().finish();
            }
        });

    }

}
