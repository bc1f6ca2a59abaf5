/*
 * Shows the registration user agreement in a WebView, and swaps between the page and an error
 * layout when loading fails or connectivity changes. onCreate calls setData to wire the views and
 * start the page load, then registers a NetChangeReceiver for connectivity broadcasts and
 * subscribes to EventBus. onDestroy undoes both registrations. NetEvent posts delivered by
 * EventBus on the main thread drive setNetState, which toggles the banner, the WebView and the
 * error layout, and reloads the page if the error layout was showing.
 */
package com.talteto.bigfarmer.activities;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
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

import de.greenrobot.event.EventBus;

public class RegisterAgreement extends BaseActivity{

	/**
	 * Holds the activity itself; the back listener and the exception handler use it.
	 */
	private RegisterAgreement context;  //上下文对象
    private LinearLayout llTopPhotoPopular;  //网络变更提示框
    private NetChangeReceiver mReceiver;  //广播接收器
	
	private ImageButton mBtn_topmine, ivBack;
    private TextView mTv_title;
    private RelativeLayout rlRegisterAgreeMent;  //网络连接错误提示
    private WebView wvRegisterAgreeMent;
	private WebSettings webSettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_registeragreement);
        try {
            context = this;  //获得上下文对象
            setData();  //设置数据
            initReceive();  //初始化广播接受者
            // Runs after setData so the views exist before any NetEvent reaches setNetState; if
            // setData throws, the catch skips both the receiver and the EventBus registration.
            EventBus.getDefault().register(this);  //注册EventBus
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }

	}
	
	private void setData(){
        llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);

		ivBack = (ImageButton) findViewById(R.id.top_bar_back);
		mBtn_topmine = (ImageButton) findViewById(R.id.top_bar_mine);
		mBtn_topmine.setVisibility(View.GONE);
		mTv_title = (TextView) findViewById(R.id.top_bar_title);
		mTv_title.setText("用户协议");;

        rlRegisterAgreeMent = (RelativeLayout) findViewById(R.id.rl_RegisterAgrssMent);
		wvRegisterAgreeMent = (WebView) findViewById(R.id.wv_registerAgreeMent);
		wvRegisterAgreeMent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webSettings = wvRegisterAgreeMent.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		String url = "https://api.farmapp.example/RegisterAgreement/Index";
		// Network images stay blocked while the page loads; onPageFinished lifts the block so they
		// are fetched once the page has finished.
		webSettings.setBlockNetworkImage(true);
		wvRegisterAgreeMent.loadUrl(url);
		wvRegisterAgreeMent.requestFocus();
		wvRegisterAgreeMent.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // 滚动条样式；
		wvRegisterAgreeMent.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				webSettings.setBlockNetworkImage(false);
			}
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // A load error hides the page and shows the error layout; setNetState later treats
                // that visible layout as the sign that a reload is needed.
                wvRegisterAgreeMent.setVisibility(View.GONE);
                rlRegisterAgreeMent.setVisibility(View.VISIBLE);
            }
        });
		ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.finish();
			}
		});

	}
    private void initReceive(){

        mReceiver = new NetChangeReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as
        // long as the activity.
        registerReceiver(mReceiver, mFilter);
    }
	@Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus of this package calls methods named onEventMainThread on the main thread for each
     * posted NetEvent, which keeps the view changes in setNetState on the UI thread.
     */
    public void onEventMainThread(NetEvent event) {
        //网络改变时的逻辑处理
        boolean isNet = event.isNet();
        setNetState(isNet);
    }
    public void setNetState(boolean netState) {

        // For example, netState true gives GONE and hides the banner, while false gives VISIBLE
        // and shows it.
        int visibleState = (netState == true)?View.GONE:View.VISIBLE;
        if (llTopPhotoPopular != null) {
            llTopPhotoPopular.setVisibility(visibleState);
        }
        if (netState){
            // Reloads only when the error layout is showing, after a failed load or an earlier
            // offline event; a page that loaded fine is not fetched again.
            if (rlRegisterAgreeMent.getVisibility() == View.VISIBLE) wvRegisterAgreeMent.reload();  //重新加载失败的页面
            wvRegisterAgreeMent.setVisibility(View.VISIBLE);
            rlRegisterAgreeMent.setVisibility(View.GONE);
        }else {
            wvRegisterAgreeMent.setVisibility(View.GONE);
            rlRegisterAgreeMent.setVisibility(View.VISIBLE);
        }

    }
}
