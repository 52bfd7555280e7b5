/*
 * Downloads qualified offers with a POST built from OfferDownloadParams and times each call under
 * STATSD_GET_QUALIFIED_OFFERS. It starts runnable, disables itself when generateRequest finds no
 * params, and needs a session to run.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.common.StatsDManager;
import com.nativex.monetization.Constants;
import com.nativex.monetization.communication.responses.GetQualifiedOffersResponse;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.OfferDownloadParams;
import com.nativex.monetization.manager.SessionManager;

public class GetQualifiedOffersRequest extends Request {

	private OfferDownloadParams params = null;
	private boolean shouldExecute = true;

	public GetQualifiedOffersRequest() {
		setHttpAction(HTTP_ACTION.POST);
		setRequestType("GetQualifiedOffers");
		setUrl(ServerConfig.applyConfiguration("PublicServices/AfppApiRestV1.svc/Offer/Qualified/Get"));
	}

	@Override
	public void generateRequest() {
		if (params == null) {
			// Once false, this flag is never reset here, so calling setDownloadParams after this
			// point does not make the instance runnable again.
			shouldExecute = false;
		} else {
			setRequest(MonetizationJsonRequestManager.getQualifiedOffersRequest(params));
		}
	}

	@Override
	public Response generateResponse() {
		return new GetQualifiedOffersResponse();
	}

	@Override
	protected void postExecuteImmediatelyAfter() {
		StatsDManager.recordTime(Constants.STATSD_GET_QUALIFIED_OFFERS);
	}
	
	@Override
	protected void preExecuteJustBefore() {
		// This start stamp is paired by key with the recordTime call in
		// postExecuteImmediatelyAfter.
		StatsDManager.timestamp(Constants.STATSD_GET_QUALIFIED_OFFERS);
	}
	
	public void setDownloadParams(OfferDownloadParams params) {
		this.params = params;
	}

	@Override
	public boolean shouldExecute() {
		return SessionManager.hasSession() ? shouldExecute : false;
	}
}
