/*
 * Wraps one campaign's JSON and reads its ad settings on each call, falling back to defaults or
 * enum values when keys are absent or unknown. Creatives are the only cached part: loadCreatives
 * parses the "creatives" object once into mCreatives and gives each creative an asset key built
 * from the campaign id and its type. The lookup methods all go through that cache. Identity rests
 * on the campaign id alone, which equals, hashCode and isValid all share.
 */
package com.belriza.api.model;

import com.belriza.sdk.Config;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CampaignInfo implements CampaignBasicInfo {

	public static enum ClosePosition {
		TOP_LEFT("tl"),
		TOP_RIGHT("tr"),
		BOTTOM_LEFT("bl"),
		BOTTOM_RIGHT("br");

		String value;

		ClosePosition(String value) {
			this.value = value;
		}

		/**
		 * Linear scan by short code. A null or unknown code returns null, and each caller picks
		 * its own fallback.
		 */
		static ClosePosition getByValue(String value) {
			for (ClosePosition v : values()) {
				if (v.value.equals(value))
					return v;
			}
			return null;
		}

		public boolean isLeft() {
			return this == TOP_LEFT || this == BOTTOM_LEFT;
		}

		public boolean isTop() {
			return this == TOP_LEFT || this == TOP_RIGHT;
		}
	}

	public static class Creative {
		public static final String TYPE_VIDEO_PREROLL = "video_preroll";

		private int width;
		private int height;
		private String type;
		private String imageURL;
		private String assetKey;

		/**
		 * Creatives are built only through fromJSON. Their assetKey is filled in afterwards by
		 * loadCreatives.
		 */
		private Creative() {
			// Don't allow from outside the class
		}

		private static Creative fromJSON(JSONWrapper data) {
			if (data == null)
				return null;

			Creative c = new Creative();
			c.type = data.getString("creative_type");
			c.width = data.getInt("width", 0);
			c.height = data.getInt("height", 0);
			c.imageURL = data.getString("image_url");

			return c;
		}

		public String getAssetKey() {
			return assetKey;
		}

		public int getHeight() {
			return height;
		}

		public String getImageURL() {
			return imageURL;
		}

		public String getType() {
			return type;
		}

		public int getWidth() {
			return width;
		}

		/**
		 * Static preroll creatives are those whose type is one of the four device-and-orientation
		 * names, the same form of name that getCreativeByOrientation looks up.
		 */
		public boolean isForStaticPreroll() {
			return getType() != null && ("phone_portrait".equals(getType()) || "phone_landscape".equals(getType()) || "tablet_portrait".equals(getType()) || "tablet_landscape".equals(getType()));
		}
	}

	public static enum PostrollType {
		NONE,
		TIMER,
		BUTTON
	}

	public static enum PrerollType {
		NONE,
		STATIC,
		BLURRED_APP
	}

	protected JSONWrapper mData;
	private List<Creative> mCreatives;

	public CampaignInfo(JSONWrapper data) {
		mData = data;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CampaignInfo that = (CampaignInfo) o;

		// Two wrappers over different JSON are equal whenever their campaign ids match, which
		// keeps equals consistent with hashCode.
		if (getCampaignId() != that.getCampaignId()) return false;

		return true;
	}

	public AppInfo getAppInfo() {
		JSONWrapper appInfo = mData.getObject("app");
		return appInfo == null ? null : new AppInfo(appInfo);
	}

	@Override
	public String getBundleId() {
		AppInfo appInfo = getAppInfo();
		return appInfo == null ? null : appInfo.getBundleId();
	}

	public int getCloseDelay() {
		return mData.getInt("close_delay", 0);
	}

	@Override
	public long getCampaignId() {
		return mData.getLong("campaign_id", 0);
	}

	public Creative getCreativeByOrientation(Config.Orientation orientation) {
		Creative match = null;

		loadCreatives();

		// Lowercased under Locale.ENGLISH so the built name does not depend on the device locale;
		// for example, a Turkish locale would turn "I" into a dotless "ı". The first creative
		// whose type matches wins.
		String targetName = (Config.getDeviceType().toString() + "_" + orientation.toString()).toLowerCase(Locale.ENGLISH);

		for (Creative c: mCreatives) {
			if (targetName.equals(c.getType())) {
				match = c;
				break;
			}
		}

		return match;
	}

	public Creative getCreativeByType(String type) {
		Creative match = null;

		List<Creative> creatives = getCreatives();
		for (Creative c: creatives) {
			// The type argument must be non-null, because equals is called on it.
			if (type.equals(c.getType())) {
				match = c;
				break;
			}
		}

		return match;
	}

	public List<Creative> getCreatives() {
		loadCreatives();
		return mCreatives;
	}

	public String getDismissButtonText() {
		String text = mData.getString("dismiss_button");
		return text == null ? "Not Now" : text;
	}

	public String getDownloadButtonText() {
		String text = mData.getString("download_button");
		return text == null ? "Download" : text;
	}

	@Override
	public int getDuration() {
		return mData.getInt("duration", 0);
	}

	public String getPlayButtonColor() {
		return mData.getString("play_button_color");
	}

	public String getPostrollButtonText() {
		return mData.getString("postroll_overlay_text");
	}

	public String getPostrollTitle() {
		String text = mData.getString("postroll_overlay_title");
		return text == null ? "Thanks for Playing!" : text;
	}

	public PostrollType getPostrollType() {
		int type = mData.getInt("postroll_type", 0);
		PostrollType match = PostrollType.NONE;

		for (PostrollType t : PostrollType.values()) {
			// The integer maps to the enum ordinal: 0 NONE, 1 TIMER, 2 BUTTON. Any other value,
			// such as 5, stays NONE. Reordering the constants would change this mapping.
			if (type == t.ordinal()) {
				match = t;
				break;
			}
		}

		return match;
	}

	public boolean getPrerollAudioEnabled() {
		return mData.getBoolean("preroll_audio_enabled", false);
	}

	public String getPrerollButtonText() {
		return mData.getString("preroll_button");
	}

	public int getPrerollCloseDelay() {
		return mData.getInt("preroll_close_delay", 0);
	}

	public ClosePosition getPrerollClosePosition() {
		ClosePosition closePosition = ClosePosition.getByValue(mData.getString("preroll_close_pos"));
		// A missing or unrecognised position code defaults to TOP_RIGHT.
		return closePosition == null ? ClosePosition.TOP_RIGHT : closePosition;
	}

	public String getPrerollDescription() {
		return mData.getString("preroll_description");
	}

	public PrerollType getPrerollType() {
		PrerollType match = PrerollType.NONE;

		int type = mData.getInt("preroll_type", 0);
		for (PrerollType t : PrerollType.values()) {
			// Same ordinal mapping as postroll: 0 NONE, 1 STATIC, 2 BLURRED_APP, and any other
			// value gives NONE.
			if (t.ordinal() == type) {
				match = t;
				break;
			}
		}

		return match;
	}

	public ClosePosition getSessionClosePosition() {
		ClosePosition pos;
		// Rewarded campaigns get a null session close position, so callers must handle null. Other
		// campaigns default to TOP_RIGHT.
		if (isRewarded()) {
			pos = null;
		} else {
			pos = ClosePosition.getByValue(mData.getString("session_close_pos"));
			if (pos == null)
				pos = ClosePosition.TOP_RIGHT;
		}
		return pos;
	}

	public String getStore() {
		return mData.getString("store");
	}

	public String getStoreId() {
		return mData.getString("store_id");
	}

	@Override
	public String getSuccessURL() {
		return mData.getString("success_url");
	}

	public boolean hasPostroll() {
		return getPostrollType() != PostrollType.NONE;
	}

	public boolean hasPreroll() {
		return getPrerollType() != PrerollType.NONE;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of the id together, as Long.hashCode does, then adds 31.
		// It uses only the id, matching equals.
		return 31 + (int)(getCampaignId() ^ (getCampaignId() >>> 32));
	}

	public boolean isRewarded() {
		return mData.getBoolean("rewarded", false);
	}

	public boolean isTappableCreative() {
		// An absent key makes the creative tappable, but the postroll is not tappable by default.
		return mData.getBoolean("tappable_creative", true);
	}

	public boolean isTappablePostroll() {
		return mData.getBoolean("tappable_creative_postroll", false);
	}

	public boolean isValid() {
		// A missing campaign_id reads as 0, so 0 marks an invalid campaign.
		return getCampaignId() != 0;
	}

	protected void loadCreatives() {
		// The parse runs only on the first call. Later calls reuse the same list, so later reads
		// of the data don't change it.
		if (mCreatives == null) {
			mCreatives = new ArrayList<Creative>();
			JSONWrapper creatives = mData.getObject("creatives");
			if (creatives != null) {
				Iterator<String> keys = creatives.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONWrapper creativeData = creatives.getObject(key);
					Creative c = Creative.fromJSON(creativeData);
					// The JSON key of each entry is ignored and the type comes from creative_type.
					// Campaign 42 with type phone_portrait gets "campaign_42_phone_portrait_img".
					c.assetKey = String.format("campaign_%d_%s_img", getCampaignId(), c.getType());
					mCreatives.add(c);
				}
			}
		}
	}

	public boolean shouldDimBackground() {
		return mData.getBoolean("dim_background", true);
	}
}
