/*
 * Shows one demand order's details for a service provider, using the id passed in the launching
 * intent. onCreate binds the views, registers tokenReceiver and then calls doServerTask, whose
 * Volley callback fills every field from the JSON reply. A reply with code 40004 asks UpdateToken
 * for a new token. tokenReceiver, filtered on the same action registered in onCreate, then calls
 * doServerTask again with the current id. The receiver stays registered from onCreate until
 * onDestroy.
 */
package com.talteto.bigfarmer.activities;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.TokenResendReceiver;
import com.talteto.bigfarmer.utils.UpdateToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MOverDetailActivity extends BaseActivity {

    /**
     * Starts as "0" but onCreate overwrites it with the "id" extra before any request. The
     * receiver's lambda reads this field when it fires, not when it is built, so a resend uses the
     * id loaded in onCreate.
     */
    String id = "0";
    RequestQueue queue;
    NetworkImageView fImg;
    private LruImageCache cache;

    TextView fName;
    TextView mobile;
    TextView date;
    TextView service;
    TextView demandAddress;
    TextView demandNum;
    TextView crop;
    TextView area;
    TextView price;
    TextView special;
    TextView tool;
    ImageView iv_giveup;
    TextView finalPrice;
    TextView evaluate;
    TextView extra;
    TextView sName;
    TextView sAddress;
    TextView deadline;
    /**
     * Section that stays visible unless the reply's FinalPrice is the literal "null", in which
     * case the give-up image is shown instead.
     */
    LinearLayout ll_success;

    //新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("MOverDetailActivity", () -> doServerTask(id));

    /**
     * Order matters: the queue and the views must exist before doServerTask, because its callback
     * writes straight into the view fields and uses queue for the portrait.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mover_detail);
        TextView title = (TextView) findViewById(R.id.top_bar_title);
        title.setText("需求单详情");
        id = getIntent().getStringExtra("id");
        queue = Volley.newRequestQueue(this);
        // Paired with unregisterReceiver in onDestroy; the action string here must match what the
        // token refresh broadcasts for the resend to happen.
        registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
        cache = LruImageCache.instance();
        initView();
        initTopBar();
        doServerTask(id);
    }


    private void initView() {
        fName = (TextView) findViewById(R.id.fname);
        mobile = (TextView) findViewById(R.id.phone);
        date = (TextView) findViewById(R.id.date);
        service = (TextView) findViewById(R.id.service);
        crop = (TextView) findViewById(R.id.crop);
        area = (TextView) findViewById(R.id.area);
        special = (TextView) findViewById(R.id.special);
        sName = (TextView) findViewById(R.id.name);
        sAddress = (TextView) findViewById(R.id.address);
        price = (TextView) findViewById(R.id.demand_price);
        iv_giveup = (ImageView) findViewById(R.id.iv_giveup);
        finalPrice = (TextView) findViewById(R.id.final_price);
        tool = (TextView) findViewById(R.id.machine);
        evaluate = (TextView) findViewById(R.id.evaluate);
        extra = (TextView) findViewById(R.id.extra);
        fImg = (NetworkImageView) findViewById(R.id.f_img);
        deadline = (TextView) findViewById(R.id.deadline);
        demandAddress = (TextView) findViewById(R.id.demandaddress);
        demandNum = (TextView) findViewById(R.id.demandnum);
        ll_success = (LinearLayout) findViewById(R.id.ll_successdisplay);
    }

    /**
     * Posts the token and the demand id as a JSON body and renders the reply on the main thread
     * through the Volley listener; nothing is returned to the caller.
     */
    private void doServerTask(String id) {
        Map<String, String> params = new HashMap<String, String>();
        // The token is read on every call instead of being kept in a field, so a resend triggered
        // by tokenReceiver sends whatever token is stored by then.
        params.put("Access_Token", SpfUtil.getToken(this));
        params.put("DId", id);
        JsonObjectRequest request = new JsonObjectRequest(
                "https://api.farmservice.example/BFApi/DemandApi/DemandEdItem",
                new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optInt yields 0 when "code" is missing or not numeric, so such a reply
                        // takes the success branch.
                        int code = response.optInt("code");
                        if (code == 0) {
                            // Each text field follows the same rule: isNullStr covers both an
                            // absent key (optString gives "") and a JSON null (optString gives
                            // "null"), and either case shows an empty string.
                            if (isNullStr(response.optString("FarmerName"))) {
                                fName.setText("");
                            } else {
                                fName.setText(response.optString("FarmerName"));
                            }
                            if (isNullStr(response.optString("ContactPhone"))) {
                                mobile.setText("");
                            } else {
                                mobile.setText(response.optString("ContactPhone"));
                            }
                            // The range is cleared only when both ends are blank. Otherwise both
                            // strings are joined as returned, so StartTime "A" with a missing
                            // EndTime shows "A--".
                            if (isNullStr(response.optString("StartTime")) && isNullStr(response.optString("EndTime"))) {
                                date.setText("");
                            } else {
                                date.setText(response.optString("StartTime") + "--" + response.optString("EndTime"));
                            }
                            if (isNullStr(response.optString("ServiceTypeUnion"))) {
                                service.setText("");
                            } else {
                                service.setText(response.optString("ServiceTypeUnion"));
                            }
                            if (isNullStr(response.optString("DemandAddress"))) {
                                demandAddress.setText("");
                            } else {
                                demandAddress.setText(response.optString("DemandAddress"));
                            }
                            if (isNullStr(response.optString("DemandNum"))) {
                                demandNum.setText("");
                            } else {
                                demandNum.setText(response.optString("DemandNum"));
                            }
                            if (isNullStr(response.optString("CropsUnion"))) {
                                crop.setText("");
                            } else {
                                crop.setText(response.optString("CropsUnion"));
                            }
                            if (isNullStr(response.optString("ServiceArea"))) {
                                area.setText("");
                            } else {
                                // A unit is appended, e.g. ServiceArea "12" displays as "12 亩".
                                area.setText(response.optString("ServiceArea") + " 亩");
                            }
                            if (isNullStr(response.optString("FarmerWritePrice"))) {
                                // Unlike the other fields, a missing farmer price shows the
                                // placeholder "未知" rather than an empty string.
                                price.setText("未知");
                            } else {
                                price.setText(response.optString("FarmerWritePrice") + " 元");
                            }
                            if (isNullStr(response.optString("SpecialDemand"))) {
                                special.setText("");
                            } else {
                                special.setText(response.optString("SpecialDemand"));
                            }
                            if (isNullStr(response.optString("MyTools"))) {
                                tool.setText("");
                            } else {
                                tool.setText(response.optString("MyTools"));
                            }
                            if (isNullStr(response.optString("ServicerName"))) {
                                sName.setText("");
                            } else {
                                sName.setText(response.optString("ServicerName"));
                            }
                            if (isNullStr(response.optString("ServicerAddress"))) {
                                sAddress.setText("");
                            } else {
                                sAddress.setText(response.optString("ServicerAddress"));
                            }
                            // These four fields test only for the literal "null". An absent key
                            // gives "", takes the first branch and sets an empty text, and for
                            // FinalPrice it also leaves ll_success visible.
                            if (!response.optString("FinalPrice").equals("null")) {
                                finalPrice.setText(response.optString("FinalPrice"));
                            } else {
                                ll_success.setVisibility(View.GONE);
                                finalPrice.setText("");
                                iv_giveup.setVisibility(View.VISIBLE);
                            }
                            if (!response.optString("FinalTender").equals("null")) {
                                deadline.setText(response.optString("FinalTender"));
                            } else {
                                deadline.setText("");
                            }
                            if (!response.optString("Evaluate").equals("null")) {
                                evaluate.setText(response.optString("Evaluate"));
                            } else {
                                evaluate.setText("");
                            }
                            if (!response.optString("EvaluateRemark").equals("null")) {
                                extra.setText(response.optString("EvaluateRemark"));
                            } else {
                                extra.setText("");
                            }

                            String url = response.optString("FarmerPortrait");
                            // The default portrait is set before the URL check, so it shows
                            // whenever no usable URL comes back or while the image loads.
                            fImg.setDefaultImageResId(R.drawable.headicon_farmer);
                            // Only values containing "http" are treated as loadable URLs; an empty
                            // string or "null" keeps the default image.
                            if (url != null && url.contains("http")) {
                                // A new ImageLoader is built per reply, but all of them share the
                                // singleton LruImageCache, so cached bitmaps survive across
                                // activities.
                                ImageLoader loader = new ImageLoader(queue, cache);
                                fImg.setImageUrl(url, loader);
                            }
                        } else if (code == 40004) {
                            // No toast here. The view stays as it was until a new token arrives
                            // and tokenReceiver repeats the request.
                            UpdateToken.updateTokenOnStart(MOverDetailActivity.this, "MOverDetailActivity");
                        } else {
                            // Any other server code is treated as a busy server, while transport
                            // or parse failures reach the error listener below with a different
                            // message.
                            Toast.makeText(MOverDetailActivity.this, "网络繁忙", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MOverDetailActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    }
                }
        );
        queue.add(request);
    }

    private void initTopBar() {
        ImageButton btnButton = (ImageButton) findViewById(R.id.top_bar_back);
        ImageButton button = (ImageButton) findViewById(R.id.top_bar_mine);
        btnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * str must be non-null. Every caller passes an optString result, which is never null.
     */
    private boolean isNullStr(String str) {
        return str.equals("null") || TextUtils.isEmpty(str);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the receiver from firing doServerTask into a
        // finished activity's views.
        unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }
}
