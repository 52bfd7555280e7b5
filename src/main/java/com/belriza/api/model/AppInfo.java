/*
 * Wraps an app's JSON record and reads most fields from it on each call through JSONWrapper, with
 * a fallback value when a key is missing. Width and height are the exception: they are plain
 * fields that callers set and are never read from the data. getIcon builds an AppIcon from the
 * nested "icon" object and gives it this app's id, which the icon needs to build its asset key.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class AppInfo {

	public static final double DEFAULT_CONTENT_ASPECT = 0.5714285714285714;

	protected JSONWrapper mData;

	private int height;
	private int width;

	public AppInfo(JSONWrapper data) {
		mData = data;
	}

	public String getBundleId() {
		return mData.getString("bundle_id");
	}

	public String getCategory() {
		String category = mData.getString("category");
		// A missing category falls back to "Games".
		return category == null ? "Games" : category;
	}

	public double getContentAspect() {
		return mData.getDouble("content_aspect", DEFAULT_CONTENT_ASPECT);
	}

	public int getHeight() {
		return height;
	}

	public AppIcon getIcon() {
		JSONWrapper iconInfo = mData.getObject("icon");
		if (iconInfo == null)
			return null;

		AppIcon icon = new AppIcon(iconInfo);
		// AppIcon has no setter for appId, so it is assigned directly here. For app id 42 the
		// icon's asset key becomes "app_icon_42".
		icon.appId = getId();

		return icon;
	}

	public long getId() {
		return mData.getLong("id");
	}

	public String getName() {
		return mData.getString("name");
	}

	public int getOrientation() {
		return mData.getInt("orientation", 0);
	}

	public float getRating() {
		return (float)mData.getDouble("rating", 0);
	}

	public int getWidth() {
		return width;
	}

	public boolean isLandscape() {
		int orientation = getOrientation();
		// Only 0 and 180 count as upright, so 90 or 270 is landscape. A missing key reads as 0,
		// which is portrait.
		return orientation != 0 && orientation != 180;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public boolean usesAccelerometer() {
		return mData.getBoolean("uses_accelerometer", false);
	}
}
