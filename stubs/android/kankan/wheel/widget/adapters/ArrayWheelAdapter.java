// Stand-in for android-wheel's ArrayWheelAdapter: one centred text row per array element.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private final Context context;
    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Ignores convertView and always builds a new row; the library reuses a given convertView.
        TextView view = new TextView(context);
        view.setText(items[index].toString());
        view.setGravity(Gravity.CENTER);
        view.setTextSize(18);
        view.setPadding(0, 8, 0, 8);
        return view;
    }
}
