package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

/**
 * Wraps one icon entry; the app id is not read from the data and stays 0 unless set by the
 * creator.
 */
public class AppIcon {

	protected long appId;
	private JSONWrapper mData;

	public AppIcon(JSONWrapper data) {
		mData = data;
	}

	public long getAppId() {
		return appId;
	}

	/**
	 * App id 42 gives "app_icon_42".
	 */
	public String getAssetKey() {
		return String.format("app_icon_%d", getAppId());
	}

	public int getHeight() {
		return mData.getInt("height", 0);
	}

	public String getURL() {
		// The url sits beside width and height in this data; null when it is absent.
		return mData.getString("url");
	}

	public int getWidth() {
		return mData.getInt("width", 0);
	}
}
