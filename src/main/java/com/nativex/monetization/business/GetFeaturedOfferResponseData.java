package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to Offer/Featured/Get; a null offer means there is none.
 */
public class GetFeaturedOfferResponseData {
	@SerializedName("OfferFull")
	private OfferBasic offerFull;

	public OfferBasic getOfferFull() {
		return offerFull;
	}
}
