/*
 * Receives an in-app operation's result as a map of named values.
 */
package com.dalbelio.inappsystem;

import java.util.HashMap;

public interface InAppCallback {
	public void callback(HashMap<String, Object> res);
}
