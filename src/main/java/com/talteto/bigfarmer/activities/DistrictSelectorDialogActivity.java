/*
 * Shows a single-choice list of districts fetched from the server and returns the chosen name and
 * id to the activity that started it. data and id are parallel lists that updateDistrictList fills
 * after the response has been stored in AreasManager and in preferences. Confirm finds the choice
 * again in AreasManager's full list, records it as the current area and finishes with result code
 * 0.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talteto.bigfarmer.Datas.Areas;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.RadioButtonListAdapter;
import com.talteto.bigfarmer.utils.AreasManager;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DistrictSelectorDialogActivity extends BaseActivity {
    private ListView lv_Province;
    private TextView tv_Confirm;
    private RadioButtonListAdapter radioButtonListAdapter;

    /**
     * Parallel lists: the same index gives a name and its id. Areas containing "全国" are left out,
     * so their positions can differ from those in the AreasManager list.
     */
    ArrayList<String> data = new ArrayList<String>();
    ArrayList<String> id = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_district_selector_dialog);
        initView();
        updateDistrictList();
    }

    private void initView() {
        // The adapter is given data itself, so notifyDataSetChanged is enough to show rows added
        // to it later.
        radioButtonListAdapter = new RadioButtonListAdapter(this,data);
        lv_Province = (ListView)findViewById(R.id.lv_provinces_selector);
        lv_Province.setAdapter(radioButtonListAdapter);
        tv_Confirm = (TextView)findViewById(R.id.tv_confirm);
        tv_Confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                int index=radioButtonListAdapter.getSelectedIndex();
                // -1 means nothing was selected; then an empty district and an empty id are
                // returned.
                if (index != -1) {

                    String temp = data.get(index);
                    String tempid = id.get(index);

                    List<Areas> list = AreasManager.getInstance().getAreaList();
                    // Matches on both name and id because the filtered position need not equal the
                    // full-list position. For example, with a full list of [全国, A, B], picking B
                    // at filtered index 1 gives finalindex 2. If nothing matches it stays 0.
                    int finalindex = 0;
                    for (int i = 0; i < list.size(); i++) {
                        if (temp.equals(list.get(i).AreaName) && tempid.equals(list.get(i).ID)) {
                            finalindex = i;
                        }
                    }
                    AreasManager.getInstance().setCurrentAreasIndex(finalindex);
                    intent.putExtra("district",data.get(index));
                }else {
                    intent.putExtra("district","");
                }
                intent.putExtra("id",index != -1 ? id.get(index) : "");
                setResult(0,intent);
                finish();
            }
        });
    }




    protected void updateDistrictList(){
        String url = "https://api.agriservice.example/BFApi/AreasApi/GetAreas";
        HttpUtil.GetHttpRequest(url, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String result = responseInfo.result;
                    JSONObject jsonObject = new JSONObject(result);
                    String code = jsonObject.getString("code");
                    // A non-zero code, a parse error or a network failure leaves the list empty,
                    // with nothing shown to the user.
                    if(code.equals("0")){
                        //更新地区数据
                        AreasManager.getInstance().setAreases(result);
                        // The raw response is also cached in preferences under "DistrictString".
                        SpfUtil.saveValue(DistrictSelectorDialogActivity.this,"DistrictString",result);
                        List<Areas> list = AreasManager.getInstance().getAreaList();
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                //去掉含全国字样的地区
                                if (!list.get(i).AreaName.contains("全国")) {
                                    data.add(list.get(i).AreaName);
                                    // Concatenating with "" turns the ID into a string, whatever
                                    // its field type.
                                    id.add(list.get(i).ID+"");
                                }
                            }
                            radioButtonListAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }
}
