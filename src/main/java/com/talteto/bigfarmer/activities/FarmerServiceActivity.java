/*
 * Shows the plant-protection service screen: it loads the layout, sets the top-bar title, and
 * wires the bar's back button to close the screen and its mine button to open FarmerMineActivity.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talteto.bigfarmer.R;

/**
 * 【植保服务】
 */
public class FarmerServiceActivity extends BaseActivity {


    TextView titleView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farmer_service);

        titleView = (TextView) findViewById(R.id.top_bar_title);
        titleView.setText("植保服务");

        // Must run after setContentView, because it looks up the top-bar buttons in
        // activity_farmer_service; if either id is missing, findViewById returns null and setting
        // its listener throws.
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
        btnMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FarmerServiceActivity.this,FarmerMineActivity.class);
                startActivity(intent);
            }
        });
    }
}
