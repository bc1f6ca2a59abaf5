package com.talteto.bigfarmer.swipemenulistview;

import android.widget.BaseAdapter;

/**
 * Base adapter that lets each position enable or disable swiping.
 */
abstract public class BaseSwipListAdapter extends BaseAdapter {

	public boolean getSwipEnableByPosition(int position) {
		return true;
	}

}
