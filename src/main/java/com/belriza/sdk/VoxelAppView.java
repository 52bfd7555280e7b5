/*
 * A GLSurfaceView drawn by its PlayerEngine is tied to the session lifecycle. startSession runs
 * CreateSessionTask, whose background step calls ApiClient.createSession with the
 * ConnectionMonitor's datacenters and latency. Its main-thread step either fails the session
 * through the engine or stores the id and token, fills in app info when missing and calls
 * connectToVM. Touches become sequenced CVMEvents only once the engine knows a nonzero content
 * size. Session events are stamped relative to construction and kept in a list inside
 * SessionStats.
 */
package com.belriza.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CVMTouchEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.DeviceInfo;
import com.belriza.util.OrientationUtils;
import com.belriza.util.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The streamed app: a GL surface drawn by a PlayerEngine, with a container above it for overlays.
 * startSession asks the server for a session on the best measured datacenters and connects the
 * engine to it; touches on the surface go to the app once its content size is known.
 */
@SuppressLint("ViewConstructor")
public class VoxelAppView extends FrameLayout {
    private static final String TAG = VoxelAppView.class.getSimpleName();
    /**
     * CVMEvent type of a touch.
     */
    private static final int EVENT_TYPE_TOUCH = 1;

    /**
     * Set only by a successful session response; 0 and null before it.
     */
    long mSessionId;
    String mSessionToken;

    private final GLSurfaceView mSurfaceView;
    private final PlayerEngine mEngine;
    private final FrameLayout mContainer;
    private final SessionStats mSessionStats = new SessionStats();
    private final List<String> mEvents = new ArrayList<String>();
    private VoxelAppConfig mAppConfig;
    private CampaignInfo mCampaignInfo;
    /**
     * Never reset, so a view requests at most one session, even after a failure.
     */
    private boolean mSessionRequested;
    /**
     * Pre-incremented, so the first touch sent carries 1.
     */
    private int mEventSequence;
    private long mCreatedTime;

