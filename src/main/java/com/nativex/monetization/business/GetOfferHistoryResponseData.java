/*
 * Gson fills the fields from the JSON keys, and maps Status onto the ConversionStatus enum. An id
 * missing from the reply stays 0.
 */
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;
import com.nativex.monetization.enums.ConversionStatus;

/**
 * One entry of the offer history. The date is a "/Date(ms)/" text.
 */
public class GetOfferHistoryResponseData {
	@SerializedName("Id")
	private long id;

	/**
	 * When the status text matches no ConversionStatus constant, Gson sets this field to null.
	 */
	@SerializedName("Status")
	private ConversionStatus status;

	@SerializedName("RedirectUrl")
	private String redirectUrl;

	@SerializedName("DisplayName")
	private String displayName;

	@SerializedName("Reward")
	private String reward;

	@SerializedName("Date")
	private String date;

	public long getId() {
		return id;
	}

	public ConversionStatus getStatus() {
		return status;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	/**
	 * An empty redirect URL counts as none, so callers can use this one test in place of checking
	 * both null and empty.
	 */
	public boolean hasRedirectUrl() {
		return redirectUrl != null && redirectUrl.length() > 0;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getReward() {
		return reward;
	}

	public String getDate() {
		return date;
	}
}
