/*
 * Invitation screen whose share button opens a SharePopuWindow below it. Picking a target in the
 * popup sends the invitation through the system share sheet. The static share helper is also used
 * by MyShareDialogActivity.
 */
package com.talteto.bigfarmer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.Constants;
import com.talteto.bigfarmer.viewcomponent.SharePopuWindow;

/**
 * 邀请好友：分享 Constants.HTML_SHARE
 */
public class MyShareActivity extends BaseActivity implements SharePopuWindow.onItemClickListeners {

    private SharePopuWindow sharePopuWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_share);
        ((TextView) findViewById(R.id.top_bar_title)).setText("邀请好友");
        findViewById(R.id.top_bar_mine).setVisibility(View.GONE);
        ImageButton mIb_topback = (ImageButton) findViewById(R.id.top_bar_back);
        mIb_topback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sharePopuWindow = new SharePopuWindow(this);
        sharePopuWindow.setClickListeners(this);
        Button btnShare = (Button) findViewById(R.id.btn_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePopuWindow.showAsDropDown(v);
            }
        });
    }

    /** 1 朋友圈, 2 微信, 3 QQ, 4 QQ空间, 0 弹窗关闭 */
    @Override
    public void onclickOkPop(int i) {
        // Each non-zero choice goes through the same system chooser, so the target picked in the
        // popup does not change what is sent. A 0 does nothing.
        if (i != 0) {
            share(this, "邀请好友", Constants.HTML_SHARE);
            sharePopuWindow.dissmiss();
        }
    }

    /** 没有分享SDK，交给系统的分享（ACTION_SEND 文本：标题和链接） */
    public static void share(Activity activity, String title, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Example: the title "邀请好友" and url U give the text "邀请好友 U", while the subject carries
        // the title alone.
        intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
        // The chooser lets the user pick any installed app that accepts plain text.
        activity.startActivity(Intent.createChooser(intent, "分享到"));
    }
}
