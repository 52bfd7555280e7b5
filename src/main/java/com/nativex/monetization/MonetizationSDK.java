package com.nativex.monetization;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.nativex.advertiser.AdvertiserManager;
import com.nativex.advertiser.NetworkConnectionManager;
import com.nativex.common.Log;
import com.nativex.common.ServerConfig;
import com.nativex.common.Utilities;
import com.nativex.common.Version;
import com.nativex.monetization.activities.WebOfferwallActivity;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.business.GetFeaturedOfferResponseData;
import com.nativex.monetization.business.RedeemDeviceBalanceResponseData;
import com.nativex.monetization.communication.ServerRequestManager;
import com.nativex.monetization.enums.Language;
import com.nativex.monetization.enums.StringResources;
import com.nativex.monetization.listeners.ClickListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.OnSDKResult;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.manager.ActivityManager;
import com.nativex.monetization.manager.DensityManager;
import com.nativex.monetization.manager.DialogManager;
import com.nativex.monetization.manager.JsonParserFactory;
import com.nativex.monetization.manager.ManagementService;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.manager.SharedPreferenceManager;
import com.nativex.monetization.manager.StringsManager;
import com.nativex.monetization.mraid.MRAIDManager;
import com.nativex.monetization.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Main class of the SDK
 *
 */
public class MonetizationSDK {

    /**
     * These are public action codes. ACTION_UPGRADE_APP is passed along with the upgrade dialog in
     * upgradeMyApp.
     */
    public static final int ACTION_RATE_APP = 100;
    public static final int ACTION_UPGRADE_APP = 101;


    /**
     * Intialize and configure the NativeX MonetizationSDK.
     * @param context The context
     * @param appId The NativeX application id
     * @param applicationName The application name. If null, the label from the application info is used
     * (or an empty string if there is none)
     * @param packageName The package name for the application. If empty or null, the package name of the
     * context is used
     * @param publisherUserId A publisher unique identifier for the user using the application. This can be left
     * empty or set to null.
     * @param language The language the NativeX offer walls will be presented in
     */
    public MonetizationSDK(Context context, int appId, String applicationName, String packageName, String publisherUserId,
                Language language){
        //Initialize the SDK. Create a session automatically
        initialize(context, appId, applicationName, packageName, publisherUserId, language, true);
    }

    /**
     * Intialize and configure the NativeX MonetizationSDK
     * @param context The context
     * @param inputs A ApplicationInputs object with the needed details about the application and the user
     */
    public MonetizationSDK(Context context, ApplicationInputs inputs) {
        //Guard against nulls
        if (inputs == null){
            // Only the inputs object is checked here. Its fields are validated in initialize.
            String message = "Inputs cannot be null in MonetizationSDK.intialize().";
            Log.e(message);
            throw new IllegalArgumentException(message);
        }

        //Initialize the SDK. Do not create a session automatically
        initialize(context, inputs.getAppId(), inputs.getApplicationName(), inputs.getPackageName(),
                inputs.getPublisherUserId(), inputs.getLanguage(), false);
    }


    /**
     * Create a session. This will initiate a call to the NativeX
     * servers to retrieve data in order to use some NativeX offer walls
     */
    public void createSession() {
        createSession(null);
    }


    /**
     * Create a session. This will initiate a call to the NativeX
     * servers to retrieve data in order to use some NativeX offer walls
     * @param listener The session listener that will receive start/complete events
     */
    public void createSession(SessionListener listener) {


        // Exceptions are logged and not rethrown, so callers get no sign of failure from this
        // method.
        try {
            //SessionManager is responsible for creating session
            SessionManager.createSession(listener);
        } catch (Exception e) {
            Log.e("MonetizationSDK: Exception caught in createSession()", e);
        }
    }

    /**
     * Choose if you want logs to be shown or not.
     * @param enable Set to true to show the logs. False to not show them
     */
    public void enableLogging(boolean enable) {
        Log.enableLogging(enable);
    }


    /**
     * End a session.
     */
    public void endSession() {
        // As with createSession, failures are only logged.
        try {
            //SessionManager is responsible for ending session
            SessionManager.endSession();
        } catch (Exception e) {
            Log.e("MonetizationSDK: Exception caught in endSession()", e);
        }
    }


