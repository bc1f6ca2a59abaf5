/*
 * Keeps one process-wide LRU map from image URL to bitmap for Volley's ImageLoader, with its size
 * budget counted in bytes.
 */
package com.talteto.bigfarmer.adapters;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * One bitmap cache for all of Volley's ImageLoaders, holding up to an eighth of the heap.
 */
public class LruImageCache implements ImageLoader.ImageCache {

    private static LruImageCache instance;
    private LruCache<String, Bitmap> cache;

    private LruImageCache() {
        // The budget is an eighth of the maximum heap in bytes, capped to int range for LruCache.
        // Example: a 256 MiB heap gives 33554432 bytes.
        cache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measuring each entry by its byte count makes the budget a number of bytes rather
                // than a number of images.
                return value.getByteCount();
            }
        };
    }

    /**
     * Synchronized so that concurrent first calls create just one instance.
     */
    public static synchronized LruImageCache instance() {
        if (instance == null) {
            instance = new LruImageCache();
        }
        return instance;
    }

    @Override
    public Bitmap getBitmap(String url) {
        // A miss returns null, which tells Volley to fetch the image.
        return cache.get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
