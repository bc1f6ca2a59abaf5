/*
 * Application subclass that stores itself as a process-wide singleton and initializes the Baidu
 * map SDK, Umeng analytics and JPush in onCreate, before any activity runs.
 */
package com.talteto.bigfarmer;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.umeng.analytics.MobclickAgent;

public class BigFarmerApplication extends com.talteto.bigfarmer.utils.BaseApplication {

	private final static String TAG = "BigFarmerApplication";

	private static BigFarmerApplication mApplecation;

	/**
	 * Returns the instance assigned in onCreate, so it is null until the Application has been
	 * created.
	 */
	public static BigFarmerApplication getInstance() {
		return mApplecation;
	}

	private Context mContext;

	public BigFarmerApplication() {
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplecation = this;
		mContext = this.getApplicationContext();
		// 在使用SDK各组间之前初始化context信息，传入ApplicationContext
		SDKInitializer.initialize(getApplicationContext());
		// Umeng analytics uses the normal scenario type, with debug logging turned off.
		MobclickAgent.setScenarioType(getApplicationContext(),
				MobclickAgent.EScenarioType.E_UM_NORMAL);
		MobclickAgent.setDebugMode(false);
		
		JPushInterface.setDebugMode(false); 	// 关闭调试日志
		JPushInterface.init(this);     		// 初始化 JPush

	}

}
