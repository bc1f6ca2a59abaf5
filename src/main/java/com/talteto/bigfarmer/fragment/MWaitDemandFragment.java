package com.talteto.bigfarmer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.Datas.MWaitItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.MWaitDemandAdapter;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.TokenResendReceiver;
import com.talteto.bigfarmer.utils.UpdateToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWaitDemandFragment extends Fragment {

    ListView list;
    RequestQueue queue;
    ArrayList<MWaitItem> items = new ArrayList<MWaitItem>();
    MWaitDemandAdapter adapter;
    ImageButton iv_backtotop;

    //新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("MWaitDemandFragment", () -> doServerTask());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mwait_demand, container, false);
        list = (ListView) view.findViewById(R.id.m_wait_list);
        queue = Volley.newRequestQueue(getContext()!=null?getContext():null);
        getActivity().registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
        iv_backtotop = (ImageButton) view.findViewById(R.id.ib_backtotop);
        iv_backtotop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    list.setSelection(0);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(tokenReceiver);
        queue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        doServerTask();
    }

    private void doServerTask() {
        Map<String, String> params = new HashMap<>();
        params.put("Access_Token", SpfUtil.getToken(getContext()));
        params.put("PageIndex", String.valueOf(0));
        params.put("PageSize", String.valueOf(10));
        JsonObjectRequest request = new JsonObjectRequest("https://api.farmservice.example/BFApi/DemandApi/DemandEvaluateIng", new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 0) {
                    items = parseToItem(response);
                    adapter = new MWaitDemandAdapter(getContext(), items);
                    list.setAdapter(adapter);
                } else if (code == 40004) {
                    UpdateToken.updateTokenOnStart(getContext(), "MWaitDemandFragment");
                } else {
                    Context act = getContext();
                    if (act != null)
                        Toast.makeText(act, "网络繁忙", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Context act = getContext();
                if (act != null)
                    Toast.makeText(act, "网络异常", Toast.LENGTH_SHORT).show();
            }
        });
        queue.add(request);
    }

    private ArrayList<MWaitItem> parseToItem(JSONObject object) {
        ArrayList<MWaitItem> temp = new ArrayList<>();
        JSONArray array = object.optJSONArray("DemandList");
        for (int i = 0; i < array.length(); i++) {
            MWaitItem item = new MWaitItem();
            JSONObject tmp = array.optJSONObject(i);
            item.id = tmp.optString("DId");
            item.startDate = tmp.optString("StartTime");
            item.endDate = tmp.optString("EndTime");
            item.serviceType = tmp.optString("ServiceTypeUnion");
            item.cropType = tmp.optString("CropsUnion");
            item.name = tmp.optString("FarmerName");
            item.deadline = tmp.optString("FinalTender");
            item.address = tmp.optString("DemandAddress");
            item.number = tmp.optString("DemandNum");
            item.area = tmp.optString("ServiceArea");
            item.price = tmp.optString("FinalPrice");
            temp.add(item);
        }
        return temp;
    }

}
