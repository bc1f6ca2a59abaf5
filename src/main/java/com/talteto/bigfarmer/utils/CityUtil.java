/*
 * Stores a Context and calls initData, whose body is empty. getInstance is an instance method that
 * caches a new CityUtil in the field of the object it is called on.
 */
package com.talteto.bigfarmer.utils;

import android.content.Context;

public class CityUtil {
	
	private Context mContext;
	private CityUtil cityUtil;
	
	public CityUtil getInstance() {
		if (cityUtil == null) {
			synchronized (CityUtil.class) {
				if (cityUtil == null) {
					cityUtil = new CityUtil();
				}
			}
		}
		return cityUtil;
	}
	
	public void init(Context context) {
		this.mContext = context;
		initData(context);
	}

	private void initData(Context context) {
	}
}
