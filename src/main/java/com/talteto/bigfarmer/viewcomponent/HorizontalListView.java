/*
 * setAdapter and the data observer mark the data changed and request a layout. The next onMeasure
 * rebuilds every child from the adapter and measures each at its natural width, and onLayout
 * places them edge to edge. Scrolling uses the view's own scroll offset, which scrollTo clamps to
 * the content width. Dragging moves the offset, and a pending selection is applied once in
 * onLayout.
 */
package com.talteto.bigfarmer.viewcomponent;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * AdapterView that lays every item of its adapter out in one row, left to right, and scrolls
 * sideways by dragging. Each data change builds the item views anew. setSelection scrolls until
 * that item's right edge is in view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Set by the observer and setAdapter; cleared once the children are rebuilt.
	 */
	private boolean mDataChanged;
	/**
	 * -1 means no pending selection; onLayout resets it after scrolling.
	 */
	private int mSelection = -1;
	private int touchSlop;
	private float downX, lastX;
	private boolean isDragging;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mDataObserver);
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		mSelection = position;
		requestLayout();
	}

	private void addItemViews() {
		// Views are never recycled: getView gets a null convertView and every old child is
		// dropped.
		removeAllViewsInLayout();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
		}
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged && mAdapter != null) {
			addItemViews();
		}
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// An UNSPECIFIED width lets each child take its natural width. The height follows this
			// view's spec minus vertical padding.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
					getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		if (mSelection >= 0 && getChildCount() > 0) {
			View selected = getChildAt(Math.min(mSelection, getChildCount() - 1));
			// Brings the selected child's right edge to the right padding. For example, with right
			// 900, padding 0 and width 480 it scrolls to 420, which scrollTo then clamps. A
			// position past the end selects the last child.
			scrollTo(selected.getRight() + getPaddingRight() - getWidth(), 0);
			mSelection = -1;
		} else {
			// Reclamps the current offset, since the content may have shrunk.
			scrollTo(getScrollX(), 0);
		}
	}

	/** Keeps the scroll between the first item and the last. */
	@Override
	public void scrollTo(int x, int y) {
		int contentWidth = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() + getPaddingRight() : 0;
		// When the content is narrower than the view, e.g. 300 against 480, the upper bound is
		// -180 and max brings the offset to 0.
		super.scrollTo(Math.max(0, Math.min(x, contentWidth - getWidth())), y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			isDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only movement beyond the touch slop takes the gesture from the children, so taps
			// still reach them.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				isDragging = true;
			}
			break;
		}
		return isDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// lastX still holds the down point on the first move after interception, so that
			// scroll includes the slop distance. Dragging left raises scrollX.
			scrollBy((int) (lastX - ev.getX()), 0);
			lastX = ev.getX();
			break;
		}
		return true;
	}
}
