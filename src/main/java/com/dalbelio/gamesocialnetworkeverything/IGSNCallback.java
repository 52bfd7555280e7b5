package com.dalbelio.gamesocialnetworkeverything;

public interface IGSNCallback {
	/**
	 * success is true when sign-in succeeded and false when it failed.
	 */
	void callback(boolean success);
}
