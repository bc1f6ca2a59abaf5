/*
 * Handles broadcasts from the JPush SDK and acts only when the user opens a notification. It then
 * reads the saved login flag and starts either the messages screen or the welcome screen in a new
 * task.
 */
package com.talteto.bigfarmer.jpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.jpush.android.api.JPushInterface;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.MessagesActivity;
import com.talteto.bigfarmer.activities.WelcomeActivity;
import com.talteto.bigfarmer.utils.SpfUtil;

public class MyJpushReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Bitmap myIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		// false is passed as the default, so a missing entry leads to the welcome screen.
		boolean isLogin = (boolean) SpfUtil.getValue(context, "LoginState", false);
		String MemberStatusCode = (String) SpfUtil.getValue(context, "StatusCode", "false");
		String MemberExpertTypeCode = (String) SpfUtil.getValue(context, "MemberExpertTypeCode", "");
		String action = intent.getAction();
		// getAction() must not be null here, since equals is called on it.
		if (action.equals(JPushInterface.ACTION_NOTIFICATION_OPENED)) {
			if (isLogin) {
				Intent it = new Intent(context, MessagesActivity.class);
				// A receiver's Context is not an Activity, and Android requires
				// FLAG_ACTIVITY_NEW_TASK to start an activity from such a context.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			} else {
				Intent it = new Intent(context, WelcomeActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			}
		}
	}

}
