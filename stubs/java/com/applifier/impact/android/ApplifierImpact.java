// Stand-in for the Applifier Impact SDK's ApplifierImpact (no registry serves the SDK): the members the project calls.
// No server: campaigns for a non-empty game id are fetched (answered on the main looper, as a download
// would be); showing plays a video to its end, or skipped when a test sets it, then closes.
package com.applifier.impact.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ApplifierImpact {
	public static ApplifierImpact instance;
	private static boolean debugMode;
	/** Set by a test: the user skips the videos. */
	private static boolean skipVideos;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final IApplifierImpactListener listener;
	private Activity activity;
	private boolean campaignsAvailable;

	public ApplifierImpact(Activity activity, String gameId, IApplifierImpactListener listener) {
		instance = this;
		this.activity = activity;
		this.listener = listener;
		final boolean ok = gameId != null && gameId.length() > 0;
		handler.post(new Runnable() {
			public void run() {
				campaignsAvailable = ok;
				if (ok)
					ApplifierImpact.this.listener.onCampaignsAvailable();
				else
					ApplifierImpact.this.listener.onCampaignsFetchFailed();
			}
		});
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void setSkipVideos(boolean skip) {
		skipVideos = skip;
	}

	public boolean canShowCampaigns() {
		return campaignsAvailable;
	}

	public void changeActivity(Activity activity) {
		this.activity = activity;
	}

	public boolean showImpact() {
		if (!campaignsAvailable)
			return false;
		final boolean skipped = skipVideos;
		handler.post(new Runnable() {
			public void run() {
				listener.onImpactOpen();
				listener.onVideoStarted();
				listener.onVideoCompleted("reward", skipped);
				listener.onImpactClose();
			}
		});
		return true;
	}
}
