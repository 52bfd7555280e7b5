/*
 * Defines a bodyless GET request of type ActionTaken whose only condition for running is that a
 * caller has supplied its URL.
 */
package com.nativex.monetization.communication.requests;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.monetization.communication.responses.ActionTakenResponse;

public class ActionTakenRequest extends Request {

	private boolean shouldExecute = false;

	public ActionTakenRequest() {
		setRequestType("ActionTaken");
		setHttpAction(HTTP_ACTION.GET);
	}

	@Override
	public void generateRequest() {

	}

	@Override
	public void setUrl(String url) {
		super.setUrl(url);
		// The constructor sets no URL, so shouldExecute stays false until this method is called.
		shouldExecute = true;
	}
	
	@Override
	public Response generateResponse() {
		return new ActionTakenResponse();
	}

	@Override
	public boolean shouldExecute() {
		return shouldExecute;
	}
}
