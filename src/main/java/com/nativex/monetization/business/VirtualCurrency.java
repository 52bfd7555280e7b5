package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

/**
 * A currency of the publisher; on an offer, Amount is what the offer pays in it.
 */
public class VirtualCurrency {
	@SerializedName("Id")
	private String id;

	@SerializedName("DisplayName")
	private String displayName;

	@SerializedName("IsDefault")
	private boolean isDefault;

	@SerializedName("Amount")
	private String amount;

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	public String getAmount() {
		return amount;
	}
}
