/*
 * A map of pending fetches, guarded by its own lock, lets concurrent requests for one key share a
 * single download and collect all their listeners. A fetch is registered under that lock, runs on
 * a two-thread pool, where an existing file skips the network, and is completed on the main
 * looper. Completion removes the pending entry, calls the listeners, then performs any cleanup
 * that arrived meanwhile. Downloads go to a ".part" file that is renamed into place only after the
 * whole body was written.
 */
package com.belriza.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belriza.api.model.CampaignInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's download cache: one file per asset key under the cache directory. Downloads run on a
 * background thread; listeners are always posted to the main looper. A cleanup that arrives while
 * a fetch of the same key is pending waits until its listeners have run.
 */
public class AssetManager {
	private static final String TAG = AssetManager.class.getSimpleName();
	/**
	 * Milliseconds, used separately for connecting and for each read.
	 */
	private static final int TIMEOUT = 15000;

	public interface FetchListener {
		void onFetchComplete(boolean success, FetchItem item);
	}

	/**
	 * Listener whose callback may be overridden as needed.
	 */
	public static class SimpleFetchListener implements FetchListener {
		@Override
		public void onFetchComplete(boolean success, FetchItem item) {
		}
	}

	public static class FetchItem {
		private final String key;
		private final String url;
		private final File path;
		/**
		 * Changed only while mPending is held; complete copies it before calling out.
		 */
		private final List<FetchListener> listeners = new ArrayList<FetchListener>();
		private boolean cleanupRequested;

		FetchItem(String key, String url, File path) {
			this.key = key;
			this.url = url;
			this.path = path;
		}

		public File getPath() {
			return path;
		}
	}

	private final File mDir;
	/**
	 * A key is present from registration in fetchItem until complete runs on the main thread.
	 */
	private final Map<String, FetchItem> mPending = new HashMap<String, FetchItem>();
	/**
	 * At most two downloads run at once; further ones queue.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public AssetManager(File dir) throws FileNotFoundException {
		// An existing directory passes; mkdirs failing counts only when the path is still not a
		// directory.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new FileNotFoundException("Cannot create asset directory " + dir);
		}
		mDir = dir;
	}

	/**
	 * Deletes the cached file of the key, or, while that key is being fetched, once its listeners
	 * have run.
	 */
	public void cleanup(String assetKey) {
		synchronized (mPending) {
			FetchItem pending = mPending.get(assetKey);
			if (pending != null) {
				pending.cleanupRequested = true;
				return;
			}
		}
		// Runs outside the lock; a missing file just makes delete return false.
		new File(mDir, assetKey).delete();
	}

	public void fetchCampaignCreative(CampaignInfo.Creative creative, FetchListener listener) {
		fetchItem(creative.getAssetKey(), creative.getImageURL(), listener);
	}

	public void fetchItem(String assetKey, String url) {
		fetchItem(assetKey, url, null);
	}

	/**
	 * Downloads url into the cache under assetKey unless the file is there already; the listener
	 * hears the result on the main looper.
	 */
	public void fetchItem(String assetKey, String url, FetchListener listener) {
		final FetchItem item;
		synchronized (mPending) {
			FetchItem pending = mPending.get(assetKey);
			// A second request for a pending key only adds its listener; its url is ignored.
			if (pending != null) {
				if (listener != null) {
					pending.listeners.add(listener);
				}
				return;
			}
			item = new FetchItem(assetKey, url, new File(mDir, assetKey));
			if (listener != null) {
				item.listeners.add(listener);
			}
			mPending.put(assetKey, item);
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// An existing file counts as success with no network access, so cached contents
				// are never refreshed.
				final boolean success = item.path.exists() || download(item);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						complete(item, success);
					}
				});
			}
		});
	}

	public void fetchStaticAsset(StaticAsset asset, FetchListener listener) {
		fetchItem(asset.getAssetKey(), asset.getURL(), listener);
	}

	public void fetchStaticAssets() throws FileNotFoundException {
		if (!mDir.isDirectory()) {
			throw new FileNotFoundException("Asset directory missing: " + mDir);
		}
		for (StaticAsset asset : StaticAsset.values()) {
			fetchItem(asset.getAssetKey(), asset.getURL());
		}
	}

	private void complete(FetchItem item, boolean success) {
		List<FetchListener> listeners;
		synchronized (mPending) {
			mPending.remove(item.key);
			// Listeners run outside the lock, and the entry is already removed, so a listener may
			// call fetchItem or cleanup for the same key without blocking or joining this fetch.
			listeners = new ArrayList<FetchListener>(item.listeners);
		}
		for (FetchListener l : listeners) {
			l.onFetchComplete(success, item);
		}
		if (item.cleanupRequested) {
			// Deleting after the listeners lets them use the file first; with the entry gone,
			// cleanup now deletes at once.
			cleanup(item.key);
		}
	}

	private boolean download(FetchItem item) {
		// A null or empty url fails before any temporary file exists.
		if (item.url == null || item.url.length() == 0) {
			return false;
		}
		// Key "k" downloads to "k.part", so a half-written body never sits under the key itself.
		File temp = new File(mDir, item.key + ".part");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(item.url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200, including other 2xx codes, is a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "Could not fetch " + item.url + ": " + conn.getResponseCode());
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// The rename result decides success.
			return temp.renameTo(item.path);
		} catch (IOException e) {
			Log.w(TAG, "Could not fetch " + item.url, e);
			// Removes a partial file so a later fetch starts clean.
			temp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
