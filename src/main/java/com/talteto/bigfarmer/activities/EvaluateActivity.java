/*
 * Loads the details of one finished demand and lets the farmer rate the service and submit that
 * rating. onCreate builds the views, creates the Volley queue and registers the token receiver,
 * then doServerTask posts the token and demand id to GoEvaluate and fills the text views from the
 * reply, blanking fields whose value is empty or the text "null". A 40004 reply starts a token
 * refresh, and the receiver later calls doServerTask again with the shared id field. The radio
 * group writes the chosen rating into level, and the OK button sends it with the remark through
 * doSubmit, which closes the screen on success.
 */
package com.talteto.bigfarmer.activities;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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
import com.talteto.bigfarmer.utils.TokenResendReceiver;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EvaluateActivity extends BaseActivity {
    TextView date;
    TextView service;
    TextView area;
    TextView crop;
    TextView special;
    TextView sName;
    TextView sAddress;
    TextView sName2;
    TextView tool;
    EditText extra;

    NetworkImageView fImg;
    RadioGroup rg;
    LinearLayout ruleLayout;
    Button btnOk;

    TextView demandAddress, demandNum, allnum, successnum;
    LinearLayout content;
    TextView allprice;
    String state = "";
    /**
     * One queue serves both requests; it is created in onCreate before the first doServerTask
     * call, so neither request method may run earlier.
     */
    RequestQueue queue;
    private LruImageCache cache;

    /**
     * "0" means no rating chosen yet. The radio listener only ever writes "VeryGood", "Good" or
     * "Bad", so once a button is checked, level never returns to "0".
     */
    private String level = "0";
    /**
     * Replaced by the intent extra in onCreate before the first request. The resend lambda reads
     * this field when it runs, not when it is built, so a retry uses the intent's id rather than
     * "0".
     */
    String id = "0";

    //新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("EvaluateActivity", () -> doServerTask(id));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        TextView title = (TextView) findViewById(R.id.top_bar_title);
        title.setText("服务评价");
        // Only the back button gets a listener, and it simply finishes the activity.
        initTopBar();
        initView();
        queue = Volley.newRequestQueue(this);
        // Registered before the first request, so a refresh started by that request's 40004 reply
        // can already reach the receiver; onDestroy unregisters it.
        registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
        id = getIntent().getStringExtra("id");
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
        extra = (EditText) findViewById(R.id.edit);
        fImg = (NetworkImageView) findViewById(R.id.f_img);
        ruleLayout = (LinearLayout) findViewById(R.id.rule);
        content = (LinearLayout) findViewById(R.id.content);

        demandAddress = (TextView) findViewById(R.id.demandaddress);
        demandNum = (TextView) findViewById(R.id.demandnum);
        sName2 = (TextView) findViewById(R.id.company);
        allnum = (TextView) findViewById(R.id.allnum);
        successnum = (TextView) findViewById(R.id.success_num);
        allprice = (TextView) findViewById(R.id.price);

        btnOk = (Button) findViewById(R.id.btn_ok);

        rg = (RadioGroup) findViewById(R.id.evaluate_group);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Unknown ids fall back to "VeryGood". For example, a clearCheck() call reports
                // -1, which still sets level to "VeryGood" rather than back to "0".
                switch (checkedId) {
                    case R.id.best:
                        level = "VeryGood";
                        break;
                    case R.id.good:
                        level = "Good";
                        break;
                    case R.id.worst:
                        level = "Bad";
                        break;
                    default:
                        level = "VeryGood";
                        break;
                }
            }
        });

        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks submission until a radio button has been checked at least once.
                if (level.equals("0")) {
                    ToastUtil.show(EvaluateActivity.this, "请先进行评价");
                    return;
                }
                doSubmit(id);
            }
        });
    }

    /**
     * Posts the token, demand id, chosen level and the free-text remark, which may be empty, as a
     * JSON body. Code 0 logs the PINGJIA analytics event, shows a toast and closes the screen; any
     * other code shows the server's msg text and leaves the screen open so the user can retry.
     */
    private void doSubmit(String id) {
        String url = "https://api.farmservice.example/BFApi/DemandApi/ProcessEvaluate";
        Map<String, String> map = new HashMap<>();
        map.put("Access_Token", SpfUtil.getToken(this));
        map.put("DId", id);
        map.put("level", level);
        map.put("Remark", extra.getText().toString());
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(map), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 0) {
                    MobclickAgent.onEvent(EvaluateActivity.this, EventID.PINGJIA);
                    Toast.makeText(EvaluateActivity.this, "成功", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(EvaluateActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(EvaluateActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    /**
     * Fetches the demand and servicer details for one demand id. The id is passed in rather than
     * read from the field, so the caller decides which demand is shown.
     */
    private void doServerTask(final String id) {
        String url = "https://api.farmservice.example/BFApi/DemandApi/GoEvaluate";
        Map<String, String> map = new HashMap<>();
        map.put("Access_Token", SpfUtil.getToken(this));
        map.put("DId", id);
        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(map), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optInt yields 0 when "code" is missing, so a reply without a code is treated as
                // success.
                int code = response.optInt("code");
                if (code == 0) {
                    // The date is blanked only when both ends are empty or "null". If only one end
                    // is missing, the separator still shows; for example, StartTime "3-1" with
                    // EndTime "" gives "3-1--".
                    if (isNullStr(response.optString("StartTime")) && isNullStr(response.optString("EndTime")))
                        date.setText("");
                    else
                        date.setText(response.optString("StartTime") + "--" + response.optString("EndTime"));
                    if (isNullStr(response.optString("ServiceTypeUnion")))
                        service.setText("");
                    else
                        service.setText(response.optString("ServiceTypeUnion"));
                    if (isNullStr(response.optString("DemandAddress")))
                        demandAddress.setText("");
                    else
                        demandAddress.setText(response.optString("DemandAddress"));
                    if (isNullStr(response.optString("DemandNum")))
                        demandNum.setText("");
                    else
                        demandNum.setText(response.optString("DemandNum"));
                    // Units are appended only to real values, so FinalPrice "120" shows "120元",
                    // while an absent price shows nothing rather than a bare "元".
                    if (isNullStr(response.optString("FinalPrice")))
                        allprice.setText("");
                    else
                        allprice.setText(response.optString("FinalPrice") + "元");
                    if (isNullStr(response.optString("ServerName")))
                        sName2.setText("");
                    else
                        sName2.setText(response.optString("ServerName"));
                    if (isNullStr(response.optString("RobDemandCount")))
                        allnum.setText("");
                    else
                        allnum.setText(response.optString("RobDemandCount"));
                    if (isNullStr(response.optString("SuccessDemandCount")))
                        successnum.setText("");
                    else
                        successnum.setText(response.optString("SuccessDemandCount"));
                    if (isNullStr(response.optString("CropsUnion")))
                        crop.setText("");
                    else
                        crop.setText(response.optString("CropsUnion"));
                    if (isNullStr(response.optString("ServiceArea")))
                        area.setText("");
                    else
                        area.setText(response.optString("ServiceArea") + " 亩");
                    if (isNullStr(response.optString("SpecialDemand")))
                        special.setText("");
                    else
                        special.setText(response.optString("SpecialDemand"));
                    if (isNullStr(response.optString("MyTools")))
                        tool.setText("");
                    else
                        tool.setText(response.optString("MyTools"));
                    if (isNullStr(response.optString("ServicerName")))
                        sName.setText("");
                    else
                        sName.setText(response.optString("ServicerName"));
                    if (isNullStr(response.optString("ServicerAddress")))
                        sAddress.setText("");
                    else
                        sAddress.setText(response.optString("ServicerAddress"));

                    String img = response.optString("FarmerPortrait");
                    if (img != null && img.contains("http")) {
                        ImageLoader loader = new ImageLoader(queue, cache);
                    }
                    // Only the exact text "1" shows the rule section; any other value, including a
                    // missing key, hides it.
                    if ("1".equals(response.optString("IsUnionRule"))) {
                        ruleLayout.setVisibility(View.VISIBLE);
                    } else {
                        ruleLayout.setVisibility(View.GONE);
                    }
                } else if (code == 40004) {
                    // The screen stays unfilled here. It is filled when the refreshed token's
                    // broadcast makes the receiver call doServerTask again.
                    UpdateToken.updateTokenOnStart(EvaluateActivity.this, "EvaluateActivity");
                } else {
                    // Every other non-zero code gets the same generic busy message instead of the
                    // server's msg.
                    Toast.makeText(EvaluateActivity.this, "网络繁忙", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(EvaluateActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    private void initTopBar() {
        ImageButton back = (ImageButton) findViewById(R.id.top_bar_back);
        ImageButton mine = (ImageButton) findViewById(R.id.top_bar_mine);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * org.json's optString returns the text "null" for a JSON null value and "" for a missing key.
     * Treating both as empty covers either way the server leaves out a field.
     */
    private boolean isNullStr(String str) {
        if (str.equals("null") || TextUtils.isEmpty(str))
            return true;
        else
            return false;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }
}
