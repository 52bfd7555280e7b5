/*
 * Talks to the ad server through one Volley queue held by a process-wide singleton.
 * initializeBrandConnect stores the keys and listener and fetches init; an ok answer fills the
 * shared parameters and settings and, through the main-thread handler, sets the session that
 * showBrandConnect needs. showBrandConnect fetches one offer, FullScreenAdActivity shows it, and
 * AdEndListener reports the reward. Every listener call passes through mHandler, which holds
 * messages while paused; the lifecycle methods re-init, cancel show requests or drop everything.
 */
package com.lanrania.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.lanrania.sdk.android.listeners.OnBrandConnectStateChangedListener;
import com.lanrania.sdk.data.Config;
import com.lanrania.sdk.data.Offer;
import com.lanrania.sdk.volley.Request;
import com.lanrania.sdk.volley.RequestQueue;
import com.lanrania.sdk.volley.Response;
import com.lanrania.sdk.volley.VolleyError;
import com.lanrania.sdk.volley.VolleyErrorHelper;
import com.lanrania.sdk.volley.toolbox.JsonObjectRequest;
import com.lanrania.sdk.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The publisher's entry point: BrandConnect rewarded ads, shown in FullScreenAdActivity, and the
 * offer wall, opened in the browser. The server's base URL is the system property
 * lanrania.server.url. Listener calls arrive on the main thread; those that come while the
 * application is paused wait until it resumes.
 */
public class LanraNiaPublisherAgent {

    public static final String SERVER_URL_PROPERTY = "lanrania.server.url";
    /**
     * Used when the system property is not set; buildUrl reads the property on each call, so a
     * change applies to the next request.
     */
    private static final String DEFAULT_SERVER_URL = "https://brandconnect.lanrania.example/";
    private static final String TAG = "LanraNiaPublisherAgent";

    /**
     * Message codes for mHandler; each maps to one listener method in handleMessage.
     */
    private static final int MSG_INIT_SUCCESS = 1;
    private static final int MSG_INIT_FAIL = 2;
    private static final int MSG_AD_FINISHED = 3;
    private static final int MSG_NO_MORE_OFFERS = 4;

    private static LanraNiaPublisherAgent sInstance;

