package com.nativex.monetization.enums;

import com.google.gson.annotations.SerializedName;

/**
 * State of an offer in the history. Lower priorities are listed first.
 */
public enum ConversionStatus {
	@SerializedName("Pending")
	PENDING(0),
	@SerializedName("Completed")
	COMPLETED(1),
	@SerializedName("Rejected")
	REJECTED(2);

	private final int priority;

	private ConversionStatus(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
