/*
 * Collects feedback text and, after checking for a network connection and non-blank input,
 * simulates a submission. A loading dialog shows for two seconds through a main-thread Handler,
 * and then a single-button thank-you dialog appears whose confirm closes the screen. The typed
 * text is not sent anywhere by this class.
 */
package com.talteto.bigfarmer.activities;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.NetworkUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.LoadingDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton ibBack, ivMine;
    private Button btnSubmitFeedBack;
    private EditText etFeedBack;
    private LoadingDialog loadingDialog;
    /**
     * Created along with the activity on the main thread, so the delayed runnable runs on the UI
     * thread and may touch dialogs.
     */
    private Handler handler=new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setView();
        setListener();
    }

    /**
     * Only the back and submit buttons use this activity as their listener, and onClick dispatches
     * on their ids.
     */
    private void setListener() {
        ibBack.setOnClickListener(this);
        btnSubmitFeedBack.setOnClickListener(this);
    }

    private void setView() {
        ibBack = (ImageButton) findViewById(R.id.top_bar_back);
        ivMine = (ImageButton) findViewById(R.id.top_bar_mine);
        ((TextView) findViewById(R.id.top_bar_title)).setText("意见反馈");
        ivMine.setVisibility(View.GONE);
        btnSubmitFeedBack = (Button) findViewById(R.id.btn_submit_feedBack);
        etFeedBack = (EditText) findViewById(R.id.et_feedBack);
        loadingDialog=new LoadingDialog(this,"正在提交...");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_bar_back:
                finish();
                break;

            case R.id.btn_submit_feedBack:
                // The text is trimmed, so input made only of spaces counts as empty.
                String feedBack=etFeedBack.getText().toString().trim();

                // The network check comes first, so with no connection the empty-text hint is
                // never shown.
                if (! NetworkUtil.isNetworkConnected(this)){
                    ToastUtil.show(this,"请检查您的网络");
                }else {
                    if (TextUtils.isEmpty(feedBack)){
                        ToastUtil.show(this,"请填写您的意见");
                    }else {
                        /**
                         * 仅显示加载框，两秒后提示提交完成
                         */
                        loadingDialog.show();
                        // After 2000 ms the loading dialog is dismissed and the thank-you dialog
                        // follows. No request is made in between.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog.isShowing() || loadingDialog!=null){
                                    loadingDialog.dismiss();
                                }
                                if (!isFinishing()) showDialogToView();// 页面已关闭则不再弹框
                            }
                        },2000);
                    }
                }
                break;
        }
    }

    /**
     *显示信息提交之后的单键dialog
     */
    private void showDialogToView() {
        // Confirm both dismisses the dialog and closes the screen. The listener is attached right
        // after show(), before any tap can reach it.
        final SelectionSingleDialog singleDialog=new SelectionSingleDialog(this,"感谢您的建议！","返回");
        singleDialog.show();
        singleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String result) {
                singleDialog.dismiss();
                finish();
            }
        });
    }
}
