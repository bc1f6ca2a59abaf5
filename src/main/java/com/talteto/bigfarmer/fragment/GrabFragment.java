/*
 * Shows a paged, searchable list of demands to grab, loaded from the server by keyword, date
 * range, area and service type. onCreateView builds the views, fills the spinner arrays through
 * prepareData and sends the first request. The search button, onResume and the pull gestures all
 * call doServerTask with a page index and a flag. Flags 0 and 1 make the response replace the
 * list, and flag 2 appends it. The fields index, tokenFlag, areasIds and serviceTypecode hold the
 * current query state, which the spinner and pull listeners update and the token receiver reuses
 * to resend a request after the server answers 40004. sDateFrom and sDateTo keep the last accepted
 * picker dates so that checkDate can reject a start that falls after the end.
 */
package com.talteto.bigfarmer.fragment;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.talteto.bigfarmer.Datas.MGrabItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.MGrabAdapter;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.ConfigFromServer;
import com.talteto.bigfarmer.utils.EventID;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.TokenResendReceiver;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 代抢列表界面
 */
public class GrabFragment extends Fragment{

    Button mBtnSearch,mBtnTest;
    EditText mEtDateFrom,mEtDateTo;
    Spinner mSpnDistrict,mSpnService;
    EditText etSearch;
    MGrabAdapter adapter;

    /**
     * Rows behind the list: replaced by a new list and a new adapter on flags 0 and 1, and
     * extended in place on flag 2.
     */
    ArrayList<MGrabItem> items = new ArrayList<>();

    RequestQueue queue;

    /**
     * Area and service codes sent with every request; the empty string is both the start value and
     * the code of the first "all" entry in each spinner.
     */
    String areasIds = "";
    String serviceTypecode = "";

    /**
     * Parallel arrays filled by prepareData: entry i of district or service is the label shown at
     * spinner position i, and entry i of districtcode or servicecode is the code sent for it.
     */
    String[] districtcode, service, servicecode, district;

    //点击搜素日历中存储的日期
    private String sDateFrom = "1952-01-01";
    /**
     * The bounds are far apart so the first date picked passes checkDate; for example, a start of
     * 2020-05-01 is checked against 2052-01-01 and accepted.
     */
    private String sDateTo = "2052-01-01";

    PullToRefreshListView mPullListView;
    /**
     * Current page number: reset to 0 by pull-down, search and resume, and raised by one for each
     * load-more.
     */
    private int index = 0;
    /**
     * Flag of the request that last failed with 40004, so the resend after a new token uses the
     * same replace or append mode.
     */
    private int tokenFlag;

    //新token到达后重发因token过期(40004)而失败的请求
    BroadcastReceiver tokenReceiver = new TokenResendReceiver("GrabFragment", () -> doServerTask(index, etSearch.getText().toString(),
            mEtDateFrom.getText().toString(), mEtDateTo.getText().toString(), tokenFlag, areasIds, serviceTypecode));

