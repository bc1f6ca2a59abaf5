/*
 * Lists MGrabItem entries showing service and crop type, name, date range, deadline, price, area,
 * work amount and location. Each row has a button that opens MGrabActivity for that entry. getView
 * recycles rows through a ViewHolder kept in the view's tag and rebinds every view from the item
 * at the given position. Pressing the button logs an analytics event through MobclickAgent and
 * then starts MGrabActivity with the entry's id as the "id" extra.
 */
package com.talteto.bigfarmer.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talteto.bigfarmer.Datas.MGrabItem;
import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.activities.MGrabActivity;
import com.talteto.bigfarmer.utils.EventID;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MGrabAdapter extends BaseAdapter
{

	private Context mContext;
	private ArrayList<MGrabItem> items;
	
	public MGrabAdapter(Context mContex,ArrayList<MGrabItem> data)
	{
		this.items = data;
		this.mContext = mContex;

	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the MGrabItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Child views are inflated and looked up only when no recycled row is passed in.
		if(null == convertView)
		{
			convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_m_grab, null);
			holder = new ViewHolder();
			holder.fServiceType = (TextView)convertView.findViewById(R.id.service);
			holder.fCropType = (TextView)convertView.findViewById(R.id.crop);
			
			holder.name = (TextView)convertView.findViewById(R.id.name);
			
			holder.fPublishTime = (TextView)convertView.findViewById(R.id.date);
			holder.fGrab = (ImageView)convertView.findViewById(R.id.btn_detail);
			
			holder.deadline = (TextView)convertView.findViewById(R.id.deadline);
			/*亩数*/
			holder.area = (TextView)convertView.findViewById(R.id.area);
			/*单价*/
			holder.price = (TextView)convertView.findViewById(R.id.price);
			/*作业量*/
			holder.item_num = (TextView)convertView.findViewById(R.id.item_num);
			/*作业地点*/
			holder.location = (TextView)convertView.findViewById(R.id.location);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		

		// The listener is replaced on every call because it captures position; otherwise a
		// recycled row would keep opening the entry it showed before. It reads items.get(position)
		// at click time, so it uses whatever item sits at that index then.
		holder.fGrab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The analytics event is sent before the activity is started.
				MobclickAgent.onEvent(mContext, EventID.QIANGDAN);
				Intent intent = new Intent(mContext, MGrabActivity.class);
				intent.putExtra("id", items.get(position).id);
				mContext.startActivity(intent);
			}
		});
		
		MGrabItem item = items.get(position);
		holder.fServiceType.setText(item.serviceType);
		holder.fCropType.setText(item.cropType);
		// Joins start and end with a dash; for example, a start of 3.1 and an end of 3.5 show as
		// 3.1-3.5.
		holder.fPublishTime.setText(item.startDate+"-"+item.endDate);
		/*添加农户名字*/
		holder.name.setText(item.name);
		holder.deadline.setText(item.deadline);
		/*添加单价*/
		if(!TextUtils.isEmpty(item.FarmerWritePrice)){
			holder.price.setText(item.FarmerWritePrice +" 元");
		}else{
			holder.price.setText("");
		}
		/*添加亩数*/
		if(!TextUtils.isEmpty(item.ServiceArea)){
			holder.area.setText(item.ServiceArea +" 亩");
		}else{
			holder.area.setText("");
		}
		/*添加作业量*/
		if(!TextUtils.isEmpty(item.item_num)){
			holder.item_num.setText(item.item_num);
		}else{
			holder.item_num.setText("");
		}
		/*添加作业地点*/
		if(!TextUtils.isEmpty(item.location)){
			holder.location.setText(item.location);
		}else{
			holder.location.setText("");
		}
		return convertView;
	}
	
	public final class ViewHolder{
		public TextView fServiceType;
		public TextView fCropType;
		public TextView name;
		public TextView fPublishTime;
		public ImageView fGrab;
		
		public TextView deadline;
		public TextView area;
		public TextView price;
		public TextView item_num;
		public TextView location;
	}
}
