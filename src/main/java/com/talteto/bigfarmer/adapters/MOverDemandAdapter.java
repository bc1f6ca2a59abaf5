/*
 * Binds the service provider's completed jobs to list rows showing service, crop, name, dates,
 * area, price, number, address and a tag text, each row with a button that opens
 * MOverDetailActivity for that job. Rows are recycled through a ViewHolder kept in the view's tag,
 * and every bind sets every field again.
 */
package com.talteto.bigfarmer.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talteto.bigfarmer.Datas.MOverItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.MOverDetailActivity;

import java.util.ArrayList;

/**
 * 抢单后“我的工作——已完成”列表的适配器
 */
public class MOverDemandAdapter extends BaseAdapter {
    /**
     * Held by reference; the list redraws after notifyDataSetChanged.
     */
    private ArrayList<MOverItem> items;
    private Context mContext;

    public MOverDemandAdapter(Context mContext, ArrayList<MOverItem> items) {
        this.items = items;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return index;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final MOverItem item = items.get(position);
        ViewHolder viewHolder;
        // Inflates and caches a row only when no recycled view is passed in; otherwise the holder
        // comes from the tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.adapter_m_over, null);
            viewHolder = new ViewHolder();
            viewHolder.service = (TextView) view.findViewById(R.id.service);
            viewHolder.crop = (TextView) view.findViewById(R.id.crop);
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.date = (TextView) view.findViewById(R.id.date);
            viewHolder.deadline = (TextView) view.findViewById(R.id.deadline);
            viewHolder.area = (TextView) view.findViewById(R.id.area);
            viewHolder.price = (TextView) view.findViewById(R.id.price);
            viewHolder.number = (TextView) view.findViewById(R.id.number);
            viewHolder.address = (TextView) view.findViewById(R.id.address);
            viewHolder.tag = (TextView) view.findViewById(R.id.tag);
            viewHolder.btn = (Button) view.findViewById(R.id.btn_detail);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Copied straight from the item; a null value leaves its TextView empty.
        viewHolder.service.setText(item.serviceType);
        viewHolder.crop.setText(item.cropType);
        viewHolder.name.setText(item.name);
        // Example: startDate "S" and endDate "E" give "S--E".
        viewHolder.date.setText(item.startDate + "--" + item.endDate);
        viewHolder.deadline.setText(item.deadline);
        /*亩数*/
        if (!TextUtils.isEmpty(item.area) && !item.area.equals("null")) {
            // Example: area "12" shows "12 亩". A null, empty or literal "null" area clears the
            // field, so a recycled row never keeps old text.
            viewHolder.area.setText(item.area + " 亩");
        } else {
            viewHolder.area.setText("");
        }
        /*单价*/
        if (!TextUtils.isEmpty(item.price) && !item.price.equals("null")) {
            // Example: price "30" shows "30 元". Missing or "null" prices are cleared.
            viewHolder.price.setText(item.price + " 元");
        } else {
            viewHolder.price.setText("");
        }
        viewHolder.number.setText(item.number);
        viewHolder.address.setText(item.address);
        // The tag text is shown only in this completed-jobs row.
        viewHolder.tag.setText(item.tag);
        //跳转到需求单详情
        viewHolder.btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is set again on every bind, so the button always opens the job now
                // in this row, identified by its id extra.
                Intent intent = new Intent(mContext, MOverDetailActivity.class);
                intent.putExtra("id", item.id);
                mContext.startActivity(intent);
            }
        });

        return view;
    }

    public final class ViewHolder {
        public TextView service;
        public TextView crop;
        public TextView name;
        public TextView date;
        public TextView deadline;
        public TextView area;
        public TextView price;
        public TextView number;
        public TextView address;
        public TextView tag;
        public Button btn;
    }
}
