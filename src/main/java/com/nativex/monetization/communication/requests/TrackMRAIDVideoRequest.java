/*
 * Reports rich media video progress for one session id and offer id, keyed by video URL. update
 * records rising progress per URL. Once a URL passes 95, a separate request carrying only that URL
 * is sent and the URL is marked -1, so later updates for it are ignored. The same internal
 * listener and forwarding setup as the click request applies.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Log;
import com.nativex.common.OnRequestCompletedListener;
import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.common.Utilities;
import com.nativex.monetization.communication.AsyncTaskManager;
import com.nativex.monetization.communication.responses.TrackMRAIDVideoResponse;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.mraid.MRAIDLogger;

import java.util.HashMap;
import java.util.Map;

public class TrackMRAIDVideoRequest extends Request {

	private String sessionId;
	private String offerId;
	private boolean successful = false;
	private boolean requestIsExecuting = false;
	/**
	 * Maps each video URL to its last progress. A value of -1 marks a video whose finished report
	 * was handed off, and shouldExecute counts only entries at 0 or above.
	 */
	private Map<String, Float> videosProgress; 
	private OnRequestCompletedListener userListener;

	public TrackMRAIDVideoRequest(String sessionId, String offerId) {
		setRequestType("Track RichMedia Video");
		setHttpAction(HTTP_ACTION.POST);
		setUrl(ServerConfig.applyConfiguration("Richmedia/TrackVideo"));

		this.sessionId = sessionId;
		this.offerId = offerId;
		this.videosProgress = new HashMap<String, Float>();

		super.setListener(new OnRequestCompletedListener() {
			@Override
			public void requestCompleted(boolean success, Response response) {
				requestIsExecuting = false;

				// Successful only if the response contains "SUCCESS"
				successful = (response != null) && response.getResponse().contains("SUCCESS");

				try {
					if (userListener != null) {
						userListener.requestCompleted(success, response);
					}
				} catch (Exception e) {
					Log.e("TrackRichMediaVideoRequest failed to execute the request listener", e);
				}
			}
		});
	}

	/**
	 * The child request carries only this URL, so its body reports just the finished video; if it
	 * fails, its listener puts the progress back into this instance's map.
	 */
	private void sendVideoFinishedRequest(final String url, final float progress) {
		TrackMRAIDVideoRequest request = new TrackMRAIDVideoRequest(sessionId, offerId);
		request.videosProgress.put(url, progress);
		request.setListener(new OnRequestCompletedListener() {
			@Override
			public void requestCompleted(boolean success, Response response) {
				// Successful only if the response contains "SUCCESS"
				if (success && (response != null) && response.getResponse().contains("SUCCESS")) {
					MRAIDLogger.d(getRequestType() + " successful");
				} else {
					// On failure, restore the progress so the video is tracked again
					MRAIDLogger.d(getRequestType() + " failed");
					videosProgress.put(url, progress);
				}
			}
		});
		request.sendRequest();
	}

	@Override
	public void generateRequest() {
		setRequest(MonetizationJsonRequestManager.generateTrackMRAIDVideoRequest(sessionId, offerId, videosProgress));
	}

	@Override
	public Response generateResponse() {
		return new TrackMRAIDVideoResponse();
	}

	/**
	 * Being synchronized makes checking and setting requestIsExecuting a single step for callers
	 * on this instance.
	 */
	public synchronized void sendRequest() {
		if (!requestIsExecuting) {
			if (shouldExecute()) {
				requestIsExecuting = true;
				AsyncTaskManager.getInstance().executeImmediate(this);
			}
		}
	}

	@Override
	public void setListener(OnRequestCompletedListener listener) {
		// Keep the internal listener; it forwards to the user listener
		userListener = listener;
	}

	@Override
	public boolean shouldExecute() {
		if (successful) {
			MRAIDLogger.d(getRequestType() + " already executed");
			return false;
		}

		if (Utilities.stringIsEmpty(sessionId)) {
			MRAIDLogger.d(getRequestType() + " failed - no session");
			return false;
		}

		if (Utilities.stringIsEmpty(offerId)) {
			MRAIDLogger.d(getRequestType() + " failed - no offer id");
			return false;
		}
		
		// An empty map means nothing has been recorded yet, for example when every update so far
		// was 0 or negative.
		if (videosProgress.size() <= 0) {
			MRAIDLogger.d(getRequestType() + "failed - no videos to track");
			return false;
		}
		
		// If we have any video - that is being tracked or hasn't been tracked at all
		// (progress >= 0) - we should execute
		for (Float progress: videosProgress.values()) {
			// For example, a map of {a: -1, b: 40} returns true because b still counts, while {a:
			// -1} alone falls through to false.
			if (progress != null && progress >= 0) {
				return true;
			}
		}
		
		MRAIDLogger.d(getRequestType() + "failed - no videos to track");
		return false;
	}
	
	public void update(String url, float progress) {
		if (progress < 0){
			// Negative progress is ignored
			return;
		}
		
		Float previousProgress = videosProgress.get(url);
		if (previousProgress != null && previousProgress < 0) {
			// Video has already been tracked - stop tracking for this video
			return;
		}
		
		// For example, update(u, 97) sends a child request carrying 97 and then stores -1, and a
		// later update(u, 99) stops at the check above. A value of exactly 95 stays on the normal
		// path.
		if (progress > 95) {
			MRAIDLogger.i("Tracking video progress -> " + progress + "%");
			// The video finished playing - send a request with its final progress
			sendVideoFinishedRequest(url, progress);
			// and stop updating further progress for this video
			videosProgress.put(url, -1.0f);
		} else {
			// A first report is compared against 0, so update(u, 0) for a new URL stores nothing,
			// while update(u, 40) stores 40.
			if (previousProgress == null) {
				previousProgress = 0.0f;
			}
			
			// Only rising values are kept: after 40, an update of 30 is dropped and 60 replaces
			// it.
			if (previousProgress < progress) {
				MRAIDLogger.i("Updating video progress -> " + progress + "%");
				videosProgress.put(url, progress);
			}
		}
	}
}
