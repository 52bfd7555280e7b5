package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;

import com.nativex.common.Log;
import com.nativex.common.billingtracking.BillingCallback;
import com.nativex.common.billingtracking.BillingInputs;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.ClickListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.OnRichMediaEvent;
import com.nativex.monetization.listeners.OnSDKResult;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.mraid.MRAIDManager;
import com.nativex.monetization.theme.Theme;
import com.nativex.monetization.theme.ThemeManager;

import java.util.List;

/**
 * Static entry point over a single MonetizationSDK. Most methods call checkInstance() and throw
 * before initialize(). The interstitial, logging, currency-listener, endSession and
 * purchase-tracking methods do not check.
 */
public class MonetizationManager {
    private static MonetizationManager instance;

    private MonetizationSDK mMonetizationSDK;

    /**
     * Registers itself as the single instance, so each new construction replaces the earlier one.
     */
    private MonetizationManager() {
        instance = this;
    }

    /**
     * Throws an unchecked NullPointerException, so a missing initialize() fails at the first
     * checked call rather than later.
     */
    private static void checkInstance() {
        if (instance == null) {
            throw new NullPointerException("MonetizationManager not initialized. " +
                    "Please call MonetizationManager.initialize() first.");
        }
    }
    
    /**
     * Null, empty and whitespace-only names are rejected: "  " trims to "" and throws.
     */
    private static void checkPlacementName(String placementName, String methodName) {
    	if(placementName == null || placementName.trim().equals(""))
    	{
    		throw new NullPointerException("Placement name cannot be empty or null in "+ methodName +".");
    	}
    }

    /**
     * Starts a new session with the NativeX server.
     */
    public static void createSession() {
        createSession(null);
    }

    /**
     * Starts a new session with the NativeX server.
     *
     * @param sessionListener The listener to notify when a session has been started.
     */
    public static void createSession(SessionListener sessionListener) {
        checkInstance();
        instance.mMonetizationSDK.createSession(sessionListener);
    }
    
	/**
	 * Dismiss the cached interstitial by clearing the cache. 
	 * @param adPlacement 
	 */
	public final static void dismissInterstitial(NativeXAdPlacement adPlacement) {
		// There is no initialize() or name check on this path. The enum's toString() becomes the
		// placement name, and a null adPlacement throws here.
		MRAIDManager.releaseInterstitial(adPlacement.toString());
	}
	
	/**
	 * Dismiss the cached interstitial by clearing the cache. 
	 * @param placementName 
	 */
	public final static void dismissInterstitial(String placementName) {
		checkPlacementName(placementName, "dismissInterstitial");
		MRAIDManager.releaseInterstitial(placementName);
	}

    public static void enableLogging(boolean enable) {
        Log.enableLogging(enable);
    }

    public static void endSession() {
        // Unlike most calls, ending a session before initialize() or after release() does nothing
        // instead of throwing.
        if (instance != null) {
            instance.mMonetizationSDK.endSession();
        }
    }
    
	/**
	* Begins a task to download and cache the Interstitial ad, but does not show it.
	*/
	public final static void fetchInterstitial(final Activity activity, NativeXAdPlacement adPlacement, final OnRichMediaEvent callback)
	{
		// Delegates to the string overload, so that method's name check still applies.
		fetchInterstitial(activity, adPlacement.toString(), callback);		
	}
	
