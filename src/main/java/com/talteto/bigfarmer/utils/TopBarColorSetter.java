/*
 * Colors the current activity's top bar with the selected area's color code, or with a default
 * drawable when no area is selected.
 */
package com.talteto.bigfarmer.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.talteto.bigfarmer.Datas.Areas;
import com.talteto.bigfarmer.R;

public class TopBarColorSetter {

    /**
     * Being volatile, together with the double check in getInstance, lets other threads see the
     * lazily created singleton only once it is fully built.
     */
    private static volatile TopBarColorSetter topBarColorSetter;

    public static TopBarColorSetter getInstance() {
        if (topBarColorSetter == null) {
            synchronized (TopBarColorSetter.class) {
                if (topBarColorSetter == null) {
                    topBarColorSetter = new TopBarColorSetter();
                }
            }
        }
        return topBarColorSetter;
    }

    /**
     * context must be an Activity whose layout has a RelativeLayout with id top_bar_layout;
     * otherwise the cast throws or nothing changes. A ColorCode that Color.parseColor rejects,
     * such as an empty string, throws and leaves the bar as it was.
     */
    public static void setTopBarColor(Context context) {
        try {
            RelativeLayout layout = (RelativeLayout) ((Activity) context).findViewById(R.id.top_bar_layout);
            if (layout != null) {
                Areas areas = AreasManager.getInstance().getCurrentArea();
                if (areas != null) {
                    layout.setBackgroundColor(Color.parseColor(areas.ColorCode));
                } else {
                    layout.setBackgroundResource(R.drawable.bg_top_bar);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
