/*
 * Builds the JSON request bodies of the monetization calls by filling an insertion-ordered map and
 * handing it to a shared Gson. Most bodies start from sessionBody(), so they carry the id held by
 * SessionManager, and a session must be created first. The create-session body instead reads the
 * app inputs from MonetizationSharedDataManager and, when a context is set, adds device data and
 * stored previous-session data. Only the two MRAID tracking builders take the session id as an
 * argument.
 */
package com.nativex.monetization.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.nativex.advertiser.Device;
import com.nativex.advertiser.DeviceManager;
import com.nativex.common.Version;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.business.CTAOffer;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.business.OfferBasic;
import com.nativex.monetization.business.VirtualCurrency;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the JSON bodies of the monetization calls.
 */
public class MonetizationJsonRequestManager {
	private static final Gson gson = new Gson();

	public MonetizationJsonRequestManager() {
	}

	/**
	 * LinkedHashMap keeps keys in insertion order, so SessionId is always the first field written.
	 * The id is null when no session exists, and Gson by default drops null values from its
	 * output, so such a body has no SessionId at all.
	 */
	private static Map<String, Object> sessionBody() {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("SessionId", SessionManager.getSessionId());
		return body;
	}

	public String getCreateSessionRequest() {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("AppId", MonetizationSharedDataManager.getAppId());
		body.put("PublisherUserId", MonetizationSharedDataManager.getPublisherUserId());
		body.put("PackageName", MonetizationSharedDataManager.getPackageName());
		body.put("ApplicationName", MonetizationSharedDataManager.getApplicationName());
		body.put("SdkVersion", Version.MONETIZATION);
		// Without a context, the device and previous-session fields are skipped and the body holds
		// only the app inputs and the SDK version.
		Context context = MonetizationSharedDataManager.getContext();
		if (context != null) {
			Device device = DeviceManager.getDeviceInstance(context);
			body.put("DeviceId", device.getDeviceId());
			body.put("UDIDs", device.getUDIDs());
			body.put("OSVersion", device.getOsVersion());
			body.put("DeviceModel", device.getModel());
			SharedPreferenceManager spm = new SharedPreferenceManager(context);
			body.put("Language", spm.getLanguge());
			body.put("PreviousSessionId", spm.getPreviousSessionId());
			body.put("PreviousSessionEndTime", spm.getPreviousSessionEndTime());
		}
		return gson.toJson(body);
	}

	/**
	 * @return the body ending the current session, or null when there is none to end
	 */
	public String getEndSessionRequest() {
		// Checked first so that no end request is built without a session id; the caller has to
		// handle the null.
		if (!SessionManager.hasSession()) {
			return null;
		}
		return gson.toJson(sessionBody());
	}

	public String getRedeemCurrencyRequest(GetDeviceBalanceResponseData deviceBalance) {
		Map<String, Object> body = sessionBody();
		List<Map<String, Object>> balances = new ArrayList<Map<String, Object>>();
		// Each balance becomes an {Id, Amount} object in the Balances array, in the order
		// getBalances() returns them. BalanceDateTime is copied from the same balance reply.
		for (Balance balance : deviceBalance.getBalances()) {
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("Id", balance.getId());
			entry.put("Amount", balance.getAmount());
			balances.add(entry);
		}
		body.put("Balances", balances);
		body.put("BalanceDateTime", deviceBalance.getBalanceDateTime());
		return gson.toJson(body);
	}

	public static String getAvailableDeviceBalanceRequest() {
		return gson.toJson(sessionBody());
	}

	public static String getCTAOfferClickBody(CTAOffer offer) {
		Map<String, Object> body = sessionBody();
		body.put("OfferId", offer.getOfferId());
		body.put("ParentOfferId", offer.getParentOfferId());
		return gson.toJson(body);
	}

	public static String getCTAOffersBody(long offerId) {
		Map<String, Object> body = sessionBody();
		body.put("OfferId", offerId);
		return gson.toJson(body);
	}

	public static String getFeaturedOfferRequest() {
		return gson.toJson(sessionBody());
	}

	public static String getHistoryBody(HistoryDownloadParams params) {
		Map<String, Object> body = sessionBody();
		body.put("Start", params.getStart());
		body.put("Stop", params.getStop());
		body.put("SortColumn", params.getSortColumn());
		body.put("SortOrder", params.getSortOrder());
		return gson.toJson(body);
	}

	public static String getQualifiedOffersRequest(OfferDownloadParams params) {
		Map<String, Object> body = sessionBody();
		body.put("Start", params.getStart());
		body.put("Stop", params.getStop());
		// The sort direction is sent as its enum constant's name; with no direction, the SortOrder
		// value is null.
		body.put("SortOrder", params.getSortDirection() != null ? params.getSortDirection().name() : null);
		return gson.toJson(body);
	}

	/**
	 * Carries the offer and the currency the user picked, if there is one.
	 */
	public static String getSaveOfferClickRequest(OfferBasic offer) {
		Map<String, Object> body = sessionBody();
		body.put("OfferId", offer.getId());
		String currencyId = null;
		// Both outcomes leave CurrencyId null: an IndexOutOfBoundsException here, or no selected
		// currency. Any other exception still propagates to the caller.
		try {
			VirtualCurrency currency = SelectedCurrencyManager.getInstance().getSelectedCurrency();
			currencyId = (currency != null) ? currency.getId() : null;
		} catch (IndexOutOfBoundsException e) {
			// no currency loaded yet
		}
		body.put("CurrencyId", currencyId);
		return gson.toJson(body);
	}

	/**
	 * Unlike the session-based builders, this one takes the session id from the caller rather than
	 * from SessionManager.
	 */
	public static String generateTrackMRAIDClickRequest(String sessionId, String offerId) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("SessionId", sessionId);
		body.put("OfferId", offerId);
		return gson.toJson(body);
	}

	public static String generateTrackMRAIDVideoRequest(String sessionId, String offerId, Map<String, Float> videosProgress) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("SessionId", sessionId);
		body.put("OfferId", offerId);
		List<Map<String, Object>> videos = new ArrayList<Map<String, Object>>();
		// Entries whose progress is null or negative are left out, so if every video is at -1 the
		// Videos array is empty. For example, {a: 50.0, b: -1} sends only a, with Progress 50.0.
		for (Map.Entry<String, Float> video : videosProgress.entrySet()) {
			// Finished videos (-1) were sent on their own request.
			if (video.getValue() != null && video.getValue() >= 0) {
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("Url", video.getKey());
				entry.put("Progress", video.getValue());
				videos.add(entry);
			}
		}
		body.put("Videos", videos);
		return gson.toJson(body);
	}
}
