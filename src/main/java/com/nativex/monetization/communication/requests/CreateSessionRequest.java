/*
 * Opens a session with a POST whose body comes from a MonetizationJsonRequestManager created on
 * first use, and times the call through StatsDManager. It runs only while SessionManager reports
 * no session, so it never replaces an existing one.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.common.StatsDManager;
import com.nativex.monetization.Constants;
import com.nativex.monetization.communication.responses.CreateSessionResponse;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.SessionManager;

public class CreateSessionRequest extends Request {

	private MonetizationJsonRequestManager requestManager;

	public CreateSessionRequest() {
		setRequestType("CreateSession");
		setUrl(ServerConfig.applyConfiguration("PublicServices/MobileTrackingApiRestV1.svc/Session/Get"));
		setHttpAction(HTTP_ACTION.POST);
	}

	@Override
	public void generateRequest() {
		// Reuse the same request manager across repeated calls
		if (requestManager == null) {
			requestManager = new MonetizationJsonRequestManager();
		}

		setRequest(requestManager.getCreateSessionRequest());
	}
	
	@Override
	protected void postExecuteImmediatelyAfter() {
		StatsDManager.recordTime(Constants.STATSD_CREATE_SESSION);
	}
	
	@Override
	protected void preExecuteJustBefore() {
		// Starts the timestamp that postExecuteImmediatelyAfter later closes under
		// STATSD_CREATE_SESSION, using the dedicated timestampCreateSession call instead of
		// timestamp with a key.
		StatsDManager.timestampCreateSession();
	}

	@Override
	public Response generateResponse() {
		return new CreateSessionResponse();
	}

	@Override
	public boolean shouldExecute() {
		// This is the reverse of the session check used by the other requests: it is true only
		// when no session exists.
		return SessionManager.hasSession() ? false : true;
	}

}
