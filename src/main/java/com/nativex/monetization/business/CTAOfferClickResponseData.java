/*
 * Gson maps one field; getRedirectUrl returns null when the reply has no RedirectUrl.
 */
package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to CtaApiRestV1.svc/Device/Offer/Click/Put.
 */
public class CTAOfferClickResponseData {
	@SerializedName("RedirectUrl")
	private String redirectUrl;

	public String getRedirectUrl() {
		return redirectUrl;
	}
}
