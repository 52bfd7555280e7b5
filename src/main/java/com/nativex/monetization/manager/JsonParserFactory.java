/*
 * Turns server reply strings into response data objects. Every public method passes its string and
 * target class to one shared private parse(), which runs a single static Gson. A null string, or
 * any exception thrown while parsing, becomes a null result, and the failure is logged with the
 * class's simple name. The class keeps no state besides that Gson and cannot be instantiated, so
 * it is used only through its static methods.
 */
package com.nativex.monetization.manager;

import com.google.gson.Gson;
import com.nativex.common.Log;
import com.nativex.monetization.business.CTAOfferClickResponseData;
import com.nativex.monetization.business.DeviceHistoryResponseData;
import com.nativex.monetization.business.GetCTAOffersResponseData;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.business.GetFeaturedOfferResponseData;
import com.nativex.monetization.business.GetQualifiedOffersResponseData;
import com.nativex.monetization.business.RedeemDeviceBalanceResponseData;
import com.nativex.monetization.business.SaveOfferClickResponseData;
import com.nativex.monetization.business.SessionResponseData;
import com.nativex.monetization.nonreward.NonRewardFeaturedOfferResponseData;
import com.nativex.monetization.nonreward.NonRewardSaveOfferClickResponseData;

/**
 * Parses the JSON replies of the server. Each method returns null for null, empty or malformed
 * input.
 */
public class JsonParserFactory {
	/**
	 * One Gson object can be reused across calls, so a single instance serves every parse instead
	 * of one being built per reply.
	 */
	private static final Gson gson = new Gson();

	private JsonParserFactory() {
	}

	/**
	 * The type argument tells Gson which class to build, so each caller gets its own response type
	 * back without a cast. Catching Exception, not only Gson's syntax errors, means any failure
	 * while mapping fields also ends as null, so callers must null-check the result.
	 */
	private static <T> T parse(String json, Class<T> type) {
		if (json == null) {
			return null;
		}
		try {
			return gson.fromJson(json, type);
		} catch (Exception e) {
			Log.e("JsonParserFactory: Cannot parse " + type.getSimpleName(), e);
			return null;
		}
	}

	public static GetDeviceBalanceResponseData getAvailableDeviceBalance(String json) {
		return parse(json, GetDeviceBalanceResponseData.class);
	}

	public static RedeemDeviceBalanceResponseData getRedeemDeviceBalance(String json) {
		return parse(json, RedeemDeviceBalanceResponseData.class);
	}

	public static SessionResponseData getCreateSessionResponse(String json) {
		return parse(json, SessionResponseData.class);
	}

	public static GetFeaturedOfferResponseData getFeaturedOffer(String json) {
		return parse(json, GetFeaturedOfferResponseData.class);
	}

	public static GetQualifiedOffersResponseData getQualifiedOffers(String json) {
		return parse(json, GetQualifiedOffersResponseData.class);
	}

	public static DeviceHistoryResponseData getDeviceHistory(String json) {
		return parse(json, DeviceHistoryResponseData.class);
	}

	public static GetCTAOffersResponseData getCTAOffers(String json) {
		return parse(json, GetCTAOffersResponseData.class);
	}

	public static CTAOfferClickResponseData getCTAOfferClick(String json) {
		return parse(json, CTAOfferClickResponseData.class);
	}

	public static SaveOfferClickResponseData getSaveOfferClick(String json) {
		return parse(json, SaveOfferClickResponseData.class);
	}

	/**
	 * The MAAP-named methods read into the nonreward response classes and otherwise behave like
	 * the rest.
	 */
	public static NonRewardFeaturedOfferResponseData getMAAPFeaturedOfferResponseData(String json) {
		return parse(json, NonRewardFeaturedOfferResponseData.class);
	}

	public static NonRewardSaveOfferClickResponseData getMAAPSaveOfferClick(String json) {
		return parse(json, NonRewardSaveOfferClickResponseData.class);
	}
}
