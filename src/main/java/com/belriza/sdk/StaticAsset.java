package com.belriza.sdk;

/**
 * Images the SDK itself needs, downloaded once into the asset cache. The file names are resolved
 * against the asset base URL (system property "voxel.asset_url", by default the API base URL
 * followed by "assets/"; with neither set there is no URL).
 */
public enum StaticAsset {
	INTERSTITIAL_CLOSE_BUTTON("static_interstitial_close", "interstitial_close.png"),
	SESSION_CLOSE_BUTTON("static_session_close", "session_close.png");

	private final String assetKey;
	private final String fileName;

	StaticAsset(String assetKey, String fileName) {
		this.assetKey = assetKey;
		this.fileName = fileName;
	}

	public String getAssetKey() {
		return assetKey;
	}

	public String getURL() {
		String base = System.getProperty("voxel.asset_url");
		if (base == null) {
			String api = com.belriza.api.ApiClient.getBaseURL();
			if (api == null) {
				return null;
			}
			base = api + "assets/";
		}
		return base + fileName;
	}
}
