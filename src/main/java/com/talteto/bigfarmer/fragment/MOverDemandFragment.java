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
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.Datas.MOverItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.MOverDemandAdapter;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.TokenResendReceiver;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.viewcomponent.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MOverDemandFragment extends Fragment{

    MyListView list;
    RequestQueue queue;
    ArrayList<MOverItem> items = new ArrayList<MOverItem>();
    MOverDemandAdapter adapter;
    ImageButton iv_backtotop;

    //新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("MOverDemandFragment", () -> doServerTask());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mover_demand, container, false);
        list = (MyListView) view.findViewById(R.id.m_over_list);
        list.setOnItemDeleteListener(new MyListView.OnItemDeleteListener() {
            @Override
            public void onItemDelete(int selectedItem) {
                deleteItem(selectedItem);
            }
        });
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
        queue = Volley.newRequestQueue(getContext()!=null?getContext():null);
        getActivity().registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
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

    private void deleteItem(final int index) {
        Map<String,String> params = new HashMap<>();
        params.put("Access_Token", SpfUtil.getToken(getContext()));
        params.put("Ids",items.get(index).rid);
        JsonObjectRequest request = new JsonObjectRequest("https://api.farmservice.example/BFApi/DemandApi/DeleteDemand", new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 0) {
                    items.remove(index);
                    adapter.notifyDataSetChanged();
                } else if (code == 40004) {
                    UpdateToken.updateTokenOnStart(getContext(), "EvaluateActivity");
                    Context act = getContext();
                    if (act != null)
                        Toast.makeText(act, "网络繁忙", Toast.LENGTH_SHORT).show();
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

    private void doServerTask() {
        Map<String,String> params = new HashMap<>();
        params.put("Access_Token", SpfUtil.getToken(getContext()));
        params.put("PageIndex",String.valueOf(0));
        params.put("PageSize",String.valueOf(10));
        JsonObjectRequest request = new JsonObjectRequest("https://api.farmservice.example/BFApi/DemandApi/DemandEd", new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 0) {
                    items = parseToItem(response);
                    adapter = new MOverDemandAdapter(getContext(), items);
                    list.setAdapter(adapter);
                } else if (code == 40004) {
                    UpdateToken.updateTokenOnStart(getContext(), "MOverDemandFragment");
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

    private ArrayList<MOverItem> parseToItem(JSONObject object) {
        ArrayList<MOverItem> temp = new ArrayList<>();
        JSONArray array = object.optJSONArray("DemandList");
        for (int i = 0 ; i < array.length() ; i++) {
            MOverItem item = new MOverItem();
            JSONObject tmp = array.optJSONObject(i);
            item.id = tmp.optString("DId");
            item.rid = tmp.optString("RId");
            item.startDate = tmp.optString("StartTime");
            item.endDate = tmp.optString("EndTime");
            item.serviceType = tmp.optString("ServiceTypeUnion");
            item.cropType = tmp.optString("CropsUnion");
            item.name = tmp.optString("FarmerName");
            item.deadline = tmp.optString("FinalTender");
            item.tag = tmp.optString("DemandState");
            item.address = tmp.optString("DemandAddress");
            item.number = tmp.optString("DemandNum");
            item.area = tmp.optString("ServiceArea");
            item.price = tmp.optString("FinalPrice");
            temp.add(item);
        }
        return temp;
    }
}
