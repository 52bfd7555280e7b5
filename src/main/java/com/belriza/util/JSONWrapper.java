package com.belriza.util;

import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads over a JSON object. A null object (for example an error body) gives the
 * default of every getter; a missing or JSON-null string reads as null.
 */
public class JSONWrapper {

	private JSONObject mData;

	public JSONWrapper(JSONObject data) {
		mData = data;
	}

	public boolean getBoolean(String key, boolean def) {
		return mData == null ? def : mData.optBoolean(key, def);
	}

	public double getDouble(String key, double def) {
		return mData == null ? def : mData.optDouble(key, def);
	}

	public int getInt(String key, int def) {
		return mData == null ? def : mData.optInt(key, def);
	}

	/**
	 * Throws when the key is missing or is not an array, so callers can treat both alike.
	 */
	public JSONArray getJSONArray(String key) throws JSONException {
		if (mData == null) {
			throw new JSONException("No data for " + key);
		}
		return mData.getJSONArray(key);
	}

	public long getLong(String key) {
		return getLong(key, 0);
	}

	public long getLong(String key, long def) {
		return mData == null ? def : mData.optLong(key, def);
	}

	public JSONWrapper getObject(String key) {
		JSONObject obj = mData == null ? null : mData.optJSONObject(key);
		return obj == null ? null : new JSONWrapper(obj);
	}

	public String getString(String key) {
		if (mData == null || mData.isNull(key)) {
			return null;
		}
		return mData.optString(key, null);
	}

	public Iterator<String> keys() {
		if (mData == null) {
			return Collections.<String>emptyList().iterator();
		}
		return mData.keys();
	}
}
