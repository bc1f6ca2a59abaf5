/*
 * Shows two dialogs. The first is a login prompt: confirm starts the login screen and cancel
 * closes the dialog. The second is a notice that the account is disabled, which cannot be
 * dismissed. Its confirm clears the saved phone, sets isShowPlant to true, marks the user logged
 * out, starts the main screen and finishes the caller.
 */
package com.talteto.bigfarmer.utils;

import android.app.Activity;
import android.content.Context;

import com.talteto.bigfarmer.activities.LoginActivity;
import com.talteto.bigfarmer.activities.MainActivity;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;

public class DialogUtil {
	public static void showDialog(final Context context) {
		final SelectionDialog dialog = new SelectionDialog(context, "提示",
				"登录可以享受优质服务，是否现在登录？", "立即登录", "暂不登录");
		dialog.show();
		dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {

			@Override
			public void onConfirm(String confirm) {
				// Confirm starts login without dismissing this dialog; only the cancel handler
				// closes it.
				IntentStartUtil.startIntent(context, LoginActivity.class);
			}
		});
		dialog.setOnCancleListener(new BaseDialog.OnCancleListener() {

			@Override
			public void onCancle(String cancel) {
				dialog.cancel();
			}
		});
	}

	public static void showSingleDialog(final Context context) {
		SelectionSingleDialog dialog = new SelectionSingleDialog(context,
				"您的账号已被停用", "确定");
		dialog.show();
		// With both flags cleared, neither the back key nor an outside tap closes the dialog, so
		// confirm is the only way out.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {

			@Override
			public void onConfirm(String confirm) {
				SpfUtil.saveValue(context, "MobilePhone", "");
				SpfUtil.saveValue(context, "isShowPlant", true);
				SpfUtil.saveValue(context, "LoginState", false);
				// context must be an Activity, since it is cast and finished right after the main
				// screen starts.
				IntentStartUtil.startIntent(context, MainActivity.class);
				((Activity) context).finish();
			}
		});
	}
}
