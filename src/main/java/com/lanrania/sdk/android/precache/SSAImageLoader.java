/*
 * Lazily builds one process-wide Volley ImageLoader whose memory cache is an LruCache keyed by
 * URL, and lets callers evict one URL or cancel pending loads; all three methods lock the class.
 */
package com.lanrania.sdk.android.precache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.lanrania.sdk.volley.toolbox.ImageLoader;
import com.lanrania.sdk.volley.toolbox.Volley;

/**
 * The one image loader of the SDK, with an in-memory cache of an eighth of the heap.
 */
public class SSAImageLoader {

    private static ImageLoader sImageLoader;
    private static LruCache<String, Bitmap> sCache;

    public static synchronized ImageLoader getImageLoader(Context context) {
        if (sImageLoader == null) {
            // Cache budget in kilobytes: with a 64 MB heap, 65536 KB / 8 gives 8192 KB.
            int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            sCache = new LruCache<String, Bitmap>(maxKb) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Measured in kilobytes to match the budget; a bitmap under 1 KB counts as 0.
                    return bitmap.getByteCount() / 1024;
                }
            };
            // Only the first caller's application context is used for the queue; later contexts
            // are ignored.
            sImageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext(), true),
                    new ImageLoader.ImageCache() {
                        @Override
                        public Bitmap getBitmap(String url) {
                            return sCache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            sCache.put(url, bitmap);
                        }
                    });
        }
        return sImageLoader;
    }

    /**
     * Evicting a URL makes the next request for it miss the memory cache.
     */
    public static synchronized void removeCacheKey(String url) {
        if (sCache != null && url != null) {
            sCache.remove(url);
        }
    }

    public static synchronized void cancelAll() {
        if (sImageLoader != null) {
            sImageLoader.cancelAll();
        }
    }
}
