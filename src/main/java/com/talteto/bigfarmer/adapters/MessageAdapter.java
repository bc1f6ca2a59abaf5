package com.talteto.bigfarmer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talteto.bigfarmer.Datas.MessageItem;
import com.talteto.bigfarmer.R;

import java.util.ArrayList;

/**
 * 系统消息列表的适配器
 */
public class MessageAdapter extends BaseAdapter {
    private ArrayList<MessageItem> items;
    private Context mContext;

    public MessageAdapter(Context mContext, ArrayList<MessageItem> items) {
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
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_message, null);
            viewHolder = new ViewHolder();
            viewHolder.content = (TextView) view.findViewById(R.id.tv_msgContent);
            viewHolder.time = (TextView) view.findViewById(R.id.tv_msgTime);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        MessageItem item = items.get(position);
        viewHolder.content.setText(item.Content);
        viewHolder.time.setText(item.CreateTime);
        return view;
    }

    public final class ViewHolder {
        public TextView content;
        public TextView time;
    }
}
