package com.nativex.monetization.enums;

/**
 * Events of a rich media (MRAID) interstitial.
 */
public enum RichMediaEvent {
	/** The ad was downloaded and cached. */
	FETCHED,
	/** The server had no ad for the placement. */
	NO_AD,
	/** Fetching or showing failed. */
	ERROR,
	/** The ad is on screen. */
	DISPLAYED,
	/** The user clicked the ad. */
	USER_NAVIGATES_OUT_OF_APP,
	/** The ad was closed. */
	DISMISSED
}
