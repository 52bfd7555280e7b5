// Stand-in for the Facebook SDK's request error (the real SDK is not served by any registry).
package com.facebook;

import org.json.JSONObject;

public class FacebookRequestError {
	private final JSONObject mResult;

	FacebookRequestError(JSONObject result) {
		mResult = result;
	}

	public JSONObject getRequestResult() {
		return mResult;
	}
}
