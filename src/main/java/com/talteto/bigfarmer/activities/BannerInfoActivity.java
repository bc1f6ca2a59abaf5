/*
 * Displays the web page of an advertisement passed in the launching Intent under the extra key
 * MainActivity. setView binds the views, reads that AdvertisementList and configures the WebView
 * with network images blocked. setListener depends on the data and settings from setView: it loads
 * the advertisement URL and attaches the clients. The WebViewClient shows the progress bar while a
 * page loads and unblocks images when loading finishes. The WebChromeClient copies each page title
 * into the top bar. Both the hardware back key and the top-bar back button step back through
 * WebView history before leaving the activity.
 */
package com.talteto.bigfarmer.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.model.AdvertisementList;
import com.talteto.bigfarmer.utils.ToastUtil;

public class BannerInfoActivity extends BaseActivity {

	private WebView mBannerInfo;
	private ProgressBar mBnnerLoading;
	private ImageButton mBack,mTitleRight;
	private TextView title;
	private WebSettings webSettings;
	private AdvertisementList data;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner_info);
		setView();
		setListener();
	}

	private void setListener() {
		
		mBannerInfo.loadUrl(data.getUrl());
		mBannerInfo.setWebViewClient(new WebViewClient(){
			  @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Calling super keeps the default behaviour, so links open inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
          }
		    @Override
			public void onPageFinished(WebView view, String url) {
		    super.onPageFinished(view, url);
		    // Images blocked in setView are released here, so text renders first and pictures load
		    // after the page finishes.
		    webSettings.setBlockNetworkImage(false);
		    mBnnerLoading.setVisibility(View.GONE);
         }
		    	@Override
		    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    		mBnnerLoading.setVisibility(View.VISIBLE);
		    		super.onPageStarted(view, url, favicon);
		    	}
				// This callback also reports failed subresources such as images, so one failed
				// resource hides the progress bar and shows the network toast.
				@Override
				public void onReceivedError(WebView view,
						WebResourceRequest request, WebResourceError error) {
					mBnnerLoading.setVisibility(View.GONE);
					ToastUtil.show(BannerInfoActivity.this, "加载失败，请检查网络环境");
					super.onReceivedError(view, request, error);
				}
          });
			mBannerInfo.setWebChromeClient(new WebChromeClient(){  
			        @Override  
			         public void onReceivedTitle(WebView view, final String _title) {  
			             super.onReceivedTitle(view, _title);  
			             // The top bar shows each page's own title, which replaces any title set
			             // earlier.
			             title.setText(_title);  
			          }  
		   });  
				
		mBannerInfo.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Consumes only a back key-down while history exists and returns true so the activity
			// is not closed as well. Otherwise it returns false, and the system handles back
			// normally.
			boolean isCon = false;
				
				//点击的是返回键
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && mBannerInfo.canGoBack()){
					  mBannerInfo.goBack();
					isCon = true;
				}
				return isCon;
			}
		});
		//返回键
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  // Same rule as the hardware back key: go back in page history when possible,
				  // otherwise close the activity.
				  if(mBannerInfo.canGoBack( )){
					  mBannerInfo.goBack( );
				  }else{
					  finish();
				  }
			}
		});
		// The top bar's right-hand button is hidden on this screen.
		mTitleRight.setVisibility(View.GONE);
	}
	
	private void setView() {
		title = (TextView) findViewById(R.id.top_bar_title);
		data = (AdvertisementList) getIntent().getSerializableExtra("MainActivity");
		mBannerInfo = (WebView) findViewById(R.id.wv_bannerInfo);
		mBnnerLoading = (ProgressBar) findViewById(R.id.pb_bannerLoading);
		mBack = (ImageButton) findViewById(R.id.top_bar_back);
		mTitleRight = (ImageButton) findViewById(R.id.top_bar_mine);
		// JavaScript, wide viewport and zoom controls are enabled before loading, because
		// setListener loads the URL after setView returns.
		webSettings = mBannerInfo.getSettings();
	    webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
	    webSettings.setBuiltInZoomControls(true);
	    webSettings.setSupportZoom(true);
	    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    // 页面加载完成前先不加载网络图片
	    webSettings.setBlockNetworkImage(true);
		mBannerInfo.requestFocus();
	}

}
