/*
 * Describes the POST that records a click on a non-reward offer at the device click service. The
 * caller must call setOffer before generateRequest builds the body from that offer. shouldExecute
 * is false while no session exists or no offer has been set.
 */
package com.nativex.monetization.nonreward;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.SessionManager;

public class NonRewardSaveOfferClickRequest extends Request {

	private OfferBasic offer;

	public NonRewardSaveOfferClickRequest() {
		setRequestType("NonRewardSaveOfferClick");
		setHttpAction(HTTP_ACTION.POST);
		setUrl(ServerConfig.applyConfiguration("PublicServices/MaapApiRestV1.svc/Device/Offer/Click/Put"));
	}

	@Override
	public void generateRequest() {
		setRequest(MonetizationJsonRequestManager.getSaveOfferClickRequest(offer));
	}

	@Override
	public Response generateResponse() {
		return new Response();
	}

	public void setOffer(OfferBasic offer) {
		this.offer = offer;
	}

	@Override
	public boolean shouldExecute() {
		return SessionManager.hasSession() && offer != null;
	}
}
