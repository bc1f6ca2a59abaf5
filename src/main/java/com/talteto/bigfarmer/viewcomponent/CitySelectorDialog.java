/*
 * Shows a three-wheel province, city and county picker loaded from the asset city.json, and
 * reports the choice through GetCityResult. onCreate must run initJsonData before initDatas, which
 * turns the parsed Entity list into name arrays for the wheels and name/ID maps for the result.
 * Turning the province wheel calls updateCities, which resets the city wheel and then calls
 * updateAreas; turning the city wheel calls updateAreas alone. The OK button runs showChoose,
 * which looks up the IDs, passes a ProCityArea to the callback and dismisses the dialog.
 */
package com.talteto.bigfarmer.viewcomponent;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.talteto.bigfarmer.R;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONObject;

public class CitySelectorDialog extends Dialog implements OnWheelChangedListener {

    private Context context;
    private GetCityResult getCityResult;
    private String[] cities;
    private int index;

    public CitySelectorDialog(Context _context, GetCityResult _getCityResult) {
        super(_context, R.style.CitySelectorDialog);
        this.context = _context;
        this.getCityResult = _getCityResult;
    }

    private WheelView mProvince;
    private WheelView mCity;
    private WheelView mArea;
    private Button mbtn_ok;
    private String mCurrentProviceName;
    private String[] mProvinceDatas;
    /**
     * Maps a province name to the names of its cities, in data order; a province whose city list
     * could not be read has no entry.
     */
    private Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
    private List<Entity> list;
    private List<City> listCity;
    private List<County> listCounty;

    /**
     * The province map goes from name to ID, while the city and county maps go from ID to name.
     * This keeps names that repeat across provinces as separate entries, and findID picks the
     * right one by ID prefix.
     */
    private Map<String, String> mapProvince = new HashMap<String, String>();
    private Map<String, String> mapCity = new HashMap<String, String>();
    private Map<String, String> mapArea = new HashMap<String, String>();

    /**
     * Maps a city name to its county names; it is keyed by name alone, so a later city with the
     * same name replaces the earlier one's entry.
     */
    private Map<String, String[]> mAreaDatasMap = new HashMap<String, String[]>();
    private JSONObject mJsonObj;

