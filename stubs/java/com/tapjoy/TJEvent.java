// Stand-in for the Tapjoy SDK's TJEvent (no registry serves the SDK): the members the project calls.
// A sent event has content when the connection is up; showing it plays a video and closes.
package com.tapjoy;

import android.content.Context;

public class TJEvent {
	private final String name;
	private final TJEventCallback callback;
	private boolean preload;
	private boolean contentReady;

	public TJEvent(Context context, String name, TJEventCallback callback) {
		this.name = name;
		this.callback = callback;
	}

	public void enablePreload(boolean preload) {
		this.preload = preload;
	}

	public void send() {
		final TapjoyConnect connect = TapjoyConnect.getTapjoyConnectInstance();
		connect.post(new Runnable() {
			public void run() {
				if (!connect.canAnswer()) {
					callback.sendEventFail(TJEvent.this, new TJError(name + ": " + connect.failureMessage()));
					return;
				}
				contentReady = true;
				callback.sendEventCompleted(TJEvent.this, true);
				if (preload)
					callback.contentIsReady(TJEvent.this, 1);
			}
		});
	}

	public boolean isContentReady() {
		return contentReady;
	}

	public void showContent() {
		if (!contentReady)
			return;
		contentReady = false;
		final TapjoyConnect connect = TapjoyConnect.getTapjoyConnectInstance();
		connect.post(new Runnable() {
			public void run() {
				connect.viewOpens(TapjoyConnect.VIEW_EVENT);
				callback.contentDidShow(TJEvent.this);
				connect.videoPlays();
				connect.viewCloses(TapjoyConnect.VIEW_EVENT);
				callback.contentDidDisappear(TJEvent.this);
			}
		});
	}
}
