/*
 * Receives string data; init takes these callbacks keyed in a map.
 */
package com.dalbelio.iad;

public interface IAdsManagerCallback {
	void callback(String data);
}