    /**
     * Download and cache a featured offer.
     * @param context The context
     * @param listener The listener to receive the callback
     */
    public void getAndCacheFeaturedOffer (Context context, ResponseListener listener){
        try {
            // The listener is registered before the network check, so it is in place on both the
            // request path and the failure path below.
            MonetizationSharedDataManager.setFeaturedAlertListener(listener);


            //Check if device is connected to internet
            if (NetworkConnectionManager.getInstance(context).isConnected()) {
                //Set the type of featured offer
                MonetizationSharedDataManager.setFeaturedOfferType(Constants.FEATURED_OFFER_TYPE_HIDE);

                //Call GetFeaturedOffer
                ServerRequestManager.getInstance().getFeaturedOffer(context);
                return;
            }
        } catch (Exception e) {
            Log.e("MonetizationSDK: Exception caught in getAndCacheFeaturedOFfer", e);
        }

        //If not connected or something failed, send the failed result
        if (listener != null) {
            MonetizationSharedDataManager.setFeaturedAlertListener(listener);
            listener.onComplete(false);
        }
        SDKResultManager.actionFailed(3);
    }


    /**
     * Get the balances available to transfer through transferBalances().
     * @param context The context
     * @param listener The listener to be called when the available balances have
     * been retrieved from the server
     */
    public void getAvailableBalances(Context context, ResponseListener listener) {
        try {
            //Load any saved redeem balance data from before
            SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(context);
            String redeemBalance = sharedPreferenceManager.loadRedeemBalance();
            RedeemDeviceBalanceResponseData redeemDeviceBalanceResponseData =
                    JsonParserFactory.getRedeemDeviceBalance(redeemBalance);


            //If there is no redeem balance data then go ahead and call GetDeviceBalance to see if there are any new
            //balances available to be redeemed
            if (redeemDeviceBalanceResponseData == null) {
                Log.d("MonetizationSDK.getAvailableBalances(): There are no stored balances. Running GetDeviceBalance call");
                ServerRequestManager.getInstance().getDeviceBalanceAndCache(context, listener);
            } else {
                // Completion is reported without contacting the server, because the data is
                // already stored.
                SDKResultManager.actionComplete(9);
                if (listener != null) {
                    listener.onComplete(true);
                }
                Log.e("MonetizationSDK.getAvailableBalances() -> There are balances already available. Please call MonetizationSDK.transferBalances().");
            }
        } catch (Exception e) {
            // On any exception the listener gets false before the failure is logged and reported.
            if (listener != null) {
                listener.onComplete(false);
            }
            Log.e("MonetizationSDK: Exception caught in getAvailableBalances", e);
            SDKResultManager.actionFailed(9);
        }
    }


    /**
     * Get the current session id
     * @return Current session id, or null if there is no session
     */
    public String getSessionId() {
        // Returns null rather than any earlier id when there is no session.
        if (SessionManager.hasSession()) {
            return SessionManager.getSessionId();
        }
        return null;
    }




    /**
     * Method which takes care of initializing the fields within the MonetizationSDK class
     * @param context The context
     * @param appId The NativeX application id
     * @param applicationName An optional application name. If null, the label from the application info is used
     * @param packageName The package name for the application. If empty or null, the package name of the
     * context is used
     * @param publisherUserId An optional unique publisher string identifier for the user using the application.
     * This can be null/empty if needed
     * @param language The language the NativeX offerwall will be presented in
     * @param shouldCreateSession Whether a session should be created right after initialization
     */
    protected void initialize(Context context, int appId, String applicationName, String packageName,
                              String publisherUserId, Language language, boolean shouldCreateSession) {
        // This goes straight to the platform log, so it is written regardless of enableLogging.
        android.util.Log.i(Log.TAG, "Using NativeX MonetizationSDK version " + Version.MONETIZATION);

        //Guard against nulls and errors.
        if (context == null){
            String message = "Context cannot be null in MonetizationSDK.intialize().";
            Log.e(message);
            throw new IllegalArgumentException(message);
        }
        // Only null triggers the fallback, so an empty name from the caller is kept. If the
        // application info has no label, the value stays empty.
        if (applicationName == null) {
            applicationName = "";
            ApplicationInfo appInfo = context.getApplicationInfo();

            if (appInfo != null && (appInfo.labelRes != 0 || appInfo.nonLocalizedLabel != null)) {
                applicationName = appInfo.loadLabel(context.getPackageManager()).toString();
            }
        }
        if (publisherUserId == null) {
            publisherUserId = "";
        }
        // The app id must be positive. Zero and negative ids throw.
        if (appId <= 0) {
            String message = appId + " is not a valid application id.";
            Log.e(message);
            throw new IllegalArgumentException(message);
        }
        // Unlike the application name, an empty package name also falls back to the context's
        // package. If that is empty too, initialization throws.
        if (Utilities.stringIsEmpty(packageName)) {
            packageName = context.getPackageName();
            if (Utilities.stringIsEmpty(packageName)) {
                String message = "Package name cannot be empty or null.";
                Log.e(message);
                throw new IllegalArgumentException(message);
            }
        }

        //Add any globally used data to the MonetizationSharedDataManager to make it
        //easier to access and cut down on the number of parameters
        MonetizationSharedDataManager.setContext(context.getApplicationContext());
        MonetizationSharedDataManager.setAppId(appId);
        MonetizationSharedDataManager.setApplicationName(applicationName);
        MonetizationSharedDataManager.setPublisherUserId(publisherUserId);
        MonetizationSharedDataManager.setPackageName(packageName);


        //Store and initialize the string manager language
        SharedPreferenceManager manager = new SharedPreferenceManager(context);
        manager.storeLanguage(language);
        StringsManager.initialize(language);


        //Create session if required
        if (shouldCreateSession) {
            createSession();
        }
    }


