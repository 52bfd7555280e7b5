// Stand-in for the Tapjoy SDK's TapjoyConnect (no registry serves the SDK): the members the project calls.
// No server: the instance made by requestTapjoyConnect keeps the user's point balance itself. It starts
// at 0, grows by what credit() is given (the server crediting completed offers) and shrinks by what is
// spent. Answers come back on the main looper, as network answers would.
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class TapjoyConnect {
	static final int VIEW_OFFER_WALL = 0;
	static final int VIEW_EVENT = 4;

	private static TapjoyConnect instance;
	/** Set by a test: every later request fails with this message. */
	private static String failure;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private TapjoyVideoNotifier videoNotifier;
	private TapjoyViewNotifier viewNotifier;
	private boolean connected;
	private boolean paused;
	private boolean shutDown;
	private int pointTotal;
	private String currencyName = "points";

	public static void requestTapjoyConnect(Context context, String appId, String secretKey,
			Hashtable<String, String> flags, final TapjoyConnectNotifier notifier) {
		final TapjoyConnect connect = new TapjoyConnect();
		instance = connect;
		final boolean ok = failure == null && appId != null && appId.length() > 0 && secretKey != null
				&& secretKey.length() > 0;
		connect.handler.post(new Runnable() {
			public void run() {
				connect.connected = ok;
				if (notifier == null)
					return;
				if (ok)
					notifier.connectSuccess();
				else
					notifier.connectFail();
			}
		});
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public static void setFailure(String error) {
		failure = error;
	}

	/** The server credits points, e.g. for an offer the user completed. */
	public void credit(int points) {
		pointTotal += points;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isShutDown() {
		return shutDown;
	}

	boolean canAnswer() {
		return connected && failure == null;
	}

	String failureMessage() {
		return failure != null ? failure : "not connected";
	}

	void post(Runnable r) {
		handler.post(r);
	}

	public void setVideoNotifier(TapjoyVideoNotifier notifier) {
		videoNotifier = notifier;
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
		viewNotifier = notifier;
	}

	public void getTapPoints(final TapjoyNotifier notifier) {
		post(new Runnable() {
			public void run() {
				if (canAnswer())
					notifier.getUpdatePoints(currencyName, pointTotal);
				else
					notifier.getUpdatePointsFailed(failureMessage());
			}
		});
	}

	public void spendTapPoints(final int amount, final TapjoySpendPointsNotifier notifier) {
		post(new Runnable() {
			public void run() {
				if (!canAnswer())
					notifier.getSpendPointsResponseFailed(failureMessage());
				else if (amount < 0 || amount > pointTotal)
					notifier.getSpendPointsResponseFailed("balance " + pointTotal + " is less than " + amount);
				else {
					pointTotal -= amount;
					notifier.getSpendPointsResponse(currencyName, pointTotal);
				}
			}
		});
	}

	public void showOffers(final TapjoyOffersNotifier notifier) {
		post(new Runnable() {
			public void run() {
				if (!canAnswer()) {
					notifier.getOffersResponseFailed(failureMessage());
					return;
				}
				viewOpens(VIEW_OFFER_WALL);
				notifier.getOffersResponse();
				viewCloses(VIEW_OFFER_WALL);
			}
		});
	}

	void viewOpens(int viewType) {
		if (viewNotifier != null) {
			viewNotifier.viewWillOpen(viewType);
			viewNotifier.viewDidOpen(viewType);
		}
	}

	void viewCloses(int viewType) {
		if (viewNotifier != null) {
			viewNotifier.viewWillClose(viewType);
			viewNotifier.viewDidClose(viewType);
		}
	}

	void videoPlays() {
		if (videoNotifier != null) {
			videoNotifier.videoStart();
			videoNotifier.videoComplete();
		}
	}

	public void sendShutDownEvent() {
		shutDown = true;
	}

	public void enableDisplayAdAutoRefresh(boolean enable) {
	}

	public void appPause() {
		paused = true;
	}

	public void appResume() {
		paused = false;
	}
}