    public VoxelAppView(Context context) {
        super(context);
        // Reference time for the offsets in logged events.
        mCreatedTime = SystemClock.elapsedRealtime();
        // The list lives in the stats map, so it travels with the session metrics.
        mSessionStats.put("events", mEvents);

        mEngine = new PlayerEngine(VoxelSDK.VERSION);
        mSurfaceView = new GLSurfaceView(context);
        mSurfaceView.setRenderer(mEngine);
        // Frames are drawn only when a render is requested, not continuously.
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sendTouch(event);
                // Returning true consumes every touch, including those sendTouch drops, so nothing
                // below the surface receives them.
                return true;
            }
        });
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mEngine.setView(mSurfaceView);

        // Added after the surface, so overlays in it draw above the stream.
        mContainer = new FrameLayout(context);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addSessionListener(SessionListener listener) {
        mEngine.addSessionListener(listener);
    }

    public ViewGroup getContainer() {
        return mContainer;
    }

    /**
     * The angle the controls turn by so they stand upright in the app's orientation: 0 when the
     * app and the device share an orientation, otherwise the app's angle against the display's.
     */
    public int getControlRotation() {
        AppInfo app = mEngine.getAppInfo();
        if (app == null) {
            return 0;
        }
        boolean deviceLandscape = new OrientationUtils(
                (android.view.WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).isLandscape();
        // Example: device and app both landscape gives 0 whatever the angles.
        if (deviceLandscape == app.isLandscape()) {
            return 0;
        }
        int rotation = OrientationUtils.normalizeDegrees(app.getOrientation() - mEngine.getDeviceRotation());
        // App angle 90 against device rotation 0 stays 90; app 270 against 90 gives 180, which is
        // replaced by 90.
        return rotation == 0 || rotation == 180 ? 90 : rotation;
    }

    public SessionStats getSessionStats() {
        return mSessionStats;
    }

    public void logSessionEvent(String event) {
        // Same lock that ApiClient.updateSessionMetrics holds while copying the stats, so a copy
        // never sees a half-finished append.
        synchronized (mSessionStats.getStats()) {
            // An event 1500 ms after construction is stored as "1500: session requested".
            mEvents.add(String.format(Locale.ENGLISH, "%d: %s", SystemClock.elapsedRealtime() - mCreatedTime, event));
        }
    }

    public void setAppConfig(VoxelAppConfig config) {
        mAppConfig = config;
    }

    public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
        mCampaignInfo = campaignInfo;
        mEngine.setAppInfo(appInfo, campaignInfo);
    }

    public void setAudioEnabled(boolean enabled) {
        mEngine.setAudioEnabled(enabled);
    }

    public void setBlurEnabled(boolean enabled) {
        mEngine.setBlurEnabled(enabled);
    }

    /**
     * Requests a session once per view and connects the engine to it; a refused request fails
     * the session with API_CONNECT.
     */
    public void startSession() {
        if (mSessionRequested) {
            return;
        }
        mSessionRequested = true;
        // The dialog's config wins, then the known campaign, and 0 when neither is set.
        long campaignId = mAppConfig != null ? mAppConfig.getCampaignId()
                : mCampaignInfo != null ? mCampaignInfo.getCampaignId() : 0;
        logSessionEvent("session requested");
        // AsyncTask runs the request off the main thread and the result handling back on it.
        new CreateSessionTask().execute(campaignId);
    }

    public void startVideo(CampaignInfo campaignInfo, CampaignInfo.Creative creative) {
        mEngine.startVideo(creative.getImageURL());
    }

    public void stop() {
        mEngine.stop();
    }

    public void stopVideo() {
        mEngine.stopVideo();
    }

    private void sendTouch(MotionEvent event) {
        AppInfo app = mEngine.getAppInfo();
        // Points are normalised by the content size, which is known only once the stream told it.
        if (app == null || app.getWidth() == 0 || app.getHeight() == 0) {
            return;
        }
        // For pointer downs and ups this is the changing pointer; for moves it is 0, so only the
        // first pointer's position is sent.
        int index = event.getActionIndex();
        Point point = mEngine.createNormalizedPoint(event.getX(index), event.getY(index));
        CVMTouchEvent touch = new CVMTouchEvent();
        // Masking strips the pointer index bits, so down, up and move keep their plain values.
        touch.setAction(event.getActionMasked());
        touch.setPointerId(event.getPointerId(index));
        touch.setX(point.x);
        touch.setY(point.y);
        CVMEvent cvmEvent = new CVMEvent();
        cvmEvent.setType(EVENT_TYPE_TOUCH);
        cvmEvent.setSequence(++mEventSequence);
        cvmEvent.setTimestamp(event.getEventTime());
        cvmEvent.setTouchEvent(touch);
        // Moves may be dropped; downs and ups must arrive.
        mEngine.sendEvent(cvmEvent, event.getActionMasked() != MotionEvent.ACTION_MOVE);
    }

    private class CreateSessionTask extends AsyncTask<Long, Void, CreateSessionResponse> {
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs afterwards.
         */
        private String mError;

        @Override
        protected CreateSessionResponse doInBackground(Long... params) {
            ConnectionMonitor monitor = VoxelSDK.getConnectionMonitor();
            try {
                return VoxelSDK.getApiClient().createSession(params[0], monitor.getBestDatacenters(),
                        monitor.getMinimumLatency(), DeviceInfo.getCurrentOrientation(getContext()));
            } catch (IOException e) {
                mError = e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(CreateSessionResponse response) {
            // A thrown request and a refusal fail alike; the message tells them apart by the
            // exception text or the status code.
            if (response == null || !response.isSuccess()) {
                String message = response == null ? "Could not create session: " + mError
                        : "Server refused session: " + response.getResponse().getStatusCode();
                Log.w(TAG, message);
                logSessionEvent(message);
                mEngine.dispatchSessionFailed(PlayerEngine.ErrorCode.API_CONNECT, message);
                return;
            }
            mSessionId = response.getSessionId();
            mSessionToken = response.getSessionToken();
            // A dialog opened by campaign id alone learns its app and campaign from the session.
            if (mEngine.getAppInfo() == null && response.getAppInfo() != null) {
                // A campaign already held is kept in preference to the one from the session.
                CampaignInfo campaign = mCampaignInfo != null ? mCampaignInfo : response.getCampaignInfo();
                setAppInfo(response.getAppInfo(), campaign);
            }
            logSessionEvent("session " + mSessionId + " on " + response.getHost());
            // Runs last, after the token is stored and app info filled in.
            mEngine.connectToVM(response.getHost(), response.getStartPort(), mSessionToken);
        }
    }
}
