/*
 * Shows a title, text and image passed in as intent extras and opens the share popup over them
 * straight away. Picking a target shares the title and url through MyShareActivity.share and
 * dismisses the popup. Closing the popup closes this activity.
 */
package com.talteto.bigfarmer.activities;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.ImageLoaderUtils;
import com.talteto.bigfarmer.viewcomponent.SharePopuWindow;

/**
 * 分享网页内容（WebViewActivity 的 JS 接口 ShareWithContent 打开）
 */
public class MyShareDialogActivity extends BaseActivity implements SharePopuWindow.onItemClickListeners {

    private SharePopuWindow sharePopuWindow;
    private String title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_share_dialog);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        ((TextView) findViewById(R.id.tv_shareTitle)).setText(title);
        ((TextView) findViewById(R.id.tv_shareContent)).setText(getIntent().getStringExtra("content"));
        ImageLoaderUtils.displayNormalImg(getIntent().getStringExtra("ImageUrl"), (ImageView) findViewById(R.id.iv_shareImage));
        sharePopuWindow = new SharePopuWindow(this);
        sharePopuWindow.setClickListeners(this);
        //窗口显示后再弹出分享选项
        final TextView anchor = (TextView) findViewById(R.id.tv_shareTitle);
        // Deferred with post because during onCreate the anchor is not yet attached to a window,
        // and a popup shown against it at that point would fail.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                sharePopuWindow.showAsDropDown(anchor);
            }
        });
    }

    /** 1 朋友圈, 2 微信, 3 QQ, 4 QQ空间, 0 弹窗关闭 */
    @Override
    public void onclickOkPop(int i) {
        if (i != 0) {
            MyShareActivity.share(this, title, url);
            sharePopuWindow.dissmiss();
        } else {
            // A 0 means the popup was closed without a choice, so the activity ends with it.
            finish();
        }
    }
}
