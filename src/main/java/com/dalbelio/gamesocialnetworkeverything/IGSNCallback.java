package com.dalbelio.gamesocialnetworkeverything;

public interface IGSNCallback {
	/**
	 * native_callback is true when sign-in succeeded and false when it failed.
	 */
	void callback(boolean native_callback);
}
