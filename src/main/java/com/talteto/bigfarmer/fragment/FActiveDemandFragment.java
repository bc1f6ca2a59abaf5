/*
 * Shows the demands returned by the DemandIng endpoint in a ListView and reloads them every time
 * the fragment resumes. onCreateView builds the list, a Volley queue for this view and registers
 * tokenReceiver, and onDestroyView undoes both, so the two must stay paired. doServerTask posts
 * the saved token with a fixed page request. On code 0, parseToItem turns DemandList into
 * FActiveItem objects, which replace items and get a new adapter. Code 40004 starts a token
 * refresh, and tokenReceiver then runs doServerTask again.
 */
package com.talteto.bigfarmer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import com.talteto.bigfarmer.Datas.FActiveItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.FActiveDemandAdapter;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.TokenResendReceiver;
import com.talteto.bigfarmer.utils.UpdateToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FActiveDemandFragment extends Fragment {
    /**
     * Replaced as a whole on each successful load, never appended to.
     */
    ArrayList<FActiveItem> items = new ArrayList<>();
    /**
     * Stays null until the first code-0 response; the back-to-top click checks for this.
     */
    FActiveDemandAdapter adapter;
    ListView list;
    RequestQueue queue;
    ImageButton iv_backtotop;

    //新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("FActiveDemandFragment", () -> doServerTask());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_factive_demand, container, false);
        Log.i("appdbg", "cropType");
        list = (ListView) view.findViewById(R.id.f_active_list);
        // A new queue is made for each created view; its matching stop is in onDestroyView.
        queue = Volley.newRequestQueue(getContext());
        // Registered on the activity, so it must be unregistered in onDestroyView or the activity
        // keeps this fragment's receiver alive after the view is gone.
        getActivity().registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
        //回到顶部
        iv_backtotop = (ImageButton) view.findViewById(R.id.ib_backtotop);
        iv_backtotop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first successful load there is no adapter, so the click does nothing.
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
        // Must match the registerReceiver call in onCreateView one for one.
        getActivity().unregisterReceiver(tokenReceiver);
        queue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreateView, so coming back to this
        // screen shows current server data.
        doServerTask();
    }

    private void doServerTask() {
        Map<String, String> params = new HashMap<>();
        params.put("Access_Token", SpfUtil.getToken(getContext()));
        // Asks only for page 0 with up to 100 entries; later pages are never requested.
        params.put("PageIndex", String.valueOf(0));
        params.put("PageSize", String.valueOf(100));

        // The params map becomes the JSON body, so every value, the page numbers included, is sent
        // as a string.
        JsonObjectRequest request = new JsonObjectRequest("https://api.farmapi.example/BFApi/DemandApi/DemandIng", new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                int code = response.optInt("code");
                if (code == 0) {
                    items = parseToItem(response);
                    // Each load builds a fresh adapter over the new list instead of updating the
                    // old one.
                    adapter = new FActiveDemandAdapter(getContext(), items);
                    list.setAdapter(adapter);
                } else if (code == 40004) {
                    // Token expired: this only asks for a new token, with no toast, because the
                    // retry comes from tokenReceiver once the update broadcast arrives.
                    UpdateToken.updateTokenOnStart(getContext(), "FActiveDemandFragment");
                } else {
                    // getContext returns null after the fragment detaches, so the toast is skipped
                    // when the reply arrives after the user has left.
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, "网络繁忙", Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley sends transport failures here, such as timeouts, no connection or HTTP
                // error statuses. Server-reported codes are handled in onResponse.
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
        queue.add(request);
    }

    /**
     * Maps each DemandList entry to an FActiveItem in server order. optString returns an empty
     * string for a missing key, so absent fields become "" rather than null.
     */
    private ArrayList<FActiveItem> parseToItem(JSONObject object) {
        ArrayList<FActiveItem> temp = new ArrayList<>();
        JSONArray array = object.optJSONArray("DemandList");
        for (int i = 0; i < array.length(); i++) {
            FActiveItem item = new FActiveItem();
            JSONObject tmp = array.optJSONObject(i);
            item.id = tmp.optString("DId");
            item.startDate = tmp.optString("StartTime");
            item.endDate = tmp.optString("EndTime");
            item.serviceType = tmp.optString("ServiceTypeUnion");
            item.cropType = tmp.optString("CropsUnion");
            // RobDemandCount goes to num and DemandNum goes to number; they are separate values.
            item.num = tmp.optString("RobDemandCount");
            item.address = tmp.optString("DemandAddress");
            item.number = tmp.optString("DemandNum");
            temp.add(item);
        }
        return temp;
    }
}
