package com.dalbelio.ads;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates one wrapper for each ad network whose ids are set, routes GameService's calls to the
 * network that they name and passes the wrappers' notify codes to GameService's callbacks.
 */
public class AdManager implements IAdsManager
{
	private static final String TAG = "AdManager";

	/**
	 * The networks, in the order used when a call names none of them.
	 */
	static final String[] NETWORKS = { "tapjoy", "nativex", "supersonic", "applifier", "chartboost", "applovin",
			"tordetec" };

	volatile Map<String, AdBase> m_ads = Collections.emptyMap();
	Map<String, IAdsManagerCallback> m_callbacks = Collections.emptyMap();
	/**
	 * Set by code 4, when a video turns the game music off, until the ad is over.
	 */
	volatile boolean m_musicOff = false;

	@Override
	public void init(final Activity mainActivity, final Map<String, String> platform_params,
			Map<String, IAdsManagerCallback> callbacks)
	{
		if (callbacks != null)
			m_callbacks = callbacks;
		if (mainActivity == null || platform_params == null)
		{
			Log.w(TAG, "init: no activity or params, no ads");
			return;
		}
		// The SDKs set themselves up on the UI thread, while the engine calls initAd from its own.
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				createAds(mainActivity, platform_params);
			}
		});
	}

	void createAds(Activity activity, Map<String, String> params)
	{
		Map<String, AdBase> ads = new LinkedHashMap<String, AdBase>();
		for (String network : NETWORKS)
		{
			try
			{
				AdBase ad = createAd(network, activity, params);
				if (ad != null)
					ads.put(network, ad);
			}
			catch (Exception e)
			{
				Log.e(TAG, "cannot create " + network, e);
			}
		}
		Log.d(TAG, "ads: " + ads.keySet());
		m_ads = ads;
	}

	AdBase createAd(String network, Activity activity, Map<String, String> params)
	{
		if (network.equals("tapjoy") && isSet(params.get("tapjoy_app_id")))
			return new TapjoyImpl(activity, this, params.get("tapjoy_app_id"), params.get("tapjoy_secret_key"));
		// Note the order: the user id comes before the app name.
		if (network.equals("nativex") && isSet(params.get("nativex_app_id")))
			return new NativeXImpl(activity, this, params.get("nativex_app_id"), params.get("nativex_user_id"),
					params.get("nativex_app_name"), params.get("nativex_package_name"));
		if (network.equals("supersonic") && isSet(params.get("supersonic_app_id")))
			return new SupersonicImpl(activity, this, params.get("supersonic_app_id"), params.get("supersonic_app_user_id"));
		if (network.equals("applifier") && isSet(params.get("applifier_app_id")))
			return new ApplifierImpl(activity, this, params.get("applifier_app_id"));
		if (network.equals("chartboost") && isSet(params.get("chartboost_app_id")))
			return new ChartboostImpl(activity, this, params.get("chartboost_app_id"), params.get("chartboost_sig"));
		// AppLovin takes its key from the manifest meta-data applovin.sdk.key.
		if (network.equals("applovin") && isSet(getMetaData(activity, "applovin.sdk.key")))
			return new ApplovinImpl(activity, this);
		if (network.equals("tordetec") && isSet(params.get("tordetec_zonid_rewarder")))
			return new TordetecImpl(activity, this, params.get("tordetec_zonid_rewarder"), params.get("tordetec_userid"));
		return null;
	}

	static boolean isSet(String value)
	{
		return value != null && value.length() > 0;
	}

	static String getMetaData(Activity activity, String key)
	{
		try
		{
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			return metaData != null ? metaData.getString(key) : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The first network that either argument names, in any case and as any part of it (so
	 * "Tapjoy", "bonus_tapjoy" and "tapjoy_video" all name tapjoy), or null.
	 */
	static String networkOf(String first, String second)
	{
		String a = first != null ? first.toLowerCase() : "";
		String b = second != null ? second.toLowerCase() : "";
		for (String network : NETWORKS)
		{
			if (a.contains(network) || b.contains(network))
				return network;
		}
		return null;
	}

	/**
	 * The argument that does not name the network, passed on to the wrapper.
	 */
	static String otherOf(String network, String first, String second)
	{
		if (first != null && first.toLowerCase().contains(network))
			return second;
		return first;
	}

	@Override
	public boolean hasOffer(String offer)
	{
		try
		{
			String network = networkOf(offer, null);
			if (network != null)
			{
				AdBase ad = m_ads.get(network);
				return ad != null && ad.hasOffer();
			}
			for (AdBase ad : m_ads.values())
			{
				if (ad.hasOffer())
					return true;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "hasOffer", e);
		}
		return false;
	}

	@Override
	public boolean hasInterstitial(String placement)
	{
		try
		{
			String network = networkOf(placement, null);
			if (network != null)
			{
				AdBase ad = m_ads.get(network);
				return ad != null && ad.hasInterstitial();
			}
			for (AdBase ad : m_ads.values())
			{
				if (ad.hasInterstitial())
					return true;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "hasInterstitial", e);
		}
		return false;
	}

	@Override
	public void showInterstitial(String placement, String settings)
	{
		try
		{
			String network = networkOf(placement, settings);
			if (network != null)
			{
				AdBase ad = m_ads.get(network);
				if (ad != null)
					ad.showInterstitial(otherOf(network, placement, settings));
				return;
			}
			for (AdBase ad : m_ads.values())
			{
				if (ad.hasInterstitial())
				{
					ad.showInterstitial(placement);
					return;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "showInterstitial", e);
		}
	}

	@Override
	public void showAd(String placement, String settings)
	{
		try
		{
			String network = networkOf(placement, settings);
			if (network != null)
			{
				AdBase ad = m_ads.get(network);
				if (ad != null)
					ad.showAd(otherOf(network, placement, settings));
				return;
			}
			for (AdBase ad : m_ads.values())
			{
				if (ad.hasOffer())
				{
					ad.showAd(placement);
					return;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "showAd", e);
		}
	}

	@Override
	public int getPoints(String user, String settings)
	{
		int points = 0;
		try
		{
			String network = networkOf(user, settings);
			if (network != null)
			{
				AdBase ad = m_ads.get(network);
				return ad != null ? ad.getPoints(otherOf(network, user, settings)) : 0;
			}
			for (AdBase ad : m_ads.values())
				points += ad.getPoints(user);
		}
		catch (Exception e)
		{
			Log.e(TAG, "getPoints", e);
		}
		return points;
	}

	@Override
	public void spendPoints(String user, String settings)
	{
		try
		{
			String network = networkOf(user, settings);
			if (network != null)
			{
				AdBase ad = m_ads.get(network);
				if (ad != null)
					ad.spendPoints(otherOf(network, user, settings));
				return;
			}
			for (AdBase ad : m_ads.values())
				ad.spendPoints(settings);
		}
		catch (Exception e)
		{
			Log.e(TAG, "spendPoints", e);
		}
	}

	/**
	 * Code 1: the points may have changed; code 3: an ad was shown or rewarded (data is passed
	 * unchanged, JSON or not); code 4: a video starts. The music comes back with the first result
	 * or resume after a code 4.
	 */
	@Override
	public void notify(int resultCode, String data)
	{
		Log.d(TAG, "notify " + resultCode + " " + data);
		switch (resultCode)
		{
		case 1:
			callback("checkBonus", data);
			adOver();
			break;
		case 3:
			callback("endShowAd", data);
			adOver();
			break;
		case 4:
			m_musicOff = true;
			callback("turnMusicOff", data);
			break;
		default:
			Log.w(TAG, "notify: unknown code " + resultCode);
		}
	}

	void adOver()
	{
		if (m_musicOff)
		{
			m_musicOff = false;
			callback("updateMusic", "");
		}
	}

	void callback(String name, String data)
	{
		IAdsManagerCallback callback = m_callbacks.get(name);
		if (callback != null)
			callback.callback(data);
	}

	@Override
	public void onStart()
	{
		for (AdBase ad : m_ads.values())
		{
			try
			{
				ad.onStart();
			}
			catch (Exception e)
			{
				Log.e(TAG, "onStart", e);
			}
		}
	}

	@Override
	public void onStop()
	{
		for (AdBase ad : m_ads.values())
		{
			try
			{
				ad.onStop();
			}
			catch (Exception e)
			{
				Log.e(TAG, "onStop", e);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		for (AdBase ad : m_ads.values())
		{
			try
			{
				ad.onDestroy();
			}
			catch (Exception e)
			{
				Log.e(TAG, "onDestroy", e);
			}
		}
	}

	@Override
	public void onPause()
	{
		for (AdBase ad : m_ads.values())
		{
			try
			{
				ad.onPause();
			}
			catch (Exception e)
			{
				Log.e(TAG, "onPause", e);
			}
		}
	}

	@Override
	public void onResume()
	{
		for (AdBase ad : m_ads.values())
		{
			try
			{
				ad.onResume();
			}
			catch (Exception e)
			{
				Log.e(TAG, "onResume", e);
			}
		}
		adOver();
	}
}
