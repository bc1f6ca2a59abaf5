/*
 * Fills each list row with one FSuccessItem: farmer name, service and crop type, area, service
 * name and evaluation, date, final price, demand number, two addresses and two network images.
 * getView inflates a row only once and keeps its child views in a ViewHolder stored as the row's
 * tag. Each later reuse only rebinds text and images from the item at that position. Images load
 * through Volley's ImageLoader over the queue and cache the adapter holds. A rule badge is shown
 * or hidden from the item's isRule flag.
 */
package com.talteto.bigfarmer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.talteto.bigfarmer.Datas.FSuccessItem;
import com.talteto.bigfarmer.R;

import java.util.ArrayList;

public class FSuccessListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<FSuccessItem> items;
	private LayoutInflater mInflater;
	
	private RequestQueue queue;
	private LruImageCache cache;
	
	/**
	 * The list is stored by reference, not copied, so changes the caller makes to it appear once
	 * notifyDataSetChanged is called.
	 */
	public FSuccessListAdapter(Context mContex,ArrayList<FSuccessItem> data, RequestQueue queue) {
		
		this.items = data;
		this.mContext = mContex;
		mInflater = LayoutInflater.from(mContext);
		
		// The images load through the owner's Volley request queue, which the owner stops. The
		// image cache comes from LruImageCache.instance() rather than being created here.
		this.queue = queue;
		cache = LruImageCache.instance();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself as a boxed Integer, not the FSuccessItem; code that needs
		// the record reads it from the list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A null convertView means no recycled row was handed in, so one is inflated and its
		// children are looked up once; reused rows skip every findViewById.
		if(null == convertView){
			convertView = mInflater.inflate(R.layout.adapter_f_success, null);
			holder = new ViewHolder();
			holder.fName = (TextView)convertView.findViewById(R.id.name);
			holder.fServiceType = (TextView)convertView.findViewById(R.id.service_type);
			holder.fCropType = (TextView)convertView.findViewById(R.id.crop);
			holder.fArea = (TextView)convertView.findViewById(R.id.area);
			
			holder.mName = (TextView)convertView.findViewById(R.id.m_name);
			holder.mEvaluate = (TextView)convertView.findViewById(R.id.evaluate);
			holder.fPublishTime = (TextView)convertView.findViewById(R.id.date);
			holder.mPrice = (TextView)convertView.findViewById(R.id.price);
			
			holder.fImg = (NetworkImageView)convertView.findViewById(R.id.f_img);
			holder.mImg = (NetworkImageView)convertView.findViewById(R.id.m_img);
			holder.rule = (LinearLayout)convertView.findViewById(R.id.rule);
			
			holder.mDemandNum = (TextView)convertView.findViewById(R.id.demandnum);
			holder.faddress = (TextView)convertView.findViewById(R.id.faddress);
			holder.saddress = (TextView)convertView.findViewById(R.id.saddress);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Every view is set on every call because a recycled row still shows the previous item's
		// values; for example, an area of "12" is shown as 12亩.
		FSuccessItem item = items.get(position);
		holder.fName.setText(item.farmerName);
		holder.fServiceType.setText(item.serviceType);
		holder.fCropType.setText(item.cropType);
		holder.fArea.setText(item.area + "亩");
		
		holder.mName.setText(item.serviceName);
		holder.mEvaluate.setText(item.evaluate);

		holder.fPublishTime.setText(item.date);
		
		/*添加价格*/
		holder.mPrice.setText(item.finalPrice+"元");
		//添加 作业数量
		holder.mDemandNum.setText(item.demandNum);
		//添加 地址
		holder.faddress.setText(item.fAddress);
		holder.saddress.setText(item.sAddress);
		
		// A new ImageLoader is built on each call, but it wraps the same queue and cache each
		// time.
		ImageLoader imageLoader = new ImageLoader(queue, cache);
		holder.fImg.setImageUrl(item.imgUrl, imageLoader);
		// The placeholder is set after the URL; NetworkImageView shows it while the image is unset
		// or still loading.
		holder.fImg.setDefaultImageResId(R.drawable.headicon_farmer);
		holder.mImg.setImageUrl(item.serviceImgUrl, imageLoader);
		holder.mImg.setDefaultImageResId(R.drawable.headicon_merchant);

		// Calling equals on the literal means a null isRule hides the badge instead of throwing;
		// only the exact string "1" shows it.
		if("1".equals(item.isRule)){
			holder.rule.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so a hidden badge takes no room in the row.
			holder.rule.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Holds one inflated row's child views; it is reached again through the row's tag when the row
	 * is reused.
	 */
	public final class ViewHolder{
		public TextView fName;
		public TextView fServiceType;
		public TextView fCropType;
		public TextView fArea;
		
		public TextView mName;
		public TextView mEvaluate;
		public TextView fPublishTime;
		public TextView mPrice;
		
		public NetworkImageView fImg;
		public NetworkImageView mImg; 
		
		public LinearLayout rule;
		
		public TextView mDemandNum;//作业数量
		public TextView faddress;//来源
		public TextView saddress;//目标
	}
}
