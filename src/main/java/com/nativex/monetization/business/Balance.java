package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

/**
 * An amount of one currency that the device may redeem. The amount is text as the server sends it.
 */
public class Balance {
	@SerializedName("Id")
	private String id;

	@SerializedName("DisplayName")
	private String displayName;

	@SerializedName("Amount")
	private String amount;

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAmount() {
		return amount;
	}
}
