package com.talteto.bigfarmer.utils;

import android.app.Activity;
import android.app.Application;

import com.talteto.bigfarmer.photo.PublicWay;

import java.util.ArrayList;

public class BaseApplication extends Application {

    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * 关闭所有打开的activity
     */
    public void exit() {
        for (Activity activity : new ArrayList<Activity>(PublicWay.activityList)) {
            activity.finish();
        }
    }
}
