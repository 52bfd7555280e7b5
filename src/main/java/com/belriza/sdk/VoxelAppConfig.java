package com.belriza.sdk;

/**
 * What a session dialog is asked to run.
 */
public class VoxelAppConfig {

	private long campaignId;

	public long getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(long campaignId) {
		this.campaignId = campaignId;
	}
}
