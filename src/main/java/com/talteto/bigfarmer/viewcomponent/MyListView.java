package com.talteto.bigfarmer.viewcomponent;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * ListView whose rows can be deleted: a swipe to the left over a row shows the delete button at
 * the row's right end, and clicking it reports the row's position. Any later touch on the list
 * hides the button. The button is a red "删除" unless setIcon gives a layout.
 */
public class MyListView extends ListView {

	private int touchSlop;
	private float downX, downY;
	private boolean isSliding;
	private int selectedItem;
	private View deleteView;
	private int deleteViewWidth;
	private PopupWindow popupWindow;
	private OnItemDeleteListener mOnItemDeleteListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		TextView button = new TextView(context);
		button.setText("删除");
		button.setTextColor(Color.WHITE);
		button.setBackgroundColor(Color.parseColor("#E53935"));
		button.setGravity(Gravity.CENTER);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		button.setPadding(padding, 0, padding, 0);
		setDeleteView(button);
	}

	/** The clicked view is the layout's root, so its children should not be clickable. */
	public void setIcon(int layoutRes) {
		setDeleteView(LayoutInflater.from(getContext()).inflate(layoutRes, this, false));
	}

	private void setDeleteView(View view) {
		deleteView = view;
		// Read before the popup replaces the layout params; 0 means as wide as the content.
		deleteViewWidth = view.getLayoutParams() != null ? Math.max(view.getLayoutParams().width, 0) : 0;
		deleteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (mOnItemDeleteListener != null) {
					mOnItemDeleteListener.onItemDelete(selectedItem);
				}
			}
		});
		popupWindow = new PopupWindow(deleteView);
	}

	public void setOnItemDeleteListener(OnItemDeleteListener listener) {
		mOnItemDeleteListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch while the button shows only hides it.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				return false;
			}
			downX = ev.getX();
			downY = ev.getY();
			selectedItem = pointToPosition((int) downX, (int) downY);
			isSliding = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isSliding && selectedItem != INVALID_POSITION && downX - ev.getX() > touchSlop
					&& Math.abs(downX - ev.getX()) > Math.abs(downY - ev.getY())) {
				isSliding = true;
				// The rows and the list stop tracking this gesture: no click, no scroll.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			if (isSliding) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isSliding) {
				isSliding = false;
				showDeleteView();
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/** Covers the right end of the swiped row with the button, as tall as the row. */
	private void showDeleteView() {
		View row = getChildAt(selectedItem - getFirstVisiblePosition());
		deleteView.measure(MeasureSpec.makeMeasureSpec(deleteViewWidth,
				deleteViewWidth > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
		popupWindow.setWidth(deleteView.getMeasuredWidth());
		popupWindow.setHeight(row.getHeight());
		int[] location = new int[2];
		row.getLocationOnScreen(location);
		popupWindow.showAtLocation(row, Gravity.LEFT | Gravity.TOP,
				location[0] + row.getWidth() - deleteView.getMeasuredWidth(), location[1]);
	}

	public interface OnItemDeleteListener {
		void onItemDelete(int selectedItem);
	}
}
