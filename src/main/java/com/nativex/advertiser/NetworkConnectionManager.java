/*
 * Keeps one lazily created instance holding an application context and answers whether the active
 * network is connected. The no-argument getInstance takes its context from the advertiser half
 * first and falls back to the monetization half. release drops the instance, so the next
 * getInstance makes a new one.
 */
package com.nativex.advertiser;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nativex.common.Log;
import com.nativex.monetization.manager.MonetizationSharedDataManager;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkConnectionManager
{
    private static NetworkConnectionManager instance = null;

    private final Context context;

    private NetworkConnectionManager(Context context)
    {
        this.context = context;
    }

    public static synchronized NetworkConnectionManager getInstance(Context context)
    {
        if (instance == null)
        {
            // Only the first context is kept; later calls return the same instance whatever
            // context they pass.
            instance = new NetworkConnectionManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Uses the context stored by either SDK half.
     */
    public static synchronized NetworkConnectionManager getInstance()
    {
        if (instance == null)
        {
            Context context = AdvertiserSharedData.getContext();
            if (context == null)
            {
                context = MonetizationSharedDataManager.getContext();
            }
            return getInstance(context);
        }
        return instance;
    }

    public boolean isConnected()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network gives false, and any exception while asking also gives false after
            // logging.
            return info != null && info.isConnected();
        }
        catch (Exception e)
        {
            Log.e("NetworkConnectionManager: Exception caught while checking the connection", e);
            return false;
        }
    }

    public static synchronized void release()
    {
        instance = null;
    }
}