    /**
     * Builds the view. prepareData must run before initSpinners because the spinner adapters read
     * its arrays.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grab,container,false);
        prepareData(); //动态获得服务类别和地区列表
        // The queue must exist before the first doServerTask below, which adds its request to it.
        queue = Volley.newRequestQueue(getContext());
        // Registered for the whole view lifetime and unregistered in onDestroyView, so the two
        // calls must stay paired.
        getActivity().registerReceiver(tokenReceiver, new IntentFilter("action_updatetoken"));
        mEtDateFrom = (EditText) view.findViewById(R.id.date_from);
        mEtDateTo = (EditText) view.findViewById(R.id.date_to);
        mBtnSearch = (Button) view.findViewById(R.id.btn_search);
        etSearch = (EditText) view.findViewById(R.id.et_search);
        mPullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        //设置PullToRefresh能上拉加载下拉刷新
        mPullListView.setMode(PullToRefreshBase.Mode.BOTH);
        //设置PullToRefresh上拉加载的文本
        mPullListView.getLoadingLayoutProxy(false,true).setPullLabel("上拉加载");
        //设置PullToRefresh加载中的文本
        mPullListView.getLoadingLayoutProxy(false,true).setRefreshingLabel("加载中");
        //设置PullToRefresh释放时的文本
        mPullListView.getLoadingLayoutProxy(false,true).setReleaseLabel("加载完成");
        //设置PullToRefresh监听事件
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Shows the time of this pull in the header as the last update time.
                String label = DateUtils.formatDateTime(getContext(), System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // 更新最后刷新时间
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                //下拉刷新重新加载第一页，上拉加载下一页
                if(mPullListView.isHeaderShown()){
                    // Pull-down: reload page 0 with flag 1 so the response replaces the list, and
                    // reset index so the next load-more asks for page 1.
                    doServerTask(0, etSearch.getText().toString(), mEtDateFrom.getText().toString(),
                            mEtDateTo.getText().toString(), 1, areasIds, serviceTypecode);
                    index = 0;
                }else if(mPullListView.isFooterShown()){
                    //加载更多操作
                    index ++;
                    // Pull-up: index was raised first, so after page 0 this asks for page 1, sent
                    // with flag 2 so the rows are appended.
                    doServerTask(index, etSearch.getText().toString(), mEtDateFrom.getText().toString(),
                            mEtDateTo.getText().toString(), 2, areasIds, serviceTypecode);
                }
            }
        });

        // First load uses flag 0 with whatever the still-empty fields and filters hold.
        doServerTask(0, etSearch.getText().toString(), mEtDateFrom.getText().toString(),
                mEtDateTo.getText().toString(), 0, areasIds, serviceTypecode);


        //打开时间选择对话框的监听
        final Calendar c = Calendar.getInstance();
        // With no key listener the field cannot be typed into, so its text only comes from the
        // picker.
        mEtDateFrom.setKeyListener(null);
        // Opens a picker when the field gains focus. The Calendar c is shared by both date fields,
        // so a picker opens on the last date chosen in either field.
        mEtDateFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            c.set(year, monthOfYear, dayOfMonth);
                            String temp = DateFormat.format("yyy-MM-dd", c).toString();

                            // A new start is checked against the stored end. On failure, sDateFrom
                            // and the field stay unchanged; for example, a start of 2023-03-12
                            // against an end of 2023-03-10 is rejected with a toast.
                            if(!checkDate(temp, sDateTo))
                                ToastUtil.show(getActivity(), "请选择早于结束时间");
                            else {
                                sDateFrom = temp;
                                mEtDateFrom.setText(DateFormat.format("yyy-MM-dd", c));
                            }


                        }

                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            }
        });

        mEtDateTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            c.set(year, monthOfYear, dayOfMonth);
                            String temp = DateFormat.format("yyy-MM-dd", c).toString();

                            // Mirrors the start check: the new end is checked against the stored
                            // start, and an end equal to the start is accepted.
                            if(!checkDate(sDateFrom, temp))
                                ToastUtil.show(getActivity(), "请选择晚于开始时间");
                            else {
                                sDateTo = temp;
                                mEtDateTo.setText(DateFormat.format("yyy-MM-dd", c));
                            }
                        }

                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            }
        });

        mEtDateTo.setKeyListener(null);

        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key = etSearch.getText().toString();
                // A search starts over from page 0 with flag 0, so any pages loaded before are
                // replaced.
                index = 0;
                doServerTask(0, key,mEtDateFrom.getText().toString(), mEtDateTo.getText().toString(), 0, areasIds, serviceTypecode);
            }
        });

        initSpinners(view);

        setListeners();

        return view;
    }


    /**
     * Builds the spinner arrays with an "all" entry at position 0 and an empty code. For example,
     * three service types give arrays of length 4.
     */
    private void prepareData(){
        int length = ConfigFromServer.serviceValue.size();
        service = new String[length+1];
        servicecode = new String[length+1];
        service[0] = "所有服务";
        servicecode[0] = "";
        for(int i = 1; i <= length; i++) {
            service[i] = ConfigFromServer.serviceValue.get(i - 1);
            servicecode[i] = ConfigFromServer.serviceCode.get(i - 1);
        }
        int temp = 0;
        // The first pass only counts the areas whose name does not contain 全国, to size the arrays.
        // For example, 5 areas with one such name give temp 4 and arrays of length 5.
        for(int i = 0; i < AreasManager.getInstance().getAreaList().size(); i++) {
            if (!AreasManager.getInstance().getAreaList().get(i).AreaName.contains("全国")) {
                temp++;
            }
        }
        district = new String[temp+1];
        districtcode = new String[temp+1];
        district[0] = "全国";
        districtcode[0] = "";
        int j = 1;
        // i runs from 1 and reads i-1, while j only advances on a kept area, so skipped areas
        // leave no gaps after position 0.
        for(int i = 1; i <= AreasManager.getInstance().getAreaList().size(); i++) {
            if (!AreasManager.getInstance().getAreaList().get(i-1).AreaName.contains("全国")) {
                district[j] = AreasManager.getInstance().getAreaList().get(i-1).AreaName;
                districtcode[j] = "" + AreasManager.getInstance().getAreaList().get(i-1).ID;
                j++;
            }
        }
    }

