/*
 * Reports a rich media click for one session id and offer id with a POST. The constructor installs
 * an internal completion listener through super.setListener, and the overridden setListener only
 * stores the caller's listener, which the internal one forwards to. sendRequest starts an
 * immediate task only when no send is in flight and shouldExecute allows it, so sends stop once a
 * reply reports SUCCESS.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Log;
import com.nativex.common.OnRequestCompletedListener;
import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.common.Utilities;
import com.nativex.monetization.communication.AsyncTaskManager;
import com.nativex.monetization.communication.responses.TrackMRAIDClickResponse;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.mraid.MRAIDLogger;

public class TrackMRAIDClickRequest extends Request {

	private String sessionId;
	private String offerId;
	/**
	 * This is set only by the internal listener; once it is true, shouldExecute refuses every
	 * further send.
	 */
	private boolean successful = false;
	/**
	 * Prevents overlapping sends. The listener clears it whatever the outcome, so a failed attempt
	 * can be sent again.
	 */
	private boolean requestIsExecuting = false;
	private OnRequestCompletedListener userListener;

	public TrackMRAIDClickRequest(String sessionId, String offerId) {
		setRequestType("Track RichMedia Click");
		setHttpAction(HTTP_ACTION.POST);
		setUrl(ServerConfig.applyConfiguration("Richmedia/TrackUrlRiderect/"));

		this.sessionId = sessionId;
		this.offerId = offerId;

		super.setListener(new OnRequestCompletedListener() {
			@Override
			public void requestCompleted(boolean success, Response response) {
				// Successful only if the response contains "SUCCESS"
				successful = (response != null) && response.getResponse().contains("SUCCESS");
				requestIsExecuting = false;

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

	@Override
	public void generateRequest() {
		setRequest(MonetizationJsonRequestManager.generateTrackMRAIDClickRequest(sessionId, offerId));
	}

	@Override
	public Response generateResponse() {
		return new TrackMRAIDClickResponse();
	}

	public void sendRequest() {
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
		
		return true;
	}
}
