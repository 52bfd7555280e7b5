/*
 * Records a click on an offer with a POST. The offer set through setOffer is sent as the body and
 * is also stored as the selected offer in OfferManager's shared instance.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.communication.responses.SaveOfferClickResponse;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.OfferManager;
import com.nativex.monetization.manager.SessionManager;

public class SaveOfferClickRequest extends Request {

	private OfferBasic offer;

	public SaveOfferClickRequest() {
		setRequestType("SaveOfferClick");
		setHttpAction(HTTP_ACTION.POST);
		setUrl(ServerConfig.applyConfiguration("PublicServices/AfppApiRestV1.svc/Device/Offer/Click/Put"));
	}

	@Override
	public void generateRequest() {
		// Building the body has a side effect: each generateRequest call makes this offer the
		// shared selected offer, whether or not the POST later succeeds.
		OfferManager.getInstance().setSelectedOffer(offer);
		setRequest(MonetizationJsonRequestManager.getSaveOfferClickRequest(offer));
	}

	@Override
	public Response generateResponse() {
		return new SaveOfferClickResponse();
	}

	public void setOffer(OfferBasic offer) {
		this.offer = offer;
	}

	@Override
	public boolean shouldExecute() {
		// Here a null offer, rather than a separate flag, is what keeps the request from running.
		return (SessionManager.hasSession() && offer != null);
	}
}
