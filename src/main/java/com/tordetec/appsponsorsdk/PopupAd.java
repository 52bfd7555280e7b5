/*
 * Loads one full-screen ad at a time from the ad server and launches it in a popup or video
 * activity. State moves from Created to Loading to Loaded to Displayed, and returns to Created on
 * failure, on load timeout, or when the shown activity reports it is disappearing. load and
 * loadAndPresentAd act only from Created. Loading runs makeRequest on an AsyncTask, which fills
 * the ApsServerClient's metadata; a VAST media file starts video caching, and its onFileReady
 * callback marks the ad ready. Activity messages arrive through MessageCenter under this
 * instance's controllerId and reach the app through PopupAdListener, set after construction.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.tordetec.appsponsorsdk.activity.PopupAdActivity;
import com.tordetec.appsponsorsdk.activity.VideoAdActivity;
import com.tordetec.appsponsorsdk.json.AdMetadataObject;
import com.tordetec.appsponsorsdk.json.ExternalArgsObject;
import com.tordetec.appsponsorsdk.json.JsonResponseFactory;
import com.tordetec.appsponsorsdk.json.ParseException;
import com.tordetec.appsponsorsdk.messaging.MessageCenter;
import com.tordetec.appsponsorsdk.messaging.PopupAdMessageDispatcher;
import com.tordetec.appsponsorsdk.messaging.VideoAdMessageDispatcher;
import com.tordetec.appsponsorsdk.messaging.VoxelAdMessageDispatcher;
import com.tordetec.appsponsorsdk.model.AdActivityEntity;
import com.tordetec.appsponsorsdk.model.MraidAdActivityEntity;
import com.tordetec.appsponsorsdk.model.PopupAdActivityEntity;
import com.tordetec.appsponsorsdk.model.PopupAdOptions;
import com.tordetec.appsponsorsdk.model.VideoAdActivityEntity;
import com.tordetec.appsponsorsdk.model.message.PopupAdMessage;
import com.tordetec.appsponsorsdk.model.message.VideoAdMessage;
import com.tordetec.appsponsorsdk.model.message.VoxelAdMessage;
import com.tordetec.appsponsorsdk.net.AdRequestBuilder;
import com.tordetec.appsponsorsdk.net.ApsServerClient;
import com.tordetec.appsponsorsdk.net.LatencyCheckHandler;
import com.tordetec.appsponsorsdk.net.ReportAdProgressTask;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;
import com.tordetec.appsponsorsdk.video.VideoCacheHelper;
import com.tordetec.appsponsorsdk.video.VideoCacheHelperListener;
import com.belriza.sdk.VoxelSDK;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressLint("NewApi")
public class PopupAd implements VideoCacheHelperListener {

	private static final String APS_VOXEL_TOKEN = "YOUR_VOXEL_TOKEN";
	private static final String APS_VOXEL_SECRET = "YOUR_VOXEL_SECRET";

	private static final String TAG = "TORDETEC." + PopupAd.class.getSimpleName();
	/**
	 * 30 * 1000 = 30000 ms, the wait used by the no-argument loadAndPresentAd.
	 */
	private static final long APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS = 30 * 1000;
	private static final String MNG_SDK_VERSION = "3.1.1";
	/**
	 * Shared by all instances: getID returns the current value and then increments it, so the
	 * first instance gets 0 and the next 1, giving each its own MessageCenter channel.
	 */
	private static int baseControllerId = 0;

	private PopupAdListener popupAdListener;

	public enum AdState {
		MNGAdStateCreated, MNGAdStateLoading, MNGAdStateLoaded, MNGAdStateDisplayed
	}

	/**
	 * Public and written from worker threads, the main thread and message callbacks; load,
	 * loadAndPresentAd and isReady all gate on it.
	 */
	public AdState state = AdState.MNGAdStateCreated;

	private Activity activity;
	private Handler handler;

	private int controllerId = 0;
	/**
	 * Cached by isReady and read by createAdIntent to pick the activity, so the displayAd path
	 * relies on isReady having run first, as presentAd ensures.
	 */
	private boolean isVideoAd = false;
	/**
	 * Set by onFileReady and cleared in createAdIntent, so each new video ad must be cached again
	 * before isReady turns true.
	 */
	private boolean isVideoFileLoaded = false;
	/**
	 * Played percentage: 0 when display starts, updated by video progress messages, and set to 100
	 * on video finish or Voxel reward.
	 */
	private int adPlayedPercent;

	private String zoneId;
	private String zoneType;
	/**
	 * True only on the loadAndPresentAd path, so onPostExecute and onFileReady show the ad as soon
	 * as it is ready; plain load clears it.
	 */
	private boolean isForcedToBeShown = false;

	private PopupAdOptions popupAdOptions;
	private LatencyCheckHandler latencyCheckHandler;
	private PopupAdMessageDispatcher popupAdMessageDispatcher;
	private VideoAdMessageDispatcher videoAdMessageDispatcher;
	private VoxelAdMessageDispatcher voxelAdMessageDispatcher;

	private ApsServerClient apsServerClient;
	private JsonResponseFactory jsonResponseFactory;
	private AsyncTask<Void, Void, Void> loadAdTask;

	public PopupAd(Context context, String zoneId) {
		this(context, zoneId, new HashMap<String, Object>());
	}

	public PopupAd(Context context, String zoneId, Map<String, Object> optionMap) {
		adInit(context, zoneId, optionMap);
	}

	public int rewardedAdStatus() {
		return adPlayedPercent;
	}

	/**
	 * Casting the context means a non-Activity context throws ClassCastException. Options are set
	 * before the latency handler because checkVideoLatency reads the precache flag, and the three
	 * dispatchers are registered under controllerId before any ad activity can send messages.
	 */
	protected void adInit(Context context, String zoneId, Map<String, Object> optionMap) {
		this.activity = (Activity) context;
		this.zoneId = zoneId;
		this.controllerId = getID();

		VoxelSDK.initialize(activity, APS_VOXEL_TOKEN, APS_VOXEL_SECRET);

		jsonResponseFactory = new JsonResponseFactory();
		apsServerClient = new ApsServerClient(activity);
		handler = new Handler();
		popupAdOptions = new PopupAdOptions();
		popupAdOptions.setOptions(optionMap);
		zoneType = popupAdOptions.getZoneType();

		// The handler's cache callback calls load(), so a load can begin without the app asking.
		latencyCheckHandler = setupLatencyCheckHandler();
		latencyCheckHandler.checkVideoLatency(popupAdOptions.isPrecache());

		setupVoxelAdMessageReceiver();
		setupVideoAdMessageReceiver();
		setupPopupAdMessageReceivers();
	}

	/**
	 * The dispatchers exist only after adInit, and each receives the same listener so
	 * activity-side events reach the app.
	 */
	public void setPopupAdListener(PopupAdListener listener) {
		this.popupAdListener = listener;
		voxelAdMessageDispatcher.setPopupAdMessageListener(listener);
		popupAdMessageDispatcher.setPopupAdMessageListener(listener);
		videoAdMessageDispatcher.setPopupAdMessageListener(listener);
	}

	public void setCity(String city) {
		// Public options are sent via withAdOptions in makeRequest, so they affect only loads
		// started after they are set.
		popupAdOptions.setPublicOption("city", city);
	}

	public void setCountry(String country) {
		popupAdOptions.setPublicOption("country", country);
	}

	public void setGender(String gender) {
		popupAdOptions.setPublicOption("gender", gender);
	}

	public void setKeywords(String keywords) {
		popupAdOptions.setKeywords(keywords);
	}

	public void setLatitude(String latitude) {
		popupAdOptions.setPublicOption("latitude", latitude);
	}

	public void setLongitude(String longitude) {
		popupAdOptions.setPublicOption("longitude", longitude);
	}

	public void setMetro(String metro) {
		popupAdOptions.setPublicOption("metro", metro);
	}

	public void setPlatform(String platform) {
		popupAdOptions.setPublicOption("pf", platform);
	}

	public void setPubUserID(String publicUserID) {
		popupAdOptions.setPublicOption("pub_uid", publicUserID);
	}

	public void setRegion(String region) {
		popupAdOptions.setPublicOption("region", region);
	}

	public void setUCity(String uCity) {
		popupAdOptions.setPublicOption("u_city", uCity);
	}

	public void setUCountry(String uCountry) {
		popupAdOptions.setPublicOption("u_country", uCountry);
	}

	public void setUZip(String uZip) {
		popupAdOptions.setPublicOption("u_zip", uZip);
	}

	public void setYob(String yob) {
		popupAdOptions.setPublicOption("yob", yob);
	}

	public void setZip(String zip) {
		popupAdOptions.setPublicOption("zip", zip);
	}

	/**
	 * Calls while Loading, Loaded or Displayed are ignored. Clearing isForcedToBeShown means the
	 * ad is cached but not shown until presentAd.
	 */
	public void load() {
		if (state == AdState.MNGAdStateCreated) {
			state = AdState.MNGAdStateLoading;
			loadAdTask = createLoadAdTask();

			isForcedToBeShown = false;
			// On API 11 and later the task runs on the thread pool rather than the serial
			// executor, so it does not queue behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loadAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loadAdTask.execute();
			}
		}
	}

	/**
	 * A Voxel campaign id above 0 takes precedence and VoxelSDK decides; otherwise a loaded video
	 * ad is ready only once its file is cached, e.g. Loaded with the file still downloading gives
	 * false.
	 */
	public boolean isReady() {
		boolean ready;
		if (apsServerClient.getAdMetadata().getVoxelCampaignID() > 0) {
			ready = VoxelSDK.canRunCampaign(apsServerClient.getAdMetadata().getVoxelCampaignID());
		} else {
			isVideoAd = isVideoAd();
			if (state == AdState.MNGAdStateLoaded && isVideoAd) {
				ready = isVideoFileLoaded;
			} else {
				ready = state == AdState.MNGAdStateLoaded;
			}
		}
		return ready;
	}

	public void loadAndPresentAd() {
		loadAndPresentAd(APS_DEFAULT_LOAD_TIMEOUT_MILLISECONDS);
	}

	/**
	 * The work goes to a new thread because loadAndPresentInBackground blocks on the task for up
	 * to the timeout.
	 */
	public void loadAndPresentAd(final long timeout) {
		if (state == AdState.MNGAdStateCreated) {
			state = AdState.MNGAdStateLoading;
			new Thread(new Runnable() {

				@Override
				public void run() {
					loadAndPresentInBackground(timeout);
				}
			}).start();
		}
	}

	public void presentAd() {
		if (isReady()) {
			displayAd();
		}
	}

	/**
	 * Only the latency handler is released; afterwards the field is null, and makeRequest and
	 * setupVideoActivityEntity dereference it.
	 */
	public void release() {
		latencyCheckHandler.release();
		latencyCheckHandler = null;
	}
	
	public static String getSDKVersion() {
		return MNG_SDK_VERSION;
	}

	private static int getID() {
		return baseControllerId++;
	}

	/**
	 * HTML already containing "<html>" is returned unchanged; a fragment is wrapped in a black
	 * page that centres its div with negative margins of half the size. For 320x480 these are
	 * margin-top -240px and margin-left -160px; integer division turns a width of 321 into -160px.
	 */
	private String removeDefaultPadding(AdMetadataObject adMetadata) {
		String adHTML = adMetadata.getHtml();
		int adWidth = adMetadata.getWidth();
		int adHeight = adMetadata.getHeight();

		if (!adHTML.contains("<html>")) {
			String htmlStart = "<html><head><style>"
					+ "#fullscreenad{position:absolute;top:50%;left:50%;margin-top:" + "-" + adHeight / 2 + "px;margin-left:"
					+ "-" + adWidth / 2 + "px;}</style>"
					+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />"
					+ "</head><body style=\"background-color:#000000\"><div id=\"fullscreenad\">";
			String htmlEnding = "</div></body></html>";
			adHTML = htmlStart + adHTML + htmlEnding;
		}

		return adHTML;
	}

	/**
	 * Used when the response has empty HTML: the stored response is cleared so the next load
	 * fetches again, and the listener gets the failure.
	 */
	private void resetState() {
		state = AdState.MNGAdStateCreated;
		apsServerClient.getAdMetadata().setAdResponse(null);
		didFailWithError(new Exception("HTML Content Empty. Can not display Ad."));
	}

	/**
	 * The reward status is reset before anything is shown. A ParseException from reading the
	 * response or building the intent returns the state to Created and is reported.
	 */
	private void displayAd() {
		setRewardedAdStatus(0);

		AdMetadataObject adMetadata = null;
		try {
			if (apsServerClient.isLoaded()) {
				adMetadata = apsServerClient.getAdMetadataResponse();
			}
			if (!adMetadata.getHtml().isEmpty()) {
				startActivity(adMetadata);
			} else {
				resetState();
			}
		} catch (ParseException e) {
			state = AdState.MNGAdStateCreated;
			didFailWithError(e);
		}
	}

	/**
	 * Called both when the load task finishes and when the video file is cached; presentAd
	 * rechecks isReady, so only the call that finds the ad ready shows it.
	 */
	private void presentAdIfForced() {
		if (isForcedToBeShown && !loadAdTask.isCancelled()) {
			presentAd();
		}
	}

	/**
	 * State becomes Loaded even for video before caching, and isReady then waits for
	 * isVideoFileLoaded. With no media URL the ad is ready at once; otherwise VideoCacheHelper
	 * reports back through onFileReady.
	 */
	private void processMediaFile(String url) {
		state = AdState.MNGAdStateLoaded;
		if (url == null || url.isEmpty()) {
			if (popupAdListener != null) {
				popupAdListener.didCacheInterstitial();
			}
		} else {
			new VideoCacheHelper(url, this, true);
		}
	}

	/**
	 * Any exception, including from the server client, returns the state to Created and is passed
	 * to the listener, as is a response with no ad.
	 */
	private void load(final Map<String, String> requestMap) {
		try {
			apsServerClient.load(requestMap);
			if (apsServerClient.isLoaded()) {
				processMediaFile(apsServerClient.getAdMetadata().getVastMediaFile());
			} else {
				state = AdState.MNGAdStateCreated;
				didFailWithError(new Exception("no ads available"));
			}
		} catch (Exception e) {
			state = AdState.MNGAdStateCreated;
			didFailWithError(e);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void makeRequest() {
		// The request combines the zone, public options, current orientation, measured latency,
		// zone type, keywords and a precache flag.
		Map<String, String> requestMap = AdRequestBuilder.create(zoneId, activity).withAdOptions(popupAdOptions.getPublicOptions())
				.withOrientationInfoParameters(activity.getResources().getConfiguration().orientation)
				.withLatency(latencyCheckHandler.getLatencyTime()).withAdConfigurationParameters(zoneType).withPrecache(true)
				.withKeywords(popupAdOptions.getKeywords()).build();

		// allow network operations under StrictMode
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// The policy applies only to the thread running this method, the AsyncTask worker.
		StrictMode.setThreadPolicy(policy);

		// When an earlier response is still loaded, no new request is made and that response is
		// reused.
		if (isUsingCachedContent()) {
			Log.i(TAG, "makeRequest: Using cached content");
		} else {
			Log.i(TAG, "makeRequest: NOT Using cached content");
			load(requestMap);
		}
	}

	/**
	 * Parses the external args of the loaded response; a parse failure is reported and counts as
	 * not a video ad, as does an unloaded client.
	 */
	private boolean isVideoAd() {
		String vastMediaFile = null;
		try {
			if (apsServerClient.isLoaded()) {
				AdMetadataObject adMetadata = apsServerClient.getAdMetadataResponse();
				vastMediaFile = jsonResponseFactory.parseExternalArgs(adMetadata.getExternalArgs()).getVastMediaFile();
			}
		} catch (ParseException e) {
			didFailWithError(e);
		}
		return vastMediaFile != null && !vastMediaFile.isEmpty();
	}

	/**
	 * Besides answering, this marks the state Loaded and posts didCacheInterstitial to the handler
	 * created in adInit, unless a video ad is still waiting for its file.
	 */
	private boolean isUsingCachedContent() {
		boolean isCachedContent = false;
		if (apsServerClient.isLoaded()) {
			isCachedContent = true;
			state = AdState.MNGAdStateLoaded;
			if (popupAdListener != null && (!isVideoAd || isVideoFileLoaded)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						popupAdListener.didCacheInterstitial();
					}
				});
			}
		}
		return isCachedContent;
	}

	private void setupVoxelAdMessageReceiver() {
		VoxelAdMessageDispatcher.VoxelAdMessageListener voxelAdMessageListener = new VoxelAdMessageDispatcher.VoxelAdMessageListener() {

			@Override
			public void onVoxelStart() {
				// Tracking URLs are reported asynchronously and only when not empty.
				if (!apsServerClient.getAdMetadata().getVoxelStartTrackUrl().isEmpty()) {
					new ReportAdProgressTask().execute(apsServerClient.getAdMetadata().getVoxelStartTrackUrl());
				}
			}

			@Override
			public void onVoxelEnd() {
				if (!apsServerClient.getAdMetadata().getVoxelTrackUrl().isEmpty()) {
					new ReportAdProgressTask().execute(apsServerClient.getAdMetadata().getVoxelTrackUrl());
				}
				// Zeroing the campaign id makes isReady fall back to the regular ad checks.
				apsServerClient.getAdMetadata().setVoxelCampaignID(0);
			}

			@Override
			public void onVoxelEndReward() {
				setRewardedAdStatus(100);
			}
		};

		voxelAdMessageDispatcher = new VoxelAdMessageDispatcher(voxelAdMessageListener);
		MessageCenter.getInstance(controllerId).registerMessageReceiver(voxelAdMessageDispatcher, VoxelAdMessage.class);
	}

	private void setupVideoAdMessageReceiver() {
		VideoAdMessageDispatcher.VideoAdMessageListener videoAdMessageListener = new VideoAdMessageDispatcher.VideoAdMessageListener() {

			@Override
			public void onVideoProgress(MessageCenter.IMessage iMessage) {
				// The message object carries the played percentage.
				setRewardedAdStatus((Integer) iMessage.getObject());
			}

			@Override
			public void onLongVideoLatencyBackToStatic(MessageCenter.IMessage imessage) {
				// load() acts only from Created, so this takes effect once the state has returned
				// to Created.
				load();
			}

			@Override
			public void onAdWillDisappear() {
				// Returning to Created lets the next load or loadAndPresentAd start.
				state = AdState.MNGAdStateCreated;
			}

			@Override
			public void onFinishPlaying() {
				setRewardedAdStatus(100);
			}

		};

		videoAdMessageDispatcher = new VideoAdMessageDispatcher(videoAdMessageListener);
		MessageCenter.getInstance(controllerId).registerMessageReceiver(videoAdMessageDispatcher, VideoAdMessage.class);
	}

	private void setupPopupAdMessageReceivers() {
		PopupAdMessageDispatcher.PopupAdMessageListener popupAdMessageListener = new PopupAdMessageDispatcher.PopupAdMessageListener() {
			@Override
			public void onAdWillDisappear() {
				state = AdState.MNGAdStateCreated;
			}
		};

		popupAdMessageDispatcher = new PopupAdMessageDispatcher(popupAdMessageListener);
		MessageCenter.getInstance(controllerId).registerMessageReceiver(popupAdMessageDispatcher, PopupAdMessage.class);
	}

	/**
	 * The intent is built first, so a ParseException leaves no side effects; the stored response
	 * is then cleared so the same ad is not reused, the listener is told, and the zone's session
	 * depth count is raised before launch.
	 */
	private void startActivity(AdMetadataObject adMetadata) throws ParseException {
		Intent intent = createAdIntent(adMetadata);
		apsServerClient.getAdMetadata().setAdResponse(null);
		if (popupAdListener != null) {
			popupAdListener.willAppear();
		}
		SettingsManagerFactory.getPrivateSettingsManager(activity).increaseSessionDepthCount(zoneId);
		startActivity(intent);
	}

	private void startActivity(Intent intent) {
		try {
			// If no activity is declared for the intent, the ad returns to Created and the failure
			// goes to the listener.
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// The ad cannot show: it returns to Created and the listener is told.
			Log.e(TAG, "Did you declare all tordetec activities your AndroidManifest.xml?", e);
			state = AdState.MNGAdStateCreated;
			didFailWithError(e);
		}
	}

	private void addBasicParameters(AdActivityEntity entity, AdMetadataObject adMetadata) {
		entity.setClickUrl(adMetadata.getClickUrl());
		entity.setWinUrl(adMetadata.getWinUrl());
		entity.setControllerId(controllerId);
		// Zone type "2" marks the ad as rewarded, the value RewardedAd sets.
		entity.setRewardedAd(zoneType.equals("2"));
	}

	/**
	 * Carries only the basic parameters shared by all entity types.
	 */
	private MraidAdActivityEntity setupMraidActivityEntity(AdMetadataObject adMetadata) {
		MraidAdActivityEntity entity = new MraidAdActivityEntity();

		addBasicParameters(entity, adMetadata);
		return entity;
	}

	private VideoAdActivityEntity setupVideoActivityEntity(AdMetadataObject adMetadata, ExternalArgsObject externalArgs)
			throws ParseException {
		VideoAdActivityEntity entity = new VideoAdActivityEntity();

		addBasicParameters(entity, adMetadata);
		entity.setTrackEndUrl(externalArgs.getVastTrackUrlEnd());
		entity.setVideoSrcUrl(externalArgs.getVastMediaFile());
		entity.setVideoDuration(externalArgs.getVastDuration());
		entity.setVideoLatencyCheckOkay(latencyCheckHandler.isVideoLatencyCheckOkay());
		// Numeric flags count as true when above 0.
		entity.setNotSkippable(externalArgs.getVastNoSkippable() > 0);
		entity.setDeferClick(externalArgs.getDeferAdClick() > 0);
		entity.setTrackUrlString(externalArgs.getTrackUrls().toString());
		// Whether the video must be cached first depends on the client's view of the maximum
		// allowed latency.
		entity.setCacheRequired(apsServerClient.isCacheRequired(externalArgs.getVastMaxLatency()));
		return entity;
	}

	private PopupAdActivityEntity setupPopupActivityEntity(AdMetadataObject adMetadata) {
		PopupAdActivityEntity entity = new PopupAdActivityEntity();

		addBasicParameters(entity, adMetadata);
		entity.setOrientation(activity.getResources().getConfiguration().orientation);
		entity.setWidth(adMetadata.getWidth());
		entity.setHeight(adMetadata.getHeight());
		// The HTML is wrapped by removeDefaultPadding when it is only a fragment.
		entity.setHtml(removeDefaultPadding(adMetadata));
		entity.setExternalArguments(adMetadata.getExternalArgs());

		return entity;
	}

	/**
	 * State becomes Displayed before parsing, so a ParseException leaves it there until
	 * displayAd's handler resets it. A Voxel campaign is prepared only when its id and the
	 * interstitial flag are both above 0. The activity is chosen by the isVideoAd field last set
	 * by isReady.
	 */
	private Intent createAdIntent(AdMetadataObject adMetadata) throws ParseException {
		state = AdState.MNGAdStateDisplayed;
		isVideoFileLoaded = false;
		ExternalArgsObject extArgs = jsonResponseFactory.parseExternalArgs(adMetadata.getExternalArgs());
		if (apsServerClient.getAdMetadata().getVoxelCampaignID() > 0 && extArgs.getVoxelInterstitialEnabled() > 0) {
			VoxelSDK.prepareCampaign(apsServerClient.getAdMetadata().getVoxelCampaignID());
		}
		Intent intent;
		if (!isVideoAd) {
			intent = new Intent(activity, PopupAdActivity.class);
			intent.putExtra("popupActivityEntity", setupPopupActivityEntity(adMetadata));
		} else {
			intent = new Intent(activity, VideoAdActivity.class);
			intent.putExtra("videoActivityEntity", setupVideoActivityEntity(adMetadata, extArgs));
		}
		return intent;
	}

	/**
	 * Precaching is turned off and the check interval started before the handler is returned;
	 * adHasBeenCached triggers load().
	 */
	private LatencyCheckHandler setupLatencyCheckHandler() {
		LatencyCheckHandler.AdCacheListener cacheListener = new LatencyCheckHandler.AdCacheListener() {
			@Override
			public void adHasBeenCached() {
				load();
			}
		};
		LatencyCheckHandler latencyCheckHandler = new LatencyCheckHandler(activity, cacheListener);
		latencyCheckHandler.setPopupAd(this);
		latencyCheckHandler.setPrecache(false);
		latencyCheckHandler.startCheckInterval();
		return latencyCheckHandler;
	}

	/*
	 * VideoCacheHelperListener
	 */

	@Override
	@Deprecated
	public void onFileReadyToPlay(Uri fileUri) {
	}

	@Override
	@Deprecated
	public void onNoCacheFileFound() {

	}

	/**
	 * Order matters: the cached file marks the ad Loaded and ready, a forced ad is shown first,
	 * then the listener learns it is cached.
	 */
	@Override
	@Deprecated
	public void onFileReady() {
		isVideoFileLoaded = true;
		state = AdState.MNGAdStateLoaded;
		presentAdIfForced();
		if (popupAdListener != null) {
			popupAdListener.didCacheInterstitial();
		}
	}

	/**
	 * Cache errors are not acted on: a video ad stays Loaded with isReady false.
	 */
	@Override
	@Deprecated
	public void onCacheError(int cacheError) {
	}

	/**
	 * makeRequest runs on the worker thread; onPostExecute runs on the main thread and shows the
	 * ad if it was forced.
	 */
	private AsyncTask<Void, Void, Void> createLoadAdTask() {
		return new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				makeRequest();
				return null;
			}

			/* (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				presentAdIfForced();
			}

		};
	}

	/**
	 * Every state maps to Created.
	 */
	private AdState cancel(AdState currentState) {
		AdState targetState = AdState.MNGAdStateCreated;

		switch (currentState) {
		case MNGAdStateCreated:
			targetState = AdState.MNGAdStateCreated;
			break;
		case MNGAdStateLoaded:
			targetState = AdState.MNGAdStateCreated;
			break;
		case MNGAdStateLoading:
			targetState = AdState.MNGAdStateCreated;
			break;
		case MNGAdStateDisplayed:
			targetState = AdState.MNGAdStateCreated;
			break;

		default:
			break;
		}

		return targetState;

	}

	/**
	 * Without a listener, failures are dropped.
	 */
	private void didFailWithError(Exception exception) {
		if (popupAdListener != null) {
			popupAdListener.popoverDidFailToLoadWithError(exception);
		}
	}

	private void setRewardedAdStatus(int percentage) {
		this.adPlayedPercent = percentage;
	}

	public PopupAdListener getPopupAdListener() {
		return popupAdListener;
	}

	/**
	 * Blocks for up to the timeout, e.g. 30000 ms via loadAndPresentAd(). On timeout the listener
	 * gets the TimeoutException, the task is cancelled with interrupt, and the state returns to
	 * Created; the cancelled task then skips presentAdIfForced. An interrupt is only logged and
	 * leaves the state as it is.
	 */
	private void loadAndPresentInBackground(long timeout) {
		loadAdTask = createLoadAdTask();

		isForcedToBeShown = true;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loadAdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(timeout, TimeUnit.MILLISECONDS);
			} else {
				loadAdTask.execute().get(timeout, TimeUnit.MILLISECONDS);
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted exception was occured during ad loading", e);
		} catch (ExecutionException e) {
			Log.e(TAG, "Excution exception was occured during ad loading", e);
			if (e.getCause() instanceof Exception) {
				didFailWithError((Exception) e.getCause());
			}
		} catch (TimeoutException e) {
			didFailWithError(e);
			loadAdTask.cancel(true);
			state = cancel(state);
		}
	}

}
