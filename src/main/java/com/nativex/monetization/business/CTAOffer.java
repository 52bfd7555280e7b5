/*
 * Gson fills this offer from the server's JSON keys. The no-argument constructor and the setters
 * let an entry also be built in code. parentOfferId points to the video offer that this call to
 * action follows.
 */
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

/**
 * A call-to-action offer listed after a video offer. An offer id below 0 marks the Replay entry.
 */
public class CTAOffer {
	/**
	 * When the key is missing, the primitive stays 0, which is not below 0 and so does not mark
	 * the Replay entry.
	 */
	@SerializedName("OfferId")
	private long offerId;

	@SerializedName("ParentOfferId")
	private long parentOfferId;

	@SerializedName("DisplayName")
	private String displayName;

	@SerializedName("ShortMessage")
	private String shortMessage;

	/**
	 * This is the icon's address as text; nothing here loads it.
	 */
	@SerializedName("SmallIconUrl")
	private String smallIconUrl;

	public CTAOffer() {
	}

	public long getOfferId() {
		return offerId;
	}

	public void setOfferId(long offerId) {
		this.offerId = offerId;
	}

	public long getParentOfferId() {
		return parentOfferId;
	}

	public void setParentOfferId(long parentOfferId) {
		this.parentOfferId = parentOfferId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getShortMessage() {
		return shortMessage;
	}

	public void setShortMessage(String shortMessage) {
		this.shortMessage = shortMessage;
	}

	public String getSmallIconUrl() {
		return smallIconUrl;
	}

	public void setSmallIconUrl(String smallIconUrl) {
		this.smallIconUrl = smallIconUrl;
	}
}
