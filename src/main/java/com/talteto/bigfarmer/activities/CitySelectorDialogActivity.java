/*
 * Lets the user pick a province, then a city, then a county from a JSON file bundled in the app's
 * assets, and returns all three names and IDs to the caller. initJsonData parses the asset into
 * Entity objects before initView and setToProvinceList run, so the province names are ready when
 * the list is first filled. One RadioButtonListAdapter is reused for all three levels, and mState
 * records which level is on screen. A click stores the chosen item and swaps the adapter data to
 * its children. Back or cancel steps up one level, and a county click packs the result into a
 * ProCityArea and finishes.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.RadioButtonListAdapter;
import com.talteto.bigfarmer.model.City;
import com.talteto.bigfarmer.model.County;
import com.talteto.bigfarmer.model.Entity;
import com.talteto.bigfarmer.model.ProCityArea;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.GsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CitySelectorDialogActivity extends BaseActivity {
    /**
     * Passed to setResult as the result code when a full province/city/county selection is
     * returned.
     */
    public static final int CITYSELECTOR = 999;
    private ListView lv_cities;
    private TextView tv_titel;
    private TextView tv_cancel;

    private RadioButtonListAdapter radioButtonListAdapter;
    private Entity mCurrentEntity;
    private City mCurrentCity;
    private County mCurrentCounty;
    //城市选择器级别
    private final int PROVINCE = 1;
    private final int CITY = 2;
    private final int COUNTY = 3;
    /**
     * Advances only when the chosen item has a non-empty child list, so the model list for the
     * current level always lines up row for row with what the adapter shows.
     */
    private int mState = PROVINCE;

    /**
     * Names fed to the adapter. strProvinces is built once and reused when stepping back; the city
     * and county lists are cleared and refilled on every drill-down.
     */
    private List<String> strProvinces = new ArrayList<>();
    private List<String> strCities = new ArrayList<>();
    private List<String> strCounties = new ArrayList<>();

    //JSon转成的实体类
    private List<Entity> list;
    /**
     * Children of the current province and city; the index reported by a click maps straight into
     * these.
     */
    private List<City> listCity;
    private List<County> listCounty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_selector_dialog);
        // The JSON must be parsed before setToProvinceList, which shows nothing if a read failure
        // left list null.
        initJsonData();
        initView();
        setToProvinceList();
    }

    private void initView() {
        lv_cities = (ListView) findViewById(R.id.lv_cities);
        tv_titel = (TextView) findViewById(R.id.tv_title);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        radioButtonListAdapter = new RadioButtonListAdapter(this);
        lv_cities.setAdapter(radioButtonListAdapter);
        // This listener is removed again in onDestroy.
        radioButtonListAdapter.addItemClickedEvent(itemClickEvent);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel shares the back logic, so it only finishes at province level and
                // otherwise steps up one level, matching its changing label.
                onBackPressed();
            }
        });
    }

    RadioButtonListAdapter.ItemClickEvent itemClickEvent = new RadioButtonListAdapter.ItemClickEvent() {
        @Override
        public void onItemClicked(int index) {
            // The clicked index is a position in the name list, which matches the model list
            // because both are filled in the same order.
            if (mState == PROVINCE) {
                mCurrentEntity = list.get(index);
                // A province with no cities leaves mState at PROVINCE and the list unchanged, so
                // the click only moves the highlight.
                if (setToCityList(mCurrentEntity)) {
                    mState = CITY;
                }
            } else if (mState == CITY) {
                mCurrentCity = listCity.get(index);
                if (setToCountyList(mCurrentCity)) {
                    mState = COUNTY;
                }
            } else if (mState == COUNTY) {
                // A county click completes the selection; the province and city chosen by the two
                // earlier clicks supply the other four fields.
                mCurrentCounty = listCounty.get(index);
                ProCityArea area = new ProCityArea();
                area.setProvince(mCurrentEntity.getName());
                area.setProvinceId(mCurrentEntity.getID());
                area.setCity(mCurrentCity.getName());
                area.setCityId(mCurrentCity.getID());
                area.setArea(mCurrentCounty.getName());
                area.setAreaId(mCurrentCounty.getID());
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Stored as Serializable under the key "area", which the receiving side must read
                // with the same key.
                bundle.putSerializable("area", area );
                intent.putExtras(bundle);
                setResult(CITYSELECTOR,intent);
                finish();
            }
        }
    };

    /**
     * 显示省级列表
     */
    private void setToProvinceList() {
        // If loading the JSON failed, list is null and neither the list nor the titles are set.
        if (list != null) {
            // When stepping back from city level the cached names are reused instead of being
            // rebuilt.
            if (strProvinces != null && !strProvinces.isEmpty()) {
                radioButtonListAdapter.setData(strProvinces);
            }
            else {
                for (int i = 0; i < list.size(); i++) {
                    strProvinces.add(list.get(i).getName());
                }
                radioButtonListAdapter.setData(strProvinces);
            }
            tv_cancel.setText("取消");
            tv_titel.setText("选择地区");
        }
    }


    /**
     * listCity is reassigned before the emptiness check, but on false mState stays at PROVINCE,
     * where listCity is never indexed.
     */
    private boolean setToCityList(Entity pro) {
        if (pro == null) return false;
        listCity = pro.getCity();
        if (listCity == null||listCity.isEmpty())
            return false;
        strCities.clear();
        for (int i = 0; i < listCity.size(); i++) {
            strCities.add(listCity.get(i).getName());
        }
        radioButtonListAdapter.setData(strCities);
        // Scrolls to the top because the new rows replace a list that may have been scrolled.
        lv_cities.setSelection(0);
        tv_cancel.setText("返回上一级");
        // The title comes from mCurrentEntity rather than pro; both callers pass mCurrentEntity.
        tv_titel.setText(mCurrentEntity.getName());
        return true;
    }

    private boolean setToCountyList(City cit) {
        if (cit == null) return false;
        listCounty = cit.getCounty();
        if (listCounty == null||listCounty.isEmpty())
            return false;
        strCounties.clear();
        for (int i = 0; i < listCounty.size(); i++) {
            strCounties.add(listCounty.get(i).getName());
        }
        radioButtonListAdapter.setData(strCounties);
        lv_cities.setSelection(0);
        tv_titel.setText(mCurrentCity.getName());
        tv_cancel.setText("返回上一级");
        return true;
    }

    /**
     * Reads city.json line by line and joins the lines without separators, then turns the text
     * into the province list; on IOException list stays null.
     */
    private void initJsonData() {
        String json;
        try {
            StringBuffer sb = new StringBuffer();
            InputStream is = this.getAssets().open("city.json");
            InputStreamReader inputStreamReader = new InputStreamReader(is, "utf-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            is.close();
            inputStreamReader.close();
            bufferedReader.close();

            json = sb.toString();
            list = GsonUtil.stringToArray(json, Entity[].class);
        } catch (IOException e) {
            ExceptionUtil.handleException(this, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        radioButtonListAdapter.removeItemClickEvent(itemClickEvent);
    }

    @Override
    public void onBackPressed() {
        if (mState == PROVINCE) {
            finish();
        }
        else if (mState == CITY) {
            // Finds the current province's position by equals. If there is no match it stays -1.
            int index = -1;
            for (int i = 0; i < list.size(); i++) {
                if (mCurrentEntity.equals(list.get(i))) {
                    index = i;
                }
            }
            // Restores the province names, then highlights the previously chosen province and
            // scrolls to it.
            setToProvinceList();
            radioButtonListAdapter.setSelectedIndex(index);
            lv_cities.setSelection(index);
            mState = PROVINCE;
        }
        else if (mState == COUNTY) {
            int index = -1;
            // The index is taken from the current listCity before setToCityList reloads it from
            // the same province.
            for (int i = 0; i < listCity.size(); i++) {
                if (mCurrentCity.equals(listCity.get(i))) {
                    index = i;
                }
            }
            if (setToCityList(mCurrentEntity)) {
                mState = CITY;
                radioButtonListAdapter.setSelectedIndex(index);
                lv_cities.setSelection(index);
            }
        }
    }
}
