// Stand-in for the Facebook SDK's graph object (the real SDK is not served by any registry).
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject mInner;

	public GraphObject(JSONObject inner) {
		mInner = inner;
	}

	public JSONObject getInnerJSONObject() {
		return mInner;
	}
}
