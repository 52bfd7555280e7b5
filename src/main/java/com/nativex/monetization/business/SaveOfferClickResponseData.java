package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;
import com.nativex.common.Message;
import com.nativex.common.Violation;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to Device/Offer/Click/Put: where to send the user (market link, or a video and the action
 * URL to call once it was watched). The lists are never null.
 */
public class SaveOfferClickResponseData {
	@SerializedName("RedirectURL")
	private String redirectURL;

	@SerializedName("ActionUrl")
	private String actionUrl;

	@SerializedName("VideoUrl")
	private String videoUrl;

	@SerializedName("Messages")
	private List<Message> messages;

	@SerializedName("Violations")
	private List<Violation> violations;

	public String getRedirectURL() {
		return redirectURL;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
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
