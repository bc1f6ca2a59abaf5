/*
 * Shows one demand the servicer is already working on, and lets the user either complete it with a
 * final price or give it up. onCreate reads the demand id from the launching Intent and builds a
 * Volley queue. It then wires the views and the back arrow, and calls doServerTask, which loads
 * the demand item and fills the views. The loaded IsBid flag decides which of the two action
 * buttons looks active. Each request posts a JSON body carrying the stored access token and the
 * demand id under DId, and Volley delivers every callback on the main thread, so the listeners
 * write to views directly.
 */
package com.talteto.bigfarmer.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.talteto.bigfarmer.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MActiveDetailActivity extends BaseActivity {

    /**
     * Both layouts are shown or hidden from flags in the loaded demand, not from anything the user
     * does here.
     */
    LinearLayout ruleLayout,couponLayout;
    TextView fName, mobile, date, service, crop, area, special, sName, sAddress, farmerName, demandNum, demandAddress, demandPrice, deadline, tool;
    EditText finalPrice;
    NetworkImageView fImg;
    ImageView  teleicon;
    Button btnOk,btnCancel;

    /**
     * One queue per activity, shared by the detail load, both submit requests and the portrait
     * ImageLoader.
     */
    RequestQueue queue;
    private LruImageCache cache;

    /**
     * The "0" default is overwritten in onCreate by the "id" extra, which is null when the
     * launcher did not supply it; the value is sent as DId in every request.
     */
    String id = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_active_detail);
        ((TextView) findViewById(R.id.top_bar_title)).setText("合作中的详情页");
        id = getIntent().getStringExtra("id");

        queue = Volley.newRequestQueue(this);
        cache = LruImageCache.instance();

        // initView must assign the view fields before any doServerTask callback writes into them.
        initView();
        initTopBar();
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
        finalPrice = (EditText) findViewById(R.id.final_price);
        tool = (TextView) findViewById(R.id.machine);
        fImg = (NetworkImageView) findViewById(R.id.f_img);

        btnOk = (Button) findViewById(R.id.complete);
        btnCancel = (Button) findViewById(R.id.cancel);

        // Both listeners read the id field at click time, so they send the value set in onCreate.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit(id, 0);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit(id, 1);
            }
        });


        teleicon = (ImageView) findViewById(R.id.teleicon);
        ruleLayout = (LinearLayout) findViewById(R.id.rule);
        couponLayout = (LinearLayout) findViewById(R.id.coupon);
    }


    // type 0 completes the demand, any other value gives it up
    private void doSubmit(String id, final int type) {

        // The empty check applies only to completion (type 0); it trims first, so "  " counts as
        // empty, while giving up goes ahead whatever the field holds.
        if (TextUtils.isEmpty(finalPrice.getText().toString().trim()) && type == 0) {
            ToastUtil.show(this,"输入价格不能为空");
        } else {
            // Disabling btnOk stops a second completion while the request is pending; every
            // failure path below turns it back on, and success closes the screen.
            btnOk.setEnabled(false);
            Map<String, String> params = new HashMap<String, String>();
            params.put("Access_Token", SpfUtil.getToken(this));
            params.put("DId", id);
            // The price is sent as typed, without trimming, for both request types; for example "
            // 120 " is posted as " 120 ".
            params.put("FinalPrice", finalPrice.getText().toString());
            String url;
            if (type == 0) {
                url = "https://api.farm-service.example/BFApi/DemandApi/CompleteDemand";
            } else {
                url = "https://api.farm-service.example/BFApi/DemandApi/GiveUpDemand";
            }
            // A non-null JSON body makes this JsonObjectRequest constructor send a POST.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url,
                    new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // optInt returns 0 when "code" is missing or not numeric, so such a
                            // response takes the success branch.
                            int code = response.optInt("code");
                            if (code == 0) {
                                // The same type flag that picked the URL also picks the analytics
                                // event.
                                if (type == 0) {
                                    MobclickAgent.onEvent(MActiveDetailActivity.this,EventID.WANCHENGGONGZUO);
                                }else{
                                    MobclickAgent.onEvent(MActiveDetailActivity.this,EventID.FANGQICIDAN);
                                }
                                Toast.makeText(MActiveDetailActivity.this, "成功", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                // The server's "msg" is shown; optString yields an empty string
                                // when it is absent.
                                Toast.makeText(MActiveDetailActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                                btnOk.setEnabled(true);
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(MActiveDetailActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                            btnOk.setEnabled(true);
                        }
                    });
            queue.add(jsonObjectRequest);
        }
    }

    /**
     * Loads the demand and copies its fields into the views; a failure only shows a toast, and the
     * views keep their layout defaults.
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
                            // isDigitsOnly picks the icon: "13800000000" gets the normal phone
                            // icon, while "+86 138…" gets the cannot-call icon; an empty string
                            // has no non-digit characters, so it also gets the normal icon.
                            if(!TextUtils.isDigitsOnly(mobile.getText())){
                                teleicon.setImageDrawable(getResources().getDrawable(R.drawable.telephonecannot));
                            }else{
                                teleicon.setImageDrawable(getResources().getDrawable(R.drawable.telephone));
                            }
                            date.setText(response.optString("StartTime")+"--"+response.optString("EndTime"));
                            service.setText(response.optString("ServiceTypeUnion"));
                            crop.setText(response.optString("CropsUnion"));
                            // A unit suffix is appended with no space; the grab screen adds a
                            // space before it.
                            area.setText(response.optString("ServiceArea")+"亩");
                            special.setText(response.optString("SpecialDemand"));
                            tool.setText(response.optString("MyTools"));
                            sName.setText(response.optString("ServicerName"));
                            sAddress.setText(response.optString("ServicerAddress"));
                            farmerName.setText(response.optString("FarmerName"));
                            demandNum.setText(response.optString("DemandNum"));
                            demandAddress.setText(response.optString("DemandAddress"));
                            demandPrice.setText(response.optString("FarmerWritePrice") + "元");
                            deadline.setText(response.optString("FinalTender"));

                            String url = response.optString("FarmerPortrait");
                            // A new ImageLoader is built for each response, but it shares the
                            // LruImageCache singleton, so cached portraits survive across screens.
                            ImageLoader imageLoader = new ImageLoader(queue, cache);
                            // The default image is set before the URL, so it shows while the
                            // portrait loads or when the URL is empty.
                            fImg.setDefaultImageResId(R.drawable.headicon_farmer);
                            fImg.setImageUrl(url, imageLoader);
                            // optString turns a numeric 1 into "1", so this check matches the flag
                            // whether the server sends it as a number or a string.
                            if ("1".equals(response.optString("IsUnionRule"))) {
                                ruleLayout.setVisibility(View.VISIBLE);
                            } else {
                                ruleLayout.setVisibility(View.GONE);
                            }
                            String couponid = response.optString("CouponId");
                            // optString returns the text "null" for a JSON null, hence the second
                            // check; the layout is only ever made visible here, never hidden.
                            if (!TextUtils.isEmpty(couponid)&&!couponid.equals("null") ) {
                                couponLayout.setVisibility(View.VISIBLE);
                            }
                            // IsBid "1" leaves completion active and greys out giving up; any
                            // other value does the reverse. setClickable(false) sticks only
                            // because it runs after initView's setOnClickListener, which makes the
                            // view clickable again.
                            if ("1".equals(response.optString("IsBid"))) {
                                btnOk.setBackgroundResource(R.drawable.bg_btn_green);
                                btnCancel.setBackgroundResource(R.drawable.bg_btn_grey);
                                btnCancel.setClickable(false);
                            } else {
                                btnOk.setBackgroundResource(R.drawable.bg_btn_grey);
                                btnOk.setClickable(false);
                                btnCancel.setBackgroundResource(R.drawable.bg_btn_green);
                            }
                        } else {
                            Toast.makeText(MActiveDetailActivity.this, "网络繁忙", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MActiveDetailActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    }
                });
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
