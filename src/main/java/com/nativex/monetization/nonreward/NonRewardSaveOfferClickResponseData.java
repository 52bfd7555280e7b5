/*
 * Gson target for the click reply, holding the redirect URL and the server's messages and
 * violations.
 */
package com.nativex.monetization.nonreward;

import com.google.gson.annotations.SerializedName;
import com.nativex.common.Message;
import com.nativex.common.Violation;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to the non-reward offer click. The lists are never null.
 */
public class NonRewardSaveOfferClickResponseData {
	@SerializedName("RedirectUrl")
	private String redirectUrl;

	@SerializedName("Messages")
	private List<Message> messages;

	@SerializedName("Violations")
	private List<Violation> violations;

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public List<Message> getMessages() {
		// A reply that omits Messages leaves the field null; the empty list is created once and
		// kept, so later calls return that same list.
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
