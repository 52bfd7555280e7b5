/*
 * Downloads offer history with a POST built from HistoryDownloadParams. The request starts out
 * runnable. If generateRequest finds no params, it turns itself off instead of sending an empty
 * body, and shouldExecute also requires a session.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.monetization.communication.responses.GetHistoryResponse;
import com.nativex.monetization.manager.HistoryDownloadParams;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.SessionManager;

public class GetHistoryRequest extends Request {

	private boolean shouldExecute = true;
	private HistoryDownloadParams params = null;

	public GetHistoryRequest() {
		setRequestType("GetHistoryRequest");
		setHttpAction(HTTP_ACTION.POST);
		setUrl(ServerConfig.applyConfiguration("PublicServices/AfppApiRestV1.svc/Device/Offer/History/Get"));
	}

	@Override
	public void generateRequest() {
		if (params == null) {
			// Once turned off, the flag stays off: nothing in this class sets it back to true, so
			// a later setParams does not revive this instance.
			shouldExecute = false;
		} else {
			setRequest(MonetizationJsonRequestManager.getHistoryBody(params));
		}
	}

	@Override
	public Response generateResponse() {
		return new GetHistoryResponse();
	}

	public void setParams(HistoryDownloadParams params) {
	    this.params = params;
    }

	@Override
	public boolean shouldExecute() {
		return SessionManager.hasSession() ? shouldExecute : false;
	}
}
