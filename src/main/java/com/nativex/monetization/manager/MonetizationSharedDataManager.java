package com.nativex.monetization.manager;

import android.content.Context;

import com.nativex.common.Log;
import com.nativex.monetization.business.GetFeaturedOfferResponseData;
import com.nativex.monetization.enums.SDKResult;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.OnSDKResult;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.theme.ThemeManager;

/**
 * Data the whole monetization half shares: the application context and inputs given to
 * MonetizationSDK.initialize, the app's listeners and the featured offer kept for later.
 */
public class MonetizationSharedDataManager {
	private static Context context = null;
	private static int appId = 0;
	private static String applicationName = null;
	private static String publisherUserId = null;
	private static String packageName = null;
	private static CurrencyListenerBase currencyListener = null;
	private static ResponseListener featuredAlertListener = null;
	private static int featuredOfferType = 0;
	private static GetFeaturedOfferResponseData featuredOffer = null;
	private static OnSDKResult onSDKResult = null;

	private MonetizationSharedDataManager() {
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static int getAppId() {
		return appId;
	}

	public static void setAppId(int id) {
		appId = id;
	}

	public static String getApplicationName() {
		return applicationName;
	}

	public static void setApplicationName(String name) {
		applicationName = name;
	}

	public static String getPublisherUserId() {
		return publisherUserId;
	}

	public static void setPublisherUserId(String userId) {
		publisherUserId = userId;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static void setPackageName(String name) {
		packageName = name;
	}

	public static CurrencyListenerBase getCurrencyListener() {
		return currencyListener;
	}

	public static void setCurrencyListener(CurrencyListenerBase listener) {
		currencyListener = listener;
	}

	public static ResponseListener getFeaturedAlertListener() {
		return featuredAlertListener;
	}

	public static void setFeaturedAlertListener(ResponseListener listener) {
		featuredAlertListener = listener;
	}

	/**
	 * @return how a downloaded featured offer is used: 0 dialog, 1 description screen, 3 kept
	 */
	public static int getFeaturedOfferType() {
		return featuredOfferType;
	}

	public static void setFeaturedOfferType(int type) {
		featuredOfferType = type;
	}

	public static GetFeaturedOfferResponseData getFeaturedOffer() {
		return featuredOffer;
	}

	public static void setFeaturedOffer(GetFeaturedOfferResponseData offer) {
		featuredOffer = offer;
	}

	public static void setOnSDKActionResult(OnSDKResult listener) {
		onSDKResult = listener;
	}

	/**
	 * Passes a result to the app's OnSDKResult, if one is set.
	 */
	public static void fireOnSDKResult(SDKResult result, int action) {
		OnSDKResult listener = onSDKResult;
		if (listener != null) {
			try {
				listener.onSDKResult(result, action);
			} catch (Exception e) {
				Log.e("MonetizationSharedDataManager: Exception caught in the OnSDKResult listener", e);
			}
		}
	}

	/**
	 * Makes sure the screens have a theme, the default one when the app set none.
	 */
	public static void checkTheme() {
		ThemeManager.getTheme();
	}

	/**
	 * @return true once MonetizationSDK.initialize stored the context and the app id
	 */
	public static boolean isManagerInstantiated() {
		return context != null && appId > 0;
	}
}
