/*
 * Gson fills the fields. Each list getter swaps a missing list for an empty one that it keeps in
 * the field, so repeated calls return the same list.
 */
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;
import com.nativex.common.Message;
import com.nativex.common.Violation;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to Offer/Qualified/Get: one page of offers and the total count as text. The lists are
 * never null.
 */
public class GetQualifiedOffersResponseData {
	@SerializedName("Offers")
	private List<OfferBasic> offers;

	/**
	 * The total stays text, may be null, and has to be parsed by any caller that needs a number;
	 * it counts the offers on all pages, not just this one.
	 */
	@SerializedName("TotalOfferCount")
	private String totalOfferCount;

	@SerializedName("Messages")
	private List<Message> messages;

	@SerializedName("Violations")
	private List<Violation> violations;

	/**
	 * The offers are one page only, so the size of this list can be smaller than the total count.
	 */
	public List<OfferBasic> getOffers() {
		if (offers == null) {
			offers = new ArrayList<OfferBasic>();
		}
		return offers;
	}

	public String getTotalOfferCount() {
		return totalOfferCount;
	}

	public List<Message> getMessages() {
		if (messages == null) {
			messages = new ArrayList<Message>();
		}
		return messages;
	}

	public List<Violation> getViolations() {
		if (violations == null) {
			violations = new ArrayList<Violation>();
		}
		return violations;
	}
}
