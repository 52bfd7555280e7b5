package com.belriza.sdk.ad;

import com.belriza.sdk.VoxelAppConfig;

/**
 * A dialog that shows one streamed-app campaign.
 */
public interface VoxelAppDialog {

	/**
	 * Why a session ended. The lowercased name is sent as the finish reason.
	 */
	enum FinishReason {
		USER_CLOSED,
		INSTALL_REQUESTED,
		TIMER_FINISHED,
		FAILED,
		SECOND_CHANCE
	}

	/**
	 * Callbacks on the main thread. The campaign may be null when it is not known.
	 */
	interface AdListener {
		void onAdDisplayed(CampaignBasicInfo campaign);

		void onAdClosed(CampaignBasicInfo campaign);

		void onDisplayFailed(CampaignBasicInfo campaign);

		/**
		 * @return true when the listener handled the install itself, so the store is not opened
		 */
		boolean onInstallRequested(CampaignBasicInfo campaign);

		void onSessionStarted(CampaignBasicInfo campaign);

		void onSessionFinished(CampaignBasicInfo campaign, FinishReason reason, long sessionMillis);

		void onPostrollDisplayed(CampaignBasicInfo campaign, FinishReason reason, long sessionMillis);

		void onTimerElapsed(CampaignBasicInfo campaign, long elapsedMillis, long durationMillis);
	}

	void setAdListener(AdListener listener);

	void setAppConfig(VoxelAppConfig config);

	void show();
}
