/*
 * Shows web pages in a WebView and picks the page, title and link handler from the launching
 * Intent's action. onCreate reads the action, and for info-display and question screens also the
 * URL and TITLE extras. setView configures the WebView, builds the URL from the stored login
 * state, app id and area, then attaches one of three WebViewClient instances. Those clients
 * intercept every link. They either load it in place and call the page's osversion(2), or start
 * another WebViewActivity with a new action and title. numberStr carries a numeric id taken from
 * the last intercepted link, and onRestart pushes it back into the page.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.IntentStartUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {

    private final static String TAG = "FARM_WEBVIEW";

    public final static String ACTION_ZHIJIA = "com.webview.zhijia";
    public final static String ACTION_LIANMENG = "com.webview.lianmeng";
    public final static String ACTION_QUESTION = "com.webview.question";

    public final static String ACTION_INFO_DISPLAY = "com.webvivew.infodisplay";
    public final static String ACTION_ZIXUN = "com.webview.zixun";

    public final static String TITLE_ZIXUN = "农业资讯";
    public final static String TITLE_LIANMENG = "联盟资讯";
    public final static String TITLE_ZHIJIA = "植保之家";
    public final static String INFO_DETAIL = "资讯详情";

    RelativeLayout titleLayout;
    ImageView iv_arrowdown;

    /**
     * Static, so every instance shares it and the most recently created instance overwrites it.
     * onRestart of an older instance therefore tests the latest action, not its own.
     */
    private static String action;
    /**
     * LINK_URL and title are filled only for ACTION_INFO_DISPLAY and ACTION_QUESTION. For the
     * other actions title stays "", and webViewClientforinfoPraise compares that value against the
     * "更多资讯" and "我来答" labels.
     */
    private String LINK_URL = "";
    private String title = "";
    /**
     * Holds the last path segment of the most recently intercepted link when VersionUtil.isNumber
     * accepts it, and "" otherwise. It is never null.
     */
    private String numberStr = "";

    /**
     * Set by setView and reloaded on every onResume. It stays null for an unknown action, and it
     * may be null when the URL extra is missing.
     */
    private String url = null;

    private ImageButton button;

    private WebView webview;
    private TextView titleText;
    private LinearLayout networkdisconnect;
    private RelativeLayout rl_askQuestion;
    private ImageView iv_askquestion;
    private WebSettings webSettings;
    private boolean isNetworkConnected;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // The launching Intent must carry an action, because equals is called on it directly.
        action = getIntent().getAction();
        if (action.equals(ACTION_INFO_DISPLAY)||action.equals(ACTION_QUESTION)) {
            LINK_URL = getIntent().getStringExtra("URL");
            title = getIntent().getStringExtra("TITLE");
        }
        titleLayout = (RelativeLayout) findViewById(R.id.main_activity_top_bar);

        webview = (WebView) findViewById(R.id.webview);
        titleText = (TextView) findViewById(R.id.top_bar_title);
        rl_askQuestion = (RelativeLayout) findViewById(R.id.rl_askQuestion);
        // Hidden by default. setView shows it only for the three forum and news actions.
        rl_askQuestion.setVisibility(View.GONE);

        networkdisconnect = (LinearLayout) findViewById(R.id.networkdisconnect);
        iv_arrowdown = (ImageView) findViewById(R.id.arrow_down);
        // Must run after the findViewById calls, because setView writes to titleText,
        // rl_askQuestion, networkdisconnect and webview.
        setView(action);

        initTopBar();
    }

    private void setView(String action) {
        webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE makes each load, including the reload in onResume, fetch fresh content
        // from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webview.setFocusable(true);
        webview.requestFocus();
        // Exposes JSModel to page script under the name "JSModel", so a page can call
        // JSModel.ShareWithContent(temp, json).
        webview.addJavascriptInterface(new JSModel(), "JSModel");

        rl_askQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentStartUtil.startIntent(WebViewActivity.this, ReleaseQuestion.class);
            }
        });

        // An empty string is used when no app id is stored. Logged-out users get an empty appId
        // parameter in any case.
        String appId = (String) SpfUtil.getValue(this, "AppID", "");
        switch (action) {
            case ACTION_LIANMENG:

                titleText.setText(TITLE_LIANMENG);
                rl_askQuestion.setVisibility(View.VISIBLE);

                // A logged-in user with a current area gets the area id appended. For example,
                // area ID 12 gives "...Index?appId=<appId>&AreaIds=12". Without an area only appId
                // is sent, and when logged out appId is blank.
                boolean isLogin = (boolean) SpfUtil.getValue(this,
                        "LoginState", false);

                if (isLogin) {
                    if (AreasManager.getInstance().getCurrentArea() != null) {
                        int id = AreasManager.getInstance().getCurrentArea().ID;
                        String idstr = id + "";
                        url = "https://api.veyong.cn/AssociationInfomation/Index?appId="
                                + appId + "&AreaIds=" + idstr;
                    } else {
                        url = "https://api.veyong.cn/AssociationInfomation/Index?appId="
                                + appId;
                    }

                } else {
                    url = "https://api.veyong.cn/AssociationInfomation/Index?appId="
                            + "";
                }
                webview.setWebViewClient(webViewClientforinfoPraise);
                // Logged-out users get the login prompt. Declining it finishes this activity, so
                // the page cannot be browsed without logging in.
                boolean isLogin1 = (boolean) SpfUtil.getValue(
                        getApplicationContext(), "LoginState", false);
                if (!isLogin1) {
                    showDialog();
                }
                break;
            case ACTION_ZHIJIA:
                rl_askQuestion.setVisibility(View.VISIBLE);
                titleText.setText(TITLE_ZHIJIA);
                rl_askQuestion.setVisibility(View.VISIBLE);
                url = "https://manager.veyong.cn/Forum/ForumIndex?appId=" + appId;
                webview.setWebViewClient(webViewClientforinfoPraise);
                boolean isLogins = (boolean) SpfUtil.getValue(
                        getApplicationContext(), "LoginState", false);
                if (!isLogins) {
                    showDialog();
                }
                break;
            case ACTION_ZIXUN:
                rl_askQuestion.setVisibility(View.VISIBLE);
                titleText.setText(TITLE_ZIXUN);

                // Same login split as above, but no login prompt is shown for this screen.
                if ((boolean) SpfUtil.getValue(this, "LoginState", false)) {
                    url = "https://api.veyong.cn/FarmingInfomation/Index?appId="
                            + appId;
                } else {
                    url = "https://api.veyong.cn/FarmingInfomation/Index?appId="
                            + "";
                }

                webview.setWebViewClient(webViewClientforinfoPraise);
                break;
            case ACTION_INFO_DISPLAY:
                // If the URL extra was absent, url is null here and the branch below shows the
                // disconnected layout instead of loading.
                url = LINK_URL;
                titleText.setText(title);
                webview.setWebViewClient(webViewClient);
                break;
            // Returns before loadUrl, so this screen's first load happens in onResume, which runs
            // after onCreate. The default case also returns, leaving url null, so nothing loads
            // and the disconnected layout stays hidden.
            case ACTION_QUESTION:
                titleText.setText(title);
                url = LINK_URL;
                webview.setWebViewClient(webViewClientforinfo);
                return;
            default:
                return;
        }

        Log.d(TAG, String.valueOf(url));
        // For the cases that reach here, the page is loaded now and loaded again by onResume on
        // first start.
        if(url != null){
            webview.loadUrl(url);
        }else {
            webview.setVisibility(View.GONE);
            networkdisconnect.setVisibility(View.VISIBLE);
        }
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("numberStr", numberStr);
        // Runs when the user comes back to this instance, e.g. from a detail screen opened by a
        // link. With numberStr "25" it runs "javascript:ChangePraiseNumber(25)". onResume then
        // runs and reloads url afterwards.
        if (numberStr != null && numberStr.length() != 0) {
            if (action.equals(ACTION_INFO_DISPLAY)) {
                webview.loadUrl("javascript:ChangePraiseNumber(" + numberStr
                        + ")");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume refreshes the page after returning from login, sharing or a
        // child WebViewActivity.
        if(url != null && !url.equals("")){
            webview.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly instead of stepping back through the WebView's history.
        finish();
    }

    public class JSModel {
        @JavascriptInterface
        public void ShareWithContent(String temp, final String data) {
            WebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // data must be a JSON object. Missing ImageUrl, url, title or content keys
                        // become "", and malformed JSON is only printed, so no share screen opens.
                        // The temp argument is not used.
                        JSONObject jsonObject = new JSONObject(data);
                        String imageUrl = jsonObject.optString("ImageUrl", "");
                        String url = jsonObject.optString("url", "");
                        String title = jsonObject.optString("title", "");
                        String content = jsonObject.optString("content", "");

                        Intent intent = new Intent(WebViewActivity.this,
                                MyShareDialogActivity.class);
                        intent.putExtra("ImageUrl", imageUrl);
                        intent.putExtra("title", title);
                        intent.putExtra("url", url);
                        intent.putExtra("content", content);
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Link handler for ACTION_INFO_DISPLAY screens.
     */
    WebViewClient webViewClient = new WebViewClient() {
        boolean isSearch = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The decoded form is used only for keyword matching, so percent-encoded Chinese
            // labels can match. The raw url is what gets loaded or passed on.
            String urlStr = Uri.decode(url);
            if (url != null && url.length() != 0) {
                String[] urlParts = url.split("\\?");
                String path = urlParts[0];
                int i = path.lastIndexOf("/");
                String number = path.substring(i + 1);
                boolean isNmuber = VersionUtil.isNumber(number);
                if (isNmuber) {
                    numberStr = number;
                } else {
                    numberStr = "";
                }
                // Branches are tested in order and the first match wins, so a URL containing both
                // "Keyword" and "GoLogin" is treated as a search.
                if (urlStr.contains("Keyword")) {
                    webview.loadUrl(url);
                    isSearch = true;
                } else if (urlStr.contains("GoLogin")) {// 登录
                    DialogUtil.showDialog(WebViewActivity.this);
                } else if (urlStr.contains("我来答")) {
                    Intent intent = new Intent(WebViewActivity.this,
                            WebViewActivity.class);
                    intent.setAction(ACTION_QUESTION);
                    intent.putExtra("URL", url);
                    intent.putExtra("TITLE", "我来答");
                    startActivity(intent);
                } else {
                    webview.loadUrl(url);
                    webview.loadUrl("javascript:osversion(2)");
                }

            } else {
                webview.setVisibility(View.GONE);
                networkdisconnect.setVisibility(View.VISIBLE);
            }
            // Returning true stops the WebView from navigating on its own, so every navigation
            // here happens only through the explicit loadUrl calls.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }



        @Override
        public void onPageFinished(WebView view, String url) {

            // 当网页加载完毕，才显示图片
            webSettings.setBlockNetworkImage(false);
            // Calls the page's osversion function with 2 after each page finishes loading.
            String fun_android = "javascript:osversion(2)";
            webview.loadUrl(fun_android);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            // Any load error swaps the WebView for the disconnected layout.
            webview.setVisibility(View.GONE);
            networkdisconnect.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Link handler for ACTION_LIANMENG, ACTION_ZHIJIA and ACTION_ZIXUN screens.
     */
    WebViewClient webViewClientforinfoPraise = new WebViewClient() {
        private boolean isSearch = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String _url) {
            String urlStr = Uri.decode(_url);
            if (_url.contains("FarmingInfomationMore")) {
                // Loads in place only when this activity's title already is "更多资讯". Otherwise it
                // launches a new info-display instance with that title.
                if (title.equals("更多资讯")) {
                    webview.loadUrl(_url);
                } else {
                    Intent intent = new Intent(WebViewActivity.this,
                            WebViewActivity.class);
                    intent.setAction(ACTION_INFO_DISPLAY);
                    intent.putExtra("URL", _url);
                    intent.putExtra("TITLE", "更多资讯");
                    startActivity(intent);
                }

            } else if (_url.contains("Title")) {

                // The screen's own start URL reloads in place. Any other "Title" link opens a
                // child screen unless this one is titled "我来答".
                if (_url.equals(url)) {
                    webview.loadUrl(_url);
                } else {

                    // Same numeric id extraction as in webViewClient. For example,
                    // ".../Detail/7?Title=x" sets numberStr to "7" for onRestart to use later.
                    String path = _url.split("\\?")[0];
                    int i = path.lastIndexOf("/");
                    String number = path.substring(i + 1);
                    boolean isNmuber = VersionUtil.isNumber(number);
                    if (isNmuber) {
                        numberStr = number;
                    } else {
                        numberStr = "";
                    }

                    // The child title is the first label found in the decoded URL. A URL
                    // containing "问题详情" becomes "我来答" if it also contains "我来答". A URL containing
                    // "虫情测报" gets that label, and a URL matching no label gets "智农联".
                    String thisTitle;
                    if (urlStr.contains("问题详情")) {
                        if (urlStr.contains("我来答")) {
                            thisTitle = "我来答";
                        } else {
                            thisTitle = "问题详情";
                        }
                    } else if (urlStr.contains("我来答")) {
                        thisTitle = "我来答";
                    } else if (urlStr.contains("虫情测报")) {
                        thisTitle = "虫情测报";
                    } else if (urlStr.contains("植物网络医院")) {
                        thisTitle = "植物网络医院";
                    } else if (urlStr.contains("信息发布")) {
                        thisTitle = "信息发布";
                    } else if (urlStr.contains("我来答")) {
                        thisTitle = "我来答";
                    } else if (urlStr.contains("省站公众号")) {
                        thisTitle = "省站公众号";
                    } else if (urlStr.contains("更多资讯")) {
                        thisTitle = "更多资讯";
                    } else if (urlStr.contains("更多回答")) {
                        thisTitle = "更多回答";
                    }else if(urlStr.contains("资讯详情")){
                        thisTitle = "资讯详情";
                    }
                    else {
                        thisTitle = "智农联";
                    }

                    if (title.equals("我来答")) {
                        webview.loadUrl(_url);

                    } else {
                        Intent intent = new Intent(WebViewActivity.this,
                                WebViewActivity.class);
                        intent.setAction(ACTION_INFO_DISPLAY);
                        intent.putExtra("URL", _url);
                        intent.putExtra("TITLE", thisTitle);
                        startActivity(intent);
                    }

                }

            } else if (urlStr.contains("Keyword")) {
                webview.loadUrl(_url);
                String fun_android = "javascript:osversion(2)";
                webview.loadUrl(fun_android);

                isSearch = true;
            } else if (urlStr.contains("GoLogin")) {// 登录
                DialogUtil.showDialog(WebViewActivity.this);

            } else {
                webview.loadUrl(_url);
                String fun_android = "javascript:osversion(2)";
                webview.loadUrl(fun_android);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            webview.setVisibility(View.GONE);
            networkdisconnect.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            String fun_android = "javascript:osversion(2)";
            webview.loadUrl(fun_android);

            webSettings.setBlockNetworkImage(false);

            super.onPageFinished(view, url);
        }
    };

    /**
     * Link handler for ACTION_QUESTION screens. isFirst is true until a link has been intercepted.
     */
    WebViewClient webViewClientforinfo = new WebViewClient() {
        boolean isFirst = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null && url.length() != 0) {

                webview.loadUrl(url);

                String fun_android = "javascript:osversion(2)";
                webview.loadUrl(fun_android);
                // Once any link has been followed, the next finished page closes this activity.
                // The screen below it then reloads its url in onResume.
                isFirst = false;
            } else {
                webview.setVisibility(View.GONE);
                networkdisconnect.setVisibility(View.VISIBLE);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            webview.setVisibility(View.GONE);
            networkdisconnect.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webSettings.setBlockNetworkImage(false);
            String fun_android = "javascript:osversion(2)";
            webview.loadUrl(fun_android);

            // The first page load keeps the activity open. Any page finishing after an intercepted
            // navigation finishes it.
            if (!isFirst) {
                WebViewActivity.this.finish();

            }

            super.onPageFinished(view, url);
        }
    };

    private WebChromeClient wbcc = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (null != title && !title.equals("")) {
                titleText.setText(view.getTitle());
            }
        }

    };

    /**
     * 初始化titlebar
     */
    private void initTopBar() {
        // The top-bar back button behaves like the system back key and just finishes the activity.
        ImageButton btnButton = (ImageButton) findViewById(R.id.top_bar_back);
        btnButton.setVisibility(View.VISIBLE);
        btnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void showDialog() {

        // Modal login prompt. Confirming starts LoginActivity, and declining cancels the dialog
        // and finishes this activity.
        final SelectionDialog dialog = new SelectionDialog(WebViewActivity.this, "提示","登录可以享受优质服务，是否现在登录？", "立即登录", "暂不登录");
        // With both flags off, the dialog can only be dismissed through its two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String result) {
                IntentStartUtil.startIntent(WebViewActivity.this,LoginActivity.class);
            }
        });
        dialog.setOnCancleListener(new BaseDialog.OnCancleListener() {
            @Override
            public void onCancle(String result) {
                dialog.cancel();
                finish();
            }
        });

    }
}
