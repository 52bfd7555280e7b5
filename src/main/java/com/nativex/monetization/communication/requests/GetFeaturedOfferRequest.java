/*
 * Requests the featured offer with a POST whose body needs no input from this object. It runs
 * whenever a session exists and times each call under STATSD_GET_FEATURED_OFFER.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.common.StatsDManager;
import com.nativex.monetization.Constants;
import com.nativex.monetization.communication.responses.GetFeaturedOfferResponse;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.SessionManager;

public class GetFeaturedOfferRequest extends Request {

	public GetFeaturedOfferRequest() {
		setRequestType("GetFeaturedOffer");
		setUrl(ServerConfig.applyConfiguration("PublicServices/AfppApiRestV1.svc/Offer/Featured/Get"));
		setHttpAction(HTTP_ACTION.POST);
	}

	public void generateRequest() {
		setRequest(MonetizationJsonRequestManager.getFeaturedOfferRequest());
	}

	public Response generateResponse() {
		return new GetFeaturedOfferResponse();
	}
	
	@Override
	protected void postExecuteImmediatelyAfter() {
		StatsDManager.recordTime(Constants.STATSD_GET_FEATURED_OFFER);
	}
	
	@Override
	protected void preExecuteJustBefore() {
		// Uses the same key as postExecuteImmediatelyAfter, so the start stamp and the recorded
		// time refer to the same measurement.
		StatsDManager.timestamp(Constants.STATSD_GET_FEATURED_OFFER);
	}

	public boolean shouldExecute() {
		return SessionManager.hasSession() ? true : false;
	}
}
