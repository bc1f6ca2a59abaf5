/*
 * Binds a list of active demand items to rows showing service type, crop, address, number, date
 * range and a count. getView recycles row views through a ViewHolder kept in the view's tag and
 * refills every field on each bind. Each row's detail button opens FActiveDetailActivity with that
 * item's id.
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

import com.talteto.bigfarmer.Datas.FActiveItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.FActiveDetailActivity;

import java.util.ArrayList;

/**
 * 定制服务“我的需求——活跃状态”列表的适配器
 *
 */
public class FActiveDemandAdapter extends BaseAdapter {
    private ArrayList<FActiveItem> items;
    private Context mContext;
    private LayoutInflater mInflater;

    public FActiveDemandAdapter(Context mContex, ArrayList<FActiveItem> items) {
        // Keeps the caller's list itself, so the caller's later changes show up after the adapter
        // is notified.
        this.items = items;
        this.mContext = mContex;
    }

    @Override
    public int getCount() {
        // The list must be non-null, because the row count is read straight from it.
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        // Returns the position as an Integer rather than the item, and getItemId always returns 0,
        // so callers must look up items by position.
        return index;
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;
        // A row view is inflated only when none is offered for reuse; a recycled view brings its
        // ViewHolder back through getTag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.adapter_f_active, null);
            viewHolder = new ViewHolder();
            viewHolder.fServiceType = (TextView) view
                    .findViewById(R.id.service);
            viewHolder.fCropType = (TextView) view.findViewById(R.id.crop);
            viewHolder.fNumber = (TextView) view.findViewById(R.id.number);
            viewHolder.fPublishTime = (TextView) view.findViewById(R.id.date);
            viewHolder.fDetail = (Button) view.findViewById(R.id.btn_detail);
            viewHolder.fAddress = (TextView) view.findViewById(R.id.address);
            viewHolder.num = (TextView) view.findViewById(R.id.num);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        //跳转到详情页面
        viewHolder.fDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is replaced on every bind, so a recycled button opens the current
                // row; the id is read from the list at click time using the captured position.
                Intent intent = new Intent(mContext, FActiveDetailActivity.class);
                intent.putExtra("id", items.get(position).id);
                mContext.startActivity(intent);
            }
        });

        FActiveItem item = items.get(position);
        // Blank fields are set to "" explicitly so a recycled row does not keep the previous row's
        // text.
        if (!TextUtils.isEmpty(item.serviceType)) {
            viewHolder.fServiceType.setText(item.serviceType);
        } else {
            viewHolder.fServiceType.setText("");
        }
        if (!TextUtils.isEmpty(item.cropType)) {
            viewHolder.fCropType.setText(item.cropType);
        } else {
            viewHolder.fCropType.setText("");
        }
        if (!TextUtils.isEmpty(item.address)) {
            viewHolder.fAddress.setText(item.address);
        } else {
            viewHolder.fAddress.setText("");
        }
        if (!TextUtils.isEmpty(item.number)) {
            viewHolder.fNumber.setText(item.number);
        } else {
            viewHolder.fNumber.setText("");
        }
        // The dates are joined without checks, so null values show as text, for example
        // "null--null".
        viewHolder.fPublishTime.setText(item.startDate + "--" + item.endDate);
        // Besides empty values, the literal string "null" is also shown as blank.
        if (!TextUtils.isEmpty(item.num) && !item.num.equals("null")) {
            viewHolder.num.setText(item.num);
        } else {
            viewHolder.num.setText("");
        }
        return view;
    }

    public final class ViewHolder {
        public TextView fServiceType;
        public TextView fCropType;
        public TextView fNumber;
        public TextView fPublishTime;
        public Button fDetail;
        public TextView fAddress;
        public TextView num;
    }
}
