/*
 * Creates a PopupAd whose options set zone type "2", which PopupAd marks as rewarded on the
 * activity entity, and carry the publisher user id under "pub_uid".
 */
package com.tordetec.appsponsorsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class RewardedAd extends PopupAd {

	public RewardedAd(Context context, String zoneId, String pubUserId) {
		super(context, zoneId, createDefaultOptionsMap(pubUserId));
	}

	private static Map<String, Object> createDefaultOptionsMap(String pubUserId) {
		Map<String, Object> optionMap = new HashMap<String, Object>();
		optionMap.put("zone_type", "2");
		optionMap.put("pub_uid", pubUserId);
		return optionMap;
	}

}