    private String mCurrentCityName;
    private String mCurrentAreaName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_city_selector2);
        mbtn_ok = (Button) findViewById(R.id.btn_ok);
        mbtn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChoose();
            }
        });

        try {
            // 初始化城市数据
            initJsonData();

            // 初始化控件
            mProvince = (WheelView) findViewById(R.id.id_province);
            mCity = (WheelView) findViewById(R.id.id_city);
            mArea = (WheelView) findViewById(R.id.id_area);

            initDatas();

            // Only the province wheel gets its adapter here; updateCities below fills the city
            // wheel and, through it, the county wheel.
            mProvince.setViewAdapter(new ArrayWheelAdapter<String>(context, mProvinceDatas));

            // 添加change事件
            mProvince.addChangingListener(this);
            // 添加change事件
            mCity.addChangingListener(this);
            mArea.addChangingListener(this);

            mProvince.setVisibleItems(5);
            mCity.setVisibleItems(5);
            mArea.setVisibleItems(5);
            // updateCities already ends by calling updateAreas, so this second call rebuilds the
            // same county list.
            updateCities();
            updateAreas();

        } catch (Exception e) {
            ExceptionUtil.handleException(getContext(), e);
        }
    }

    /**
     * 根据当前的市，更新区WheelView的信息
     */
    private void updateAreas() {
        try {
            int pCurrent = mCity.getCurrentItem();

            // Uses the city wheel's position to index the current province's city array. The
            // fallback {""} gives the county wheel and mCurrentAreaName exactly one entry, so a
            // city without counties yields an empty area name.
            areas = new String[]{""};
            // mCurrentCityName changes only when the province has at least one city; otherwise it
            // keeps its previous value.
            if (mCitisDatasMap.get(mCurrentProviceName) != null && mCitisDatasMap.get(mCurrentProviceName).length > 0) {
                mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
                areas = mAreaDatasMap.get(mCurrentCityName);
            }
            if (areas == null || areas.length == 0) {
                areas = new String[]{""};
            }

            mArea.setViewAdapter(new ArrayWheelAdapter<String>(context, areas));
            mArea.setCurrentItem(0);

            mCurrentAreaName = areas[0];
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    /**
     * 根据当前的省，更新市WheelView的信息
     */
    private void updateCities() {
        try {
            int pCurrent = mProvince.getCurrentItem();

            mCurrentProviceName = mProvinceDatas[pCurrent];

            // A province missing from the map gets {""}, but a province present with zero cities
            // keeps its empty array. That empty array is what showChoose and onChanged test for to
            // blank the city and area names.
            cities = mCitisDatasMap.get(mCurrentProviceName);
            if (cities == null) {
                cities = new String[]{""};
            }

            mCity.setViewAdapter(new ArrayWheelAdapter<String>(context, cities));
            // Resetting to the first city before updateAreas makes the county list match the city
            // now shown.
            mCity.setCurrentItem(0);

            updateAreas();

        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    /**
     * 解析整个Json对象，完成后释放Json对象的内存
     */
    private void initDatas() {

        try {
            // Sized from the full list, so a province whose cities can't be read still keeps its
            // slot and name in the wheel.
            mProvinceDatas = new String[list.size()];

            for (int i = 0; i < list.size(); i++) {

                // 遍历省份
                String province = list.get(i).getName();

                mapProvince.put(list.get(i).getName(), list.get(i).getID());

                mProvinceDatas[i] = province;

                // If getCity throws, continue skips only this province's city entry; the province
                // still appears in the wheel.
                try {
                    listCity = list.get(i).getCity();
                } catch (Exception e1) {
                    continue;
                }
                String[] mCitiesDatas = new String[listCity.size()];

                for (int j = 0; j < listCity.size(); j++) {

                    // 遍历城市
                    String city = listCity.get(j).getName();

                    mCitiesDatas[j] = city;
                    mapCity.put(listCity.get(j).getID(), listCity.get(j).getName());

                    // listCity and listCounty are fields reused as loop scratch. A city whose
                    // counties can't be read gets no entry in mAreaDatasMap, and updateAreas then
                    // shows a single empty item for it.
                    try {
                        listCounty = listCity.get(j).getCounty();
                    } catch (Exception e) {
                        continue;
                    }

                    String[] mAreasDatas = new String[listCounty.size()];

                    for (int k = 0; k < listCounty.size(); k++) {
                        // 遍历区域
                        String area = listCounty.get(k).getName();

                        mapArea.put(listCounty.get(k).getID(), listCounty.get(k).getName());

                        mAreasDatas[k] = area;
                    }

                    // 区域描述列表
                    mAreaDatasMap.put(city, mAreasDatas);
                }

                // 城市描述列表
                mCitisDatasMap.put(province, mCitiesDatas);
            }

        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
        mJsonObj = null;
    }

    /**
     * 从assert文件夹中读取省市区的" json文件，然后转化为对象
     */
    private void initJsonData() {
        try {
            // Reads the whole asset line by line; the line breaks are dropped, which JSON parsing
            // does not need.
            StringBuffer sb = new StringBuffer();
            InputStream is = context.getAssets().open("city.json");

            InputStreamReader inputStreamReader = new InputStreamReader(is, "utf-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            is.close();
            inputStreamReader.close();
            bufferedReader.close();

            String json = sb.toString();

            // Only IOException is caught here; if reading fails, list stays null and the catch in
            // initDatas handles the exception that follows.
            list = GsonUtil.stringToArray(json,Entity[].class);
        } catch (IOException e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    /**
     * newValue is the new index of the wheel that changed. For the county wheel it indexes the
     * current city's county list: moving to index 2 under a city with counties [A, B, C] sets
     * mCurrentAreaName to C. If that city has no county entry, the lookup throws and is reported,
     * and the name stays unchanged.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        try {
            if (wheel == mProvince) {
                updateCities();
            } else if (wheel == mCity) {
                updateAreas();
            } else if (wheel == mArea) {
                mCurrentAreaName = mAreaDatasMap.get(mCurrentCityName)[newValue];
                if (cities.length == 0) {
                    mCurrentAreaName = "";
                    mCurrentCityName = "";
                }
            }
        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    /*
     * 提交当前所选择的地区
     */
    public void showChoose() {
        try {

            if (areas.length == 0) {
                mCurrentAreaName = "";
            }
            // cities is empty only for a province whose data lists zero cities; no city or county
            // ID can be found then, so both names are sent blank.
            if (cities.length == 0) {
                mCurrentAreaName = "";
                mCurrentCityName = "";
            }

            String idP = mapProvince.get(mCurrentProviceName);

            // Passing idP as the prefix makes a city name shared by two provinces resolve to the
            // city under the chosen province.
            String idC = findID(mapCity, mCurrentCityName, idP);
            if (TextUtils.isEmpty(idC)) {
                idC = "";
            }

            // When no city ID was found, idC is "" and every key starts with it, so the first
            // county of that name in map iteration order is returned.
            String idA = findID(mapArea, mCurrentAreaName, idC);
            if (TextUtils.isEmpty(idA)) {
                idA = "";
            }

            ProCityArea proCityArea = new ProCityArea();
            proCityArea.setProvinceId(idP);
            proCityArea.setProvince(mCurrentProviceName);
            proCityArea.setCityId(idC);
            proCityArea.setCity(mCurrentCityName);
            proCityArea.setAreaId(idA);
            proCityArea.setArea(mCurrentAreaName);

            // The callback runs before dismiss and gets empty strings, not nulls, for a missing
            // city or county ID.
            getCityResult.getCityResult(proCityArea);

            dismiss();

        } catch (Exception e) {
            ExceptionUtil.handleException(context, e);
        }
    }

    /**
     * Returns the key whose value equals name and which begins with fatherID, as an ID in
     * city.json begins with its parent's (city "1301" of province "13", county "130104" of city
     * "1301"). Example: with fatherID "1301", key "130104" matches, but "130202" does not. No match
     * returns null.
     */
    private String findID(Map<String, String> map, String name, String fatherID) {
        String key = null;
        // 根据Map获Iterator
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        // 循环取遍历map
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            key = String.valueOf(entry.getKey());
            String val = entry.getValue();

            if (val.equals(name) && key.startsWith(fatherID)) {
                return key;
            }
        }

        return null;
    }

    /**
     * Holds the county names currently in the county wheel; it is null until updateAreas first
     * runs.
     */
    String[] areas = null;

    /**
     * Receives the chosen province, city and county names with their IDs once OK is pressed.
     */
    public interface GetCityResult {
        public void getCityResult(ProCityArea proCityArea);
    }

}
