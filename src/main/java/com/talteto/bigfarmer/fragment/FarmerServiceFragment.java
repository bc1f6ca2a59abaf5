/*
 * Shows a pageable list of demands fetched from the server, filtered by keyword, district and
 * service type, with buttons leading to the publish and my-demand screens. onCreateView builds the
 * filter arrays from ConfigFromServer and AreasManager and binds them to two spinners. It then
 * wires pull-to-refresh and search, and fires the first request. Every load goes through
 * doServerTask, whose flag decides whether the parsed page replaces the list or is appended to it.
 * The fields index, areasIds, serviceTypecode and tokenFlag carry paging, filter and retry state
 * between callbacks and the token receiver.
 */
package com.talteto.bigfarmer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talteto.bigfarmer.Datas.FSuccessItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.FarmerMyDemandActivity;
import com.talteto.bigfarmer.activities.FarmerPublishActivity;
import com.talteto.bigfarmer.activities.FarmerSimplePublishActivity;
import com.talteto.bigfarmer.adapters.FSuccessListAdapter;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.ConfigFromServer;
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FarmerServiceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FarmerServiceFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Backing list for the adapter: swapped for a new list on flag 0 or 1 responses and extended
     * in place on flag 2 responses.
     */
    ArrayList<FSuccessItem> items = new ArrayList<>();
    PullToRefreshListView mPullListView;
    FSuccessListAdapter adapter;
    EditText etSearch;
    Button mBtnSearch;
    /**
     * Page number sent as PageIndex, starting at 0. It is reset to 0 on pull-down or search and
     * incremented before a load-more request is sent.
     */
    int index = 0;

    private String mParam1;
    private String mParam2;

    RequestQueue queue;
    String[] service;
    String[] district;
    String[] districtcode;
    String[] servicecode;
    Spinner mSpnDistrict;
    Spinner mSpnService;
    /**
     * District filter sent as AreaIds; the empty string is what position 0 ("全国") selects and
     * means no district restriction.
     */
    String areasIds = "";
    /**
     * Service filter sent as ServiceTypeCode; empty for the "所有服务" entry at position 0.
     */
    String serviceTypecode = "";
    Button mBtnPublish;
    Button mBtnMyDemand;
    Button mBtnTest;
    /**
     * Flag of the request that got code 40004. The token receiver replays with it, so a refresh is
     * still replayed as a replace and a load-more as an append.
     */
    int tokenFlag;

    // 新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("FarmerServiceFragment",
            () -> doServerTask(index, etSearch.getText().toString(), tokenFlag, areasIds, serviceTypecode));

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FarmerServiceFragment.
     */
    public static FarmerServiceFragment newInstance(String param1, String param2) {
        // Arguments go in a Bundle rather than fields so the framework can restore them when it
        // recreates the fragment.
        FarmerServiceFragment fragment = new FarmerServiceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_plant, container, false);
        // One request queue per view; it is stopped in onDestroyView, and the list adapter is
        // handed the same queue.
        queue = Volley.newRequestQueue(getActivity());
        // Registration here is paired with unregisterReceiver in onDestroyView; the receiver only
        // sees broadcasts with this action.
        getActivity().registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
        // Must run before initSpinners, whose adapters wrap the district and service arrays built
        // here.
        prepareData();
        initSpinners(view);
        etSearch = (EditText) view.findViewById(R.id.tv_search);
        mBtnSearch = (Button)view.findViewById(R.id.btn_search);
        mPullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        // BOTH enables the pull-down header and the pull-up footer; the (false, true) proxy calls
        // below relabel only the footer's loading layout.
        mPullListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullListView.getLoadingLayoutProxy(false,true).setPullLabel("上拉加载");
        mPullListView.getLoadingLayoutProxy(false,true).setRefreshingLabel("加载中");
        mPullListView.getLoadingLayoutProxy(false,true).setReleaseLabel("加载完成");
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(
                        getActivity(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Pulling the header reloads page 0 as a replace (flag 1); pulling the footer asks
                // for the next page as an append (flag 2).
                if(mPullListView.isHeaderShown()){
                    index = 0;
                    doServerTask(index,etSearch.getText().toString(),1,areasIds,serviceTypecode);
                }else if(mPullListView.isFooterShown()) {
                    index++;
                    doServerTask(index,etSearch.getText().toString(),2,areasIds,serviceTypecode);
                }
            }
        });
        // Initial load of page 0 with whatever the just-inflated search box and default filters
        // hold; flag 0 replaces the list.
        doServerTask(0, etSearch.getText().toString(),0,areasIds,serviceTypecode);

        mBtnPublish = (Button) view.findViewById(R.id.publish);
        mBtnPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers two publishing paths: the negative button opens the simple form and the
                // positive button the full demand form.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage("直接描述将简单描述需求并发布，完整需求单可得到更多服务商为您抢单提供支持，同时还有更优惠的价格和更优质的服务");
                alertDialog.setNegativeButton("直接描述", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), FarmerSimplePublishActivity.class);
                        startActivity(intent);
                    }
                });

                alertDialog.setPositiveButton("完整需求单", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), FarmerPublishActivity.class);
                        startActivity(intent);
                    }
                });
                alertDialog.show();
            }
        });
        mBtnMyDemand = (Button)view.findViewById(R.id.my_demand);
        mBtnMyDemand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FarmerMyDemandActivity.class);
                startActivity(intent);
            }
        });

        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting index means a later pull-up continues from page 1 of the new result
                // set. Spinner choices take effect only when a search or refresh is issued,
                // because selecting does not itself send a request.
                String key = etSearch.getText().toString();
                index = 0;
                doServerTask(0, key, 0, areasIds, serviceTypecode);
            }
        });
        return view;
    }

    private void prepareData() {
        // Builds parallel label/code arrays with an extra "all" slot at 0 whose code is empty. For
        // example, three configured services give arrays of length 4 with service[1] =
        // serviceValue[0] and servicecode[1] = serviceCode[0].
        int length = ConfigFromServer.serviceValue.size();
        service = new String[length+1];
        servicecode = new String[length+1];
        service[0]="所有服务";
        servicecode[0]="";
        for(int i = 1 ;i <= length;i++){
            service[i] = ConfigFromServer.serviceValue.get(i-1);
            servicecode[i] = ConfigFromServer.serviceCode.get(i-1);
        }
        // First pass counts areas whose name lacks "全国" so the arrays can be sized. With five
        // areas of which one contains "全国", length2 is 4 and both arrays have length 5.
        int length2 = 0;
        for(int i = 0 ; i<AreasManager.getInstance().getAreaList().size() ;i++){
            if(!AreasManager.getInstance().getAreaList().get(i).AreaName.contains("全国")){
                length2 ++;
            }
        }
        district = new String[length2+1];
        districtcode = new String[length2+1];
        district[0] = "全国";
        districtcode[0] = "";
        // j is the next free slot and advances only for kept areas, so skipped areas leave no gaps
        // and slot 0 stays reserved for "全国".
        int j = 1;
        for(int i = 1 ;i <= AreasManager.getInstance().getAreaList().size();i++){
            if(!AreasManager.getInstance().getAreaList().get(i-1).AreaName.contains("全国")){
                   district[j] = AreasManager.getInstance().getAreaList().get(i-1).AreaName;
                    districtcode[j] = ""+AreasManager.getInstance().getAreaList().get(i-1).ID;
                    j++;
            }
        }

    }

    private void initSpinners(View view) {

        mSpnDistrict = (Spinner)view.findViewById(R.id.spn_district);
        mSpnService = (Spinner)view.findViewById(R.id.spinner_search);

        // The adapters show the arrays directly, so a spinner position is also the index into
        // districtcode and servicecode.
        ArrayAdapter<String> districtAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_check_text_black,district);
        ArrayAdapter<String> serviceAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_check_text_black,service);
        districtAdapter.setDropDownViewResource(R.layout.spinner_drop_down_style);
        serviceAdapter.setDropDownViewResource(R.layout.spinner_drop_down_style);
        mSpnDistrict.setAdapter(districtAdapter);
        mSpnService.setAdapter(serviceAdapter);
        mSpnDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 clears the district filter. Any other selection takes its code and
                // records an analytics event, guarded because the listener may run when no
                // activity is attached.
                if(position == 0)
                    areasIds = "";
                else {
                    areasIds = districtcode[position];

                    Context context = getActivity();
                    if(context!=null) {
                        MobclickAgent.onEvent(context, EventID.FUWUDIQUSHAIXUAN);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mSpnService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // No special case is needed for position 0, since servicecode[0] is already the
                // empty "all services" code.
                serviceTypecode = servicecode[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration in onCreateView; stopping the queue halts its dispatchers along
        // with the view.
        getActivity().unregisterReceiver(tokenReceiver);
        queue.stop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // flag: 0 = new search, 1 = pull-down refresh, 2 = load next page
    private void doServerTask(int index, String key, final int flag, String AreaIds, String ServiceTypeCode) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Access_Token", SpfUtil.getToken(getActivity()));
        params.put("PageIndex", String.valueOf(index));
        params.put("PageSize", String.valueOf(10));
        params.put("KeyWords", key);
        params.put("AreaIds", AreaIds);
        params.put("ServiceTypeCode", ServiceTypeCode);

        // With a non-null JSON body, this Volley constructor issues a POST whose body is the
        // params map.
        JsonObjectRequest request = new JsonObjectRequest("https://api.demo-host.example/BFApi/DemandApi/GetDemandList", new JSONObject(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response can arrive after the fragment is detached; returning early
                        // avoids using a null activity as a context.
                        if(getActivity()==null) return;
                        int code = response.optInt("code");
                        // Code 0 is success and 40004 triggers a token update whose broadcast
                        // replays the request; any other code shows a busy message. All three
                        // branches fall through to onRefreshComplete.
                        if (code == 0) {
                            ArrayList<FSuccessItem> temp = parseToItem(response);
                            // The empty-result toast also appears on a load-more that returns
                            // nothing, such as reading past the last page.
                            if (temp.size() == 0) {
                                Toast.makeText(getActivity(), "没有搜到相关内容", Toast.LENGTH_SHORT).show();
                            }
                            // Flags 0 and 1 both install a fresh adapter over the new list. Flag 2
                            // appends to items and relies on an adapter set by an earlier flag 0
                            // or 1 response.
                            if (flag == 0) {
                                items = temp;
                                adapter = new FSuccessListAdapter(getActivity(), items, queue);
                                mPullListView.setAdapter(adapter);
                            } else if (1 == flag) {
                                items = temp;
                                adapter = new FSuccessListAdapter(getActivity(), items, queue);
                                mPullListView.setAdapter(adapter);
                            } else {
                                items.addAll(temp);
                                adapter.notifyDataSetChanged();
                            }
                        }else if(code == 40004){
                            // The index field has already been advanced for a load-more, and the
                            // replay uses that field and the current search text.
                            tokenFlag = flag;
                            UpdateToken.updateTokenOnStart(getActivity(), "FarmerServiceFragment");
                        }else{
                            Toast.makeText(getActivity(),"网络繁忙",Toast.LENGTH_SHORT).show();
                        }
                        // Ends the header or footer refreshing animation.
                        mPullListView.onRefreshComplete();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(getActivity()==null) return;
                // Transport-level failures (timeouts, HTTP errors) land here rather than in the
                // code check above.
                Toast.makeText(getActivity(),"网络异常",Toast.LENGTH_SHORT).show();
                mPullListView.onRefreshComplete();
            }
        });

        queue.add(request);
    }

    private ArrayList<FSuccessItem> parseToItem(JSONObject object) {
        // Converts each element of DemandList into one FSuccessItem, keeping server order.
        // optString yields an empty string for any missing key, so absent fields become "" rather
        // than null.
        ArrayList<FSuccessItem> temp = new ArrayList<>();
        JSONArray array = object.optJSONArray("DemandList");
        for (int i = 0; i < array.length(); i++ ) {
            FSuccessItem item = new FSuccessItem();
            JSONObject tmp = array.optJSONObject(i);
            item.id = tmp.optString("DId");
            item.date = tmp.optString("EndTime");
            item.farmerName = tmp.optString("FarmerName");
            item.imgUrl = tmp.optString("FarmerPortrait");
            item.serviceType = tmp.optString("ServiceTypeUnion");
            item.cropType = tmp.optString("CropsUnion");
            item.area = tmp.optString("ServiceArea");
            item.serviceName = tmp.optString("ServicerName");
            item.serviceImgUrl = tmp.optString("ServicerPortrait");
            item.finalPrice = tmp.optString("FinalPrice");
            item.evaluate = tmp.optString("Evaluate");
            item.isRule = tmp.optString("IsUnionRule");
            item.demandNum = tmp.optString("DemandNum");
            item.sAddress = tmp.optString("SAddress");
            item.fAddress = tmp.optString("FAddress");
            temp.add(item);
        }
        return temp;
    }



    /**
     * Callback contract for a host to receive a Uri from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
