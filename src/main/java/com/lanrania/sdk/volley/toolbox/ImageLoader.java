/*
 * Looks an image URL up in the given ImageCache and, on a miss, queues a GET whose bytes are
 * decoded into a Bitmap on a worker thread. A cached bitmap is reported to the listener
 * synchronously inside get; a downloaded one is stored in the cache and reported later on the main
 * thread. Every request is tagged with the loader itself, so cancelAll cancels only this loader's
 * pending loads on the shared queue.
 */
package com.lanrania.sdk.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanrania.sdk.volley.Request;
import com.lanrania.sdk.volley.RequestQueue;
import com.lanrania.sdk.volley.Response;
import com.lanrania.sdk.volley.VolleyError;

/**
 * Loads images through a queue and keeps them in a memory cache. Call get from the main thread.
 * The listener hears once: onResponse with the bitmap (isImmediate when it came from the cache),
 * or onErrorResponse.
 */
public class ImageLoader {

    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    public interface ImageListener extends Response.ErrorListener {
        void onResponse(ImageContainer response, boolean isImmediate);
    }

    public static class ImageContainer {
        private final Bitmap mBitmap;

        ImageContainer(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }
    }

    private final RequestQueue mRequestQueue;
    private final ImageCache mCache;

    public ImageLoader(RequestQueue queue, ImageCache cache) {
        mRequestQueue = queue;
        mCache = cache;
    }

    public ImageContainer get(final String requestUrl, final ImageListener listener) {
        Bitmap cached = mCache.getBitmap(requestUrl);
        if (cached != null) {
            ImageContainer container = new ImageContainer(cached);
            listener.onResponse(container, true);
            return container;
        }
        // The listener doubles as the error listener, so failed downloads and undecodable bytes
        // reach its onErrorResponse.
        Request<Bitmap> request = new Request<Bitmap>(Request.Method.GET, requestUrl, listener) {
            @Override
            protected Response<Bitmap> parseNetworkResponse(byte[] data) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // decodeByteArray returns null for data it cannot decode, which becomes an error
                // instead of a null bitmap.
                if (bitmap == null) {
                    return Response.error(new VolleyError("Not an image: " + requestUrl));
                }
                return Response.success(bitmap);
            }

            @Override
            protected void deliverResponse(Bitmap bitmap) {
                mCache.putBitmap(requestUrl, bitmap);
                listener.onResponse(new ImageContainer(bitmap), false);
            }
        };
        request.setTag(this);
        mRequestQueue.add(request);
        // On a miss the returned container holds no bitmap; the image only arrives later through
        // the listener.
        return new ImageContainer(null);
    }

    /** Cancels the loads still pending. */
    public void cancelAll() {
        mRequestQueue.cancelAll(this);
    }
}
