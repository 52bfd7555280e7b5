package com.nativex.monetization.mraid;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.nativex.common.OnRequestCompletedListener;
import com.nativex.common.Request;
import com.nativex.common.Response;
import com.nativex.common.ServerConfig;
import com.nativex.common.Utilities;
import com.nativex.monetization.communication.AsyncTaskManager;
import com.nativex.monetization.communication.requests.TrackMRAIDClickRequest;
import com.nativex.monetization.communication.requests.TrackMRAIDVideoRequest;
import com.nativex.monetization.enums.RichMediaEvent;
import com.nativex.monetization.listeners.OnRichMediaEvent;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.manager.SharedPreferenceManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches, caches and shows the rich media (MRAID) interstitials, one per placement, and tracks
 * their clicks and video progress. The placement's listener hears every event of its ad. All
 * methods run on the UI thread.
 */
public class MRAIDManager {
	static final String INTERSTITIAL_PATH = "Richmedia/Interstitial/Get";

	/** A cached ad: the HTML to show and/or the URL to load, and the offer it belongs to. */
	static class Interstitial {
		@SerializedName("OfferId")
		String offerId;
		@SerializedName("Html")
		String html;
		@SerializedName("Url")
		String url;
		transient OnRichMediaEvent listener;
	}

	private static final Map<String, Interstitial> interstitials = new HashMap<String, Interstitial>();
	private static final Map<String, OnRichMediaEvent> fetching = new HashMap<String, OnRichMediaEvent>();
	private static final Map<String, TrackMRAIDVideoRequest> videoRequests = new HashMap<String, TrackMRAIDVideoRequest>();

	private MRAIDManager() {
	}

	private static void fire(OnRichMediaEvent listener, RichMediaEvent event, String placement) {
		MRAIDLogger.d("Rich media event " + event + " for " + placement);
		if (listener != null) {
			listener.onEvent(event, placement);
		}
	}

	/**
	 * Downloads the ad of the placement and keeps it; the listener gets FETCHED, or NO_AD when the
	 * server has none, or ERROR.
	 */
	public static void cacheInterstitial(Activity activity, final String placement, final OnRichMediaEvent callback) {
		MonetizationSharedDataManager.setContext(activity.getApplicationContext());
		if (fetching.containsKey(placement)) {
			fetching.put(placement, callback);
			return;
		}
		fetching.put(placement, callback);
		InterstitialRequest request = new InterstitialRequest(placement);
		request.setListener(new OnRequestCompletedListener() {
			@Override
			public void requestCompleted(boolean success, Response response) {
				OnRichMediaEvent listener = fetching.remove(placement);
				Interstitial ad = null;
				if (success && response != null) {
					try {
						ad = new Gson().fromJson(response.getResponse(), Interstitial.class);
					} catch (Exception e) {
						MRAIDLogger.e("Cannot parse the interstitial of " + placement);
						fire(listener, RichMediaEvent.ERROR, placement);
						return;
					}
				}
				if (!success || response == null) {
					fire(listener, RichMediaEvent.ERROR, placement);
				} else if (ad == null || (Utilities.stringIsEmpty(ad.html) && Utilities.stringIsEmpty(ad.url))) {
					fire(listener, RichMediaEvent.NO_AD, placement);
				} else {
					ad.listener = listener;
					interstitials.put(placement, ad);
					try {
						new SharedPreferenceManager().storeInterstitial(ad.url, ad.html);
					} catch (Exception e) {
						MRAIDLogger.e("Cannot store the interstitial of " + placement);
					}
					fire(listener, RichMediaEvent.FETCHED, placement);
				}
			}
		});
		AsyncTaskManager.getInstance().executeRequest(request);
	}

