/*
 * Shows a list of strings in which at most one row carries a check mark, tracked as a single
 * selected index. Clicking a row makes it the selection and redraws the list so the previous row's
 * mark disappears. It then calls each registered ItemClickEvent with the position. The selection
 * can also be read or set from code, and setData replaces the list and clears the selection.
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

public class RadioButtonListAdapter extends BaseAdapter {

	// 上下文对象
	private Context mContext;
	private LayoutInflater mInflater;

	private List<String> citylist = new ArrayList<String>();
	/**
	 * Index of the checked row, or -1 when nothing is selected; getView compares each position
	 * against it.
	 */
	private int mChecked = -1;
	private List<ItemClickEvent> eventList = new ArrayList<ItemClickEvent>();

	public RadioButtonListAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
	}

	public RadioButtonListAdapter(Context context, List<String> citylist) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.citylist = citylist;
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
	
	public int getSelectedIndex() {
		return this.mChecked;
	}

	public void setSelectedIndex(int index) {
		// Out-of-range indexes are ignored and the current selection stays; with three entries,
		// both 3 and -1 change nothing, so this method cannot clear the selection.
		if (index >= citylist.size() || index < 0) {
			return;
		}

		this.mChecked = index;
		this.notifyDataSetChanged();
	}

	public void setData(List<String> citylist) {
		// A null or empty list is ignored, keeping the current list and selection.
		if (null == citylist || citylist.isEmpty()) {
			return;
		}

		this.citylist = citylist;
		// The old index could point past the end of the new list or at a different entry, so the
		// selection is cleared.
		this.mChecked = -1;
		this.notifyDataSetChanged();
	}

	public void addItemClickedEvent(ItemClickEvent itemClickEvent) {
		// Null and duplicate listeners are skipped, so each listener runs once per click.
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

		if (position == mChecked) {
			holder.imageView.setVisibility(View.VISIBLE);
		} else {
			holder.imageView.setVisibility(View.INVISIBLE);
		}

		// Set on every call because a reused row's position changes.
		holder.relativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the selected row again keeps it selected, since nothing toggles. The
				// listeners are still called even when the selection did not change.
				mChecked = position;
				RadioButtonListAdapter.this.notifyDataSetChanged();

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
