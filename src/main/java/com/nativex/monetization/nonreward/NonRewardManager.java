package com.nativex.monetization.nonreward;

import com.nativex.monetization.business.OfferBasic;

/**
 * Keeps the non-reward featured offer that is on screen, so its click goes to the non-reward
 * service.
 */
public class NonRewardManager {
	private static OfferBasic featuredOffer = null;

	private NonRewardManager() {
	}

	public static OfferBasic getFeaturedOffer() {
		return featuredOffer;
	}

	public static void setFeaturedOffer(OfferBasic offer) {
		featuredOffer = offer;
	}
}