	/**
	 * Opens the cached ad of the placement; without one the listener gets ERROR.
	 *
	 * @param callback replaces the placement's listener when not null
	 */
	public static void showInterstitial(Activity activity, String placement, OnRichMediaEvent callback, boolean userCall) {
		Interstitial ad = interstitials.get(placement);
		if (ad == null) {
			MRAIDLogger.e("No interstitial cached for " + placement);
			fire(callback, RichMediaEvent.ERROR, placement);
			return;
		}
		if (callback != null) {
			ad.listener = callback;
		}
		try {
			ActivityManager.startMRAIDInterstitial(activity, placement, userCall);
		} catch (Exception e) {
			MRAIDLogger.e("Cannot start the interstitial of " + placement);
			fire(ad.listener, RichMediaEvent.ERROR, placement);
		}
	}

	/**
	 * @return the HTML of the placement's cached ad, or null
	 */
	public static String getInterstitialHtml(String placement) {
		Interstitial ad = interstitials.get(placement);
		return ad != null ? ad.html : null;
	}

	/**
	 * @return the URL of the placement's cached ad, or null
	 */
	public static String getInterstitialUrl(String placement) {
		Interstitial ad = interstitials.get(placement);
		return ad != null ? ad.url : null;
	}

	/**
	 * Called by the interstitial screen once the ad is on screen.
	 */
	public static void interstitialDisplayed(String placement) {
		Interstitial ad = interstitials.get(placement);
		if (ad != null) {
			fire(ad.listener, RichMediaEvent.DISPLAYED, placement);
		}
	}

	/**
	 * Called by the interstitial screen when the user clicks the ad: the click is tracked.
	 */
	public static void interstitialClicked(String placement) {
		Interstitial ad = interstitials.get(placement);
		if (ad != null) {
			new TrackMRAIDClickRequest(SessionManager.getSessionId(), ad.offerId).sendRequest();
			fire(ad.listener, RichMediaEvent.USER_NAVIGATES_OUT_OF_APP, placement);
		}
	}

	/**
	 * Called by the interstitial screen when it closes; the ad is dropped from the cache.
	 */
	public static void interstitialDismissed(String placement) {
		Interstitial ad = interstitials.get(placement);
		releaseInterstitial(placement);
		if (ad != null) {
			fire(ad.listener, RichMediaEvent.DISMISSED, placement);
		}
	}

	public static void releaseInterstitial(String placement) {
		if (interstitials.remove(placement) != null) {
			try {
				new SharedPreferenceManager().clearInterstitialData();
			} catch (Exception e) {
				MRAIDLogger.e("Cannot clear the stored interstitial");
			}
		}
		videoRequests.remove(placement);
	}

	public static void release() {
		interstitials.clear();
		fetching.clear();
		videoRequests.clear();
	}

	/**
	 * Reports how far (in percent) a video of the ad in the given container was played.
	 */
	public static void trackVideoProgress(String containerName, String videoUrl, float progressPercent) {
		TrackMRAIDVideoRequest request = videoRequests.get(containerName);
		if (request == null) {
			Interstitial ad = interstitials.get(containerName);
			request = new TrackMRAIDVideoRequest(SessionManager.getSessionId(), ad != null ? ad.offerId : null);
			videoRequests.put(containerName, request);
		}
		request.update(videoUrl, progressPercent);
		request.sendRequest();
	}

	/**
	 * Asks the server for the ad of one placement.
	 */
	static class InterstitialRequest extends Request {
		private final String placement;

		InterstitialRequest(String placement) {
			this.placement = placement;
			setRequestType("GetInterstitial");
			setHttpAction(HTTP_ACTION.POST);
			setUrl(ServerConfig.applyConfiguration(INTERSTITIAL_PATH));
		}

		@Override
		public void generateRequest() {
			Map<String, Object> body = new LinkedHashMap<String, Object>();
			body.put("SessionId", SessionManager.getSessionId());
			body.put("AppId", MonetizationSharedDataManager.getAppId());
			body.put("Placement", placement);
			setRequest(new Gson().toJson(body));
		}

		@Override
		public Response generateResponse() {
			return new Response();
		}

		@Override
		public boolean shouldExecute() {
			return !Utilities.stringIsEmpty(placement);
		}
	}
}
