/*
 * Binds finished or cancelled demand items to rows showing service, crop, date range, status tag,
 * responding merchant, address and number. getView recycles rows through a ViewHolder stored in
 * the view's tag. When the tag is "已取消" it hides the responding-company block. The detail button
 * opens FOverDetailActivity with the item's id and tag.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.Datas.FOverItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.FOverDetailActivity;

import java.util.ArrayList;

/**
 * 定制服务中，“我的需求——完成”列表适配器
 */
public class FOverDemandAdapter extends BaseAdapter {
    private ArrayList<FOverItem> items;
    private Context mContext;

    public FOverDemandAdapter(Context mContext, ArrayList<FOverItem> items) {
        this.items = items;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        // Returns the position as an Integer instead of the item, and getItemId always returns 0.
        return index;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Declared final so the detail button's listener can capture this row's id and tag.
        final FOverItem item = items.get(position);
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.adapter_f_over, null);
            viewHolder = new ViewHolder();
            viewHolder.fServiceType = (TextView) view
                    .findViewById(R.id.service);
            viewHolder.fCropType = (TextView) view.findViewById(R.id.crop);
            viewHolder.fPublishTime = (TextView) view.findViewById(R.id.date);
            viewHolder.fTag = (TextView) view.findViewById(R.id.tag);
            viewHolder.merchant = (TextView) view.findViewById(R.id.merchant);
            viewHolder.address = (TextView) view.findViewById(R.id.address);
            viewHolder.number = (TextView) view.findViewById(R.id.number);
            viewHolder.btn = (Button) view.findViewById(R.id.btn_detail);
            viewHolder.rlrespondcompany = (RelativeLayout) view.findViewById(R.id.rl_respondcompany);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.fPublishTime.setText(item.startDate + "--"
                + item.endDate);
        // sName.equals runs before the emptiness check, so sName must be non-null; the literal
        // string "null" is shown as blank.
        if (!item.sName.equals("null") && !TextUtils.isEmpty(item.sName)) {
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

        if (!TextUtils.isEmpty(item.tag)) {
            viewHolder.fTag.setText(item.tag);
        } else {
            viewHolder.fTag.setText("");
        }
        // Although the line above handles an empty tag, equals is called on tag here, so tag must
        // be non-null; only "已取消" hides the responder block, and any other value, "" included,
        // shows it.
        if (item.tag.equals("已取消")) {
            viewHolder.rlrespondcompany.setVisibility(View.GONE);
        } else {
            viewHolder.rlrespondcompany.setVisibility(View.VISIBLE);
        }
        // Unlike the other fields, serviceType is set as it is, without an empty check.
        viewHolder.fServiceType.setText(item.serviceType);

        if (!TextUtils.isEmpty(item.cropType)) {
            viewHolder.fCropType.setText(item.cropType);
        } else {
            viewHolder.fCropType.setText("");
        }
        // Replaced on every bind so a recycled button opens the current item; the tag is passed as
        // "DemandState" together with the id.
        viewHolder.btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FOverDetailActivity.class);
                intent.putExtra("id", item.id);
                intent.putExtra("DemandState", item.tag);
                mContext.startActivity(intent);
            }
        });

        return view;
    }

    public final class ViewHolder {
        public TextView fServiceType;
        public TextView fCropType;
        public TextView fPublishTime;
        public TextView fTag;
        public TextView merchant;
        public TextView address;
        public TextView number;
        public Button btn;
        public RelativeLayout rlrespondcompany;
    }
}
