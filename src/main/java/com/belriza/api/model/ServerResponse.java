/*
 * Pairs an HTTP status code with the JSON body wrapped in a JSONWrapper. Success means a status of
 * exactly 200. Subclasses and package code can list the top-level keys or read one field from an
 * object inside an array. These reads give 0 or null whenever any step along the path fails.
 */
package com.belriza.api.model;

import com.belriza.api.ApiClient;
import com.belriza.util.JSONWrapper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
	/**
	 * The tag is taken from ApiClient, so log lines using it appear under that class's name.
	 */
	public static final String TAG = ApiClient.class.getSimpleName();

	private JSONWrapper data;
	private int statusCode;

	public ServerResponse(int statusCode, JSONObject data) {
		this.statusCode = statusCode;
		this.data = new JSONWrapper(data);
	}

	public ServerResponse(JSONObject data) {
		// A body-only response is treated as HTTP 200 and so counts as a success.
		this(HttpURLConnection.HTTP_OK, data);
	}

	protected List<String> getAllKeys() {
		ArrayList<String> keys = new ArrayList<>();
		if (data != null) {
			Iterator<String> iterator = data.keys();
			while (iterator.hasNext()) {
				keys.add(iterator.next());
			}
		}

		return keys;
	}

	public JSONWrapper getData() {
		return data;
	}

	protected int getIntFromArray(String collection, int index, String key) {
		int value = 0;
		if (data != null) {
			try {
				JSONArray array = data.getJSONArray(collection);
				JSONObject child = array.getJSONObject(index);
				// A missing array, an out-of-range index, or a missing or non-integer key all
				// leave 0. A stored 0 looks the same.
				value = child.getInt(key);
			} catch (JSONException e) {
			}
		}
		return value;
	}

	public int getStatusCode() {
		return statusCode;
	}

	protected String getStringFromArray(String collection, int index, String key) {
		String value = null;
		if (data != null) {
			try {
				JSONArray array = data.getJSONArray(collection);
				JSONObject child = array.getJSONObject(index);
				// Any failure along the path leaves null.
				value = child.getString(key);
			} catch (JSONException e) {
			}
		}
		return value;
	}

	public boolean isSuccess() {
		return statusCode == HttpURLConnection.HTTP_OK;
	}
}