    /**
     * Redeem any violated balances for this device.
     * @param activity The activity
     * @param listener The listener to receive the callback
     */
    public void redeemCurrency(Activity activity, final CurrencyListenerBase listener) {
        redeemCurrency(activity, listener, true);
    }

    /**
     * Redeem any violated balances for this device.
     * @param activity The activity
     * @param listener The listener to receive the callback. If null, the previously set listener is used
     * @param showSpendDialog Whether a success or failure dialog will be shown
     */
    public void redeemCurrency(Activity activity, CurrencyListenerBase listener, boolean showSpendDialog) {
        try {
            // A non-null listener replaces the stored one for later calls. A null one reuses
            // whatever an earlier call stored.
            if (listener != null) {
                MonetizationSharedDataManager.setCurrencyListener(listener);
            } else {
                listener = MonetizationSharedDataManager.getCurrencyListener();
            }

            //Check if the device is connected to the internet
            if (NetworkConnectionManager.getInstance(activity).isConnected()) {
                ServerRequestManager.getInstance().getDeviceBalance(activity, listener, showSpendDialog);
                return;
            }
        } catch (Exception e) {
            Log.e("MonetizationSDK: Exception caught in redeemCurrency()", e);
        }
        SDKResultManager.actionFailed(9);
    }


    /**
     * Release static items and managers.
     */
    public void  release() {
        // All steps share one try, so an exception in one step skips every step after it.
        try {
            AdvertiserManager.release();
            MRAIDManager.release();
            ServerRequestManager.getInstance().endSession(null, true);
            new SharedPreferenceManager().clearInterstitialData();
            SharedPreferenceManager.release();
            ManagementService.getInstance().release();
            ThemeManager.release();
        } catch (Exception e) {
            Log.e("MonetizationSDK: Exception caught while releasing the managers", e);
        }
    }


    /**
     * Set a listener for SDK action results
     * @param onSDKBridgeResult The listener to receive SDK action results
     */
    public void setSDKResultListener(OnSDKResult onSDKBridgeResult) {
        MonetizationSharedDataManager.setOnSDKActionResult(onSDKBridgeResult);
    }


    /**
     * Show a cached featured offer. If there is none then the failure callback will be called
     * @param activity The activity
     */
    public void showCachedFeaturedOffer(Activity activity) {
        try {
            //Get cached featured offer
            GetFeaturedOfferResponseData featuredOffer = MonetizationSharedDataManager.getFeaturedOffer();

            //Reset the featured offer type
            MonetizationSharedDataManager.setFeaturedOfferType(Constants.FEATURED_OFFER_TYPE_DIALOG);

            //If cached featured offer is found, show featured offer dialog
            if (featuredOffer != null) {
                //Remove cached featured offer from manager
                MonetizationSharedDataManager.setFeaturedOffer(null);

                //Show the featured offer
                DialogManager.getInstance().showFeaturedOfferDialog(activity, featuredOffer);
                return;
            }
        } catch (Exception e) {
            Log.e("MonetizationSDK: Exception caught in showCachedFeaturedOffer", e);
        }
        //If there is no cached featured offer, send appropriate callback
        SDKResultManager.actionFailed(3);
    }


