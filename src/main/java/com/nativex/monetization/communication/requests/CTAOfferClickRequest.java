/*
 * Builds a POST that reports a click on a CTA offer. The caller hands in the offer with
 * setCTAOffer, generateRequest turns it into a JSON body through MonetizationJsonRequestManager,
 * and the request runs only when an offer was set and a session exists.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.monetization.business.CTAOffer;
import com.nativex.monetization.communication.responses.CTAOfferClickResponse;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.SessionManager;

public class CTAOfferClickRequest extends Request {

	private CTAOffer offer;

	private boolean shouldExecute = false;

	public CTAOfferClickRequest() {
		setHttpAction(HTTP_ACTION.POST);
		setRequestType("CTAOfferClick");
		setUrl(ServerConfig.applyConfiguration("PublicServices/CtaApiRestV1.svc/Device/Offer/Click/Put"));
	}

	@Override
	public void generateRequest() {
		setRequest(MonetizationJsonRequestManager.getCTAOfferClickBody(offer));
	}

	@Override
	public Response generateResponse() {
		return new CTAOfferClickResponse();
	}

	public void setCTAOffer(CTAOffer offer) {
		this.offer = offer;
		shouldExecute = true;
	}

	@Override
	public boolean shouldExecute() {
		// Without a session the offer flag is ignored and the request is skipped.
		return SessionManager.hasSession() ? shouldExecute : false;
	}

}
