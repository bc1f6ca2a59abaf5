/*
 * Lists the providers who answered one demand and lets the user act on each one. Every row shows
 * provider details and two buttons, whose enabled state comes from the item's isShowPhone and
 * isCooperation flags. Either button posts the row's rId to its own endpoint through doSubmit,
 * using a Volley queue owned by the adapter. On success the clicked button is greyed out and the
 * host is told through the OnDetails callback, which it must register with setOnDetailsData first.
 */
package com.talteto.bigfarmer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.Datas.FActiveDetailItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 定制服务中，我的需求——活跃状态的列表的适配器
 *
 */
public class FDemandDetailAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Called without a null check whenever a submit succeeds, so setOnDetailsData has to be called
     * before any button can be pressed.
     */
    public OnDetails onDetailsData;
    private Context mContext;
    private ArrayList<FActiveDetailItem> items;
    /**
     * One Volley request queue per adapter, created in the constructor and used by every doSubmit
     * call.
     */
    private RequestQueue queue;

    public FDemandDetailAdapter(Context mContext, ArrayList<FActiveDetailItem> items) {
        this.items = items;
        this.mContext = mContext;
        queue = Volley.newRequestQueue(mContext);

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return index;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Declared final so the button listeners below can capture this row's rId.
        final FActiveDetailItem item = items.get(position);
        final ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.adapter_factive_detail, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.address = (TextView) view.findViewById(R.id.address);
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            viewHolder.machine = (TextView) view.findViewById(R.id.machine);
            viewHolder.num = (TextView) view.findViewById(R.id.num);
            viewHolder.success_num = (TextView) view.findViewById(R.id.success_num);
            viewHolder.price = (TextView) view.findViewById(R.id.price);
            viewHolder.btnPhone = (Button) view.findViewById(R.id.btn_phone);
            viewHolder.btnCollaborate = (Button) view.findViewById(R.id.btn_collaborate);
            viewHolder.ivOk = (ImageView) view.findViewById(R.id.iv_iconOk);
            viewHolder.rule = (LinearLayout) view.findViewById(R.id.rule);
            view.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) view.getTag();

        }
        // Both listeners are reinstalled on every bind so a recycled row submits the current
        // item's rId, not the one it showed before.
        viewHolder.btnCollaborate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type "co" selects the cooperation analytics event in doSubmit; "contract"
                // below selects the phone-number event.
                doSubmit("https://api.farm-service.example/BFApi/DemandApi/FSTogether", item.rId, (Button) v, "co");
            }
        });

        viewHolder.btnPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit("https://api.farm-service.example/BFApi/DemandApi/CallMe", item.rId, (Button) v, "contract");
            }
        });

        viewHolder.name.setText(item.mName);
        viewHolder.address.setText(item.mAddress);
        viewHolder.machine.setText(item.mTool);
        viewHolder.num.setText(item.num);
        viewHolder.success_num.setText(item.successNum);
        // The currency suffix is always added, so a null price shows as "null元".
        viewHolder.price.setText(item.price + "元");
        // "1".equals(...) tolerates a null isRule, whereas the isShowPhone and isCooperation
        // checks below call equals on the field and need it non-null.
        if ("1".equals(item.isRule)) {
            viewHolder.rule.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rule.setVisibility(View.GONE);
        }


        // isShowPhone "1" disables the phone button and enables cooperation; "0" does the
        // opposite.
        if (item.isShowPhone.equals("1")) {
            viewHolder.btnPhone.setEnabled(false);
            viewHolder.btnPhone.setBackgroundResource(R.drawable.bg_btn_grey);
            viewHolder.btnCollaborate.setEnabled(true);
            viewHolder.btnCollaborate.setBackgroundResource(R.drawable.bg_btn_green);
        }

        if (item.isShowPhone.equals("0")) {
            viewHolder.btnPhone.setEnabled(true);
            viewHolder.btnPhone.setBackgroundResource(R.drawable.bg_btn_green);
            viewHolder.btnCollaborate.setEnabled(false);
            viewHolder.btnCollaborate.setBackgroundResource(R.drawable.bg_btn_grey);
        }

        // This check comes after the isShowPhone checks so it wins. Example: isShowPhone "0" with
        // isCooperation "2" first enables the phone button, then greys out both buttons.
        if (item.isCooperation.equals("1") || item.isCooperation.equals("2")) {
            viewHolder.btnCollaborate.setEnabled(false);
            viewHolder.btnCollaborate.setBackgroundResource(R.drawable.bg_btn_grey);
            viewHolder.btnPhone.setEnabled(false);
            viewHolder.btnPhone.setBackgroundResource(R.drawable.bg_btn_grey);
        }

        // The OK icon is shown only for isCooperation "1", while "2" disables the buttons without
        // the icon.
        if (item.isCooperation.equals("1")) {
            viewHolder.ivOk.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivOk.setVisibility(View.GONE);
        }

        return view;
    }

    public final class ViewHolder {
        public Button btnPhone, btnCollaborate;
        public TextView name, address, time, machine, success_num, num, price;
        public ImageView ivOk;
        public LinearLayout rule;
    }

    /**
     * Posts the token and rId to the given endpoint; btn is the button that was clicked and type
     * picks the follow-up action after a success.
     */
    private void doSubmit(String url, String id, final Button btn, final String type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Access_Token", SpfUtil.getToken(mContext));
        params.put("RId", id);
        // Given a non-null JSON body, Volley's JsonObjectRequest sends a POST whose body is the
        // two parameters encoded as JSON.
        JsonObjectRequest request = new JsonObjectRequest(url,
                new JSONObject(params), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // optInt returns 0 when "code" is missing or not numeric, so such a response also
                // takes the success path.
                int code = response.optInt("code");
                if (code == 0) {
                    // Only the clicked view is greyed out right away; onDetails lets the host
                    // reload the data so later binds agree with the server.
                    btn.setBackgroundResource(R.drawable.bg_btn_grey);
                    btn.setEnabled(false);
                    Toast.makeText(mContext, "成功", Toast.LENGTH_LONG).show();
                    if (type.equals("co")) {
                        onDetailsData.onDetails();
                        MobclickAgent.onEvent(mContext,EventID.YUTAHEZUO);
                    }

                    if (type.equals("contract")) {
                        onDetailsData.onDetails();
                        MobclickAgent.onEvent(mContext,EventID.KAIFANGSHOUJI);
                    }

                } else {
                    Toast.makeText(mContext, "网络繁忙", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors only show a toast; the button stays enabled, so the user can try
                // again.
                Toast.makeText(mContext, "网络异常", Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    public void setOnDetailsData(OnDetails onDetailsData) {
        this.onDetailsData = onDetailsData;
    }


    public interface OnDetails {

        void onDetails();
    }

}
