/*
 * Describes the POST that fetches the non-reward featured offer. The constructor fixes the type,
 * method and service URL, generateRequest fills the body from MonetizationJsonRequestManager, and
 * shouldExecute answers true only while SessionManager reports a session. The reply is read into a
 * plain Response.
 */
package com.nativex.monetization.nonreward;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.monetization.manager.MonetizationJsonRequestManager;
import com.nativex.monetization.manager.SessionManager;

public class NonRewardFeaturedOfferRequest extends Request {

	public NonRewardFeaturedOfferRequest() {
		setRequestType("NonRewardFeaturedOffer");
		setHttpAction(HTTP_ACTION.POST);
		setUrl(ServerConfig.applyConfiguration("PublicServices/MaapApiRestV1.svc/Offer/Featured/Get"));
	}

	@Override
	public void generateRequest() {
		setRequest(MonetizationJsonRequestManager.getFeaturedOfferRequest());
	}

	@Override
	public Response generateResponse() {
		return new Response();
	}

	@Override
	public boolean shouldExecute() {
		return SessionManager.hasSession();
	}
}
