/*
 * Gson fills both fields. The list getter puts an empty list in the field on first call when the
 * reply had none, so callers can iterate without a null check.
 */
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to Device/Offer/History/Get: one page of history entries and the total count.
 */
public class DeviceHistoryResponseData {
	@SerializedName("OfferHistories")
	private List<GetOfferHistoryResponseData> offerHistories;

	/**
	 * This count is 0 when the reply leaves it out.
	 */
	@SerializedName("TotalOfferCount")
	private int totalOfferCount;

	public List<GetOfferHistoryResponseData> getOfferHistories() {
		if (offerHistories == null) {
			offerHistories = new ArrayList<GetOfferHistoryResponseData>();
		}
		return offerHistories;
	}

	public int getTotalOfferCount() {
		return totalOfferCount;
	}
}
