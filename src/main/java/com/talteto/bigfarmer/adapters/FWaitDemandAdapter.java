/*
 * Binds the farmer's awaiting-review demands to list rows, each with a button that opens
 * EvaluateActivity for that demand. A row view is inflated once, and its child views are cached in
 * a ViewHolder stored as the view's tag, so a recycled row only needs rebinding.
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

import com.talteto.bigfarmer.Datas.FWaitItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.EvaluateActivity;

import java.util.ArrayList;

/**
 * 定制服务中，“我的需求——待评价”列表适配器
 */
public class FWaitDemandAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; after changing it, the owner has to call notifyDataSetChanged
     * for the list to redraw.
     */
    private ArrayList<FWaitItem> items;
    private Context mContext;

    public FWaitDemandAdapter(Context mContext, ArrayList<FWaitItem> items) {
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
        final FWaitItem item = items.get(position);
        ViewHolder viewHolder;
        // A null view means no recycled row is available, so a new one is inflated and its holder
        // built; otherwise the holder is read back from the tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.adapter_f_wait, null);
            viewHolder = new ViewHolder();
            viewHolder.fServiceType = (TextView) view
                    .findViewById(R.id.service);
            viewHolder.fCropType = (TextView) view.findViewById(R.id.crop);
            viewHolder.fPublishTime = (TextView) view.findViewById(R.id.date);
            viewHolder.merchant = (TextView) view.findViewById(R.id.merchant);
            viewHolder.address = (TextView) view.findViewById(R.id.address);
            viewHolder.number = (TextView) view.findViewById(R.id.number);
            viewHolder.btn = (Button) view.findViewById(R.id.btn_detail);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Example: startDate "S" and endDate "E" show "S--E"; a null date appears as the text
        // null, because string concatenation prints it that way.
        viewHolder.fPublishTime.setText(item.startDate + "--"
                + item.endDate);
        // A null, empty or literal "null" merchant name clears the text. Each field is set on both
        // branches, so a recycled row never keeps the previous item's text.
        if (!TextUtils.isEmpty(item.sName) && !item.sName.equals("null")) {
            viewHolder.merchant.setText(item.sName);
        } else {
            viewHolder.merchant.setText("");
        }
        if (!TextUtils.isEmpty(item.address)) {
            viewHolder.address.setText(item.address);
        } else {
            viewHolder.address.setText("");
        }
        if (!TextUtils.isEmpty(item.number)) {
            viewHolder.number.setText(item.number);
        } else {
            viewHolder.number.setText("");
        }
        viewHolder.fServiceType.setText(item.serviceType);
        if (!TextUtils.isEmpty(item.cropType)) {
            viewHolder.fCropType.setText(item.cropType);
        } else {
            viewHolder.fCropType.setText("");
        }
        //跳转到评价页面
        viewHolder.btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is set again on every bind, so a recycled button opens the item now
                // shown in its row; that item's id is passed as the "id" extra.
                Intent intent = new Intent(mContext, EvaluateActivity.class);
                intent.putExtra("id", item.id);
                mContext.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Holds one row's child views, looked up once when the row is inflated.
     */
    public final class ViewHolder {
        public TextView fServiceType;
        public TextView fCropType;
        public TextView fPublishTime;
        public TextView merchant;
        public TextView address;
        public TextView number;
        public Button btn;
    }
}
