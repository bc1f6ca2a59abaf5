/*
 * Hosts the plant-protection service screen, whose content comes from the layout; the code only
 * sets up the shared top bar with a title, a back button that finishes the activity and a hidden
 * mine button.
 */
package com.talteto.bigfarmer.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talteto.bigfarmer.R;

/**
 * 【植保服务】服务商抢单（布局中放置 GrabFragment）
 */
public class MerchantServiceActivity extends BaseActivity {


    TextView titleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_service);

        titleView = (TextView) findViewById(R.id.top_bar_title);
        titleView.setText("植保服务");

        // Has to run after setContentView, because the top bar buttons are looked up in the
        // inflated layout.
        initTopBar();
    }


    private void initTopBar(){
        ImageButton btnButton = (ImageButton) findViewById(R.id.top_bar_back);
        ImageButton btnMine = (ImageButton) findViewById(R.id.top_bar_mine);
        btnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnMine.setVisibility(View.GONE);
    }
}
