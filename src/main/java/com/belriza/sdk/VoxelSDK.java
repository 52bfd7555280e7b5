/*
 * Static entry point that loads the native library on supported devices and, once initialize has
 * run, holds the shared API client, asset manager, ad manager, connection monitor and main-thread
 * handler. The campaign and connectivity calls pass through checkInitialization and the
 * serverEnabled flag, and otherwise return false or do nothing. Showing an interstitial takes the
 * ad manager's cached campaign or fetches it first. It then posts the preroll or session dialog to
 * the main looper and records the display with the ad manager. Events are copied into a map and
 * sent through the API client on an AsyncTask, and reset nulls the managers so initialize can
 * rebuild them.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class VoxelSDK {

    public static final String VERSION = "2.1.0";

    final static private String TAG = VoxelSDK.class.getSimpleName();
    /**
     * Only a device whose primary or secondary ABI equals this string loads the native library or
     * initializes.
     */
    private static final String REQUIRED_ABI = "armeabi-v7a";

    public static final String ACTION_CONNECTIVITY_CHANGED = "com.belriza.action.CONNECTIVITY_CHANGED";

    protected static Context appContext;
    protected static ConnectionMonitor connectionMonitor;
    protected static ApiClient apiClient;
    protected static AssetManager assetManager;
    protected static AdManager adManager;
    /**
     * Set by initialize before the managers are built and cleared only by reset; entry points read
     * it through checkInitialization.
     */
    protected static boolean isInitialized = false;
    /**
     * Cleared by initialize on unsupported devices; reset leaves it unchanged, so such a device
     * stays disabled.
     */
    protected static boolean serverEnabled = true;
    protected static boolean blurEnabled = true;
    protected static boolean fetchAds = false;
    private static Handler mainHandler;


    private static boolean hasNativeLib = false;
    /**
     * Sends only the first map passed to execute, and does so off the main thread; any further
     * maps are ignored.
     */
    private static class ReportEventTask extends AsyncTask<Map<String, Object>, Void, Void> {

        @Override
        protected Void doInBackground(Map<String, Object>... params) {
            if (params.length != 0) {
                getApiClient().reportEvent(params[0]);
            }
            return null;
        }
    }

    /**
     * onFetchFailed receives the id because no CampaignInfo exists when a fetch fails.
     */
    public static interface AdFetchListener {
        void onAdFetched(CampaignInfo campaignInfo);
        void onFetchFailed(long campaignId);
    }

    static {
        // Loading is attempted only on supported devices. A link failure leaves hasNativeLib
        // false, which makes initialize stop before setting isInitialized.
        try {
            if (isDeviceSupported()) {
                System.loadLibrary("vxlnative");
                hasNativeLib = true;
            }
            else {
                Log.w(TAG, "Cannot load Voxel, cpu is not " + REQUIRED_ABI);
            }
        } catch (UnsatisfiedLinkError e) {
            // We already set hasNativeLib to false by default, nothing to worry about
        }
    }

    /**
     * Returns false while offline but starts a connectivity check, so a later call can succeed
     * once the monitor sees a connection; when online it defers to the ad manager's per-campaign
     * disabled flag.
     */
    public static boolean canRunCampaign(long campaignId) {
        if (checkInitialization() && serverEnabled) {
            if (!connectionMonitor.isConnectable()) {
                connectionMonitor.checkConnectivity();
            } else if (!adManager.isDisabled(campaignId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shares the class lock with initialize, so a caller blocks until a running initialize
     * finishes and never sees isInitialized true while the managers are still null. The banner is
     * logged on every failed check.
     */
    public static synchronized boolean checkInitialization() {
        if (!isInitialized) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL NOT INITIALIZED                            |");
            Log.e(TAG, "| VoxelSDK is not correctly initialized, disabling |");
            Log.e(TAG, "----------------------------------------------------");
            return false;
        }
        return true;
    }

    /**
     * Wraps the id in a fresh VoxelAppConfig that has only the campaign id set.
     */
    protected static VoxelAppDialog createSessionDialog(Activity context, long campaignId) {
        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(campaignId);
        return createSessionDialog(context, config);
    }

    /**
     * Returns null when uninitialized, disabled, a session dialog is already showing, or offline,
     * so callers must treat null as "no session can start now".
     */
    protected static VoxelAppDialog createSessionDialog(Activity context, VoxelAppConfig appConfig) {
        VoxelAppDialogImpl dialog = null;
        if (checkInitialization() && serverEnabled && !VoxelAppDialogImpl.isDialogShowing()) {
            if (connectionMonitor.isConnectable()) {
                dialog = new VoxelAppDialogImpl(context);
                dialog.setAppConfig(appConfig);
            }
            // If not connected, don't try to create a session. It will fail
        }
        return dialog;
    }

    /**
     * A cached campaign is shown directly. Otherwise a fetch is started and true is returned at
     * once, which means only that the attempt began; later failures reach the caller only through
     * listener.onDisplayFailed(null).
     */
    public static boolean displayInterstitial(final Activity activity, long campaignId, final VoxelAppDialog.AdListener listener) {
        if (!canRunCampaign(campaignId)) return false;
        CampaignInfo campaign = adManager.getCampaignById(campaignId);
        if (campaign != null) {
            return displayInterstitial(activity, campaign, listener);
        }
        adManager.fetch(campaignId, new AdFetchListener() {
            @Override
            public void onAdFetched(CampaignInfo campaign) {
                // success stays false if the activity is finishing, the inner call refuses, or it
                // throws, and the finally block then reports the failure exactly once.
                boolean success = false;
                try {
                    if (!activity.isFinishing()) {
                        success = displayInterstitial(activity, campaign, listener);
                    }
                } finally {
                    if (!success && listener != null) {
                        Log.w(TAG, "Could not display Voxel ad, possibly network conditions have changed");
                        listener.onDisplayFailed(null);
                    }
                }
            }

            @Override
            public void onFetchFailed(long campaignId) {
                Log.w(TAG, "Could not fetch campaign " + campaignId);
                if (listener != null) {
                    listener.onDisplayFailed(null);
                }
            }
        });
        return true;
    }

    /**
     * The checks run on the calling thread, and true means the display was queued. The view work
     * is posted to the main looper so it runs on the UI thread whichever thread calls this.
     */
    protected static boolean displayInterstitial(final Activity activity, final CampaignInfo campaign, final VoxelAppDialog.AdListener adListener) {
        if (!checkInitialization() || !serverEnabled) {
            return false;
        }

        if (campaign == null) {
            Log.w(TAG, "No campaign provided");
            return false;
        }

        if (VoxelAppDialogImpl.isDialogShowing()) {
            Log.w(TAG, "Voxel dialog is already showing, skipping");
            return false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // STATIC campaigns show the image preroll first, and every other preroll type
                    // opens the session dialog directly.
                    if (campaign.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
                        VoxelStaticPreroll preroll;
                        try {
                            preroll = new VoxelStaticPreroll(activity, campaign);
                            preroll.setAdListener(adListener);
                            preroll.show();
                        } catch (FileNotFoundException e) {
                            if (adListener != null) {
                                adListener.onDisplayFailed(campaign);
                            }
                            return;
                        }
                    } else {
                        VoxelAppDialogImpl impl = (VoxelAppDialogImpl) createSessionDialog(activity, campaign.getCampaignId());
                        if (impl == null) {
                            if (adListener != null) {
                                adListener.onDisplayFailed(campaign);
                            }
                            return;
                        }

                        impl.setAdListener(adListener);
                        impl.showInterstitial(campaign);
                    }

                    // Reached only after one of the two branches has shown a dialog.
                    adManager.displayedAd(campaign);
                } catch (WindowManager.BadTokenException e) {
                    Log.e(TAG, "Could not display interstitial after parent activity is not active", e);
                }
            }
        });
        return true;
    }

    protected static AdManager getAdManager() {
        return adManager;
    }

    /**
     * Returns null, after logging the banner, before initialize or after reset.
     */
    protected static ApiClient getApiClient() {
        if (checkInitialization()) {
            return apiClient;
        }
        return null;
    }

    protected static Context getAppContext() {
        return appContext;
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    protected static ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }

    /**
     * Order matters here. An unsupported device or a missing library returns before isInitialized
     * is set, so later calls keep failing checkInitialization. isInitialized is set before the
     * managers are built, so a repeat call returns at once even if asset setup below fails.
     */
    public static synchronized void initialize(Context applicationContext, String token, String secretKey) {
        if (isInitialized) {
            return;
        }

        if (!isDeviceSupported()) {
            Log.w(TAG, "Device does not support Voxel. Requires API " + Build.VERSION_CODES.HONEYCOMB_MR1 + " on " + REQUIRED_ABI );
            serverEnabled = false;
            return;
        }

        if (!hasNativeLib) {
            Log.e(TAG, "----------------------------------------------------");
            Log.e(TAG, "| VOXEL INTEGRATION ERROR                          |");
            Log.e(TAG, "| libvxlnative.so cannot be loaded, voxel disabled |");
            Log.e(TAG, "----------------------------------------------------");
            return;
        }

        Log.i(TAG, String.format("Initializing Voxel version %s, device %s", VERSION, Build.MODEL));

        isInitialized = true;
        // Only the application context is stored, so the static field never keeps a passed
        // Activity.
        appContext = applicationContext.getApplicationContext();

        // The client, asset manager and monitor are reused if they already exist and are rebuilt
        // only after reset, while the ad manager and handler are always replaced.
        if (apiClient == null) {
            apiClient = new ApiClient();
        }
        apiClient.setToken(token);
        apiClient.setSecretKey(secretKey);
        apiClient.setDeviceInfo(DeviceInfo.getCurrentDevice(appContext));
        apiClient.setBundleId(appContext.getPackageName());

        File assetDir = new File(appContext.getCacheDir(), "vxl_assets");
        try {
            if (assetManager == null) {
                assetManager = new AssetManager(assetDir);
            }
            assetManager.fetchStaticAssets();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not initialize assets");
        }

        adManager = new AdManager();
        mainHandler = new Handler(Looper.getMainLooper());

        if (connectionMonitor == null) {
            connectionMonitor = new ConnectionMonitor();
        }
        connectionMonitor.startMonitoring(appContext);
    }


    /**
     * When offline it calls refresh, which re-fetches ads and rechecks connectivity, but it still
     * returns false for this call.
     */
    public static boolean isConnectable() {
        if (checkInitialization() && serverEnabled) {
            if (connectionMonitor.isConnectable()) {
                return true;
            }
            VoxelSDK.refresh();
        }
        return false;
    }

    public static boolean isDeviceSupported() {
        // Either reported ABI may match, and the API level must hold as well.
        return (REQUIRED_ABI.equals(Build.CPU_ABI) || REQUIRED_ABI.equals(Build.CPU_ABI2))
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1);
    }

    /**
     * These forward the host activity's onStart and onStop to the session dialog class.
     */
    public static void onStart(Activity activity) {
        VoxelAppDialogImpl.onActivityStart(activity);
    }
    public static void onStop(Activity activity) {
        VoxelAppDialogImpl.onActivityStop(activity);
    }

    public static void prepareCampaign(long campaignId) {
        prepareCampaign(campaignId, null);
    }


    /**
     * Checks connectivity before prefetching; the listener may be null, as the one-argument
     * overload passes.
     */
    public static void prepareCampaign(long campaignId, AdFetchListener fetchListener) {
        if (checkInitialization() && serverEnabled) {
            connectionMonitor.checkConnectivity();
            adManager.fetch(campaignId, fetchListener);
        }
    }
    protected static void refresh() {
        if (checkInitialization() && serverEnabled) {
            adManager.fetch();
            connectionMonitor.checkConnectivity();
        }
    }

    /**
     * Builds a new map so the caller's params are left as they are. The SDK keys are put after the
     * caller's entries, so a caller entry named event, campaign_id or form_factor is overwritten.
     * For example, {"event":"x"} with event "click" sends event=click.
     */
    protected static void reportEvent(String event, CampaignInfo campaignInfo, Map <String, Object> params) {
        Map<String, Object> eventParams = new HashMap<String, Object>();
        if (params != null) {
            eventParams.putAll(params);
        }
        eventParams.put("event", event);
        if (campaignInfo != null) {
            eventParams.put("campaign_id", campaignInfo.getCampaignId());
        }
        eventParams.put("form_factor", Config.getFormFactor());
        new ReportEventTask().execute(eventParams);
    }

    /**
     * Resets the Voxel engine entirely to null.
     */
    protected static void reset() {
        // Leaves serverEnabled, hasNativeLib and mainHandler as they are; the next initialize
        // rebuilds the nulled objects.
        isInitialized = false;
        apiClient = null;
        connectionMonitor = null;
        assetManager = null;
        adManager = null;
        appContext = null;
    }
}