    /**
     * 初始化服务类型和服务地区的Spinner
     */
    private void initSpinners(View view){

        // Binds the area and service spinners to the arrays from prepareData; selections only
        // update the filter fields and send no request.
        mSpnDistrict = (Spinner) view.findViewById(R.id.spn_district);
        mSpnService = (Spinner) view.findViewById(R.id.spn_type);

        ArrayAdapter<String> districtAdapter = new ArrayAdapter<String> (getActivity(),R.layout.spinner_check_text_black,  district);
        ArrayAdapter<String> serviceAdapter = new ArrayAdapter<String> (getActivity(),R.layout.spinner_check_text_black, service);

        districtAdapter.setDropDownViewResource(R.layout.spinner_drop_down_style);
        serviceAdapter.setDropDownViewResource(R.layout.spinner_drop_down_style);

        mSpnDistrict.setAdapter(districtAdapter);
        mSpnService.setAdapter(serviceAdapter);

        mSpnDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 clears the area filter and returns before the analytics event, so the
                // event is logged only for a specific area.
                if(i==0){
                    areasIds = "";
                    return;
                }
                areasIds = districtcode[i];
                // The activity can be null once the fragment is detached, so the event is skipped
                // then.
                Context c = getActivity();
                if (c != null)
                MobclickAgent.onEvent(c, EventID.FUWUDIQUSHAIXUAN);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mSpnService.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // No special case is needed here, because servicecode[0] is already the empty
                // "all" code.
                serviceTypecode = servicecode[i];

            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    /**
     * Adds click listeners that open a picker at today's date with a fresh Calendar, using the
     * same order checks as the focus listeners.
     */
    private void setListeners(){

        mEtDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar c = Calendar.getInstance();

                DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        c.set(year, monthOfYear, dayOfMonth);
                        String temp = DateFormat.format("yyy-MM-dd", c).toString();

                        if(!checkDate(temp, sDateTo))
                            ToastUtil.show(getActivity(), "请选择早于结束时间");
                        else {
                            sDateFrom = temp;
                            mEtDateFrom.setText(DateFormat.format("yyy-MM-dd", c));
                        }


                    }

                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });


        mEtDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar c = Calendar.getInstance();

                DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        c.set(year, monthOfYear, dayOfMonth);
                        String temp = DateFormat.format("yyy-MM-dd", c).toString();

                        if(!checkDate(sDateFrom, temp))
                            ToastUtil.show(getActivity(), "请选择晚于开始时间");
                        else {
                            sDateTo = temp;
                            mEtDateTo.setText(DateFormat.format("yyy-MM-dd", c));
                        }
                    }

                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });


    }
    /**
     * Posts one page request as a JSON body holding the token, the page, a fixed page size of 10
     * and the filters. The flag is only read in the response handler.
     */
    private void doServerTask(int index, String key, String startTime, String endTime, int flag, String AreasIds, String ServiceTypeCode){
        Map<String, String> params= new HashMap<>();
        params.put("Access_Token", SpfUtil.getToken(getContext()));
        params.put("PageIndex", String.valueOf(index));
        params.put("PageSize", String.valueOf(10));
        params.put("KeyWords", key);
        params.put("StartTime", startTime);
        params.put("EndTime", endTime);
        params.put("AreaIds", AreasIds);
        params.put("ServiceTypeCode", ServiceTypeCode);

        JsonObjectRequest request = new JsonObjectRequest("https://api.farmservice.example/BFApi/DemandApi/LoadingRodDemand",
                new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // With org.json, optInt gives 0 when "code" is absent, so such a response takes
                // the success branch.
                int code = response.optInt("code");
                if(code == 0){
                    // An empty page still goes through the flag handling: on flags 0 and 1 it
                    // clears the list, and on flag 2 it appends nothing.
                    ArrayList<MGrabItem> temp = parseToItem(response);
                    if(temp.size() == 0 ){
                        Context c = getActivity();
                        if (c != null)
                        Toast.makeText(c, "没有搜索到相关内容", Toast.LENGTH_SHORT).show();
                    }
                    // Flags 0 and 1 are handled the same way.
                    if(flag == 0) {
                        items = temp;
                        adapter = new MGrabAdapter(getContext(), items);
                        mPullListView.setAdapter(adapter);
                    }else if(1 == flag){
                        items = temp;
                        adapter = new MGrabAdapter(getContext(), items);
                        mPullListView.setAdapter(adapter);
                    }else{
                        // Appends to the list used by the adapter made by an earlier flag 0 or 1
                        // response, then refreshes it.
                        items.addAll(temp);
                        adapter.notifyDataSetChanged();
                    }
                }else if(code == 40004){
                    // The flag is stored before asking for a token so that the receiver resends
                    // with the same mode and the current index.
                    tokenFlag = flag;
                    UpdateToken.updateTokenOnStart(getContext(), "GrabFragment");
                }else{
                    Context c = getActivity();
                    if (c != null)
                    Toast.makeText(getContext(), "网络繁忙", Toast.LENGTH_SHORT).show();
                }
                // onRefreshComplete runs on every response branch and in the error listener, so
                // the pull indicator stops in each case.
                mPullListView.onRefreshComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Context c = getActivity();
                if (c != null)
                Toast.makeText(getContext(), "网络异常", Toast.LENGTH_SHORT).show();
                mPullListView.onRefreshComplete();
            }
        });

        queue.add(request);

    }

    /**
     * Maps each DemandList entry to an MGrabItem. optString gives an empty string for a missing
     * key, so absent fields become "".
     */
    private ArrayList<MGrabItem> parseToItem(JSONObject object){

        ArrayList<MGrabItem> temp = new ArrayList<>();
        JSONArray array = object.optJSONArray("DemandList");
        for (int i = 0; i < array.length(); i++){
            MGrabItem item = new MGrabItem();
            JSONObject tmp = array.optJSONObject(i);
            item.id = tmp.optString("DId");
            item.startDate = tmp.optString("StartTime");
            item.endDate = tmp.optString("EndTime");

            item.name = tmp.optString("FarmerName");
            item.location = tmp.optString("DemandAddress");
            item.item_num = tmp.optString("DemandNum");

            item.serviceType = tmp.optString("ServiceTypeUnion");
            item.cropType = tmp.optString("CropsUnion");
            item.deadline = tmp.optString("FinalTender");

            item.ServiceArea = tmp.optString("ServiceArea");
            item.FarmerWritePrice = tmp.optString("FarmerWritePrice");

            temp.add(item);

        }

        return temp;

    }
    /**
     * Unregisters the receiver registered in onCreateView and stops the queue's dispatchers.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(tokenReceiver);
        queue.stop();
    }

    /**
     * Every resume reloads page 0 with flag 0 and resets index, so the list matches the current
     * filters.
     */
    @Override
    public void onResume() {
        super.onResume();

        String key = etSearch.getText().toString();
        index = 0;
        doServerTask(0, key, mEtDateFrom.getText().toString(),
                mEtDateTo.getText().toString(), 0, areasIds, serviceTypecode);
    }

    /** 判断时间先后函数*/
    private boolean checkDate(String sDate1, String sDate2) {
        // Returns false only when the second date is strictly earlier. Equal dates and any parse
        // failure return true; for example, ("2023-03-12", "2023-03-10") gives false and
        // ("2023-03-10", "2023-03-10") gives true.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date1;
        Date date2;
        try {
            date1 = df.parse(sDate1);
            date2 = df.parse(sDate2);

            if (date2.getTime() < date1.getTime()) {
                return false;
            } else {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return true;
    }
}
