/*
 * Shows one of the farmer's active demands together with the servicers who responded to it, and
 * lets the farmer cancel the demand. onCreate inflates a header holding the demand fields, adds it
 * to the ListView and registers the token receiver, then doServerTask posts to DemandIngItem. On
 * success, the reply fills the header and its RobDemandRecordList is parsed into items for a new
 * FDemandDetailAdapter. A 40004 reply starts a token refresh, after which the receiver reloads,
 * and the adapter's onDetails callback also reloads. The cancel button posts CancelDemand and
 * closes the screen on success.
 */
package com.talteto.bigfarmer.activities;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.Datas.FActiveDetailItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.FDemandDetailAdapter;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.TokenResendReceiver;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FActiveDetailActivity extends BaseActivity implements FDemandDetailAdapter.OnDetails {
    TextView tvDate;
    TextView tvService;
    TextView tvCrop;
    TextView tvArea;
    TextView tvPrice;
    TextView tvSpecial;
    TextView tvAddress;
    TextView tvNumber;
    TextView tvRespondnum;
    ListView list;
    ArrayList<FActiveDetailItem> items;
    FDemandDetailAdapter adapter;
    Button btnCancel;
    TextView tvRespondDetail;

    RequestQueue queue;

    //新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("FActiveDetailActivity", () -> doServerTask(getIntent().getStringExtra("id")));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factive_detail);
        // Final so the cancel listener can capture it; the reload paths read the intent again
        // instead.
        final String id = getIntent().getStringExtra("id");
        queue=Volley.newRequestQueue(this);
        // Registered before the first request so a refresh triggered by its 40004 reply is caught;
        // onDestroy unregisters it.
        registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
        TextView title = (TextView) findViewById(R.id.top_bar_title);
        title.setText("需求详情");

        // The header is inflated without a parent and added before any setAdapter call, which
        // older platform versions require. Its views are then found through the header view, not
        // the activity.
        View view = LayoutInflater.from(this).inflate(R.layout.header, null);
        list = (ListView) findViewById(R.id.f_detail_list);
        list.addHeaderView(view);
        tvDate = (TextView) view.findViewById(R.id.date);
        tvService = (TextView) view.findViewById(R.id.service);
        tvCrop = (TextView) view.findViewById(R.id.crop);
        tvArea = (TextView) view.findViewById(R.id.area);
        tvPrice = (TextView) view.findViewById(R.id.price);
        tvSpecial = (TextView) view.findViewById(R.id.special);
        tvDate = (TextView) view.findViewById(R.id.date);
        tvAddress = (TextView) view.findViewById(R.id.address);
        tvRespondnum = (TextView) view.findViewById(R.id.respondnum);
        tvNumber = (TextView) view.findViewById(R.id.number);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        tvRespondDetail=(TextView)view.findViewById(R.id.tv_responddetail);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit(id);
            }
        });

        initTopBar();
        doServerTask(id);
    }

    /**
     * Cancels the demand. Code 0 logs the QUXIAOXUQIUDAN event, shows a toast and finishes; any
     * other code shows the server's msg text.
     */
    private void doSubmit(String id){
        String url="https://api.farmservice.example/BFApi/DemandApi/CancelDemand";
        Map<String,String> map=new HashMap<>();
        map.put("Access_Token",SpfUtil.getToken(this));
        map.put("DId",id);
        JsonObjectRequest request=new JsonObjectRequest(url, new JSONObject(map), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int code=response.optInt("code");
                if(code==0){
                    MobclickAgent.onEvent(FActiveDetailActivity.this,EventID.QUXIAOXUQIUDAN);
                    Toast.makeText(FActiveDetailActivity.this,"成功",Toast.LENGTH_LONG).show();
                    finish();
                }else {
                    Toast.makeText(FActiveDetailActivity.this,response.optString("msg"),Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(FActiveDetailActivity.this,error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    /**
     * Asks for page 0 with 10 response records per page; no later page is requested anywhere here.
     */
    private void doServerTask(final String id){
        String url="https://api.farmservice.example/BFApi/DemandApi/DemandIngItem";
        Map<String,String> map=new HashMap<>();
        map.put("Access_Token", SpfUtil.getToken(this));
        map.put("DId", id);
        map.put("PageIndex", String.valueOf(0));
        map.put("PageSize", String.valueOf(10));
        JsonObjectRequest request=new JsonObjectRequest(url, new JSONObject(map), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int code=response.optInt("code");
                if(code==0){
                    // Unlike the evaluate screen, the fields here are shown as received. Only
                    // CropsUnion is checked for the text "null".
                    tvDate.setText(response.optString("StartTime")+"--"+response.optString("EndTime"));
                    tvService.setText(response.optString("ServiceTypeUnion"));
                    if(!response.optString("CropsUnion").equals("null"))
                        tvCrop.setText(response.optString("CropsUnion"));
                    else
                        tvCrop.setText("");

                    // The units are always appended, so a missing area shows just "亩".
                    tvArea.setText(response.optString("ServiceArea") + "亩");
                    tvPrice.setText(response.optString("FarmerWritePrice")+"元");
                    tvSpecial.setText(response.optString("SpecialDemand"));

                    // When IsCooperation is "1", the cancel button is disabled and greyed out; any
                    // other value enables it and makes it green.
                    String isShowCancelBnt=response.optString("IsCooperation");

                    tvAddress.setText(response.optString("DemandAddress"));
                    tvNumber.setText(response.optString("DemandNum"));

                    JSONArray array=response.optJSONArray("RobDemandRecordList");

                    // The response count is the array length, for example 3 records shows "3". The
                    // detail label is hidden at 0.
                    tvRespondnum.setText(array.length()+"");
                    if(array.length()==0)
                        tvRespondDetail.setVisibility(View.GONE);
                    else
                        tvRespondDetail.setVisibility(View.VISIBLE);


                    if(isShowCancelBnt.equals("1")){
                        btnCancel.setEnabled(false);
                        btnCancel.setBackgroundResource(R.drawable.bg_btn_grey);
                    }else {
                        btnCancel.setEnabled(true);
                        btnCancel.setBackgroundResource(R.drawable.bg_btn_green);
                    }

                    // Each load builds a new list and adapter, which replace the previous ones,
                    // and re-registers this activity as the adapter's OnDetails listener.
                    items=parseToItem(response);
                    adapter=new FDemandDetailAdapter(FActiveDetailActivity.this,items);
                    list.setAdapter(adapter);
                    adapter.setOnDetailsData(FActiveDetailActivity.this);

                }else if(code==40004){ //token过期，更新
                    // The header and list stay as they were until the receiver's resend calls
                    // doServerTask again.
                    UpdateToken.updateTokenOnStart(FActiveDetailActivity.this,"FActiveDetailActivity");
                }else{
                    Toast.makeText(FActiveDetailActivity.this,"网络繁忙",Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors show a fixed message rather than Volley's error text.
                Toast.makeText(FActiveDetailActivity.this,"网络异常",Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);

    }

    /**
     * Turns each RobDemandRecordList entry into one FActiveDetailItem, in array order. optString
     * fills absent keys with "", so every item field is non-null text.
     */
    private ArrayList<FActiveDetailItem> parseToItem(JSONObject object){
        ArrayList<FActiveDetailItem> temp=new ArrayList<>();
        JSONArray array=object.optJSONArray("RobDemandRecordList");
        for(int i=0;i<array.length();i++){
            FActiveDetailItem item=new FActiveDetailItem();
            JSONObject tmp=array.optJSONObject(i);
            item.id=tmp.optString("DId");
            item.mId=tmp.optString("ServicerId");
            item.mAddress=tmp.optString("ServicerAddress");
            item.mName=tmp.optString("ServicerName");
            item.mTool=tmp.optString("MyTools");
            item.num=tmp.optString("RobDemandCount");
            item.successNum=tmp.optString("SuccessDemandCount");
            item.time=tmp.optString("ServiceTypeUnion");
            item.price=tmp.optString("ServiceWritePrice");
            item.rId=tmp.optString("RId");
            item.isRule=tmp.optString("IsUnionRule");
            item.isCooperation=tmp.optString("IsCooperation");
            item.isShowPhone=tmp.optString("IsShowPhone");
            temp.add(item);
        }
        return temp;
    }

    private void initTopBar(){
        ImageButton back=(ImageButton)findViewById(R.id.top_bar_back);
        ImageButton mine=(ImageButton)findViewById(R.id.top_bar_mine);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDetails() {
        String id=getIntent().getStringExtra("id");
        doServerTask(id);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }
}
