/*
 * Turns the raw response text into an InAppPurchaseResponseData object with Gson.
 */
package com.nativex.common.billingtracking;

import com.google.gson.Gson;
import com.nativex.common.Log;
import com.nativex.common.Response;

public class InAppBillingResponse extends Response {
	
	/************************************************************************
	 * Process the incoming JSON and return an InAppPurchaseResponseData object
	 ***********************************************************************/
	public InAppPurchaseResponseData getResponseObject() {
		InAppPurchaseResponseData response = null;
		try {
            Gson gson = new Gson();
            // Any exception is logged and swallowed, so callers get null both when parsing fails
            // and when Gson is handed null text.
            response = gson.fromJson(getResponse(), InAppPurchaseResponseData.class);
        } catch (Exception ex) {
            Log.e("InAppBillingResponse: Caught unexpected exception in getRespnseObject()", ex);
        }
		return response;
	}
}
