/*
 * Lets the user tick any number of provinces read from the city.json asset and returns the ticked
 * ones to the caller. initJsonData fills list from the asset, and onCreate copies the names into
 * the adapter. A boolean array, indexed like list, records ticks from the adapter's click
 * callback. Confirm walks that array in list order and returns the names and ids as joined strings
 * in the result intent.
 */
package com.talteto.bigfarmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.adapters.MultiCheckListAdapter;
import com.talteto.bigfarmer.model.Entity;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.GsonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务区域：多选省份，返回逗号分隔的名称 name 和编号 code
 */
public class MultiCitySelectorDialogActivity extends BaseActivity {
    /**
     * Passed to setResult as the result code.
     */
    public static final int MULTICITYSELECTOR = 993;

    private List<Entity> list = new ArrayList<>();
    private List<String> strProvinces = new ArrayList<>();
    /**
     * Holds one flag per entry in list and is sized after initJsonData. The flags start false, so
     * nothing is ticked at first.
     */
    private boolean[] checked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_city_selector_dialog);
        initJsonData();
        for (int i = 0; i < list.size(); i++) {
            strProvinces.add(list.get(i).getName());
        }
        checked = new boolean[list.size()];

        MultiCheckListAdapter adapter = new MultiCheckListAdapter(this, strProvinces);
        adapter.addItemClickedEvent(new MultiCheckListAdapter.ItemClickEvent() {
            @Override
            public void onItemClicked(int position) {
                // Each click flips the flag, so clicking a row twice unticks it. The position has
                // to match the order of list.
                checked[position] = !checked[position];
            }
        });
        ((ListView) findViewById(R.id.lv_provinces)).setAdapter(adapter);

        TextView tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> names = new ArrayList<>();
                List<String> codes = new ArrayList<>();
                // Example: ticks at positions 0 and 2 of three entries give the name "A/C" (names
                // joined by a slash) and the code "idA,idC" (ids joined by a comma). With no
                // ticks, both extras are empty strings.
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        names.add(list.get(i).getName());
                        codes.add(list.get(i).getID());
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("name", TextUtils.join("/", names));
                intent.putExtra("code", TextUtils.join(",", codes));
                setResult(MULTICITYSELECTOR, intent);
                finish();
            }
        });
    }

    /**
     * Reads the whole asset as UTF-8 and parses it into an array of Entity. On an IOException the
     * error goes to ExceptionUtil and list stays the empty list it was initialised with, so the
     * screen shows no rows and confirm returns empty strings.
     */
    private void initJsonData() {
        try {
            StringBuffer sb = new StringBuffer();
            InputStream is = this.getAssets().open("city.json");
            InputStreamReader inputStreamReader = new InputStreamReader(is, "utf-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are appended without their line breaks, which JSON allows between tokens.
                sb.append(line);
            }
            is.close();
            inputStreamReader.close();
            bufferedReader.close();

            list = GsonUtil.stringToArray(sb.toString(), Entity[].class);
        } catch (IOException e) {
            ExceptionUtil.handleException(this, e);
        }
    }
}
