/*
 * Shows a dialog with a title and a single back button whose text can be replaced. Pressing the
 * button dismisses the dialog and then notifies the optional confirm listener. show sizes the
 * window to nine tenths of the screen width.
 */
package com.talteto.bigfarmer.viewcomponent;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;

/**
 * 只有一个按钮的dialog
 */
public class SelectionSingleDialog extends BaseDialog {

    private Context context;
    private TextView tvDialogSelectionSingleTitle;
    private String title;
    private TextView tvDialogSelectionSingleBack;
    private String backText;

    /**
     * title and backText are applied in onCreate; a null or empty value keeps the text from the
     * layout.
     */
    public SelectionSingleDialog(Context context, String title, String backText) {
        super(context, R.style.Theme_Light_FullScreenDialogAct);
        this.context = context;
        this.title = title;
        this.backText = backText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_selection_single);
        try {
            // 初始化控件
            setViews();
            setListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setViews() {
        tvDialogSelectionSingleTitle = (TextView) findViewById(R.id.tv_dialogSelection_singleTitle);
        tvDialogSelectionSingleBack = (TextView) findViewById(R.id.tv_singleDialogBack);
        if (!TextUtils.isEmpty(title)) {
            tvDialogSelectionSingleTitle.setText(title);
        }
        if (!TextUtils.isEmpty(backText)) {
            tvDialogSelectionSingleBack.setText(backText);
        }
    }

    private void setListener() {
        tvDialogSelectionSingleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOnConfirmListener != null) {
                    // Called with null because this dialog has no input to return; the listener
                    // runs after dismiss has been requested.
                    mOnConfirmListener.onConfirm(null);
                }
            }
        });
    }

    private OnConfirmListener mOnConfirmListener;

    /**
     * May be set before or after show, since the listener is read only when the button is clicked.
     */
    public void setmOnConfirmListener(OnConfirmListener mOnConfirmListener) {
        this.mOnConfirmListener = mOnConfirmListener;
    }

    @Override
    public void show() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        super.show();
        // Applied once the window is shown. On a display 1080 pixels wide the dialog is 1080 * 9 /
        // 10 = 972 pixels wide, and its height wraps the content.
        getWindow().setLayout(size.x * 9 / 10, LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
