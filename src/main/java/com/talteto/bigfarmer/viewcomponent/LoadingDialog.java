/*
 * Full-screen themed dialog that shows the message given at construction in its layout's text
 * view.
 */
package com.talteto.bigfarmer.viewcomponent;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.talteto.bigfarmer.R;

/**
 * 加载中的提示框：进度圈和一行文字
 */
public class LoadingDialog extends Dialog {

	private String msg;

	public LoadingDialog(Context context, String msg) {
		super(context, R.style.Theme_Light_FullScreenDialogAct);
		this.msg = msg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The text is set only when onCreate runs on the first show, after the layout is inflated.
		setContentView(R.layout.dialog_loading);
		((TextView) findViewById(R.id.tv_dialogLoading_msg)).setText(msg);
	}
}
