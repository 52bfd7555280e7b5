/*
 * Builds a POST to the in-app purchase tracking endpoint, and its body is the JSON string passed
 * to setJsonData. The constructor fixes the method, type and URL, and generateRequest copies the
 * stored JSON into the request.
 */
package com.nativex.common.billingtracking;

import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;

public class InAppBillingRequest extends Request {
	private String inAppBillingJsonRequest; 
	
	public InAppBillingRequest() {
        setHttpAction(Request.HTTP_ACTION.POST);
        setRequestType("InAppBillingRequest");
        setUrl(ServerConfig.applyConfiguration("PublicServices/MobileTrackingApiRestV1.svc/InAppPurchase/Put"));
	}
	
	@Override
	public void generateRequest() {
		this.setRequest(inAppBillingJsonRequest);
	}

	@Override
	public Response generateResponse() {
		return new InAppBillingResponse();
	}

	@Override
	public boolean shouldExecute() {
		// Stays false until setJsonData receives a non-null string, which signals that the request
		// should not run.
		if (inAppBillingJsonRequest != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Sets the JSON data for the request
	 * @param iapData
	 */
	public void setJsonData(String iapData) {
		inAppBillingJsonRequest = iapData;
	}

}
