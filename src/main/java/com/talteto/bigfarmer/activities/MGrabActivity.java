/*
 * Shows an open demand and lets the servicer bid on it with their own price, optionally agreeing
 * to the rule through a checkbox. onCreate reads the demand id from the Intent, wires the top bar
 * and views, and calls doServerTask, which loads the demand item and fills the views. doSubmit
 * posts the bid with the price and the checkbox state, which is kept in isRule. While a bid is in
 * flight the button is greyed and disabled, and every outcome except success restores it. A
 * success logs an analytics event and closes the screen, and code 40004 triggers a token refresh
 * and a reload.
 */
package com.talteto.bigfarmer.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.LruImageCache;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MGrabActivity extends BaseActivity {

    TextView fName, mobile, date, service, crop, area, special, sName, sAddress, farmerName, demandNum, demandAddress, demandPrice, deadline, tool;
    EditText finalPrice;
    NetworkImageView fImg;
    Button btnOk;
    CheckBox cbRule;
    /**
     * The coupon block is shown or hidden from the loaded CouponId.
     */
    LinearLayout coupon;
    RequestQueue queue;
    private LruImageCache cache;

    /**
     * The default "0" is replaced in onCreate by the "id" extra, which is null if the extra is
     * missing.
     */
    String id = "0";

    /**
     * Holds 1 or 0 to mirror the checkbox; the listener updates it and doSubmit reads it, and it
     * stays 0 until the checkbox first changes state.
     */
    private int isRule = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mgrab);
        ((TextView) findViewById(R.id.top_bar_title)).setText("抢单详情");
        id = getIntent().getStringExtra("id");
        initTopBar();

        queue = Volley.newRequestQueue(this);
        cache = LruImageCache.instance();

        initView();
        // The load is asynchronous; initView has already assigned the fields its callback fills.
        doServerTask(id);
    }


    private void initView() {
        fName = (TextView) findViewById(R.id.f_name);
        mobile = (TextView) findViewById(R.id.phone);
        date = (TextView) findViewById(R.id.date);
        service = (TextView) findViewById(R.id.service);
        crop = (TextView) findViewById(R.id.crop);
        area = (TextView) findViewById(R.id.area);
        special = (TextView) findViewById(R.id.special);
        sName = (TextView) findViewById(R.id.name);
        sAddress = (TextView) findViewById(R.id.address);
        farmerName = (TextView) findViewById(R.id.farmername);
        demandNum = (TextView) findViewById(R.id.demandnum);
        demandAddress = (TextView) findViewById(R.id.demandaddress);
        demandPrice = (TextView) findViewById(R.id.demandprice);
        deadline = (TextView) findViewById(R.id.deadline);
        coupon = (LinearLayout) findViewById(R.id.coupon);
        finalPrice = (EditText) findViewById(R.id.final_price);
        tool = (TextView) findViewById(R.id.machine);
        fImg = (NetworkImageView) findViewById(R.id.f_img);

        btnOk = (Button) findViewById(R.id.btn_submit);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit(id);
            }
        });

        cbRule = (CheckBox) findViewById(R.id.cb_rule);
        // Only state changes reach this listener, so the initial checked state from the layout
        // never updates isRule.
        cbRule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    isRule = 1;
                } else {
                    isRule = 0;
                }
            }
        });
    }

    private void doSubmit(String id) {
        // The button is greyed and disabled before validation, so the empty-price branch must
        // restore both itself.
        btnOk.setBackgroundResource(R.drawable.bg_btn_grey);
        btnOk.setEnabled(false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("Access_Token", SpfUtil.getToken(this));
        params.put("DId", id);
        // For example, a ticked box sends "1" and an unticked one sends "0".
        params.put("IsUnionRule", String.valueOf(isRule));
        params.put("ServiceWritePrice", finalPrice.getText().toString());
        // The check does not trim, so a price of only spaces is posted.
        if (TextUtils.isEmpty(finalPrice.getText().toString())) {
            Toast.makeText(this, "请输入价格", Toast.LENGTH_SHORT).show();
            btnOk.setBackgroundResource(R.drawable.bg_btn_green);
            btnOk.setEnabled(true);
        } else {
            // A non-null body makes this a POST; this request keeps Volley's default retry policy,
            // unlike the load below.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.farm-service.example/BFApi/DemandApi/RodDemand",
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            int code = response.optInt("code");
                            // optInt gives 0 for a missing or non-numeric "code", so such a
                            // response counts as success.
                            if (code == 0) {
                                MobclickAgent.onEvent(MGrabActivity.this,EventID.QIANGDANQUEREN);

                                Toast.makeText(MGrabActivity.this, "成功", Toast.LENGTH_LONG).show();
                                finish();
                            } else if (code == 40004) {
                                // token expired: refresh it, reload the demand and let the user send again
                                UpdateToken.updateTokenOnStart(MGrabActivity.this, "MGrabActivity");
                                // This captures doSubmit's id parameter, so the reload uses the
                                // same demand that was just bid on.
                                doServerTask(id);
                                btnOk.setBackgroundResource(R.drawable.bg_btn_green);
                                btnOk.setEnabled(true);
                            } else {
                                btnOk.setBackgroundResource(R.drawable.bg_btn_green);
                                btnOk.setEnabled(true);
                                Toast.makeText(MGrabActivity.this, "网络繁忙", Toast.LENGTH_SHORT).show();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            btnOk.setBackgroundResource(R.drawable.bg_btn_green);
                            btnOk.setEnabled(true);
                            Toast.makeText(MGrabActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    });
            queue.add(jsonObjectRequest);
        }
    }

    /**
     * Loads the demand and fills the views; a non-zero code shows the server's msg, and a
     * transport failure shows the Volley error message.
     */
    private void doServerTask(String id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Access_Token", SpfUtil.getToken(this));
        params.put("DId", id);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("https://api.farm-service.example/BFApi/DemandApi/LoadingRodDemandItem",
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        int code = response.optInt("code");
                        if (code == 0) {
                            fName.setText(response.optString("FarmerName"));
                            mobile.setText(response.optString("ContactPhone"));
                            date.setText(response.optString("StartTime") + "--" + response.optString("EndTime"));
                            service.setText(response.optString("ServiceTypeUnion"));
                            crop.setText(response.optString("CropsUnion"));
                            // A space separates the value from the unit suffix here, e.g. "30 "
                            // followed by the unit.
                            area.setText(response.optString("ServiceArea") + " 亩");
                            special.setText(response.optString("SpecialDemand"));
                            tool.setText(response.optString("MyTools"));
                            sName.setText(response.optString("ServicerName"));
                            sAddress.setText(response.optString("ServicerAddress"));
                            farmerName.setText(response.optString("FarmerName"));
                            demandNum.setText(response.optString("DemandNum"));
                            demandAddress.setText(response.optString("DemandAddress"));
                            demandPrice.setText(response.optString("FarmerWritePrice") + " 元");
                            deadline.setText(response.optString("FinalTender"));

                            String url = response.optString("FarmerPortrait");
                            ImageLoader imageLoader = new ImageLoader(queue, cache);
                            fImg.setDefaultImageResId(R.drawable.headicon_farmer);
                            // The default portrait is set before the URL, so it shows while the
                            // image loads or when no URL is given.
                            fImg.setImageUrl(url, imageLoader);

                            String couponid = response.optString("CouponId");
                            // A JSON null comes back from optString as the text "null", which
                            // counts as no coupon; unlike the detail screen, the block is hidden
                            // explicitly in that case.
                            if (!TextUtils.isEmpty(couponid) && !couponid.equals("null")) {
                                coupon.setVisibility(View.VISIBLE);
                            } else {
                                coupon.setVisibility(View.GONE);
                            }

                        } else {
                            Toast.makeText(MGrabActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MGrabActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
        // This sets a 50000 ms timeout, one retry and a backoff multiplier of 1.0: the retry's
        // timeout grows to 50000 + 50000 × 1.0 = 100000 ms, so a dead connection can take about
        // 150 s to reach the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 1, 1.0f));
        queue.add(jsonObjectRequest);
    }

    /**
     * The back arrow closes the screen without setting a result.
     */
    private void initTopBar() {
        ImageButton btnButton = (ImageButton) findViewById(R.id.top_bar_back);
        ImageButton myButton = (ImageButton) findViewById(R.id.top_bar_mine);
        btnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
