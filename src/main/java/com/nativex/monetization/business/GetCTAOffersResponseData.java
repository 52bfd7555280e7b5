/*
 * Unlike the other replies, getOffers here returns null when the reply has no Offers key.
 */
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to CtaApiRestV1.svc/Offer/Qualified/Get.
 */
public class GetCTAOffersResponseData {
	@SerializedName("Offers")
	private List<CTAOffer> offers;

	public List<CTAOffer> getOffers() {
		return offers;
	}
}
