package com.nativex.advertiser;

import android.app.Activity;
import android.content.Context;

import com.nativex.advertiser.communication.AppWasRunV2Request;
import com.nativex.advertiser.communication.AppWasRunV2Response;
import com.nativex.advertiser.communication.AsyncRequestExecutor;
import com.nativex.common.ExternalTrackingManager;
import com.nativex.common.Log;
import com.nativex.common.OnRequestCompletedListener;
import com.nativex.common.Response;

/**
 * Entry point of the advertiser half: tells the server that the app was run and starts external
 * tracking from its answer.
 */
public class AdvertiserManager
{
    private AdvertiserManager()
    {
    }

    /**
     * @param context an Activity, so the external tracking handler can be made on its UI thread
     * @param externalTracking whether the external tracking handler is created
     */
    public static void initialize(Context context, boolean externalTracking)
    {
        Context appContext = context.getApplicationContext();
        AdvertiserSharedData.setContext(appContext);
        SharedPreferenceManager.initialize(appContext);
        if (externalTracking && context instanceof Activity)
        {
            ExternalTrackingManager.createHandler((Activity) context);
        }
    }

    /**
     * Sends AppWasRunV2 on a worker thread; its answer initializes and starts external tracking.
     */
    public static void appWasRun(final int appId)
    {
        AppWasRunV2Request request = new AppWasRunV2Request();
        request.setAppId(appId);
        request.setListener(new OnRequestCompletedListener()
        {
            @Override
            public void requestCompleted(boolean success, Response response)
            {
                if (success && response instanceof AppWasRunV2Response)
                {
                    AppWasRunV2ResponseData data = ((AppWasRunV2Response) response).getResponseObject();
                    if (data != null)
                    {
                        ExternalTrackingManager.initialize(appId, data);
                        ExternalTrackingManager.start();
                        return;
                    }
                }
                Log.d("AdvertiserManager: AppWasRun failed");
            }
        });
        new AsyncRequestExecutor(request);
    }

    /**
     * May be called more than once.
     */
    public static void release()
    {
        ExternalTrackingManager.release();
        SharedPreferenceManager.release();
    }
}
