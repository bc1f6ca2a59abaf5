package com.talteto.bigfarmer.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.talteto.bigfarmer.photo.PublicWay;

/**
 * Superclass of the app's activities. Each open activity is kept in PublicWay.activityList, so
 * that BaseApplication.exit() can close them.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PublicWay.activityList.add(this);
    }

    @Override
    protected void onDestroy() {
        PublicWay.activityList.remove(this);
        super.onDestroy();
    }
}
