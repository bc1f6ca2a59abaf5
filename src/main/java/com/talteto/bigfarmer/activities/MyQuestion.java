/*
 * Shows a server web page for the current user in a WebView, and swaps to a fallback layout when
 * the page fails to load or a NetEvent reports no network. onCreate inflates the layout, setData
 * wires the top bar and loads the page, initReceive registers a connectivity broadcast receiver,
 * and the activity registers itself on the default EventBus. onDestroy undoes the last two.
 * Subclasses change the screen by overwriting title and page in their constructor.
 */
package com.talteto.bigfarmer.activities;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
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
import com.talteto.bigfarmer.utils.Constants;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.NetChangeReceiver;
import com.talteto.bigfarmer.utils.NetEvent;
import com.talteto.bigfarmer.utils.SpfUtil;

import de.greenrobot.event.EventBus;

/**我的提问*/
public class MyQuestion extends BaseActivity {

	/** 标题与页面：我的关注（FarmerMyAttentionActivity）换成自己的 */
	protected String title = "我的提问";
	/**
	 * The base page address; setData appends the stored AppID to it when loading.
	 */
	protected String page = Constants.HTML_MYQUESTION;
	private MyQuestion context;
	private WebView wvMyQuestion;
	private RelativeLayout rlMyQuestion;
	private LinearLayout llTopPhotoPopular;
	private NetChangeReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_question);
		// An exception during setup goes to ExceptionUtil instead of crashing onCreate, and the
		// steps after it in this block are then skipped.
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
		llTopPhotoPopular = (LinearLayout) findViewById(R.id.ll_topPhotoPopular);
		((TextView) findViewById(R.id.top_bar_title)).setText(title);
		findViewById(R.id.top_bar_mine).setVisibility(View.GONE);
		rlMyQuestion = (RelativeLayout) findViewById(R.id.rl_myQuestion);
		wvMyQuestion = (WebView) findViewById(R.id.wv_myQuestion);

		// Defaults to an empty string when no AppID is stored, so the bare page address is loaded.
		String appId = (String) SpfUtil.getValue(this, "AppID", "");
		WebSettings webSettings = wvMyQuestion.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// LOAD_NO_CACHE makes each load fetch from the network instead of showing a cached copy.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvMyQuestion.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		wvMyQuestion.requestFocus();
		wvMyQuestion.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// On a load error the page is hidden and rlMyQuestion is shown in its place.
				wvMyQuestion.setVisibility(View.GONE);
				rlMyQuestion.setVisibility(View.VISIBLE);
			}
		});
		//返回上一个网页
		wvMyQuestion.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// While the WebView has history, Back moves one page back inside it and the key is
				// consumed. Returning false lets the activity handle Back as usual.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
						&& wvMyQuestion.canGoBack()) {
					wvMyQuestion.goBack();
					return true;
				}
				return false;
			}
		});
		wvMyQuestion.loadUrl(page + appId);

		ImageButton mIb_topback = (ImageButton) findViewById(R.id.top_bar_back);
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
		// The receiver gets a broadcast for each change in connectivity.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
	}

	@Override
	protected void onDestroy() {
		// Both registrations are undone here so that neither the system nor EventBus keeps calling
		// into the destroyed activity.
		unregisterReceiver(mReceiver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * EventBus calls this on the main thread for each posted NetEvent. When online, the WebView is
	 * shown and llTopPhotoPopular and rlMyQuestion are hidden; when offline it is the reverse.
	 * llTopPhotoPopular is null-checked because findViewById returns null if the layout has no
	 * such view.
	 */
	public void onEventMainThread(NetEvent event) {
		boolean netState = event.isNet();
		if (llTopPhotoPopular != null) {
			llTopPhotoPopular.setVisibility(netState ? View.GONE : View.VISIBLE);
		}
		wvMyQuestion.setVisibility(netState ? View.VISIBLE : View.GONE);
		rlMyQuestion.setVisibility(netState ? View.GONE : View.VISIBLE);
	}
}
