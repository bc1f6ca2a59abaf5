/*
 * Hosts the planting web page named by the html_key extra and, like TwoLink_myQuestion, titles the
 * screen from the address's Title value. Links the page follows are routed by content: addresses
 * with Title open a TwoLink_myQuestion screen, addresses with appid close this one, and others
 * load in place. Network images stay blocked until the first page finishes. Returning to this
 * activity reloads the first address. Connectivity changes reach it through a registered receiver
 * and EventBus NetEvent posts, which toggle between the WebView and an offline layout.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.NetChangeReceiver;
import com.talteto.bigfarmer.utils.NetEvent;
import com.talteto.bigfarmer.utils.ToastUtil;

import de.greenrobot.event.EventBus;

/**
 * 种植页面
 */
public class TwoLink_plant extends BaseActivity {

    private TwoLink_plant context;
    private WebView wvTwoLinkMQ;
    private RelativeLayout rlTwoLinkNotWorkMQ;
    private LinearLayout llTopPhotoPopular;
    private TextView tvLinkTitle;
    private String title = "";
    /**
     * urlFirst is set only when linkStr contains Title; onRestart reloads it.
     */
    private String linkStr, urlFirst;
    private ImageButton mIb_topbarmine, ivBack;
    private NetChangeReceiver mReceiver;
    private WebSettings webSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_link_plant);
        try {
            context = this;
            setData();
            initReceive();
            EventBus.getDefault().register(this);//初始化订阅者
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    private void setData() {
        llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);
        wvTwoLinkMQ = (WebView) findViewById(R.id.wv_twoLinkMQ);
        tvLinkTitle = (TextView) findViewById(R.id.top_bar_title);
        // Placeholder text, replaced later by the parsed title or by the not-found text.
        tvLinkTitle.setText("我来答");
        ivBack = (ImageButton) findViewById(R.id.top_bar_back);
        mIb_topbarmine = (ImageButton) findViewById(R.id.top_bar_mine);
        mIb_topbarmine.setVisibility(View.GONE);
        rlTwoLinkNotWorkMQ = (RelativeLayout) findViewById(R.id.rl_twoLinkMQ);
        linkStr = getIntent().getStringExtra("html_key");
        if (!TextUtils.isEmpty(linkStr) && linkStr.contains("Title")) {
            int index = linkStr.indexOf("Title");
            // index + 6 skips Title and the character after it; for Title=Corn&id=5 the substring
            // is Corn&id=5, cut to Corn below and then URL-decoded.
            title = linkStr.substring(index + 6);
            Log.i("url", title);
            if (title.contains("&")) {
                title = title.split("&")[0];
            }
            title = Uri.decode(title);
            // Only addresses containing Title get a configured WebView and listeners; others leave
            // the error layout showing and load nothing.
            setView();
            setListener();
        } else {
            rlTwoLinkNotWorkMQ.setVisibility(View.VISIBLE);
            wvTwoLinkMQ.setVisibility(View.GONE);
            tvLinkTitle.setText("页面不存在");
            ToastUtil.showError(context);
        }

    }

    /**
     * 初始化WebView的数据
     */
    private void setView() {
        try {
            tvLinkTitle.setText(TextUtils.isEmpty(title) ? "页面不存在" : title);
            urlFirst = linkStr;

            webSettings = wvTwoLinkMQ.getSettings();
            // LOAD_DEFAULT follows normal HTTP caching, unlike the cache-first mode in
            // TwoLink_myQuestion.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            webSettings.setBlockNetworkImage(true);// 把图片加载放在最后来加载渲染
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);// 让webview能够支持缩放
            // Pinch zoom works while the on-screen zoom buttons stay hidden.
            webSettings.setDisplayZoomControls(false);
            wvTwoLinkMQ.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);// 滚动条风格

            wvTwoLinkMQ.requestFocus();
            // Loaded after all settings so they apply to the first page.
            wvTwoLinkMQ.loadUrl(urlFirst);
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    private void setListener() {
        wvTwoLinkMQ.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked in order, so an address with both Title and appid opens
                // TwoLink_myQuestion; every branch returns true, so the WebView never follows the
                // link itself.
                if (url.contains("Title")){
                    Intent intent = new Intent(context,TwoLink_myQuestion.class);
                    intent.putExtra("html_key",url);
                    context.startActivity(intent);
                }else if (url.contains("appid")){
                    context.finish();
                }else {
                    wvTwoLinkMQ.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Images are never blocked again after this, so later pages, including in-place
                // loads and goBack, load their images right away.
                webSettings.setBlockNetworkImage(false);//页面加载完成后再加载图片
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                wvTwoLinkMQ.setVisibility(View.GONE);
                rlTwoLinkNotWorkMQ.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        //返回上一个网页接口
        wvTwoLinkMQ.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean isReturn = false;
                // Back steps through the WebView history first; with no history the event is left
                // for the activity.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
                        && wvTwoLinkMQ.canGoBack()) {
                    wvTwoLinkMQ.goBack(); // goBack()表示返回WebView的上一页面
                    isReturn = true;
                }
                return isReturn;
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.finish();
            }
        });
    }

    /**
     * EventBus calls this on the main thread because of the method name, so views can be changed
     * here.
     */
    public void onEventMainThread(NetEvent event) {
        setNetState(event.isNet());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);//解除订阅者
        super.onDestroy();
    }

    /**
     * true shows the WebView and hides llTopPhotoPopular and the offline layout; false reverses
     * all three.
     */
    public void setNetState(boolean netState) {
        if (llTopPhotoPopular != null) {
            llTopPhotoPopular.setVisibility(netState ? View.GONE : View.VISIBLE);
        }
        if (netState) {
            wvTwoLinkMQ.setVisibility(View.VISIBLE);
            rlTwoLinkNotWorkMQ.setVisibility(View.GONE);
        } else {
            wvTwoLinkMQ.setVisibility(View.GONE);
            rlTwoLinkNotWorkMQ.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化网络监听信息
     */
    private void initReceive() {
        mReceiver = new NetChangeReceiver();
        IntentFilter mFilter = new IntentFilter();
        // Listens for the system connectivity-change broadcast by its action string.
        mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, mFilter);
    }

    @Override
    protected void onRestart() {
        // Runs when the user comes back, for example from a TwoLink_myQuestion screen opened
        // above, and shows the starting page again instead of the page that was left.
        super.onRestart();

        // urlFirst is empty when the extra had no Title, so nothing reloads then.
        if(!TextUtils.isEmpty(urlFirst)){
            wvTwoLinkMQ.loadUrl(urlFirst);
        }
    }
}