    /**
     * Call GetFeaturedOffer to retrieve a featured offer and display it to the user.
     * Will result in callback based on success
     * @param activity The activity
     */
    public void showFeaturedOffer(Activity activity) {
        try {
            //Get the screen size, then check if device is connected to internet
            DensityManager.getDeviceScreenSize(activity);
            if (NetworkConnectionManager.getInstance(activity).isConnected()) {
                //Set the featured offer type
                MonetizationSharedDataManager.setFeaturedOfferType(Constants.FEATURED_OFFER_TYPE_DIALOG);
                //Call GetFeaturedOffer
                ServerRequestManager.getInstance().getFeaturedOffer(activity);
                return;
            }
        } catch (Exception e) {
            Log.e("There was a problem calling GetFeaturedOffer", e);
        }
        //If not connected or something failed, send the failed result
        SDKResultManager.actionFailed(3);
    }

    /**
     * Show the non-reward offerwall inside an WebView
     * @return true if web offerwall is being shown, false if it could not be shown
     */
    public boolean showNonRewardWebOfferWall() {
        try {

            // The offer wall needs both a session and a connection. Otherwise a session is
            // requested so a later call can succeed, and this call returns false with a failure
            // reported.
            if (SessionManager.hasSession() && NetworkConnectionManager.getInstance().isConnected()) {
                // The session id is appended to the configured path as is, so the URL depends on
                // the id from the current session.
                String url = ServerConfig.applyConfiguration("Maap?SessionId=") + SessionManager.getSessionId();
                ActivityManager.startWebOfferWallActivity(MonetizationSharedDataManager.getContext(),
                        url, 5, WebOfferwallActivity.TYPE_NON_REWARD_WEB_OFFERWALL);
                Log.d("In MonetizationSDK: Showing non-reward Web OfferWall");
                return true;
            } else {
                SessionManager.createSession();
                Log.d("In MonetizationSDK: Cannot show non-reward Web OfferWall - No Session");
            }

        } catch (Exception e) {
            Log.e("MonetizationSDK: Exception caught while showing non-reward Web OfferWall", e);

        }
        SDKResultManager.actionFailed(5);
        return false;
    }

    /**
     * Start the offerwall activity. An error will be logged if there was a general failure
     * to load the OfferWall
     */
    public void showOfferWall() {
        // There is no session or connectivity check here. Failure is reported only if starting the
        // activity throws.
        Log.d("SDK version: " + Version.MONETIZATION);
        try {
            //Start the offerwall activity
            ActivityManager.startOfferWallActivity(MonetizationSharedDataManager.getContext());
            Log.d("In MonetizationSDK: Showing OfferWall");
        } catch (Exception e) {
            Log.e("There was an unexpected exception while showing the OfferWall.", e);
            SDKResultManager.actionFailed(1);
        }
    }

    /**
     * Show the offerwall inside an WebView
     * @return true if web offerwall is being shown, false if it could not be shown
     */
    public boolean showWebOfferWall() {
        try {
            // This follows the same session and connection rule as showNonRewardWebOfferWall, with
            // a different path and activity arguments.
            if (SessionManager.hasSession() && NetworkConnectionManager.getInstance().isConnected()) {
                String url = ServerConfig.applyConfiguration("Afpp?ClickedFromNative=false&SessionId=")
                        + SessionManager.getSessionId();
                ActivityManager.startWebOfferWallActivity(MonetizationSharedDataManager.getContext(), url,
                        2, WebOfferwallActivity.TYPE_REWARD_WEB_OFFERWALL);
                Log.d("In MonetizationSDK: Showing Web OfferWall");
                return true;
            } else {
                SessionManager.createSession();
                Log.d("In MonetizationSDK: Cannot show Web OfferWall - No Session");
            }

        } catch (Exception e) {
            Log.e("MonetizationSDK: Exception caught while showing Web OfferWall", e);

        }
        SDKResultManager.actionFailed(2);
        return false;
    }

