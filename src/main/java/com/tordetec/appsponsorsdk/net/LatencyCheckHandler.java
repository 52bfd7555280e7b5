/*
 * Latency is measured by timing one HTTP request to the server's ping path, from opening the
 * connection to reading the whole body, and the result is stored in the private settings.
 * startCheckInterval starts a self-rescheduling runnable on the main looper, and each run hands a
 * probe to the shared thread pool. Readers never use a field: getLatencyTime and
 * isVideoLatencyCheckOkay read the stored value, so every instance sees the same number. release
 * stops the schedule and drops the listener, and the posted callback checks the released flag
 * before calling the listener.
 */
package com.tordetec.appsponsorsdk.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.settings.PrivateSettingsManager;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Measures the round trip to the ad server ("<server url>ping") now and then, and keeps the last
 * value in the private settings, where requests and the video cache decision read it. With
 * precache on, each finished probe tells the listener that an ad may be fetched ahead.
 */
public class LatencyCheckHandler {

    private static final String TAG = "TORDETEC." + LatencyCheckHandler.class.getSimpleName();
    private static final String PING_PATH = "ping";
    /**
     * 5 × 60 × 1000 = 300000 ms, or five minutes; the first periodic probe comes one full interval
     * after startCheckInterval, not at once.
     */
    private static final long CHECK_INTERVAL_MILLIS = 5 * 60 * 1000;
    /**
     * Inclusive limit: a stored latency of 500 passes and 501 fails.
     */
    private static final long MAX_VIDEO_LATENCY_MILLIS = 500;

    public interface AdCacheListener {
        void adHasBeenCached();
    }

    private final Context context;
    /**
     * Bound to the main looper, so the periodic runnable and the listener callback run on the main
     * thread whatever thread called in.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdCacheListener adCacheListener;
    private PopupAd popupAd;
    /**
     * Read on each periodic run, so setPrecache takes effect from the next run.
     */
    private boolean precache;
    /**
     * A probe still in flight can finish after release; this flag stops its callback from reaching
     * the listener.
     */
    private boolean released;

    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            checkVideoLatency(precache);
            // Reschedules itself; the chain ends only when release removes the pending runnable.
            handler.postDelayed(this, CHECK_INTERVAL_MILLIS);
        }
    };

    public LatencyCheckHandler(Context context, AdCacheListener adCacheListener) {
        // The application context is preferred, so a long-lived handler does not keep an activity
        // alive; the given context is kept when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.adCacheListener = adCacheListener;
    }

    public void setPopupAd(PopupAd popupAd) {
        this.popupAd = popupAd;
    }

    public void setPrecache(boolean precache) {
        this.precache = precache;
    }

    public void startCheckInterval() {
        // Removing first stops repeated calls from stacking several five-minute chains.
        handler.removeCallbacks(periodicCheck);
        handler.postDelayed(periodicCheck, CHECK_INTERVAL_MILLIS);
    }

    /**
     * Probes in the background; afterwards, when isPrecache is true, the listener is told on the
     * main thread.
     */
    public void checkVideoLatency(final Boolean isPrecache) {
        // The network wait stays off the main thread; several calls can probe at the same time.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                probe();
                // A null argument counts as false, so only an explicit true notifies.
                if (Boolean.TRUE.equals(isPrecache)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!released && adCacheListener != null) {
                                adCacheListener.adHasBeenCached();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * In milliseconds; PrivateSettingsManager.UNKNOWN_LATENCY until a probe has answered.
     */
    public long getLatencyTime() {
        return SettingsManagerFactory.getPrivateSettingsManager(context).getLatency();
    }

    public boolean isVideoLatencyCheckOkay() {
        long latency = getLatencyTime();
        // UNKNOWN_LATENCY (-1) would pass the ≤ 500 test, so it is excluded first: -1 gives false,
        // 320 true, 800 false.
        return latency != PrivateSettingsManager.UNKNOWN_LATENCY && latency <= MAX_VIDEO_LATENCY_MILLIS;
    }

    public void release() {
        released = true;
        handler.removeCallbacks(periodicCheck);
        adCacheListener = null;
        popupAd = null;
    }

    /**
     * A failed probe keeps the previous value.
     */
    private void probe() {
        String url = SettingsManagerFactory.getPublicSettingsManager(context).getServerUrl() + PING_PATH;
        HttpURLConnection connection = null;
        try {
            // Timing starts before the connection opens, so setup and the wait for the status
            // count too.
            long start = System.nanoTime();
            connection = HttpRequests.open(url);
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                // The body is read before stopping the clock, so the time covers the whole
                // response.
                HttpRequests.readBody(connection);
                // Integer division truncates nanoseconds to milliseconds: 123456789 ns is stored
                // as 123.
                long latency = (System.nanoTime() - start) / 1000000;
                SettingsManagerFactory.getPrivateSettingsManager(context).setLatency(latency);
            } else {
                // A non-2xx answer stores nothing.
                Log.w(TAG, "Latency probe answered " + status);
            }
        } catch (IOException e) {
            Log.w(TAG, "Latency probe failed", e);
        } finally {
            if (connection != null) {
                // Runs on success, error status and IOException alike, once a connection exists.
                connection.disconnect();
            }
        }
    }
}
