/*
 * Shows the details of one demand order. onCreate reads the "id" and "DemandState" extras, binds
 * the views, wires the back button and posts a single JSON request carrying the stored access
 * token and that id. The Volley response listener fills each text view from the response, writing
 * a blank (or "未知" for the price) when a field is empty or the literal "null". It also loads the
 * farmer portrait through a cache-backed image loader and shows or hides the rule section. A 40004
 * code refreshes the token and resends the same request, and the activity's queue is stopped in
 * onDestroy.
 */
package com.talteto.bigfarmer.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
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
import com.talteto.bigfarmer.utils.UpdateToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FOverDetailActivity extends BaseActivity {

    TextView date;
    TextView service;
    TextView crop;
    TextView area;
    TextView special;
    TextView tool;
    TextView sName;
    TextView sAddress;

    TextView successnum;
    TextView allprice;
    TextView allnum;

    TextView sName2;
    TextView demandAddress;
    TextView demandNum;


    LinearLayout content;

    private LruImageCache cache;

    NetworkImageView fImg;
    TextView evaluate;
    TextView extra;
    LinearLayout ruleLayout;
    /**
     * Set from the "DemandState" extra in onCreate; initView calls equals on it, so callers must
     * supply that extra before this screen is created.
     */
    String state="";

    /**
     * Replaced by the "id" extra in onCreate and sent as "DId"; it is also captured by
     * doServerTask so a token retry resends the same id.
     */
    String id = "0";

    /**
     * One queue per activity, shared by the detail request and the portrait ImageLoader, and
     * stopped in onDestroy.
     */
    RequestQueue queue;//volley请求队列

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fover_detail);
        TextView title = (TextView) findViewById(R.id.top_bar_title);
        title.setText("需求单详情");
        id = getIntent().getStringExtra("id");
        state = getIntent().getStringExtra("DemandState");

        // The queue and cache must exist before doServerTask runs, because the response listener
        // builds its ImageLoader from both.
        queue = Volley.newRequestQueue(FOverDetailActivity.this);
        cache = LruImageCache.instance();
        // initView must run before doServerTask so the fields written by the response listener are
        // already bound, and after state is read because initView checks it.
        initView();
        initTopBar();
        doServerTask(id);

    }

    private void initView() {

        date = (TextView) findViewById(R.id.date);
        service = (TextView) findViewById(R.id.service);
        crop = (TextView) findViewById(R.id.crop);
        area = (TextView) findViewById(R.id.area);
        special = (TextView) findViewById(R.id.special);
        sName = (TextView) findViewById(R.id.name);
        sAddress = (TextView) findViewById(R.id.address);
        tool = (TextView) findViewById(R.id.machine);
        evaluate = (TextView) findViewById(R.id.evaluate);
        extra = (TextView) findViewById(R.id.extra);
        fImg = (NetworkImageView) findViewById(R.id.f_img);
        ruleLayout = (LinearLayout) findViewById(R.id.rule);
        content = (LinearLayout) findViewById(R.id.content);

        demandAddress =(TextView) findViewById(R.id.demandaddress);
        demandNum =(TextView) findViewById(R.id.demandnum);
        sName2 =(TextView) findViewById(R.id.company);
        allnum =(TextView) findViewById(R.id.allnum);
        successnum =(TextView) findViewById(R.id.success_num);
        allprice =(TextView) findViewById(R.id.price);
        // Cancelled or expired orders hide the whole content block; the request still runs and
        // fills the hidden views.
        if(state.equals("已取消")||state.equals("已过期")){
            content.setVisibility(View.GONE);
        }
    }
    /**
     * 获取需求单详情并显示
     */
    private void doServerTask(final String id) {
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("Access_Token", SpfUtil.getToken(FOverDetailActivity.this));
        dataMap.put("DId", id);//需求编号
        // Because a non-null JSONObject body is passed, Volley sends this as a POST with the map
        // serialized as the JSON body.
        JsonObjectRequest request = new JsonObjectRequest("https://api.farmservice.example/BFApi/DemandApi/DemandEdItem", new JSONObject(dataMap), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt yields 0 when "code" is absent or not numeric, so such a response takes
                // the success branch.
                int code = response.optInt("code");
                if (code == 0) {

                    // The date is left blank only when both ends are empty or "null"; otherwise
                    // both values are joined with "--", even if one of them is empty.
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

                    // Unlike the other fields, a missing price shows "未知" instead of a blank, and
                    // a present price gets the " 元" suffix, e.g. "120" becomes "120 元".
                    if (isNullStr(response.optString("FinalPrice"))) {
                        allprice.setText("未知");
                    } else {
                        allprice.setText(response.optString("FinalPrice")+" 元");
                    }
                    if (isNullStr(response.optString("FarmerName"))) {
                        sName2.setText("");
                    } else {
                        sName2.setText(response.optString("FarmerName"));
                    }
                    if (isNullStr(response.optString("RobDemandCount"))) {
                        allnum.setText("");
                    } else {
                        allnum.setText(response.optString("RobDemandCount"));
                    }
                    if (isNullStr(response.optString("SuccessDemandCount"))) {
                        successnum.setText("");
                    } else {
                        successnum.setText(response.optString("SuccessDemandCount"));
                    }
                    if (isNullStr(response.optString("CropsUnion"))) {
                        crop.setText("");
                    } else {
                        crop.setText(response.optString("CropsUnion"));
                    }

                    if (isNullStr(response.optString("ServiceArea"))) {
                        area.setText("");
                    } else {
                        // The area gets an " 亩" suffix, e.g. "35" shows as "35 亩".
                        area.setText(response.optString("ServiceArea")+" 亩");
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
                    // Only the literal "null" is checked here; a missing key gives "" from
                    // optString, which also leaves the view blank.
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

                    // optString never returns null, so an absent portrait yields "" and only the
                    // default head icon is shown.
                    String url = response.optString("FarmerPortrait");

                    if (fImg != null) {
                        fImg.setDefaultImageResId(R.drawable.headicon_farmer);
                        // Only values containing "http" are loaded; empty or relative paths keep
                        // the default resource set just above.
                        if (url != null && url.contains("http")) {
                            // A new loader is built per response, but it shares the activity queue
                            // and the singleton LRU cache, so repeated loads can hit the cache.
                            ImageLoader imageLoader = new ImageLoader(queue, cache);
                            fImg.setImageUrl(url, imageLoader);
                        }
                    }

                    // Only the exact string "1" shows the rule section; any other value, including
                    // a missing key, hides it.
                    if ("1".equals(response.optString("IsUnionRule"))) {
                        ruleLayout.setVisibility(View.VISIBLE);
                    } else {
                        ruleLayout.setVisibility(View.GONE);
                    }

                } else if (code == 40004){
                    // Each 40004 reply triggers another token update followed by an immediate
                    // resend with the same id, so repeated 40004 replies keep repeating this
                    // cycle.
                    UpdateToken.updateTokenOnStart(FOverDetailActivity.this,"MOverDetailActivity");
                    doServerTask(id);
                }else {
                    Toast.makeText(FOverDetailActivity.this, "网络繁忙", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures, timeouts and unparsable bodies all end here with the same
                // toast; the views keep their layout defaults.
                Toast.makeText(FOverDetailActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
            }
        });
        //向请求队列中添加请求
        queue.add(request);

    }

    private void initTopBar() {
        ImageButton btnButton = (ImageButton) findViewById(R.id.top_bar_back);
        ImageButton button = (ImageButton) findViewById(R.id.top_bar_mine);
        btnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FOverDetailActivity.this.finish();
            }
        });
    }

    //判断是否为空
    private boolean isNullStr(String str){
        // The literal "null" is treated as empty because optString renders a JSON null as "null";
        // str must not be null, which holds for optString results.
        return str.equals("null") || TextUtils.isEmpty(str);
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatcher threads, so pending requests are no longer
        // processed once the screen is destroyed.
        queue.stop();//停止本页的请求队列线程
        super.onDestroy();
    }

}
