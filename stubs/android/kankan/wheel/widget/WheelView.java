// Stand-in for android-wheel's WheelView: a vertical picker showing the visible items around the current one; drag or tap to change it.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Lays rows out as child views of a LinearLayout, whereas the library's WheelView is a plain View
 * that draws its items itself and scrolls them with animation and fling; neither happens here.
 */
public class WheelView extends LinearLayout {

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = 5;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        buildRows();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        buildRows();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Out-of-range indexes are ignored. A change is reported to every changing listener. */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        buildRows();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, currentItem);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /** One row per visible item, the current one in the middle at full opacity; rows past either end keep their place, invisible. */
    private void buildRows() {
        removeAllViews();
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        for (int i = currentItem - visibleItems / 2; i < currentItem - visibleItems / 2 + visibleItems; i++) {
            boolean inRange = i >= 0 && i < count;
            View row = viewAdapter.getItem(inRange ? i : 0, null, this);
            row.setVisibility(inRange ? View.VISIBLE : View.INVISIBLE);
            row.setAlpha(i == currentItem ? 1f : 0.4f);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /** Dragging by one row height moves one item; a tap selects the tapped row. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() == 0) {
            return false;
        }
        float rowHeight = (float) getHeight() / getChildCount();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = lastY = event.getY();
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(event.getY() - downY) > touchSlop) {
                dragging = true;
            }
            if (dragging && Math.abs(lastY - event.getY()) >= rowHeight) {
                int steps = (int) ((lastY - event.getY()) / rowHeight);
                lastY -= steps * rowHeight;
                setCurrentItem(Math.max(0, Math.min(viewAdapter.getItemsCount() - 1, currentItem + steps)));
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging) {
                // A tap jumps straight to the tapped row, whereas the library reports the tap to
                // its clicked listeners and leaves the current item unchanged.
                setCurrentItem(currentItem + (int) (event.getY() / rowHeight) - visibleItems / 2);
            }
            break;
        }
        return true;
    }
}
