// Stand-in for the Chartboost SDK's Chartboost (no registry serves the SDK): the members the project calls.
// No server: a cache request loads an interstitial for its location (answered on the main looper, as a
// download would be); showing one uses it up, and the user closes it.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	static final String DEFAULT_LOCATION = "Default";

	private static final Chartboost shared = new Chartboost();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ChartboostDelegate delegate;
	private final Set<String> cached = new HashSet<String>();
	private boolean sessionStarted;
	private Activity startedActivity;

	public static Chartboost sharedChartboost() {
		return shared;
	}

	/** The activity between onStart and onStop, or null. */
	public Activity getStartedActivity() {
		return startedActivity;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.delegate = delegate;
		cached.clear();
		sessionStarted = false;
		startedActivity = null;
	}

	public void startSession() {
		sessionStarted = true;
	}

	public void onStart(Activity activity) {
		startedActivity = activity;
	}

	public void onStop(Activity activity) {
		if (startedActivity == activity)
			startedActivity = null;
	}

	public void onDestroy(Activity activity) {
		cached.clear();
		sessionStarted = false;
		startedActivity = null;
	}

	public void cacheInterstitial() {
		cacheInterstitial(DEFAULT_LOCATION);
	}

	public void cacheInterstitial(final String location) {
		if (!sessionStarted || cached.contains(location))
			return;
		if (delegate != null && !delegate.shouldRequestInterstitial(location))
			return;
		handler.post(new Runnable() {
			public void run() {
				if (!sessionStarted)
					return;
				cached.add(location);
				if (delegate != null)
					delegate.didCacheInterstitial(location);
			}
		});
	}

	public boolean hasCachedInterstitial() {
		return cached.contains(DEFAULT_LOCATION);
	}

	public void showInterstitial() {
		final String location = DEFAULT_LOCATION;
		if (!cached.contains(location))
			return;
		if (delegate != null && !delegate.shouldDisplayInterstitial(location))
			return;
		cached.remove(location);
		handler.post(new Runnable() {
			public void run() {
				if (delegate == null)
					return;
				delegate.didShowInterstitial(location);
				delegate.didDismissInterstitial(location);
				delegate.didCloseInterstitial(location);
			}
		});
	}
}
