/*
 * Holds app-wide mutable statics: the photo pick limit and a shared list of activities.
 */
package com.talteto.bigfarmer.photo;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class PublicWay {
	//默认图片选择的张数为9张
	public static int num = 9;
	
	public static List<Activity> activityList  = new ArrayList<Activity>();
	
}
