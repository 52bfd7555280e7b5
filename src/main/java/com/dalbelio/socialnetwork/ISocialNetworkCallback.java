package com.dalbelio.socialnetwork;

import java.util.HashMap;

public interface ISocialNetworkCallback {
	/**
	 * Receives the outcome of a connect or share call as named values.
	 */
	public void callback(HashMap<String, Object> values);
}
