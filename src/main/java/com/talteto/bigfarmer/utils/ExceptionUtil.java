package com.talteto.bigfarmer.utils;

import android.content.Context;
import android.util.Log;

public class ExceptionUtil {

    public static void handleException(Context context, Exception e) {
        Log.e("ExceptionUtil", String.valueOf(e.getMessage()), e);
    }
}
