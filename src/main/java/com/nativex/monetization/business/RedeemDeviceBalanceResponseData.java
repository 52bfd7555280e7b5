/*
 * Gson fills the receipt id and the lists. The list getters create an empty list on first use and
 * keep it in the field.
 */
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;
import com.nativex.common.Message;
import com.nativex.common.Violation;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to Device/Balance/Redeem/Put. The lists are never null.
 */
public class RedeemDeviceBalanceResponseData {
	/**
	 * The receipt id is null when the reply has none; nothing here checks it.
	 */
	@SerializedName("ReceiptId")
	private String receiptId;

	@SerializedName("Messages")
	private List<Message> messages;

	/**
	 * Violations sent with a redeem reply are the rules the device broke.
	 */
	@SerializedName("Violations")
	private List<Violation> violations;

	public String getReceiptId() {
		return receiptId;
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