    private final RequestQueue mQueue;
    /**
     * Tag for show requests only, so applictionStopped can cancel them without touching init
     * requests, which are tagged with the agent itself.
     */
    private final Object mShowTag = new Object();
    /**
     * Copies of messages that arrived while paused, in arrival order; applictionResumed resends
     * them and release drops them.
     */
    private final List<Message> mHeldMessages = new ArrayList<Message>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mPaused) {
                // A copy is kept because the looper recycles msg once handleMessage returns;
                // storing msg itself would leave a reused object in the list.
                mHeldMessages.add(Message.obtain(msg));
                return;
            }
            // Read at handling time, so messages still queued after release set the listener to
            // null reach no one.
            OnBrandConnectStateChangedListener listener = mListener;
            switch (msg.what) {
                case MSG_INIT_SUCCESS:
                    // The session is stored here, on the main thread, even with no listener; until
                    // this runs, showBrandConnect answers noMoreOffers.
                    mSession = (SuccessMessageObj) msg.obj;
                    if (listener != null) {
                        // Passes the shared parameters object, whose availableAds each later show
                        // response overwrites.
                        listener.onInitSuccess(mParameters);
                    }
                    break;
                case MSG_INIT_FAIL:
                    if (listener != null) {
                        listener.onInitFail((String) msg.obj);
                    }
                    break;
                case MSG_AD_FINISHED:
                    if (listener != null) {
                        // arg1 carries the reward amount and obj the video name, as AdEndListener
                        // packs them.
                        listener.onAdFinished((String) msg.obj, msg.arg1);
                    }
                    break;
                case MSG_NO_MORE_OFFERS:
                    if (listener != null) {
                        listener.noMoreOffers();
                    }
                    break;
            }
        }
    };

    private OnBrandConnectStateChangedListener mListener;
    private InitBrandConnectParameters mInitParameters;
    /**
     * Set only by an ok init; its being non-null is what lets showBrandConnect request an ad.
     */
    private SuccessMessageObj mSession;
    private BrandConnectParameters mParameters;
    private Settings mSettings;
    /**
     * elapsedRealtime of the latest init answer, ok or refused; network errors leave it unchanged.
     * Compared with the refresh interval on resume.
     */
    private long mInitAnsweredAt;
    private boolean mPaused;
    /**
     * Context of the show request in flight, cleared when it answers; applictionStopped compares
     * it by identity.
     */
    private Context mShowContext;

    private LanraNiaPublisherAgent(Context context) {
        // Built from the application context, so the queue does not depend on the screen that
        // first asked for the instance.
        mQueue = Volley.newRequestQueue(context.getApplicationContext(), false);
    }

    /**
     * Synchronized so concurrent first calls build one agent; the context matters only on the
     * first call.
     */
    public static synchronized LanraNiaPublisherAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LanraNiaPublisherAgent(context);
        }
        return sInstance;
    }

    /**
     * Asks the server for the user's ads. Ends in onInitSuccess or onInitFail.
     */
    public void initializeBrandConnect(Context context, String applicationKey, String applicationUserId,
            OnBrandConnectStateChangedListener listener, Map<String, String> extraParams) {
        // Replaces any earlier listener and keys; a later refresh from applictionResumed reuses
        // these keys but sends no extra parameters.
        mListener = listener;
        mInitParameters = new InitBrandConnectParameters(applicationKey, applicationUserId);
        requestInit(context, extraParams);
    }

    private void requestInit(final Context context, Map<String, String> extraParams) {
        final String key = mInitParameters.getApplicationKey();
        final String user = mInitParameters.getApplicationUserId();
        String url = buildUrl("brandconnect/init", key, user, extraParams);
        Logger.i(TAG, "init " + url);
        add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Stamped before the status check, so a refused answer also restarts the
                        // refresh interval.
                        mInitAnsweredAt = SystemClock.elapsedRealtime();
                        if ("ok".equals(response.optString("status"))) {
                            mParameters = new BrandConnectParameters(response);
                            // Missing fields read as false and 0; a refreshInterval of 0 turns the
                            // refresh on resume off.
                            mSettings = new Settings(response.optBoolean("tabletFullscreen"),
                                    response.optLong("refreshInterval"));
                            // The session becomes visible only when handleMessage runs, which can
                            // be after a resume if the application is paused now.
                            mHandler.obtainMessage(MSG_INIT_SUCCESS, new SuccessMessageObj(context, key, user))
                                    .sendToTarget();
                        } else {
                            // Uses the server's message, or "init refused" when it sends none.
                            mHandler.obtainMessage(MSG_INIT_FAIL, response.optString("message", "init refused"))
                                    .sendToTarget();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mHandler.obtainMessage(MSG_INIT_FAIL, VolleyErrorHelper.getMessage(error)).sendToTarget();
                    }
                }), this);
    }

    /**
     * Shows the next rewarded ad in FullScreenAdActivity. When the ad screen closes after its
     * image was shown, the listener hears onAdFinished with the ad's reward; with no ad left it
     * hears noMoreOffers.
     */
    public void showBrandConnect(final Context context) {
        // Before an ok init, or with no ads left, no request is made; the answer still goes
        // through mHandler, so it arrives on the main thread and waits while paused. Example:
        // availableAds 0 from the last show answer stops here.
        if (mSession == null || mParameters.getAvailableAds() <= 0) {
            mHandler.obtainMessage(MSG_NO_MORE_OFFERS).sendToTarget();
            return;
        }
        // Remembered so applictionStopped can cancel this request if this screen stops before the
        // server answers.
        mShowContext = context;
        String url = buildUrl("brandconnect/show", mSession.getApplicationKey(), mSession.getApplicationUserId(), null);
        add(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mShowContext = null;
                        // The server's count replaces the local one; a missing field reads as 0,
                        // so the next show stops at the early check.
                        mParameters.setAvailableAds(response.optInt("availableAds"));
                        JSONObject offer = response.optJSONObject("offer");
                        if (offer == null) {
                            mHandler.obtainMessage(MSG_NO_MORE_OFFERS).sendToTarget();
                            return;
                        }
                        // configOf turns a missing config into an empty object, so Config gets its
                        // zero defaults.
                        startAd(context, new Offer(offer), new Config(configOf(response)),
                                response.optString("videoName"), response.optInt("amount"));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed show is only logged; the listener hears nothing.
                        mShowContext = null;
                        Logger.i(TAG, "show failed: " + VolleyErrorHelper.getMessage(error));
                    }
                }), mShowTag);
    }

    private static JSONObject configOf(JSONObject response) {
        JSONObject config = response.optJSONObject("config");
        return config != null ? config : new JSONObject();
    }

    private void startAd(Context context, Offer offer, Config config, String videoName, int amount) {
        // The ad screen reads its listener from a static field, so a fresh one is set per ad;
        // AdEndListener clears it when the ad ends.
        FullScreenAdActivity.setOnInterstitialActionListener(new AdEndListener(videoName, amount));
        Intent intent = new Intent(context, FullScreenAdActivity.class);
        intent.putExtra(FullScreenAdActivity.PARCEL_OFFER, offer);
        intent.putExtra(FullScreenAdActivity.PARCEL_CONFIG, config);
        // Current orientation of the calling context, passed to the ad screen.
        intent.putExtra(FullScreenAdActivity.ORIENTATION, context.getResources().getConfiguration().orientation);
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Credits the ad when its screen ends, unless its image failed. Used for one ad only. */
    private class AdEndListener implements FullScreenAdActivity.OnInterstitialActionListener {
        private final String mVideoName;
        private final int mAmount;
        /**
         * Set by onInterstitialFailed; if that fires before the screen ends, no reward message is
         * sent.
         */
        private boolean mFailed;

        AdEndListener(String videoName, int amount) {
            mVideoName = videoName;
            mAmount = amount;
        }

        @Override
        public void onInterstitialEnd() {
            // Cleared first, so the static field no longer holds this finished ad's listener.
            FullScreenAdActivity.setOnInterstitialActionListener(null);
            if (!mFailed) {
                // arg1 is the amount, arg2 is unused, obj is the video name.
                mHandler.obtainMessage(MSG_AD_FINISHED, mAmount, 0, mVideoName).sendToTarget();
            }
        }

        @Override
        public void onInterstitialFailed(String error) {
            Logger.i(TAG, "ad failed: " + error);
            mFailed = true;
        }
    }

    /** Opens the user's offer wall in the browser. */
    public void showOfferWall(Context context, String applicationKey, String applicationUserId,
            Map<String, String> extraParams) {
        // Built by the same buildUrl as the server requests, with the caller's keys and extra
        // parameters.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(buildUrl("offerwall", applicationKey, applicationUserId, extraParams)));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void applictionPaused() {
        mPaused = true;
    }

    /**
     * Hands over the calls held while paused. When the server's refreshInterval (seconds) has
     * passed since init answered, asks init again for the current number of ads.
     */
    public void applictionResumed() {
        // Cleared before resending, or handleMessage would hold the messages again.
        mPaused = false;
        // Each copy is queued again in its original order, and handleMessage treats it as a new
        // message.
        for (Message held : mHeldMessages) {
            mHandler.sendMessage(held);
        }
        mHeldMessages.clear();
        // Example: refreshInterval 300 means 300000 ms; a resume 301 s after the last init answer
        // asks init again with the stored keys, using the session's context when there is one.
        if (mSettings != null && mSettings.getRefreshInterval() > 0 && mInitParameters != null
                && SystemClock.elapsedRealtime() - mInitAnsweredAt >= mSettings.getRefreshInterval() * 1000) {
            requestInit(mSession != null ? mSession.getContext() : null, null);
        }
    }

    /** A show still waiting for the server is dropped when its screen stops. */
    public void applictionStopped(Context context) {
        // Identity check: only the screen that started the pending show cancels it; other screens
        // stopping leave it alone.
        if (mShowContext == context) {
            mQueue.cancelAll(mShowTag);
            mShowContext = null;
        }
    }

    /** Drops the listener and every pending request and call. */
    public void release() {
        mListener = null;
        // The agent itself tags init requests; the show tag covers show requests.
        mQueue.cancelAll(this);
        mQueue.cancelAll(mShowTag);
        // Removes listener messages still queued; held ones are cleared next.
        mHandler.removeCallbacksAndMessages(null);
        mHeldMessages.clear();
        if (mSession != null) {
            // Clears the context stored in the session; the session itself is kept.
            mSession.setContext(null);
        }
    }

    private void add(Request<?> request, Object tag) {
        request.setTag(tag);
        mQueue.add(request);
    }

    private static String buildUrl(String path, String applicationKey, String applicationUserId,
            Map<String, String> extraParams) {
        // Example: path brandconnect/init, key K and user U give the base URL followed by
        // brandconnect/init?applicationKey=K&applicationUserId=U; the path is added as already
        // encoded, while Uri.Builder encodes the query values.
        Uri.Builder builder = Uri.parse(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)).buildUpon()
                .appendEncodedPath(path)
                .appendQueryParameter("applicationKey", applicationKey)
                .appendQueryParameter("applicationUserId", applicationUserId);
        // Extra parameters follow in the map's iteration order; a null map adds none.
        if (extraParams != null) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build().toString();
    }
}
