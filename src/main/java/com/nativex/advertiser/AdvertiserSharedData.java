package com.nativex.advertiser;

import android.content.Context;

/**
 * The application context the advertiser half works with, set by AdvertiserManager.initialize.
 */
public class AdvertiserSharedData
{
    private static Context context = null;

    private AdvertiserSharedData()
    {
    }

    public static Context getContext()
    {
        return context;
    }

    public static void setContext(Context appContext)
    {
        context = appContext;
    }
}
