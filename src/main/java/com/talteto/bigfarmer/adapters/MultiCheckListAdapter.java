/*
 * Shows a list of strings in which each row toggles its own check mark independently. Check state
 * lives in a boolean array indexed by position, in parallel with the list. Clicking a row flips
 * its flag, redraws the list, and then calls each registered ItemClickEvent with the clicked
 * position, in the order the listeners were added. setData swaps in a new list and clears every
 * check.
 */
package com.talteto.bigfarmer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talteto.bigfarmer.R;

import java.util.ArrayList;
import java.util.List;

public class MultiCheckListAdapter extends BaseAdapter {

	// 上下文对象
	private Context mContext;
	private LayoutInflater mInflater;

	private List<String> citylist = new ArrayList<String>();
	/**
	 * Holds one flag per list entry, so its length must match citylist's size; it is rebuilt
	 * whenever the list changes. The one-argument constructor leaves it null, but its list is
	 * empty, so no row reads it.
	 */
	private boolean[] isChecked;
	private List<ItemClickEvent> eventList = new ArrayList<ItemClickEvent>();

	public MultiCheckListAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * The list is kept by reference, and every entry starts unchecked.
	 */
	public MultiCheckListAdapter(Context context, List<String> citylist) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.citylist = citylist;

		this.isChecked = new boolean[this.citylist.size()];
		for (int i = 0; i < this.isChecked.length; i++) {
			this.isChecked[i] = false;
		}
	}

	@Override
	public int getCount() {
		return citylist.size();
	}

	@Override
	public Object getItem(int position) {
		return citylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(List<String> citylist) {
		// A null or empty list is ignored, which keeps the old list and its checks in place.
		if (null == citylist || citylist.isEmpty()) {
			return;
		}

		this.citylist = citylist;
		this.notifyDataSetChanged();

		// A fresh array sized to the new list, so checks from the old list do not carry over by
		// index.
		this.isChecked = new boolean[citylist.size()];
		for (int i = 0; i < this.isChecked.length; i++) {
			this.isChecked[i] = false;
		}
	}

	public void addItemClickedEvent(ItemClickEvent itemClickEvent) {
		// Null and already-registered listeners are skipped, so each listener is called once per
		// click.
		if (!eventList.contains(itemClickEvent) && null != itemClickEvent) {
			eventList.add(itemClickEvent);
		}
	}

	public void removeItemClickEvent(ItemClickEvent itemClickEvent) {
		if (eventList.contains(itemClickEvent)) {
			eventList.remove(itemClickEvent);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (null == convertView) {
			convertView = this.mInflater.inflate(R.layout.item_listview_selector, null);
			holder = new ViewHolder();

			holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.rl_item);
			holder.textView = (TextView) convertView.findViewById(R.id.tv_item_text);
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_item_selector);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textView.setText(citylist.get(position));

		if (isChecked[position]) {
			holder.imageView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the mark's space, so the text stays in the same place whether the
			// row is checked or not.
			holder.imageView.setVisibility(View.INVISIBLE);
		}

		// The listener is rebound on every call because the captured position changes when a row
		// is reused.
		holder.relativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This toggles, so a second click on the same row unchecks it; the redraw then
				// shows or hides the mark.
				isChecked[position] = !isChecked[position];
				MultiCheckListAdapter.this.notifyDataSetChanged();

				for (int i = 0; i < eventList.size(); i++) {
					eventList.get(i).onItemClicked(position);
				}
			}
		});

		return convertView;
	}

	private final class ViewHolder {
		RelativeLayout relativeLayout;
		TextView textView;
		ImageView imageView;
	}

	public interface ItemClickEvent {
		void onItemClicked(int position);
	}
}