	/**
	* Begins a task to download and cache the Interstitial ad, but does not show it.
	*/
	public final static void fetchInterstitial(final Activity activity, final String placementName, final OnRichMediaEvent callback)
	{
		// The name is validated on the calling thread so its exception reaches the caller. Only
		// the caching is posted to the UI thread.
		checkPlacementName(placementName, "fetchInterstitial");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MRAIDManager.cacheInterstitial(activity, placementName, callback);
			}
		});
	}

    /**
     * Get the featured offer for the cross promotion.
     *
     * @param context The current context of the activity/service.
     * @param listener The response listener to notify the user.
     */
    public static void getAndCacheFeaturedOffer(Context context, ResponseListener listener) {
        checkInstance();
        instance.mMonetizationSDK.getAndCacheFeaturedOffer(context, listener);
    }

    /**
     * Gets the available balances for the current session.
     *
     * @param context The current context of the activity/service.
     * @param listener The response listener to notify the user.
     */
    public static void getAvailableBalances(Context context, ResponseListener listener) {
        checkInstance();
        instance.mMonetizationSDK.getAvailableBalances(context, listener);
    }

    /**
     * Get the current session id used to exchange currency.
     * @return The current session id.
     */
    public static String getSessionId() {
        checkInstance();
        return instance.mMonetizationSDK.getSessionId();
    }

    /**
     * Initialize the NativeX SDK so that it can be used.
     *
     * @param context The current context of the activity/service.
     * @param appInputs The inputs used to initialize the SDK.
     */
    public static void initialize(Context context, ApplicationInputs appInputs) {
        // The constructor assigns instance, so this line must come before the SDK is attached on
        // the next line.
        new MonetizationManager();
        instance.mMonetizationSDK = new MonetizationSDK(context, appInputs);
    }

    /**
     * Initialize the NativeX SDK so that it can be used.
     * @param context The current context of the activity/service.
     * @param applicationName The name of the application that is integrating with the NativeX SDK.
     * @param appId The NativeX app id.
     * @param publisherUserId Unique ID of the user of your app on your system.
     * @param packageName The package name of the application that is integrating with the SDK.
     */
    public static void initialize(Context context, String applicationName,
                                  int appId, String publisherUserId, String packageName) {
        // This overload cannot set the language, so it stays at the English default.
        ApplicationInputs appInputs = new ApplicationInputs();
        appInputs.setApplicationName(applicationName);
        appInputs.setAppId(appId);
        appInputs.setPublisherUserId(publisherUserId);
        appInputs.setPackageName(packageName);

        new MonetizationManager();
        instance.mMonetizationSDK = new MonetizationSDK(context, appInputs);
    }

    /**
     * Indicates if the SDK was initialized.
     *
     * @return True if the SDK was initialized. False otherwise.
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Redeem the currency for the current session.
     *
     * @param context The current context of the activity/service.
     */
    public static void redeemCurrency(Activity context) {
    	// Uses the listener stored earlier through setCurrencyListener().
    	MonetizationManager.redeemCurrency(context, MonetizationSharedDataManager.getCurrencyListener());
    }

    /**
     * Redeem the currency for the current session.
     *
     * @param context The current context of the activity/service.
     * @param globalListener The currency listener to notify on a single listener setup.
     */
    public static void redeemCurrency(Activity context, CurrencyListenerBase globalListener) {
    	checkInstance();
		instance.mMonetizationSDK.redeemCurrency(context, globalListener);
	}

    /**
     * Redeem the currency for the current session.
     *
     * @param context The current context of the activity/service.
     * @param globalListener The currency listener to notify on a single listener setup.
     */
    public static void redeemCurrency(Activity context, CurrencyListenerBase globalListener, boolean isOnlyPositiveButton) {
        checkInstance();
        instance.mMonetizationSDK.redeemCurrency(context, globalListener, isOnlyPositiveButton);
    }

    /**
     * Releases the SDK and clears the manager instance.
     */
    public static void release() {
        // Repeated calls do nothing. After release, every checked method throws until initialize()
        // runs again.
        if (instance != null) {
            instance.mMonetizationSDK.release();
            instance = null;
        }
    }
    
    /**
     * Sets the global currency listener.
     */
    public static void setCurrencyListener(CurrencyListenerBase currencyListener) {
        // The listener is kept in shared data, not on the instance, so it can be set before
        // initialize().
        MonetizationSharedDataManager.setCurrencyListener(currencyListener);
    }

    /**
     * Sets the listener for SDK results.
     *
     * @param listener The result listener to set.
     */
    public static void setSDKResultListener(OnSDKResult listener) {
        checkInstance();
        instance.mMonetizationSDK.setSDKResultListener(listener);
    }

    /**
     * Sets the default NativeX colors for future views.
     *
     * @param theme The theme to apply.
     */
    public static void setTheme(Theme theme) {
        // initialize() is required here even though ThemeManager holds the theme statically.
        checkInstance();
        ThemeManager.setTheme(theme);
    }

    /**
     * Show the cached featured offer.
     *
     * @param context The current context of the activity/service.
     */
    public static void showCachedFeaturedOffer(Activity context) {
        checkInstance();
        instance.mMonetizationSDK.showCachedFeaturedOffer(context);
    }

    /**
     * Show the featured offer for the cross promotion.
     *
     * @param context The current context of the activity/service.
     */
    public static void showFeaturedOfferDialog(Activity context) {
        checkInstance();
        instance.mMonetizationSDK.showFeaturedOffer(context);
    }

    /**
     * Displays the NativeX interstitial to the user.
     *
     * @param context The current context of the activity/service.
     * @param adPlacement The custom ad placement for the interstitial.
     */
    public final static void showInterstitial(Activity context, NativeXAdPlacement adPlacement) {
    	showInterstitial(context, adPlacement.toString());
    }

    /**
     * Displays the NativeX interstitial to the user.
     *
     * @param context The current context of the activity/service.
     * @param adPlacement The custom ad placement for the interstitial.
     * @param callback The listener for future interstitial events.
     */
    public final static void showInterstitial(Activity context, NativeXAdPlacement adPlacement, final OnRichMediaEvent callback) {
    	showInterstitial(context, adPlacement.toString(), callback);        
    }

    /**
     * Displays the NativeX interstitial to the user.
     *
     * @param context The current context of the activity/service.
     * @param placementName The custom ad placement for the interstitial.
     */
    public final static void showInterstitial(Activity context, final String placementName) {
    	showInterstitial(context, placementName, null);
    }

    /**
     * Displays the NativeX interstitial to the user.
     *
     * @param context The current context of the activity/service.
     * @param placementName The custom ad placement for the interstitial.
     * @param callback The listener for future interstitial events.
     */
    public final static void showInterstitial(final Activity context, final String placementName, final OnRichMediaEvent callback) {
    	// The name is checked before posting, so a bad name throws on the caller's thread and
    	// nothing is queued.
    	checkPlacementName(placementName, "showInterstitial");
    	context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MRAIDManager.showInterstitial(context, placementName, callback, true);
			}
		});
    }

    /**
     * Show the non-reward enabled web offer wall.
     */
    public static boolean showNonRewardWebOfferWall() {
        checkInstance();
        return instance.mMonetizationSDK.showNonRewardWebOfferWall();
    }

    /**
     * Show the offer wall with available offers.
     */
    public static void showOfferWall() {
        checkInstance();
        instance.mMonetizationSDK.showOfferWall();
    }

    /**
     * Show the reward-enabled web offer wall.
     */
    public static boolean showWebOfferWall() {
        checkInstance();
        return instance.mMonetizationSDK.showWebOfferWall();
    }

    public static void trackInAppPurchase(BillingInputs billingInputs) {
        // initialize() is not required. A null billingInputs throws before anything is tracked.
        BillingCallback.trackPurchase(
                        billingInputs.getStoreProductId(),
                        billingInputs.getStoreTransactionId(),
                        billingInputs.getStoreTransactionTimeUTC(),
                        billingInputs.getCostPerItem(),
                        billingInputs.getCurrencyLocale(),
                        billingInputs.getQuantity(),
                        billingInputs.getProductTitle());
    }

    /**
     * Same tracking as above without building a BillingInputs; this overload also skips the
     * initialize() check.
     */
    public static void trackInAppPurchase(String productId, String transactionId,
                                          String transactionTime, float cost, String currencyCode, int quantity, String title) {
        BillingCallback.trackPurchase(
                productId,
                transactionId,
                transactionTime,
                cost,
                currencyCode,
                quantity,
                title);
    }

    /**
     * Transfers all of the SDK balances to the parent application for the current session.
     *
     * @param context The current application context of the activity/service.
     * @param autoRedeem If the balances should be automatically redeemed for an award, or returned to the user.
     */
    public static List<Balance> transferBalances(Context context, boolean autoRedeem) {
        // initialize() is required; the balance list comes straight from the SDK.
        checkInstance();
        return instance.mMonetizationSDK.transferBalances(context, autoRedeem);
    }

    /**
     * Upgrade the application with the specified dialog and upgrade data.
     *
     * @param context The current context of the activity/service.
     * @param upgradeInputs The inputs used to display the upgrade dialog.
     * @param upgradeAppListener The listener to notify when the button is pressed to proceed.
     */
    public static void upgradeMyApp(Activity context, DialogInputs upgradeInputs,
                                    ClickListenerBase upgradeAppListener) {
        checkInstance();
        instance.mMonetizationSDK.upgradeMyApp(context, upgradeInputs, upgradeAppListener);
    }
}
