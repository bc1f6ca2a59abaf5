package com.talteto.bigfarmer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Decodes image files scaled down by a power of two, so large photos fit in memory. Both return
 * null when the file can't be decoded.
 */
public class BitmapUtil {

    /**
     * 按屏幕大小压缩
     */
    public static Bitmap getSmallBitmap(Context context, String filePath) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return decode(filePath, dm.widthPixels, dm.heightPixels);
    }

    /**
     * 压缩到宽高都不超过1000像素
     */
    public static Bitmap revitionImageSize(String path) {
        return decode(path, 1000, 1000);
    }

    private static Bitmap decode(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > maxWidth
                || options.outHeight / options.inSampleSize > maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
