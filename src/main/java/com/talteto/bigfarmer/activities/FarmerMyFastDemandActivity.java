/*
 * Displays the signed-in user's quick demand orders and lets them delete one after confirming.
 * onCreate wraps the shared list in the adapter, installs the delete listener, then posts one list
 * request. paserJsonToString refills that same list when the reply code is "0". deleteFastDemand
 * removes the entry at the confirmed position only after the server reports success. Changes to
 * list are made in place and are followed by notifyDataSetChanged on the adapter built from it, so
 * the view tracks the data.
 */
package com.talteto.bigfarmer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.FarmerFastDemandAdapter;
import com.talteto.bigfarmer.model.FastDemands;
import com.talteto.bigfarmer.utils.DialogUtil;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.UpdateToken;
import com.talteto.bigfarmer.viewcomponent.MyListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FarmerMyFastDemandActivity extends BaseActivity {

    Context context;
    MyListView lv_fastdemant;
    /**
     * Created at field initialisation so the adapter can be built over it in onCreate before any
     * reply arrives; later code clears, adds to and removes from this instance rather than
     * replacing it.
     */
    List<FastDemands> list = new ArrayList<FastDemands>();
    private ImageButton ivTopBack;
    private TextView tvTitle;
    FarmerFastDemandAdapter farmerFastDemandAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farmer_my_fast_demand);
        initTopbar();
        context = this;
        lv_fastdemant = (MyListView) findViewById(R.id.lv_fastdemand);
        farmerFastDemandAdapter = new FarmerFastDemandAdapter(this,list);
        lv_fastdemant.setAdapter(farmerFastDemandAdapter);
        // The deleted position comes from the list view; nothing is removed until the user
        // confirms and the server answers with code "0".
        lv_fastdemant.setOnItemDeleteListener(new MyListView.OnItemDeleteListener() {
            @Override
            public void onItemDelete(final int selectedItem) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage("删除后将无法回复，确定删除吗？");
                alertDialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entry is read at confirm time by the position captured when the
                        // dialog opened; its DId goes to the server and the same position is later
                        // removed from list.
                        final FastDemands fastDemands = list.get(selectedItem);
                        deleteFastDemand(fastDemands.getDId(), selectedItem);
                    }
                });
                alertDialog.show();
            }
        });
        // The list is requested only here, so the screen shows what was fetched when the activity
        // was created.
        putDataToService();
    }
    private void initTopbar() {
        ivTopBack = (ImageButton) findViewById(R.id.top_bar_back);
        tvTitle = (TextView) findViewById(R.id.top_bar_title);
        ivTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitle.setText("我的快速需求单");
    }
    private void putDataToService() {
        String url = "https://api.service.example/BFApi/DemandApi/FastDemandList";
        Map<String, String> map = new HashMap<String, String>();
        map.put("Access_Token", SpfUtil.getToken(FarmerMyFastDemandActivity.this));
        // Asks for the first page with up to 100 entries in a single request; no further pages are
        // fetched.
        map.put("PageIndex", "0");
        map.put("PageSize", "100");
        RequestParams params = HttpUtil.requestPostParams(map);// 获取要上传的数据
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    String json = arg0.result;
                    paserJsonToString(json);

                } catch (Exception e) {
                    ExceptionUtil.handleException(getApplication(), e);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                ToastUtil.showError(FarmerMyFastDemandActivity.this);
            }
        });
    }
    private void paserJsonToString(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String code = object.getString("code");
            // Code "0" fills the list; 40001 opens a dialog from DialogUtil, 40004 hands off to
            // UpdateToken, 40200 shows the server's msg text, and any other code shows a generic
            // error toast.
            if (code.equals("0")) {
                // Clearing first means a repeated reply replaces the entries instead of appending
                // duplicates.
                list.clear();
                JSONArray demandArray = object.getJSONArray("DemandList");
                for (int i = 0; i < demandArray.length(); i++) {
                    JSONObject msgjson = demandArray.getJSONObject(i);
                    FastDemands fastDemands = new FastDemands();
                    fastDemands.setCreateTime(msgjson.getString("CreateTime"));
                    fastDemands.setDemandNum(msgjson.getString("DemandNum"));
                    fastDemands.setDId(msgjson.getString("DId"));
                    // getString throws if a field is missing; the catch below only prints it, so
                    // entries added before the failure stay in list without a notify.
                    list.add(fastDemands);
                }
            farmerFastDemandAdapter.notifyDataSetChanged();
            } else if(code.equals("40001")){
                DialogUtil.showSingleDialog(context);
            }
            else if(code.equals("40004")){
                UpdateToken.updateToken(context,"MyFavoriteAcitivty");
            }
            else if(code.equals("40200")) {
               ToastUtil.show(context,object.getString("msg"));

            }
            else {
                ToastUtil.showError(context);
            }




        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one id in the Ids field; index is the list position to drop once the server confirms.
     */
    private void deleteFastDemand(String ID, final int index){
        String url = "https://api.service.example/BFApi/DemandApi/DeleteDemand";
        Map<String,String> map = new HashMap<String,String>();
        map.put("Access_Token",SpfUtil.getToken(FarmerMyFastDemandActivity.this));
        map.put("Ids", ID);
        RequestParams params = HttpUtil.requestPostParams(map);
        HttpUtil.PostHttpRequest(url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> arg0) {
                try {
                    String json = arg0.result;
                    JSONObject object = new JSONObject(json);
                    if(object.getString("code").equals("0")){
                        // Removal happens only after code "0", so a failed delete leaves the list
                        // and view unchanged.
                        list.remove(index);
                        farmerFastDemandAdapter.notifyDataSetChanged();
                    }else{
                        ToastUtil.show(context, "取消失败");
                    }
                } catch (Exception e) {
                    ToastUtil.show(context, "取消失败");
                    ExceptionUtil.handleException(getApplication(), e);
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                // A transport failure shows two toasts, the specific failure text and then the
                // generic error.
                ToastUtil.show(context, "取消失败");
                ToastUtil.showError(FarmerMyFastDemandActivity.this);
            }
        });
    }
}
