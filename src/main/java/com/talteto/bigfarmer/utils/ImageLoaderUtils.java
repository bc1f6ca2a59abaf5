package com.talteto.bigfarmer.utils;

import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.talteto.bigfarmer.adapters.LruImageCache;

/**
 * Loads network images into ImageViews through one Volley ImageLoader and the shared
 * LruImageCache. A failed load leaves the view as it was.
 */
public class ImageLoaderUtils {

    private static ImageLoader imageLoader;

    private static ImageLoader getImageLoader(ImageView imageView) {
        if (imageLoader == null) {
            RequestQueue queue = Volley.newRequestQueue(imageView.getContext().getApplicationContext());
            imageLoader = new ImageLoader(queue, LruImageCache.instance());
        }
        return imageLoader;
    }

    public static void displayNormalImg(String url, ImageView imageView) {
        getImageLoader(imageView).get(url, ImageLoader.getImageListener(imageView, 0, 0));
    }

    /**
     * 圆形头像
     */
    public static void displayCirleImg(String url, final ImageView imageView) {
        getImageLoader(imageView).get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(
                            imageView.getResources(), response.getBitmap());
                    drawable.setCircular(true);
                    imageView.setImageDrawable(drawable);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
