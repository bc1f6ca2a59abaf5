package com.talteto.bigfarmer.photo;

import android.content.Context;

/**
 * Keeps the application context for the photo helpers.
 */
public class Res {
	private static Context context;

	public static void init(Context c) {
		context = c.getApplicationContext();
	}
}
