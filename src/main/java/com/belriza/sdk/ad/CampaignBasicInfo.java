package com.belriza.sdk.ad;

/**
 * What an ad listener may read about the campaign it is told about.
 */
public interface CampaignBasicInfo {
	String getBundleId();

	long getCampaignId();

	/**
	 * Session length in seconds.
	 */
	int getDuration();

	String getSuccessURL();
}
