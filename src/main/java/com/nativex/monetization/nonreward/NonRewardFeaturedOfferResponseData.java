package com.nativex.monetization.nonreward;

import com.google.gson.annotations.SerializedName;
import com.nativex.monetization.business.OfferBasic;

/**
 * Reply to the non-reward featured offer call; a null offer means there is none.
 */
public class NonRewardFeaturedOfferResponseData {
	@SerializedName("OfferFull")
	private OfferBasic offerFull;

	public OfferBasic getOfferFull() {
		return offerFull;
	}
}
