package com.talteto.bigfarmer.utils;

import android.content.Context;
import android.content.Intent;

public class IntentStartUtil {

    public static void startIntent(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }
}
