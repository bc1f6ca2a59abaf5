/*
 * Binds fast demand orders to list rows showing each order's number and creation time. A row is
 * inflated only when no recycled view is passed in, and its two text views are cached in a
 * ViewHolder kept as the view's tag.
 */
package com.talteto.bigfarmer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.model.FastDemands;

import java.util.List;

/**
 * “我的快速需求单”列表的适配器
 */
public class FarmerFastDemandAdapter extends BaseAdapter {
    /**
     * Held by reference; changes to it show up only after notifyDataSetChanged.
     */
    private List<FastDemands> items;
    private Context mContext;

    public FarmerFastDemandAdapter(Context mContext, List<FastDemands> items) {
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
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null view means a new row is needed; otherwise the holder saved in the tag is reused.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_farmer_fast_demand, null);
            viewHolder = new ViewHolder();
            viewHolder.demandNum = (TextView) view.findViewById(R.id.tv_demandNum);
            viewHolder.createTime = (TextView) view.findViewById(R.id.tv_createTime);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Both fields are set on every call, so a recycled row always shows the current item's
        // values.
        FastDemands item = items.get(position);
        viewHolder.demandNum.setText(item.getDemandNum());
        viewHolder.createTime.setText(item.getCreateTime());
        return view;
    }

    public final class ViewHolder {
        public TextView demandNum;
        public TextView createTime;
    }
}
