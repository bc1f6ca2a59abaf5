/*
 * Shows the guide layout, and its enter button records that the first launch is over and moves on
 * to MainActivity.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.SpfUtil;

/**
 * 第一次启动的向导页：点击进入后记下已不是第一次登录，进入主页面
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_guide_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored as the string "false" rather than as a boolean.
                SpfUtil.saveValue2(GuideActivity.this, "isFirstLogin", "false");
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                // Finishing takes the guide off the back stack, so Back from MainActivity does not
                // return here.
                finish();
            }
        });
    }
}
