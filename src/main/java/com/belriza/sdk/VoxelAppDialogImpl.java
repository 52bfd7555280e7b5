/*
 * Runs a full-screen ad dialog that moves a campaign through four states: an optional preroll
 * overlay, a timed streamed app session, an optional postroll overlay, then close.
 * showInterstitial picks the starting state and calls show(), which saves and locks the host
 * activity's orientation and volume stream, then starts either a preroll video or the streaming
 * view. Callbacks from the streaming view (onSessionStarted, onSessionFailed, onVideoStarted) and
 * user taps drive the state field forward, and AdTimer ends a timed session by opening the
 * postroll. Every exit goes through stopWithReason, then closeDialog, then onStop, which restores
 * the activity, uploads session stats and clears the static currentDialog used by the activity
 * lifecycle hooks.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.CornerTextOverlay;
import com.belriza.sdk.view.VoxelInterstitialView;
import com.belriza.util.OrientationUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class VoxelAppDialogImpl extends Dialog implements SessionListener, VoxelAppDialog {

    public static final String TAG = VoxelAppDialogImpl.class.getSimpleName();

    /**
     * Values of the user_action property that reportInterstitialEvent sends for preroll clicks and
     * closes.
     */
    protected final static String USER_ACTION_CLOSE = "close";
    protected final static String USER_ACTION_CLICK = "click";
    /**
     * Recorded as mCloseMethod by onCloseRequested and later reported as close_method.
     */
    protected final static String CLOSE_REASON_BACKGROUND = "backgrounded";
    protected final static String CLOSE_REASON_CLOSE_BUTTON = "button";
    protected final static String CLOSE_REASON_BACK = "back";

    /**
     * The dialog most recently shown. show() sets it, and onStop clears it through resetDialog so
     * the static activity hooks reach only a live dialog.
     */
    private static VoxelAppDialogImpl currentDialog = null;

    /**
     * Starts as STOPPED, and onStop restores the activity only when the state has left STOPPED.
     */
    private State mState;
    private VoxelInterstitialView mAppView;
    CornerTextOverlay mTextOverlay;
    private AppInfo mAppInfo;
    private CampaignInfo mCampaignInfo;
    private FinishReason mFinishReason;
    private VoxelAppDialog.AdListener mAdListener;
    private AdTimer mAdTimer;
    PrerollOverlayView mPrerollOverlay;
    /**
     * Timestamps in epoch milliseconds. A value of 0 means the step has not happened, and several
     * checks use this, for example startSession runs only while mSessionStartTime is 0.
     */
    private long mPrerollStartTime;
    private long mPrerollLoadTime;
    private long mSessionFinishTime;
    private long mSessionStartTime;
    private int mFailureCode;
    private String mFailureMessage;
    /**
     * Values taken from the host activity in show() and put back in onStop.
     */
    private int mSavedOrientation;
    private int mSavedControlStream;
    private String mCloseMethod;
    /**
     * Gates the back key in onBackPressed. It is set by the two runnables below and forced true
     * when a postroll opens.
     */
    private boolean mCloseEnabled;
    /**
     * Sets the close flag in every state, but shows the preroll dismiss button only while the
     * preroll is up.
     */
    private Runnable mEnableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            mCloseEnabled = true;
            switch (mState) {
                case PREROLL:
                    if (mPrerollOverlay != null) {
                        mPrerollOverlay.setDismissVisible(true, true);
                    }
                    break;

                default:
                    break;
            }
        }
    };
    private Runnable mDisableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            mCloseEnabled = false;
            if (mPrerollOverlay != null) {
                mPrerollOverlay.setDismissVisible(false, false);
            }
        }
    };
    private boolean mBlurredVideo = false;
    private boolean mLandscape;
    private boolean mDisplayFailed;
    /**
     * Makes the body of onStop run once, although closeDialog calls onStop directly before
     * dismissing.
     */
    private boolean mHasStopped;
    /**
     * Set by stopWithReason for any finish reason other than USER_CLOSED outside the preroll, so
     * the store is opened after the close.
     */
    private boolean mHasRequestedInstall;

    private enum State {
        STOPPED,
        PREROLL,
        SESSION,
        POSTROLL;
    }

    public VoxelAppDialogImpl(Context context) {
        super(context);
        mState = State.STOPPED;
        // The context must resolve to an Activity, because the result of getActivity() is
        // dereferenced here. Tablets always get a fullscreen window, whatever the host's flags.
        boolean fullscreen =
                (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        DeviceInfo deviceInfo = DeviceInfo.getCurrentDevice(context);
        if (deviceInfo.getFormFactor() == DeviceInfo.FormFactor.TABLET) {
            fullscreen = true;
        }
        // The platform requires window features to be requested before content is set, so this
        // must come before setContentView below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        if (fullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }
        getWindow().setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // Orientation is judged once, here, from the visible frame. For example, a 1920x1080 frame
        // gives landscape, and the overlays built later reuse this flag.
        Rect displayRect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);
        mLandscape = (displayRect.width() > displayRect.height());
        mAppView = new VoxelInterstitialView(context, getWindow(), fullscreen);
        mAppView.getButtonDownload().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener hears about the install first, then stopWithReason marks the
                // install, unless the dialog is still in preroll, and the store opens after the
                // dialog closes.
                onSessionComplete(FinishReason.INSTALL_REQUESTED);
                stopWithReason(FinishReason.INSTALL_REQUESTED);
            }
        });
        mAppView.getButtonFinish().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
            }
        });
        // Registers this dialog for the streaming view's session callbacks, which drive the
        // preroll, session and postroll transitions.
        getVoxelView().addSessionListener(this);
        setContentView(mAppView);
    }

    /**
     * Delay is in seconds. With 3, close is disabled now and enabled after 3000 ms. With 0, it is
     * enabled at once. A negative value leaves close disabled with nothing scheduled. Removing any
     * pending enable first keeps an earlier, shorter preroll delay from firing during the session.
     */
    private void configureCloseButtonWithDelay(int delay) {
        mAppView.removeCallbacks(mEnableCloseRunnable);
        if (delay == 0) {
            mEnableCloseRunnable.run();
        } else if (delay > 0) {
            mDisableCloseRunnable.run();
            mAppView.postDelayed(mEnableCloseRunnable, delay * 1000);
        } else {
            mDisableCloseRunnable.run();
        }
    }

    /**
     * Check if a dialog is currently showing
     *
     * @return true if a dialog is showing
     */
    public synchronized static boolean isDialogShowing() {
        // Clears a reference to a dialog that is no longer showing, so a later call returns false
        // without checking it again.
        if (currentDialog != null) {
            if (currentDialog.isShowing()) {
                return true;
            } else {
                currentDialog = null;
            }
        }
        return false;
    }

    /**
     * URL choice: a non-empty campaign success URL wins, then a market URL built from the campaign
     * store id, then one built from the app bundle id. If no activity handles the intent, the
     * exception is swallowed and nothing opens. Nothing happens when mAppInfo is null.
     */
    private void launchAppStore() {
        if (mAppInfo != null) {
            try {
                String storeUrl = null;
                if (mCampaignInfo != null) {
                    if (mCampaignInfo.getSuccessURL() != null && mCampaignInfo.getSuccessURL().length() > 0) {
                        storeUrl = mCampaignInfo.getSuccessURL();
                    } else if (mCampaignInfo.getStoreId() != null) {
                        storeUrl = "market://details?id=" + mCampaignInfo.getStoreId();
                    }
                }
                if (storeUrl == null) {
                    storeUrl = "market://details?id=" + mAppInfo.getBundleId();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
            }
        }
    }

    /**
     * Call when your activity starts.
     *
     * @param a The activity
     */
    protected synchronized static void onActivityStart(Activity a) {
        // Exceptions from the dialog are logged rather than thrown into the caller's lifecycle
        // method.
        if (currentDialog != null) {
            try {
                currentDialog.onActivityStarted(a);
            }
            catch (Exception e) {
                Log.w(TAG, "Exception caught in onActivityStarted", e);
            }
        }
    }

    /**
     * Call when your activity stops.
     *
     * @param a The activity
     */
    protected synchronized static void onActivityStop(Activity a) {
        if (currentDialog != null) {
            try {
                currentDialog.onActivityStopped(a);
            }
            catch (Exception e) {
                Log.w(TAG, "Exception caught in onActivityStop", e);
            }
        }
    }

    protected synchronized static void resetDialog() {
        currentDialog = null;
    }

    /**
     * A showing dialog slides out first and is stopped and dismissed in the animation's end
     * callback. Otherwise it is stopped at once. In both paths the store launch follows the stop,
     * so onAdClosed and the metrics come before any store intent.
     */
    protected void closeDialog() {
        if (isShowing()) {
            mAppView.slideOut(new Runnable() {
                @Override
                public void run() {
                    try {
                        onStop();
                        dismiss();
                        if (mHasRequestedInstall) {
                            onInstallRequested();
                        }
                    } catch (IllegalArgumentException iae) {
                        // An IllegalArgumentException from dismiss is logged so it does not escape
                        // the animation callback.
                        Log.e(TAG, "Exception during dismiss", iae);
                    }
                }
            });
        } else {
            onStop();
            if (mHasRequestedInstall) {
                onInstallRequested();
            }
        }
    }

    /**
     * Unwraps at most one ContextWrapper level. A context wrapped twice, or one with no Activity,
     * yields null.
     */
    protected Activity getActivity() {
        Context context = getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }
        else if (context instanceof ContextWrapper) {
            ContextWrapper contextWrapper = (ContextWrapper) context;
            if (contextWrapper.getBaseContext() instanceof Activity) {
                return (Activity) contextWrapper.getBaseContext();
            }
        }
        return null;
    }

    protected VoxelAppView getVoxelView() {
        return mAppView.getVoxelView();
    }

    /**
     * Does nothing for a session that never started. Length is whole seconds: a start of 10000 and
     * a finish of 25500 give 15. A missing finish time gives 0. The stats carry close_method only
     * for user closes, otherwise the failure fields when a failure message was recorded. The
     * upload runs off the main thread.
     */
    protected void logSessionMetrics() {
        if (mSessionStartTime != 0) {
            int length = 0;
            if (mSessionFinishTime > 0) {
                length = (int) (mSessionFinishTime - mSessionStartTime) / 1000;
            }
            getVoxelView().logSessionEvent(String.format("session finished after %d with %s", length, mFinishReason.toString()));

            SessionStats stats = getVoxelView().getSessionStats();
            stats.put("duration", length);
            stats.put("finish_reason", mFinishReason.toString().toLowerCase(Locale.ENGLISH));
            if (mFinishReason == FinishReason.USER_CLOSED && mCloseMethod != null) {
                stats.put("close_method", mCloseMethod);
            }
            else if (mFailureMessage != null) {
                stats.put("failure_code", mFailureCode);
                stats.put("failure_message", mFailureMessage);
            }

            new UpdateMetricsTask().execute(true);
        }
    }

    /**
     * Audio comes back only for a session that has already started, so a preroll muted by its
     * campaign setting stays muted.
     */
    public void onActivityStarted(Activity a) {
        if (mSessionStartTime > 0) {
            getVoxelView().setAudioEnabled(true);
        }
    }

    /**
     * Backgrounding the activity mid-session counts as a user close, so it leads to the postroll,
     * or to a stop when there is none.
     */
    public void onActivityStopped(Activity a) {
        getVoxelView().setAudioEnabled(false);
        if (mState == State.SESSION) {
            onCloseRequested(CLOSE_REASON_BACKGROUND);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until close is enabled, and super is never called, so the key never
        // cancels the dialog directly.
        if (mCloseEnabled) {
            onCloseRequested(CLOSE_REASON_BACK);
        }
    }

    protected void onCloseRequested(String reason) {
        mCloseMethod = reason;
        // Closing an overlay ends the ad. Closing during the session first offers the postroll.
        if (mState == State.PREROLL || mState == State.POSTROLL) {
            stopWithReason(FinishReason.USER_CLOSED);
        } else {
            showPostroll(FinishReason.USER_CLOSED);
        }
    }

    protected void onDisplayFailed() {
        // Makes onStop skip onAdClosed, so the listener gets onDisplayFailed instead of a close.
        mDisplayFailed = true;
        if (mAdListener != null) {
            mAdListener.onDisplayFailed(mCampaignInfo);
        }
        try {
            dismiss();
        }
        catch (IllegalArgumentException iae) {
        }
    }

    /**
     * Posted to the main queue so it runs after the current close work (the view, already
     * dismissed, would never run it). A listener returning true consumes the request and the store
     * is not opened.
     */
    protected void onInstallRequested() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Install requested, launching store");
                boolean doDefaultAction = true;
                if (mAdListener != null) {
                    doDefaultAction = !mAdListener.onInstallRequested(mCampaignInfo);
                }
                if (doDefaultAction) {
                    launchAppStore();
                }
            }
        });
    }

    /**
     * A postroll click after a user close is reported as SECOND_CHANCE. Since that differs from
     * USER_CLOSED, stopWithReason marks the install and the store opens after close.
     * TIMER_FINISHED and FAILED pass through and do the same.
     */
    protected void onPostrollClicked(FinishReason reason) {
        stopWithReason(reason == FinishReason.USER_CLOSED ? FinishReason.SECOND_CHANCE : reason);
    }

    protected void onPrerollClicked() {
        // The state moves to SESSION first, so the stop and the session callbacks below treat this
        // as a session and not a preroll.
        mState = State.SESSION;
        reportInterstitialEvent(USER_ACTION_CLICK);
        // A campaign with no duration ends right away as TIMER_FINISHED, which, outside the
        // preroll, opens the store.
        if (mCampaignInfo.getDuration() == 0) {
            stopWithReason(FinishReason.TIMER_FINISHED);
        } else {
            mAppView.setProgress(0.0f, Integer.toString(mCampaignInfo.getDuration()));
            // With a video preroll no streaming session is running yet. It is started here, and
            // the dialog's own startSession runs when onSessionStarted arrives, while the overlay
            // fades out over 500 ms. Without video, the stream is already running blurred from
            // show(), so startSession can run now.
            if (mBlurredVideo) {
                mPrerollOverlay.hideButtons();
                getVoxelView().startSession();
                mAppView.setFullScreenMode(true);
                mPrerollOverlay.animate().setDuration(500).alpha(0f);
            } else {
                startSession();
            }
        }
    }

    protected void onPrerollClosed() {
        reportInterstitialEvent(USER_ACTION_CLOSE);
    }

    protected void onPrerollDisplayed() {
        // Load time is measured from mPrerollStartTime, which show() sets right after starting the
        // preroll.
        mPrerollLoadTime = System.currentTimeMillis() - mPrerollStartTime;
    }

    protected void onSessionComplete(FinishReason finishReason) {
        // Length stays 0 when the session never started, for example on an install tap from the
        // preroll.
        long sessionLength = 0;
        if (mSessionStartTime > 0) {
            sessionLength = System.currentTimeMillis() - mSessionStartTime;
        }
        if (mAdListener != null) {
            mAdListener.onSessionFinished(mCampaignInfo, finishReason, sessionLength);
        }
    }

    @Override
    public void onSessionFailed(int errorCode, String errorMessage) {
        Log.w(TAG, "streaming session disconnected with code: " +
                errorCode + ", message: " + errorMessage);
        // A failure during the preroll aborts the display. The state stays PREROLL, so the session
        // branch below does not also run.
        if (mState == State.PREROLL) {
            onDisplayFailed();
        }
        if (mState == State.SESSION) {
            // Keeps a finish reason that was already set and records FAILED only as the first one.
            if (mFinishReason == null) {
                mFinishReason = FinishReason.FAILED;
            }
            this.mFailureCode = errorCode;
            this.mFailureMessage = errorMessage;
            mSessionFinishTime = System.currentTimeMillis();
            // A failure before the session began stops at once. One after it began still gets the
            // postroll.
            if (mSessionStartTime == 0) {
                onSessionComplete(FinishReason.FAILED);
                stopWithReason(FinishReason.FAILED);
            } else {
                showPostroll(FinishReason.FAILED);
            }
        }
    }

    @Override
    public void onSessionFinished(long milliseconds) {
        Log.i(TAG, "streaming session finished after " + milliseconds);
        mSessionFinishTime = System.currentTimeMillis();
    }

    @Override
    public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
        // Callbacks arriving during the postroll are ignored. Info already set by showInterstitial
        // is kept, and content info is applied here only when this callback supplied the app info.
        if (mState != State.POSTROLL) {
            boolean changeOrientation = false;
            if (mAppInfo == null) {
                mAppInfo = appInfo;
                changeOrientation = true;
            }
            if (mCampaignInfo == null) {
                mCampaignInfo = campaignInfo;
            }
            if (mAppInfo != null) {
                // In the preroll the stream serves as the blurred backdrop, so only its load time
                // is recorded. Otherwise startSession begins the timed session, and does nothing
                // if one already began.
                if (mState == State.PREROLL) {
                    onPrerollDisplayed();
                } else {
                    startSession();
                    if (changeOrientation) {
                        mAppView.setContentInfo(mAppInfo.isLandscape(), mAppInfo.getContentAspect());
                    }
                }
                (new UpdateMetricsTask()).execute(true);
            }
        }
    }

    @Override
    public void onStop() {
        if (!mHasStopped) {
            mHasStopped = true;
            super.onStop();
            // Host restore, metrics and listener calls run only for a dialog that left STOPPED.
            // The pending close-enable is removed so it cannot fire after the dialog is gone.
            if (mState != State.STOPPED) {
                Activity a = getActivity();
                if (a != null) {
                    a.setRequestedOrientation(mSavedOrientation);
                    a.setVolumeControlStream(mSavedControlStream);
                }
                mAppView.removeCallbacks(mEnableCloseRunnable);
                logSessionMetrics();
                if (mAdListener != null && !mDisplayFailed) {
                    mAdListener.onAdClosed(mCampaignInfo);
                }
                resetDialog();
            }
        }
    }

    @Override
    public void onVideoStarted() {
        // Marks the video preroll as displayed when its video starts, just as onSessionStarted
        // does for the blurred-stream preroll.
        onPrerollDisplayed();
    }

    protected void reportInterstitialEvent(String userAction) {
        // time_to_action is in milliseconds since the preroll started. close_method goes only with
        // close events.
        long timeToAction = (System.currentTimeMillis() - mPrerollStartTime);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("user_action", userAction);
        properties.put("orientation", DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext())
                .toString().toLowerCase(Locale.ENGLISH));
        properties.put("type", "blur");
        properties.put("time_to_action", timeToAction);
        properties.put("load_time", mPrerollLoadTime);
        if (USER_ACTION_CLOSE.equals(userAction) && mCloseMethod != null) {
            properties.put("close_method", mCloseMethod);
        }
        VoxelSDK.reportEvent("interstitial", mCampaignInfo, properties);

        getVoxelView().logSessionEvent(String.format("interstitial %s after %d ms", userAction, timeToAction));
    }

    @Override
    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    @Override
    public void setAppConfig(VoxelAppConfig config) {
        getVoxelView().setAppConfig(config);
    }

    @Override
    public void show() {
        // Lock the activity to the current screen orientation while the dialog is showing.
        Activity a = getActivity();
        if (a != null) {
            mSavedOrientation = a.getRequestedOrientation();
            OrientationUtils orientation = new OrientationUtils(getWindow().getWindowManager());
            a.setRequestedOrientation(orientation.getScreenOrientation());
            mSavedControlStream = a.getVolumeControlStream();
            a.setVolumeControlStream(PlayerEngine.VOLUME_CONTROL_STREAM);
        }
        if (mCampaignInfo != null && mAppInfo != null) {
            mAppView.setContentInfo(mAppInfo.isLandscape(), mAppInfo.getContentAspect());
            mAppView.getButtonDownload().setText(mCampaignInfo.getDownloadButtonText());
        }
        // The listener is set before super.show(), so it fires for this show: the preroll gets
        // interstitial mode, dimmed unless the campaign says not to, and the session gets
        // full-screen mode.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mState == State.PREROLL) {
                    boolean dimBackground = mCampaignInfo != null ? mCampaignInfo.shouldDimBackground() : true;
                    mAppView.setInterstitialMode(true, dimBackground);
                } else {
                    mAppView.setFullScreenMode(true);
                }
            }
        });
        super.show();
        if (mState == State.PREROLL && mCampaignInfo != null) {
            CampaignInfo.Creative preroll = mCampaignInfo.getCreativeByType(CampaignInfo.Creative.TYPE_VIDEO_PREROLL);
            // A video preroll creative plays a video. Otherwise the live stream starts blurred
            // behind the overlay. Either way, the close delay and the preroll clock start here.
            if (preroll != null) {
                mBlurredVideo = true;
                getVoxelView().startVideo(mCampaignInfo, preroll);
            } else {
                getVoxelView().setBlurEnabled(true);
                getVoxelView().startSession();
            }
            configureCloseButtonWithDelay(mCampaignInfo.getPrerollCloseDelay());
            mPrerollStartTime = System.currentTimeMillis();
        } else {
            // Without a preroll only the stream is started here. The timed session itself begins
            // when onSessionStarted calls startSession.
            mState = State.SESSION;
            getVoxelView().startSession();
        }
        if (mAdListener != null) {
            mAdListener.onAdDisplayed(mCampaignInfo);
        }
        // Set after showing, so isDialogShowing reports this dialog while it is on screen.
        currentDialog = this;
    }


    public void showInterstitial(CampaignInfo info) {
        mCampaignInfo = info;
        // The app info comes from the campaign. If either is missing, the listener is told the
        // display failed and the dialog is never shown.
        mAppInfo = mCampaignInfo != null ? mCampaignInfo.getAppInfo() : null;
        if (mAppInfo == null || mCampaignInfo == null) {
            onDisplayFailed();
        } else {
            getVoxelView().setAppInfo(mAppInfo, mCampaignInfo);
            mAppView.setUIRotation(getVoxelView().getControlRotation());
            // Only non-rewarded campaigns set the close position.
            if (!mCampaignInfo.isRewarded()) {
                mAppView.setClosePosition(mCampaignInfo.getSessionClosePosition());
            }
            if (mCampaignInfo.hasPreroll()) {
                mState = State.PREROLL;
                mPrerollOverlay = new PrerollOverlayView(getContext(), mCampaignInfo, mLandscape);
                mPrerollOverlay.setOnButtonClickedListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPrerollClicked();
                    }
                });
                mPrerollOverlay.getButtonDismiss().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
                    }
                });
                getVoxelView().setAudioEnabled(mCampaignInfo.getPrerollAudioEnabled());
                mAppView.setOverlay(mPrerollOverlay);
            } else {
                mState = State.SESSION;
            }
            show();
        }
    }

    protected void showPostroll(FinishReason reason) {
        // Cancelling the timer keeps its onFinish from opening the postroll a second time.
        if (mAdTimer != null) {
            mAdTimer.cancel();
        }
        VoxelAppView voxelView = getVoxelView();
        CampaignInfo.PostrollType postrollType = CampaignInfo.PostrollType.NONE;
        onSessionComplete(reason);
        if (mCampaignInfo != null) {
            postrollType = mCampaignInfo.getPostrollType();
        }
        // The postroll opens only if the campaign has a type other than NONE and both infos exist.
        // Otherwise the ad stops with the same reason.
        if (!postrollType.equals(CampaignInfo.PostrollType.NONE) && mAppInfo != null && mCampaignInfo != null) {
            mState = State.POSTROLL;
            // Close is enabled at once in the postroll, so back works without any delay.
            mCloseEnabled = true;
            PostrollOverlayView postrollOverlay = new PostrollOverlayView(getContext(),
                    mCampaignInfo, mAppInfo, mLandscape, voxelView.getControlRotation());
            postrollOverlay.setOnButtonClickedListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPostrollClicked(reason);
                }
            });
            postrollOverlay.getButtonDismiss().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseRequested(CLOSE_REASON_CLOSE_BUTTON);
                }
            });
            postrollOverlay.setSize(getVoxelView().getWidth(), getVoxelView().getHeight());
            postrollOverlay.setDismissVisible(true, false);
            voxelView.setBlurEnabled(true);
            mAppView.setOverlay(postrollOverlay);
            mAppView.setInterstitialMode(true, true);
            if (mAdListener != null) {
                long sessionLength = 0;
                if (mSessionStartTime != 0) {
                    sessionLength = System.currentTimeMillis() - mSessionStartTime;
                }
                mAdListener.onPostrollDisplayed(mCampaignInfo, reason, sessionLength);
            }
        } else {
            stopWithReason(reason);
        }
    }

    protected void startSession() {
        // Runs once per dialog. The start time stays set afterwards, so later onSessionStarted
        // calls do nothing here.
        if (mCampaignInfo != null && mSessionStartTime <= 0) {
            mPrerollOverlay = null;
            // Rewarded campaigns show a corner countdown overlay. Others clear the overlay, which
            // drops the preroll.
            if (mCampaignInfo.isRewarded()) {
                mTextOverlay = new CornerTextOverlay(getContext(), mLandscape, getVoxelView().getControlRotation());
                mTextOverlay.setSize(getVoxelView().getWidth(), getVoxelView().getHeight());
                mAppView.setOverlay(mTextOverlay);
            } else {
                mAppView.setOverlay(null);
            }
            mSessionStartTime = System.currentTimeMillis();
            getVoxelView().setBlurEnabled(false);
            getVoxelView().setAudioEnabled(true);
            // With no duration there is no timer, so the session ends only through a close or a
            // failure. With 30 seconds, the timer runs 30000 ms, ticking every 100 ms.
            if (mCampaignInfo.getDuration() == 0) {
                mAppView.getProgressText().setVisibility(View.GONE);
            } else {
                mAppView.setProgress(0.0f, Integer.toString(mCampaignInfo.getDuration()));
                mAppView.getProgressText().setVisibility(View.VISIBLE);
                mAdTimer = new AdTimer(mCampaignInfo.getDuration() * 1000, 100);
                mAdTimer.start();
            }
            configureCloseButtonWithDelay(mCampaignInfo.getCloseDelay());
            mAppView.setUIRotation(getVoxelView().getControlRotation());
            mAppView.setFullScreenMode(true);
            if (mAdListener != null) {
                mAdListener.onSessionStarted(mCampaignInfo);
            }
        }
    }

    protected void stopWithReason(FinishReason reason) {
        if (mAdTimer != null) {
            mAdTimer.cancel();
        }
        Log.i(TAG, "Stopping session for reason: " + reason);
        if (reason == FinishReason.USER_CLOSED) {
            Log.i(TAG, "close method: " + mCloseMethod);
        }
        mFinishReason = reason;
        // A null reason counts as a user close.
        if (mFinishReason == null) {
            mFinishReason = FinishReason.USER_CLOSED;
        }

        // The video preroll has only a video to stop. Any other state stops the streaming view.
        if (mBlurredVideo && mState == State.PREROLL) {
            getVoxelView().stopVideo();
        } else {
            getVoxelView().stop();
        }

        // Stopping from the preroll reports a close event whatever the reason. Outside the
        // preroll, every reason except USER_CLOSED, for example TIMER_FINISHED, opens the store
        // after close.
        if (mState == State.PREROLL) {
            onPrerollClosed();
        } else if (mFinishReason != FinishReason.USER_CLOSED) {
            mHasRequestedInstall = true;
        }

        closeDialog();
    }

    /**
     * Drives the session's progress bar and countdown text, and opens the postroll when time runs
     * out.
     */
    protected class AdTimer extends CountDownTimer {
        private static final int LISTENER_UPDATE_FREQUENCY = 1000;
        private long duration;
        private long lastListenerUpdate;

        public AdTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            duration = millisInFuture;
        }

        @Override
        public void onFinish() {
            // Forces the display to full progress and 0 before the postroll, since the last tick
            // may come up to 100 ms early.
            updateTimer(0);
            showPostroll(FinishReason.TIMER_FINISHED);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateTimer(millisUntilFinished);

            long checkTime = System.currentTimeMillis();
            // Throttles listener calls to about one per second. lastListenerUpdate starts at 0, so
            // the first tick always reports.
            if (checkTime - LISTENER_UPDATE_FREQUENCY > lastListenerUpdate &&
                    mAdListener != null) {
                lastListenerUpdate = checkTime;
                mAdListener.onTimerElapsed(mCampaignInfo, duration - millisUntilFinished, duration);
            }
        }

        public void updateTimer(long millisUntilFinished) {
            // Seconds are rounded. With a 30000 ms duration and 12400 ms left, the text shows 12
            // and the progress is 17600 / 30000, about 0.587.
            int timerSeconds = (int) Math.round(millisUntilFinished * 0.001);
            mAppView.setProgress(1.0f * (duration - millisUntilFinished) / duration,
                    Integer.toString(timerSeconds));
            if (mTextOverlay != null) {
                mTextOverlay.setText(Integer.toString(timerSeconds));
            }
        }
    }

    /**
     * Sends the session id, token, the given flag and the current stats on a background thread.
     * I/O and other errors are only logged.
     */
    protected class UpdateMetricsTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {
            VoxelAppView view = getVoxelView();
            try {
                VoxelSDK.getApiClient().updateSessionMetrics(view.mSessionId, view.mSessionToken,
                        params[0], view.getSessionStats().getStats());
            } catch (IOException e) {
                Log.w(TAG, "Could not log session stats");
            } catch (Exception e) {
                Log.w(TAG, "Exception while recording session data");
            }
            return null;
        }
    }
}
