package com.nativex.monetization.manager;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.nativex.common.GetImageRequest;
import com.nativex.common.GetImageResponse;
import com.nativex.common.HTTPServiceManager;
import com.nativex.common.Log;
import com.nativex.common.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the offer icons once and keeps them while SDK screens are open. A screen that closes
 * calls releaseLater(); the next screen's stopReleasingCache() keeps the icons.
 */
public class ImageCacheManager {
	/** How long the icons are kept after the last SDK screen closed. */
	public static final long RELEASE_DELAY = 10 * 1000;

	public interface OnImageLoadedListener {
		/**
		 * Called on the UI thread; the bitmap is null when the download failed.
		 */
		void onImageLoaded(String url, Bitmap bitmap);
	}

	private static ImageCacheManager instance = null;

	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable releaseTask = new Runnable() {
		@Override
		public void run() {
			synchronized (cache) {
				cache.clear();
			}
		}
	};

	private ImageCacheManager() {
	}

	public static synchronized ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	private Bitmap getCachedImage(String url) {
		synchronized (cache) {
			return cache.get(url);
		}
	}

	/**
	 * Hands the icon to the listener, downloading it on a worker thread the first time.
	 */
	public void getImage(final String url, final OnImageLoadedListener listener) {
		Bitmap cached = getCachedImage(url);
		if (cached != null || url == null) {
			listener.onImageLoaded(url, cached);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				HTTPServiceManager service = new HTTPServiceManager();
				try {
					Response response = service.execute(new GetImageRequest(url));
					if (response instanceof GetImageResponse) {
						bitmap = ((GetImageResponse) response).getBitmapResponse();
					}
				} catch (Exception e) {
					Log.e("ImageCacheManager: Failed to download " + url, e);
				} finally {
					service.release();
				}
				if (bitmap != null) {
					synchronized (cache) {
						cache.put(url, bitmap);
					}
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onImageLoaded(url, result);
					}
				});
			}
		}).start();
	}

	public void releaseLater() {
		handler.removeCallbacks(releaseTask);
		handler.postDelayed(releaseTask, RELEASE_DELAY);
	}

	public void stopReleasingCache() {
		handler.removeCallbacks(releaseTask);
	}
}
