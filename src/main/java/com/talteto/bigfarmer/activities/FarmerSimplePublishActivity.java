/*
 * Lets a farmer publish a demand as one free-text description. Tapping publish first shows a
 * yes/no dialog that recommends the full form, and only "是" sends the text with the stored access
 * token as a JSON request. The response code then decides between closing with a success toast,
 * refreshing the token, or a busy toast. The detail button replaces this screen with
 * FarmerPublishActivity, and the top-bar back button simply closes it.
 */
package com.talteto.bigfarmer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 极简发布
 */
public class FarmerSimplePublishActivity extends BaseActivity {

    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farmer_simple_publish);

        titleView = (TextView) findViewById(R.id.top_bar_title);
        titleView.setText("发布需求");
        initTopBar();

        // Declared final so the nested dialog listener can read the text; it is read when "是" is
        // tapped, not when publish is pressed.
        final EditText edit = (EditText) findViewById(R.id.edit);
        Button btnPublish = (Button) findViewById(R.id.btn_publish);
        Button btnDetail = (Button) findViewById(R.id.btn_detail);

        assert btnPublish != null;
        btnPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(FarmerSimplePublishActivity.this);
                alertDialog.setMessage("直接描述将简单描述需求并发布，完整需求单可得到更多服务商为您抢单提供支持，" +
                        "同时还有更优惠的价格和更优质的服务,\n直接提交请按“是”，取消请按“否”");
                // The empty handler lets the dialog close itself, so nothing is sent.
                alertDialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        //发布
                        RequestQueue queue = Volley.newRequestQueue(FarmerSimplePublishActivity.this);
                        // The description goes out as typed, with no empty check, so an empty
                        // field still posts an empty Describe. The token is read from SpfUtil at
                        // the moment of the tap.
                        final Map<String, String> params = new HashMap<>();
                        params.put("Access_Token", SpfUtil.getToken(FarmerSimplePublishActivity.this));
                        params.put("Describe", edit.getText().toString());

                        // Because the JSONObject is non-null, Volley sends this as a POST whose
                        // JSON body holds the two map entries. A new queue is built for each
                        // confirmed tap.
                        JsonObjectRequest request = new JsonObjectRequest("https://api.farm-service.example/BFApi/DemandApi/FastSubmitDemand", new JSONObject(params), new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // optInt yields 0 when code is absent or not numeric, and 0 takes
                                // the success branch.
                                int code = response.optInt("code");
                                if (code == 0) {
                                    // The quick-demand analytics event is recorded only for code
                                    // 0, just before the screen closes.
                                    MobclickAgent.onEvent(FarmerSimplePublishActivity.this, EventID.KUAISUXUQIUDAN);
                                    Toast.makeText(FarmerSimplePublishActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else if (code == 40004) {
                                    // Code 40004 starts a token refresh tagged with this class
                                    // name. Nothing is resent here and the screen stays open.
                                    UpdateToken.updateTokenOnStart(FarmerSimplePublishActivity.this, "FarmerSimplePublishActivity");
                                } else {
                                    Toast.makeText(FarmerSimplePublishActivity.this, "网络繁忙", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Transport or HTTP failures end here, and the screen stays open
                                // so the user can tap publish again.
                                Toast.makeText(FarmerSimplePublishActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                            }
                        });
                        queue.add(request);
                    }
                });
                alertDialog.show();
            }
        });

        assert btnDetail != null;
        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling finish() after launching means that backing out of the full form skips
                // this screen.
                Intent intent = new Intent(FarmerSimplePublishActivity.this, FarmerPublishActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void initTopBar() {
        ImageButton btnButton = (ImageButton) findViewById(R.id.top_bar_back);
        btnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
