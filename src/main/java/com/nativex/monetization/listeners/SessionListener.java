package com.nativex.monetization.listeners;

public interface SessionListener {
	/**
	 * @param success whether a session is open
	 * @param offerWallEnabled whether the server enabled the offer wall for this session
	 * @param errorMessage why the session failed, null on success
	 */
	void createSessionCompleted(boolean success, boolean offerWallEnabled, String errorMessage);
}