    /**
     * Transfer the stored available balances and clear them from storage
     * @param context The context
     * @param showDialog Whether to show a dialog with messages or call the sdk result callback
     * @return The list of balances that were transfered, or an empty list if there were none
     */
    public List<Balance> transferBalances(Context context, boolean showDialog) {

        List<Balance> balances = null;

        try {
            int actionId = 9;


            //Get any stored shared peferences
            SharedPreferenceManager manager = new SharedPreferenceManager(context);
            // Both entries must be read before the stores below overwrite them with null.
            String balancesJson = manager.loadBalances();
            String redeemBalanceJson = manager.loadRedeemBalance();

            //Attempt to get the balances from the json
            GetDeviceBalanceResponseData balanceResponseData =
                    JsonParserFactory.getAvailableDeviceBalance(balancesJson);
            RedeemDeviceBalanceResponseData redeemBalanceResponseData =
                    JsonParserFactory.getRedeemDeviceBalance(redeemBalanceJson);

            //Regardless what happens, the stored items are cleared. Either they
            //are being transferred or they have been ignored
            manager.storeRedeemBalance(null);
            manager.storeBalances(null);

            //If there are balances then use the redeemBalanceResponseData object to display the
            //message(s) and the balanceResponseData object to pass the transferred balances
            //back
            if (redeemBalanceResponseData != null && balanceResponseData != null &&
                    balanceResponseData.getBalances() != null && balanceResponseData.getBalances().size() > 0) {
                Log.d("MonetizationSDK.trasferBalance: There are balances to be redeemed");
                balances = balanceResponseData.getBalances();


                // With showDialog set, the messages dialog gets the action id. Otherwise
                // completion is reported directly to the result listener.
                if (showDialog) {
                    DialogManager.getInstance().showMessagesDialog(context, redeemBalanceResponseData.getMessages(),
                            redeemBalanceResponseData.getViolations(), actionId);
                } else {
                    SDKResultManager.actionComplete(actionId);
                }
                return balances;
            }
            Log.d("MonetizationSDK.trasferBalance: There are no balances to redeemed");
        } catch (Exception e) {
            Log.e("MonetizationSDK: Exception caught in transferBalances", e);
        }

        SDKResultManager.actionFailed(9);
        // The method never returns null. Every failure, including an exception, gives an empty
        // list.
        balances = new ArrayList<Balance>(1);
        return balances;
    }


    /**
     * Show a dialog asking the user to upgrade the application
     * @param activity The activity
     * @param dialogInputs The basic objects the dialog needs
     * @param clickListener The listener called when the user accepts or declines the upgrade request
     *
     */
    public void upgradeMyApp(Activity activity, DialogInputs dialogInputs, ClickListenerBase clickListener) {
        try {
            String packageName = MonetizationSharedDataManager.getPackageName();
            String appName = MonetizationSharedDataManager.getApplicationName();

            //If package name is empty, throw an exception since this is required
            if (packageName == null || packageName.trim().equals("")) {
                throw new NullPointerException("Package name cannot be empty or null in dialog inputs.");
            }

            //Check if current string chosen as currency is null. If so then revert to the default
            String currencyName = (dialogInputs.getCurrencyName() == null)
                    ? StringsManager.getString(StringResources.UPGRADE_DIALOG_TEXT_CURRENCY)
                    : dialogInputs.getCurrencyName();


            //Check if current string chosen as currency is null. If so then revert to the default (lower case)
            String messageCurrencyName = (dialogInputs.getCurrencyName() == null)
                    ? StringsManager.getString(StringResources.UPGRADE_DIALOG_TEXT_CURRENCY).toLowerCase()
                    : dialogInputs.getCurrencyName();

            //The title is the title message followed by the currency name
            String title = StringsManager.getString(StringResources.UPGRADE_DIALOG_TITLE_MESSAGE) + currencyName;

            //Fall back to a default application name and use the "free" text when the amount is 0
            String applicationNameFinal = (appName == null || appName.trim().equals(""))
                    ? StringsManager.getString(StringResources.UPGRADE_DIALOG_TEXT_THIS_APP)
                    : appName;

            // An amount of 0 shows the "free" text. Any other amount is shown as its number, for
            // example 50 becomes "50".
            String amount = (dialogInputs.getCurrencyAmount() == 0)
                    ? StringsManager.getString(StringResources.UPGRADE_DIALOG_TEXT_FREE)
                    : "" + dialogInputs.getCurrencyAmount();

            // The arguments are passed in the order app name, amount, currency name. The localized
            // format string must consume them in that order.
            String userMessage = String.format(StringsManager.getString(StringResources.UPGRADE_DIALOG_USER_MESSAGE),
                    applicationNameFinal, amount, messageCurrencyName);


            String positiveButton = StringsManager.getString(StringResources.UPGRADE_DIALOG_UPGRADE_BUTTON);


            //Show the dialog
            DialogManager.getInstance().showRateUpgradeDialog(activity, dialogInputs.getIcon(), title, userMessage,
                    positiveButton, packageName, clickListener,
                    11, ACTION_UPGRADE_APP);


        } catch (Exception e) {
            Log.e("MonetizationSDK: Exception caught in upgradeMyApp()", e);
            SDKResultManager.actionFailed(11);
        }
    }

}
