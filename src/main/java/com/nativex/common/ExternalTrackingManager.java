/*
 * Keeps one process-wide tracker that decides, from the app-run reply and stored dates, whether to
 * open an external tracking session. createHandler creates the instance if needed and attaches a
 * Handler on the UI thread; initialize records or loads the first-run date, computes enabled and
 * sets the partner inputs; start posts MSG_TRACK, and the handler calls track, which opens a
 * Feature session and stores the track time. The methods share the static instance; release clears
 * it, so isEnabled stays false at least until initialize runs again. If createHandler has not run,
 * start's send fails on the null handler and is only logged.
 */
package com.nativex.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.kochava.android.tracker.Feature;
import com.nativex.advertiser.AdvertiserSharedData;
import com.nativex.advertiser.AppWasRunV2ResponseData;
import com.nativex.advertiser.SharedPreferenceManager;

import java.util.HashMap;

public class ExternalTrackingManager
{
    /**
     * Message code matched by ExternalTrackingHandler; start sends it and handleMessage turns it
     * into a track call.
     */
    private static final int MSG_TRACK                     = 334543;

    public static final String GUID                        = "00000000-0000-0000-0000-000000000000";
    public static final boolean EXTERNAL_TRACKING_ENABLED_IN_SDK   = true;
    /**
     * Minimum wait after the last track before tracking again; at 0 the sleep check in setEnabled
     * only matches a stored time later than the current clock.
     */
    public static final long EXTERNAL_TRACKING_SLEEP_DURATION = 0;
    public final static long DAY_MILLIS                    = 86400000;   // 1000 * 60 * 60 * 24

    private static DebugListener listener     = null;
    private boolean enabled                   = false;
    private String partnerId;
    private String partnerName;
    private String currency;
    private Handler handler;
    private Feature externalTracker;
    /**
     * First-run time in milliseconds, or -3 from storeStartDate and -4 from loadStartDate when no
     * context exists; those values fail the firstRunTime > 0 test, so tracking stays off.
     */
    private long firstRunTime;

    private static ExternalTrackingManager instance;

    public interface DebugListener
    {
        void callback(String message);
    }

    private ExternalTrackingManager()
    {
        instance = this;
    }

