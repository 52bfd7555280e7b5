/*
 * Asks for qualified CTA offers with a POST whose JSON body is built from a single offer id. The
 * request runs only after setOfferId has been called and while a session exists.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.monetization.communication.responses.GetCTAOffersResponse;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.SessionManager;

public class GetCTAOffersRequest extends Request {

	/**
	 * This field is read only by generateRequest. Any value, including the default 0, counts as
	 * set once setOfferId has run.
	 */
	private long offerId;

	private boolean shouldExecute = false;

	public GetCTAOffersRequest() {
		setHttpAction(HTTP_ACTION.POST);
		setRequestType("GetCTAOffers");
		setUrl(ServerConfig.applyConfiguration("PublicServices/CtaApiRestV1.svc/Offer/Qualified/Get"));
	}

	@Override
	public void generateRequest() {
		setRequest(MonetizationJsonRequestManager.getCTAOffersBody(offerId));
	}

	@Override
	public Response generateResponse() {
		return new GetCTAOffersResponse();
	}

	public void setOfferId(long offerId) {
		this.offerId = offerId;
		shouldExecute = true;
	}

	@Override
	public boolean shouldExecute() {
		return SessionManager.hasSession() ? shouldExecute : false;
	}
}
