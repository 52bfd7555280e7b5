/*
 * Gson fills the fields from their JSON keys. Each list getter replaces a missing list with an
 * empty one and stores it, so later calls return that same list and changes made to it persist.
 */
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;
import com.nativex.common.Message;
import com.nativex.common.Violation;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to Device/Balance/Available/Get. The lists are never null.
 */
public class GetDeviceBalanceResponseData {
	@SerializedName("Balances")
	private List<Balance> balances;

	@SerializedName("Messages")
	private List<Message> messages;

	@SerializedName("Violations")
	private List<Violation> violations;

	/**
	 * The balance time is kept as the server's text and may be null; nothing here parses it.
	 */
	@SerializedName("BalanceDateTime")
	private String balanceDateTime;

	/**
	 * Each balance amount is text as well, so the caller parses it if it needs a number.
	 */
	public List<Balance> getBalances() {
		if (balances == null) {
			balances = new ArrayList<Balance>();
		}
		return balances;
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

	public String getBalanceDateTime() {
		return balanceDateTime;
	}
}
