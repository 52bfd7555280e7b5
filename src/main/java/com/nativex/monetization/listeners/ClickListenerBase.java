package com.nativex.monetization.listeners;

/**
 * Told which button of a rate/upgrade dialog the user pressed.
 */
public interface ClickListenerBase {
	/**
	 * @param actionId the action of the dialog, e.g. MonetizationSDK.ACTION_UPGRADE_APP
	 * @param accepted true for the positive button
	 */
	void onClick(int actionId, boolean accepted);
}
