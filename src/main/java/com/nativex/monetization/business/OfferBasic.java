package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An offer as the offer wall, the featured offer and the description screen show it.
 */
public class OfferBasic {
	@SerializedName("Id")
	private Long id;

	@SerializedName("DisplayName")
	private String displayName;

	@SerializedName("Description")
	private String description;

	@SerializedName("SmallIconUrl")
	private String smallIconUrl;

	@SerializedName("PublisherCurrencies")
	private List<VirtualCurrency> publisherCurrencies;

	public Long getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getSmallIconUrl() {
		return smallIconUrl;
	}

	/**
	 * @return the currencies the offer pays in, never null
	 */
	public List<VirtualCurrency> getPublisherCurrencies() {
		if (publisherCurrencies == null) {
			publisherCurrencies = new ArrayList<VirtualCurrency>();
		}
		return publisherCurrencies;
	}
}
