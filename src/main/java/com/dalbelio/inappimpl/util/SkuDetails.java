package com.dalbelio.inappimpl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one SKU as the billing service reports it; the price is the formatted text.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