    /**
     * Creates a Handler
     * 
     * @param activity
     *            The activity context
     */
    public static void createHandler(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Create the handler on the UI thread to receive tracking messages
                if (instance == null)
                {
                    new ExternalTrackingManager();
                }
                // A Handler binds to the looper of the thread creating it, so building it here
                // makes handleMessage, and so track, run on the UI thread.
                instance.handler = new ExternalTrackingHandler();
            }
        });
    }

    private HashMap<String, String> createInputs()
    {
        HashMap<String, String> inputs = new HashMap<String, String>(5);
        inputs.put("partner_id", partnerId);
        inputs.put("partner_name", partnerName);
        inputs.put("currency", currency);
        return inputs;
    }

    private static void fireListener(String message)
    {
        if (listener != null)
        {
            listener.callback(message);
        }
    }

    /**
     * Initialize the external tracking params
     */
    public static void initialize(int appId, AppWasRunV2ResponseData appWasRunData)
    {
        // Any exception, including one from a null appWasRunData, releases the instance and
        // reports "Failed to initialize" to the debug listener, so a failed setup leaves tracking
        // off.
        try
        {
            if (instance == null)
            {
                new ExternalTrackingManager();
            }
            // isNewDevice is a nullable Boolean: only an explicit true starts a new first-run
            // date, while false or null reads the stored one.
            if (appWasRunData.isNewDevice() != null && appWasRunData.isNewDevice() == true)
            {
                instance.storeStartDate();
            }
            else
            {
                instance.loadStartDate();
            }
            // Must follow the date step, since setEnabled reads firstRunTime.
            instance.setEnabled(appWasRunData.getExternalTrackingTimeout());
            instance.partnerId = Integer.toString(appId);
            instance.partnerName = "nativex";
            instance.currency = "USD";
        }
        catch (Exception ex)
        {
            ExternalTrackingManager.release();
            fireListener("Failed to initialize");
            Log.e("ExternalTracking: Exception caugh while initializing", ex);
        }
    }

    public static boolean isEnabled()
    {
        return (instance != null && instance.enabled);
    }

    private void loadStartDate()
    {
        // SharedPreferenceManager is initialized on demand from the shared context; without a
        // context the method stores -4 and returns before reading preferences.
        if (!SharedPreferenceManager.isInitialized())
        {
            if (AdvertiserSharedData.getContext() == null)
            {
                // SharedPreferenceManager was not initialized when it's possibly too late to do that
                // (The AdvertierSharedData.getContext() == null) - storing error code
                instance.firstRunTime = -4;
                return;
            }
            else
            {
                // initialize SharedPreference Manager
                SharedPreferenceManager.initialize(AdvertiserSharedData.getContext());
            }
        }
        instance.firstRunTime = new SharedPreferenceManager().loadExternalTrackingDeviceDate();
    }

    /**
     * Releases the tracking resources
     */
    public static void release()
    {
        // Ends an open Feature session before dropping the instance, after which start reports
        // "Disabled".
        if (instance != null)
        {
            instance.handler = null;
            if (instance.externalTracker != null)
            {
                instance.externalTracker.endSession();
            }
        }
        instance = null;
    }

    public static void setDebugListener(DebugListener debugListener)
    {
        listener = debugListener;
    }

    private boolean setEnabled(Long extTrackingTimeout)
    {
        // Only the second branch sets enabled to true. Example: a first run at time T with a
        // timeout of 7 days stays enabled while now is before T + 7 × 86400000 = T + 604800000 ms;
        // a missing or non-positive timeout, or a first-run time of 0 or below, leaves it off.
        enabled = false;
        SharedPreferenceManager spm = new SharedPreferenceManager();
        long lastTrackTime = spm.loadExternalTrackingLastTrackTime();
        if (lastTrackTime > 0 && lastTrackTime + EXTERNAL_TRACKING_SLEEP_DURATION > System.currentTimeMillis())
        {
            // still in sleep duration, disable the external tracking this time
            enabled = false;
        }
        else if (firstRunTime > 0 && extTrackingTimeout != null && extTrackingTimeout > 0
                && (firstRunTime + extTrackingTimeout * DAY_MILLIS > System.currentTimeMillis()))
        {
            // The timeout is given in days: tracking is allowed while the
            // first run time plus the timeout is still in the future.
            enabled = true;
        }
        return enabled;
    }

    /** Starts sending tracking calls */
    public static void start()
    {
        if (isEnabled())
        {
            try
            {
                instance.handler.sendEmptyMessage(MSG_TRACK);
            }
            catch (Exception ex)
            {
                Log.e("ExternalTracking: Exception caugh while sending the tracking call", ex);
            }
        }
        else
        {
            fireListener("Disabled");
        }
    }

    private void storeStartDate()
    {
        if (!SharedPreferenceManager.isInitialized())
        {
            if (AdvertiserSharedData.getContext() == null)
            {
                // SharedPreferenceManager was not initialized when it's possibly too late to do that
                // (The AdvertierSharedData.getContext() == null) - storing error code
                instance.firstRunTime = -3;
                return;
            }
            else
            {
                // initialize SharedPreference Manager
                SharedPreferenceManager.initialize(AdvertiserSharedData.getContext());
            }
        }
        // Stores the current time in the instance and persists it for loadStartDate to read on
        // runs that are not new devices.
        instance.firstRunTime = System.currentTimeMillis();
        SharedPreferenceManager spm = new SharedPreferenceManager();
        spm.storeExternalTrackingDeviceDate(instance.firstRunTime);
    }

    private static void track()
    {
        // Does nothing once released or without a context; otherwise the new Feature replaces any
        // earlier session reference and the current time is stored as the last track time.
        if (instance != null && AdvertiserSharedData.getContext() != null)
        {
            instance.externalTracker = new Feature(AdvertiserSharedData.getContext(), instance.createInputs());
            instance.externalTracker.startSession();
            SharedPreferenceManager spm = new SharedPreferenceManager();
            spm.storeLastTrackTime(System.currentTimeMillis());
            fireListener("Failed to send tracking call.");
        }
    }

    /**
     * Handler used for the external tracking.
     */
    private static class ExternalTrackingHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MSG_TRACK:
                track();
                break;
            }
        }
    }
}
