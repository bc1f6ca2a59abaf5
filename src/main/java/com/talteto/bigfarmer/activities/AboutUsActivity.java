/*
 * Shows the about page in a WebView and swaps it for an offline placeholder layout when the
 * connection drops or loading fails. onCreate binds the views and starts loading, then registers a
 * connectivity broadcast receiver and subscribes to EventBus; onDestroy releases both. NetEvent
 * objects posted on the bus arrive in onEventMainThread on the UI thread. They drive setNetState,
 * which toggles the WebView, the placeholder and a top banner together. Any exception during setup
 * goes to ExceptionUtil instead of crashing the activity.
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

/**关于我们*/
public class AboutUsActivity extends BaseActivity {
	
	private AboutUsActivity context;
	private ImageButton mIb_topmine;
	private ImageButton mIb_topback;
	private TextView mTv_title;
	private WebSettings webSettings;
	private WebView wvAboutUs;
	private RelativeLayout rlAboutUs;
	private NetChangeReceiver mReceiver;

	private LinearLayout llTopPhotoPopular;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("oncreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		// Views are bound before the receiver and EventBus registration, so a later network event
		// finds wvAboutUs and rlAboutUs already set.
		try {
		context = this;
		setData();
		initReceive();
		EventBus.getDefault().register(this);
		} catch (Exception e) {
			ExceptionUtil.handleException(context, e);
		}
	}
	private void setData() {
		llTopPhotoPopular=(LinearLayout) findViewById(R.id.ll_topPhotoPopular);
		
		mTv_title = (TextView) findViewById(R.id.top_bar_title);
		mTv_title.setText("关于我们");

		mIb_topmine = (ImageButton) findViewById(R.id.top_bar_mine);
		mIb_topmine.setVisibility(View.GONE);
		
		mIb_topback = (ImageButton) findViewById(R.id.top_bar_back);

		rlAboutUs = (RelativeLayout) findViewById(R.id.rl_aboutUs);
		wvAboutUs = (WebView) findViewById(R.id.wv_aboutUs);

		String url = "https://api.company.example/AboutUs/Index";

		wvAboutUs.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webSettings = wvAboutUs.getSettings();

		/* 设置首选项 */
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setLoadWithOverviewMode(true);// 全屏显示
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		wvAboutUs.requestFocus();
		wvAboutUs.loadUrl(url);

		// On a load error the WebView is hidden and the placeholder shown, the same state
		// setNetState uses when there is no connection.
		wvAboutUs.setWebViewClient(new WebViewClient(){
			 @Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				 wvAboutUs.setVisibility(View.GONE);
				 rlAboutUs.setVisibility(View.VISIBLE);
			}
		});
		
		mIb_topback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.finish();
			}
		});
	}
	
	private void initReceive() {
		mReceiver = new NetChangeReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
	}
	@Override
	protected void onDestroy() {
		// Releases the receiver and the EventBus subscription taken in onCreate, so the destroyed
		// activity no longer gets network events.
		unregisterReceiver(mReceiver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	/**
	 * EventBus finds this method by its name and calls it on the main thread, which is why it may
	 * change views directly.
	 */
	public void onEventMainThread(NetEvent event) {
		boolean netState = event.isNet();
		setNetState(netState);
	}
	public void setNetState(boolean netState) {
		// The banner is shown only while offline; the null check covers a layout that has no
		// ll_topPhotoPopular view.
		if (llTopPhotoPopular!=null) {
			llTopPhotoPopular.setVisibility(netState?View.GONE:View.VISIBLE);
		}
		// Online shows the page and hides the placeholder; offline does the reverse, so exactly
		// one of the two is visible.
		if (netState) {
			wvAboutUs.setVisibility(View.VISIBLE);
			rlAboutUs.setVisibility( View.GONE);
		}else {
			wvAboutUs.setVisibility(View.GONE);
			rlAboutUs.setVisibility( View.VISIBLE);
		}
	}

}
