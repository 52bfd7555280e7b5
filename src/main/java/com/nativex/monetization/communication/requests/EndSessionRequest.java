/*
 * Ends the current session with a POST. preExecute clears the session in SessionManager, so
 * callers can build the body earlier through the public preGenerateRequest. generateRequest builds
 * the body only if none is present yet, and shouldExecute accepts either a live session or a body
 * that is already built.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Log;
import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.common.Utilities;
import com.nativex.monetization.communication.responses.EndSessionResponse;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.SessionManager;

public class EndSessionRequest extends Request {

	private MonetizationJsonRequestManager requestManager;

	public EndSessionRequest() {
		setRequestType("EndSession");
		setUrl(ServerConfig.applyConfiguration("PublicServices/MobileTrackingApiRestV1.svc/Session/End/Put"));
		setHttpAction(HTTP_ACTION.POST);

	}

	@Override
	public void generateRequest() {
		// If it was generated pre-execute don't do it again.
		if (Utilities.stringIsEmpty(getRequest())) {
			preGenerateRequest();
		}
	}

	@Override
	public Response generateResponse() {
		return new EndSessionResponse();
	}

	@Override
	public void preExecute() {
		SessionManager.clearSession();
	}

	public void preGenerateRequest() {
		try {
			if (requestManager == null) {
				requestManager = new MonetizationJsonRequestManager();
			}
			setRequest(requestManager.getEndSessionRequest());
		} catch (Exception e) {
			Log.e("EndSessionRequest: Exception caught while generating request");
		}
	}

	@Override
	public boolean shouldExecute() {
		// A prebuilt body lets the request run even when no session is reported.
		return SessionManager.hasSession() || !Utilities.stringIsEmpty(getRequest()) ? true : false;
	}

}
