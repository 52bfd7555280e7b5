package com.nativex.monetization.business;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to Session/Get. A session was granted when the session id is present.
 */
public class SessionResponseData {
	@SerializedName("SessionId")
	private String sessionId;

	@SerializedName("DeviceId")
	private String deviceId;

	@SerializedName("SdkPerformanceUrl")
	private String sdkPerformanceUrl;

	@SerializedName("IsOfferWallEnabled")
	private boolean isOfferWallEnabled;

	/**
	 * @return the session id, or null when no session was granted
	 */
	public String getSession() {
		return sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getSdkPerformanceUrl() {
		return sdkPerformanceUrl;
	}

	public boolean isOfferWallEnabled() {
		return isOfferWallEnabled;
	}
}
