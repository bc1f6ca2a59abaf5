package com.talteto.bigfarmer.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 网络或服务器出错时的提示
     */
    public static void showError(Context context) {
        show(context, "网络繁忙");
    }
}
