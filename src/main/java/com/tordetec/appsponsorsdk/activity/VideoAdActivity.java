/*
 * Plays a video ad full screen in landscape. onCreate reads a VideoAdActivityEntity from the
 * launching Intent, parses its tracking URLs, builds the overlay views and starts a
 * VideoCacheHelper. That helper answers through the VideoCacheHelperListener callbacks, which
 * start the VideoView, fall back to a static ad or finish. Once the player is prepared, a runnable
 * on videoAdHandler polls every second to update the countdown, reveal the close button, fire
 * progress-tracking URLs and send progress messages. Every ad event goes out as a VideoAdMessage
 * to the MessageCenter keyed by the entity's controller id.
 */
package com.tordetec.appsponsorsdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tordetec.appsponsorsdk.BuildConstant;
import com.tordetec.appsponsorsdk.messaging.MessageCenter;
import com.tordetec.appsponsorsdk.model.VideoAdActivityEntity;
import com.tordetec.appsponsorsdk.model.message.VideoAdMessage;
import com.tordetec.appsponsorsdk.net.ReportAdClickedTask;
import com.tordetec.appsponsorsdk.net.ReportAdProgressTask;
import com.tordetec.appsponsorsdk.net.WinURLPageTask;
import com.tordetec.appsponsorsdk.settings.SettingsManagerFactory;
import com.tordetec.appsponsorsdk.utils.DefaultOnGestureListener;
import com.tordetec.appsponsorsdk.utils.GooglePlayServicesChecker;
import com.tordetec.appsponsorsdk.video.VideoCacheHelper;
import com.tordetec.appsponsorsdk.video.VideoCacheHelperListener;
import com.tordetec.appsponsorsdk.view.CircleView;
import com.tordetec.appsponsorsdk.view.CloseButton;
import com.tordetec.appsponsorsdk.view.VideoAdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class VideoAdActivity extends Activity implements VideoCacheHelperListener {
    private static final String                 TAG                             = "TORDETEC." + VideoAdActivity.class.getSimpleName();

    private static final int                    AD_COULD_BE_CLOSED_LIMIT_SEC    = 5;
    /**
     * Compared with the player duration in whole seconds, so it must be strictly greater. For
     * example, 15500 ms truncates to 15 and keeps the close button hidden during playback, while
     * 16000 ms gives 16 and allows it.
     */
    private static final int                    AD_SKIPPABLE_THRESHOLD_SEC      = 15;
    private static final String                 APS_PROGRESS_TEXT               = "seconds remaining";
    /**
     * Color.parseColor reads this as #AARRGGBB, so it gives a partly transparent black for the bar
     * behind the countdown.
     */
    private static final String                 APS_TRANSPARENT_VIEW_COLOR      = "#B3000000";
    /**
     * The launching Intent must carry a VideoAdActivityEntity under this key, because onCreate
     * casts the extra and uses it without a null check.
     */
    public  static final String                 APS_VIDEO_ACTIVITY_ENTITY_KEY   = "videoActivityEntity";
    /**
     * Delay before the latency timer forces the close button visible. The timer is cancelled once
     * the player is prepared.
     */
    private static final int                    SHOW_CLOSE_BUTTON_LATENCY_MILLISEC = 5 * 1000;
    private static final int                    UPDATE_INTERVAL_MILLISEC        = 1000;
    /**
     * Set on the VideoAdView so that startVideoView can find it again with findViewById and use it
     * as the VideoView.
     */
    private static final int                    VIDEO_VIEW_ID                   = 0x11;

    /**
     * Created in onCreate on the main thread. Timer and cache callbacks post here so that view
     * changes run on that thread.
     */
    private Handler                             videoAdHandler;
    /**
     * Assigned only in onVideoAdPrepared. The polling loop reads it, and that loop starts only
     * after the first prepare.
     */
    private MediaPlayer                         mediaPlayer;

    private ProgressBar                         loading;
    private CircleView                          circleView;
    private View                                transparentView;
    private TextView                            progressText;
    private TextView                            secondsTextView;
    private ImageButton                         closeButton;
    private VideoView                           videoView;

    /*
     * stopPosition exists in case when home button is pressed, the video will be
     * paused, and it could continue from there this time when resuming
     */
    private int                                 stopPosition;
    /**
     * The player-derived duration in seconds is written back into this entity, and the countdown
     * and progress math both read it.
     */
    private VideoAdActivityEntity               activityEntity;
    /**
     * Raw player duration in milliseconds. After the ad finishes, onResume seeks to this value
     * instead of restarting playback.
     */
    private int                                 videoDurationFromPlayer;

    private Timer                               latencyTimer;
    /**
     * Set true on the first prepare and never reset. It separates the first prepare from later
     * ones and gates resume and pause logic.
     */
    private boolean                             isReadyToPlay;
    /**
     * Makes the end-of-ad reporting in onVideoAdCompletion run only once, even if completion fires
     * again.
     */
    private boolean                             isFinishedPlay;
    private boolean                             needToShowCloseInPlaying;
    /**
     * Configuration orientation captured before landscape is forced, and handed back to
     * setRequestedOrientation in finish.
     */
    private int                                 previousOrientation;
    /**
     * trackPoints and trackUrls are parallel lists: index i in one matches index i in the other,
     * and trackedPoints[i] records whether that URL has been fired.
     */
    private List<Integer>                       trackPoints;
    private List<String>                        trackUrls;
    private boolean[]                           trackedPoints;

    /**
     * Hides the countdown overlays on every completion. Clearing deferClick lets onSingleTap
     * accept taps after playback, because it rejects taps while deferClick is set.
     */
    public void onVideoAdCompletion() {
        activityEntity.setDeferClick(false);
        progressText.setVisibility(View.GONE);
        circleView.setVisibility(View.GONE);
        secondsTextView.setVisibility(View.GONE);
        transparentView.setVisibility(View.GONE);

        if (!isFinishedPlay) {
            isFinishedPlay = true;
            adPlayed();
            closeButton.setVisibility(View.VISIBLE);
            sendMessage("video_finish_playing");
            // Rewarded ads get an extra message after the normal finish message.
            if (activityEntity.isRewardedAd()) {
                sendMessage("video_finish_playing_reward");
            }
            String trackEndUrl = activityEntity.getTrackEndUrl();
            if (trackEndUrl != null) {
                new ReportAdProgressTask().execute(trackEndUrl);
            }
        }
    }

    // stop pending handler messages and report the ad as played
    private void adPlayed() {
        videoAdHandler.removeMessages(0);
        // Result code 3 goes to the caller on finish. It is set on completion, on a tap and on
        // back press.
        setResult(3, new Intent());
    }

    /**
     * Builds the black full-screen root layout. Its children are added in setupContainer, and that
     * order decides which view draws on top.
     */
    private void addViewComponents() {
        FrameLayout container = new FrameLayout(this);
        LayoutParams containerParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        container.setLayoutParams(containerParams);
        container.setBackgroundColor(Color.BLACK);
        setupContainer(container);
        setContentView(container);
    }

    /**
     * Converts dp to pixels with the current display density and truncates. For example, at
     * density 2.0, 40 dp becomes 80 px.
     */
    private int getPixel(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * Taps count only after deferClick is cleared and the close button is showing. Otherwise they
     * are ignored.
     */
    private void onSingleTap() {
        if (!activityEntity.isDeferClick() && closeButton.getVisibility() == View.VISIBLE) {
            // stop the video before reporting the click
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }

            String clickedUrl = activityEntity.getClickUrl();
            if (clickedUrl != null) {
                // The tag is written back into the entity, so ReportAdClickedTask receives the URL
                // with "&_cpv=1" appended.
                activityEntity.setClickUrl(clickedUrl + "&_cpv=1");
                sendMessage("video_ad_clicked");
                sendMessage("video_ad_disappear");
                ReportAdClickedTask reportAdClickedTask = new ReportAdClickedTask(this);
                // From Honeycomb on, plain execute() runs AsyncTasks one at a time on a serial
                // executor. The thread pool keeps the click report from waiting behind the
                // progress and win reports.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    reportAdClickedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activityEntity.getClickUrl());
                } else {
                    reportAdClickedTask.execute(activityEntity.getClickUrl());
                }
            }
            // Runs even when there is no click URL, so every accepted tap reports the ad as
            // played.
            adPlayed();
        }
    }

    /**
     * currentTime is the moment the listeners were attached in startVideoView, so the debug log
     * shows how many whole seconds preparation took.
     */
    private void onVideoAdPrepared(long currentTime, MediaPlayer mp) {
        if (BuildConstant.isDebugBuild) {
            Log.d(TAG, "Video is ready to play");
            Log.d(TAG, "prepared time : " + ((System.currentTimeMillis() - currentTime) / 1000) + "s");
        }
        // Cancelling here stops the forced 5-second reveal. From now on the close button comes
        // from the polling logic, an error or completion.
        latencyTimer.cancel();

        // A player prepared again (e.g. when the app returns) keeps the one progress loop and
        // reports the start and the win only once.
        boolean isFirstPrepare = !isReadyToPlay;
        mediaPlayer = mp;
        isReadyToPlay = true;
        loading.setVisibility(View.GONE);
        videoDurationFromPlayer = mp.getDuration();

        // prefer the duration reported by the player when it is known
        int videoDuration = videoDurationFromPlayer / 1000;
        if (videoDuration != 0) {
            activityEntity.setVideoDuration(videoDuration);
        }

        if (videoDuration > AD_SKIPPABLE_THRESHOLD_SEC) {
            needToShowCloseInPlaying = true;
        }

        if (isFirstPrepare) {
            videoAdHandler.postDelayed(updateCurrentPosition, UPDATE_INTERVAL_MILLISEC);
            sendMessage("video_start_to_play");
            new WinURLPageTask().execute(activityEntity.getWinUrl());
        }
    }

    /**
     * Forwards MediaPlayer completion to onVideoAdCompletion.
     */
    private class VideoAdCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            onVideoAdCompletion();
        }
    }

    /**
     * Runs once a second while the video plays. It shows the overlays again, because completion
     * hides them.
     */
    private void resolveCurrentPosition(int currentPosition) {
        progressText.setVisibility(View.VISIBLE);
        secondsTextView.setVisibility(View.VISIBLE);
        circleView.setVisibility(View.VISIBLE);
        transparentView.setVisibility(View.VISIBLE);

        // Remaining time uses truncated elapsed seconds. For example, a duration of 30 and a
        // position of 12400 ms display 18.
        int timeRemainingSeconds = activityEntity.getVideoDuration() - currentPosition / 1000;
        secondsTextView.setText(String.valueOf(timeRemainingSeconds));

        // AD_COULD_BE_CLOSED_LIMIT_SEC is compared with whole elapsed seconds plus one, so
        // the button can fade in from 5000 ms onward. It can do so only for skippable ads whose
        // player duration exceeds 15 s.
        if (!activityEntity.isNotSkippable() && closeButton.getVisibility() != View.VISIBLE && needToShowCloseInPlaying && (currentPosition / 1000 + 1) > AD_COULD_BE_CLOSED_LIMIT_SEC) {
            closeButton.setVisibility(View.VISIBLE);
            AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
            alpha.setDuration(1000);
            closeButton.startAnimation(alpha);
        }
    }

    /**
     * Each key is expected to be the prefix followed by a number, and only the prefix length is
     * used. For example, "vast_track_url_videoStateTrack25" gives breakpoint 25 and that key's
     * URL. A null object leaves tracking off.
     */
    private void resolveTrackUrls(JSONObject vastTrackUrlObj) {

        if (vastTrackUrlObj != null) {
            Iterator<String> trackUrlKeys = vastTrackUrlObj.keys();
            int keyPrefixLength = "vast_track_url_videoStateTrack".length();
            int secondsBreakpoint;

            trackPoints = new ArrayList<Integer>();
            trackUrls = new ArrayList<String>();

            while (trackUrlKeys.hasNext()) {
                String key = trackUrlKeys.next();
                try {
                    // A suffix that is not a number, or one equal to -1, becomes -1 and the key is
                    // skipped.
                    secondsBreakpoint = Integer.parseInt(key.substring(keyPrefixLength));
                } catch (NumberFormatException ex) {
                    secondsBreakpoint = -1;
                    Log.e(TAG, "Number format exception occured during track url resolving: ", ex);
                }
                if (secondsBreakpoint != -1) {
                    trackPoints.add(secondsBreakpoint);
                    trackUrls.add(vastTrackUrlObj.optString(key));
                }
            }

            // If no key yields a breakpoint, trackedPoints stays null and resolveTrackedPoints
            // does nothing.
            if (trackPoints.size() > 0) {
                trackedPoints = new boolean[trackPoints.size()];
            }
        }

    }

    /**
     * progress is the percentage computed in updateCurrentPosition. Every untracked breakpoint at
     * or below it fires its URL once, so a jump can fire several in one tick.
     */
    private void resolveTrackedPoints(int progress) {
        if (trackedPoints != null) {
            int breakpointsCount = trackedPoints.length;
            for (int i = 0; i < breakpointsCount; i++) {
                if (!trackedPoints[i]) {
                    if (i < breakpointsCount && progress >= trackPoints.get(i)) {
                        new ReportAdProgressTask().execute(trackUrls.get(i));
                        trackedPoints[i] = true;
                    }
                }
            }
        }
    }

    /**
     * Both overloads deliver to the MessageCenter instance for this ad's controller id. This
     * overload sends a prebuilt message, such as one carrying progress or this activity.
     */
    private void sendMessage(VideoAdMessage message) {
        MessageCenter.getInstance(activityEntity.getControllerId()).sendMessage(message);
    }

    private void sendMessage(String message) {
        MessageCenter.getInstance(activityEntity.getControllerId()).sendMessage(new VideoAdMessage(message));
    }

    /**
     * The video surface fills the container and is the bottom child. It is not bound to a URI
     * until startVideoView.
     */
    private void setupAdView(FrameLayout container) {
        LayoutParams videoAdViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        VideoAdView videoAdView = new VideoAdView(this);

        videoAdView.setId(VIDEO_VIEW_ID);
        videoAdViewParams.gravity = Gravity.CENTER;
        videoAdView.setLayoutParams(videoAdViewParams);
        container.addView(videoAdView);
    }

    /**
     * The bar spans the full width at the top-left default gravity. Its height is a tenth of the
     * display height, for example 108 px on a 1080 px tall display.
     */
    @SuppressLint("NewApi")
    private void setupAlphaView(FrameLayout container) {
        FrameLayout.LayoutParams alphaViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();

        display.getSize(point);
        alphaViewParams.height = point.y / 10;
        transparentView = new View(this);
        transparentView.setLayoutParams(alphaViewParams);
        transparentView.setBackgroundColor(Color.parseColor(APS_TRANSPARENT_VIEW_COLOR));

        container.addView(transparentView);
    }

    /**
     * The circle overlay spans the whole container and is drawn above the bar.
     */
    private void setupCircleView(FrameLayout container) {
        circleView = new CircleView(this);
        LayoutParams circleViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        circleView.setLayoutParams(circleViewParams);
        container.addView(circleView);
    }

    /**
     * The button starts GONE. The latency timer, the error listener, completion and
     * resolveCurrentPosition can reveal it, and its visibility gates both taps and the back key.
     */
    private void setupCloseButton(FrameLayout container) {
        closeButton = new CloseButton(this);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("video_close_clicked");
                sendMessage("video_ad_disappear");
                // Goes through the overridden finish, so the saved orientation is restored.
                finish();
            }
        });

        container.addView(closeButton);
    }

    /**
     * Each later child draws above the earlier ones, so the close button and the progress text sit
     * above the video and the bar.
     */
    private void setupContainer(FrameLayout container) {
        setupAdView(container);
        setupLoading(container);
        setupAlphaView(container);
        setupCircleView(container);
        setupSecondsTextView(container);
        setupCloseButton(container);
        setupProgressText(container);
    }

    /**
     * java.util.Timer runs the task on its own background thread. That is why the view change is
     * posted to videoAdHandler and not done directly.
     */
    private void setupLatencyTimer() {
        latencyTimer = new Timer();
        latencyTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                videoAdHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setVisibility(View.VISIBLE);
                    }

                });
            }
        }, SHOW_CLOSE_BUTTON_LATENCY_MILLISEC);
    }

    /**
     * Centered spinner, shown until onVideoAdPrepared hides it.
     */
    private void setupLoading(FrameLayout container) {
        loading = new ProgressBar(this);
        LayoutParams loadingParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        loadingParams.gravity = Gravity.CENTER;
        loading.setLayoutParams(loadingParams);
        container.addView(loading);
    }

    private MediaPlayer.OnErrorListener setupOnErrorListener() {
        return new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (BuildConstant.isDebugBuild) {
                    Log.d(TAG, "video media player error code : " + what + " extra : " + extra);
                }
                // Returning true marks the error as handled. MediaPlayer then does not call the
                // completion listener, and VideoView shows no error dialog, so the close button
                // shows here.
                closeButton.setVisibility(View.VISIBLE);
                return true;
            }
        };
    }

    /**
     * Captures the attach time so onVideoAdPrepared can log how long preparation took.
     */
    private MediaPlayer.OnPreparedListener setupOnPreparedListener(final long currentTime) {
        return new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoAdPrepared(currentTime, mp);
            }
        };
    }

    /**
     * requestWindowFeature must run before setContentView, so onCreate calls this before
     * addViewComponents.
     */
    private void setupOrientation() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        previousOrientation = getResources().getConfiguration().orientation;
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    }

    /**
     * Placed to the right of the seconds counter, which starts 11 dp from the left and is 18 dp
     * wide.
     */
    private void setupProgressText(FrameLayout container) {
        progressText = new TextView(this);
        FrameLayout.LayoutParams progressTextParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        progressTextParams.gravity = Gravity.TOP | Gravity.LEFT;
        progressTextParams.topMargin = getPixel(6);
        progressTextParams.leftMargin = getPixel(40);

        progressText.setLayoutParams(progressTextParams);
        progressText.setTextSize(12);
        progressText.setTextColor(Color.WHITE);
        progressText.setTypeface(Typeface.SANS_SERIF);
        progressText.setText(APS_PROGRESS_TEXT);
        container.addView(progressText);
    }

    /**
     * Shows the entity's duration until the first poll replaces it with the remaining seconds.
     */
    private void setupSecondsTextView(FrameLayout container) {
        secondsTextView = new TextView(this);
        FrameLayout.LayoutParams secondsTextViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        secondsTextViewParams.gravity = Gravity.TOP | Gravity.LEFT;
        secondsTextViewParams.topMargin = getPixel(5);
        secondsTextViewParams.leftMargin = getPixel(11);
        secondsTextViewParams.width = getPixel(18);

        secondsTextView.setLayoutParams(secondsTextViewParams);
        secondsTextView.setTextSize(14);
        secondsTextView.setGravity(Gravity.CENTER);
        secondsTextView.setTextColor(Color.WHITE);
        secondsTextView.setTypeface(Typeface.SANS_SERIF);
        secondsTextView.setText(String.valueOf(activityEntity.getVideoDuration()));
        container.addView(secondsTextView);
    }

    /**
     * Can be reached from either onFileReadyToPlay or onNoCacheFileFound. VideoView accepts
     * start() before it is prepared and begins playback once it is ready.
     */
    private void startVideoView(Uri videoUri) {
        // listeners are attached only once, on the first start
        if (videoView == null) {
            videoView = findViewById(VIDEO_VIEW_ID);
            // The detector is created here, before the touch listener that uses it is attached.
            gestureDetector = new GestureDetector(this, mGestureListener);
            videoView.setOnTouchListener(new VideoViewTouchListener());
            long currentTime = System.currentTimeMillis();
            videoView.setOnPreparedListener(setupOnPreparedListener(currentTime));
            videoView.setOnCompletionListener(new VideoAdCompletionListener());
            videoView.setOnErrorListener(setupOnErrorListener());
        }
        videoView.setVideoURI(videoUri);
        videoView.start();
    }

    /**
     * Reschedules itself every second, playing or not, until onDestroy removes the same runnable
     * instance. While the video is paused or finished, a tick does nothing.
     */
    private void updateCurrentPosition() {
        if (videoView.isPlaying()) {
            int currentPosition = mediaPlayer.getCurrentPosition();
            resolveCurrentPosition(currentPosition);
            // Milliseconds divided by (seconds × 10) gives a percentage. For example, 15000 ms
            // into a 30 s ad gives 15000 / 30 / 10 = 50. Duration is never 0 here, because
            // onCreate finishes on 0 and prepare never stores 0.
            int progress = (int) (((double) currentPosition / activityEntity.getVideoDuration()) / 10.0d);
            resolveTrackedPoints(progress);
            sendMessage(new VideoAdMessage("video_progress", progress));
        }

        videoAdHandler.postDelayed(updateCurrentPosition, UPDATE_INTERVAL_MILLISEC);
    }

    @Override
    public void finish() {
        // Skips restoring when the starting orientation was unknown.
        if (previousOrientation != Configuration.ORIENTATION_UNDEFINED) {
            setRequestedOrientation(previousOrientation);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the close button has been revealed, so the ad cannot be skipped
        // early that way.
        if (closeButton.getVisibility() != View.GONE) {
            adPlayed();
            sendMessage("video_close_clicked");
            sendMessage("video_ad_disappear");
            super.onBackPressed();
        }
    }

    @Override
    public void onCacheError(int errorCode) {
        // Posted to videoAdHandler so that finish runs on the main thread. The error code is not
        // used.
        videoAdHandler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If the screen is already off, the video should be paused.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only pauses once the player has been prepared, so videoView is set. The saved position
        // is used by onResume.
        if (!powerManager.isScreenOn() && isReadyToPlay) {
            stopPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The optional Play Services check runs before any ad setup.
        if (SettingsManagerFactory.getPublicSettingsManager(this).isPlayServicesCheckEnabled()) {
            GooglePlayServicesChecker.checkPlayServices(this);
        }

        videoAdHandler = new Handler();
        // The handler is created first, and the window features are set before any content view
        // exists.
        setupOrientation();

        activityEntity = (VideoAdActivityEntity) getIntent().getSerializableExtra(APS_VIDEO_ACTIVITY_ENTITY_KEY);
        boolean isCacheRequired = activityEntity.isCacheRequired();

        String vastTrackUrlsJsonString = activityEntity.getTrackUrlString();

        if (vastTrackUrlsJsonString != null) {
            JSONObject vastTrackUrlsObject = null;
            try {
                // A parse failure leaves the object null, and resolveTrackUrls then skips
                // tracking.
                vastTrackUrlsObject = new JSONObject(vastTrackUrlsJsonString);
            } catch (JSONException ex) {
                Log.e(TAG, "Unable to parse track url:", ex);
            }
            resolveTrackUrls(vastTrackUrlsObject);
        }

        String url = activityEntity.getVideoSrcUrl();

        // With no duration or source URL, the activity finishes without building views.
        // onDestroy's null checks cover the timer and video view that were never created.
        if (activityEntity.getVideoDuration() == 0 || url == null || url.isEmpty()) {
            finish();
        } else {
            addViewComponents();
            // The helper is not kept. It reports back through this activity's listener callbacks.
            new VideoCacheHelper(url, this, isCacheRequired, activityEntity.isVideoLatencyCheckOkay());
            setupLatencyTimer();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the exact runnable instance that updateCurrentPosition keeps posting, which
        // stops the polling loop.
        videoAdHandler.removeCallbacks(updateCurrentPosition);
        if (latencyTimer != null) {
            latencyTimer.cancel();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * Only forwards the readiness message. Playback waits for onFileReadyToPlay.
     */
    @Override
    public void onFileReady() {
        sendMessage("video_file_ready");
    }

    @Override
    public void onFileReadyToPlay(Uri videoUri) {
        Log.d(TAG, "Video is onFileReadyToPlay");
        startVideoView(videoUri);
    }

    /**
     * Streams directly from the source URL when the latency check allows it. Otherwise it asks the
     * controller, passing this activity, to fall back to a static ad, and this activity stays
     * open.
     */
    @Override
    public void onNoCacheFileFound() {
        Log.d(TAG, "Video is onNoCacheFileFound");
        if (activityEntity.isVideoLatencyCheckOkay()) {
            startVideoView(Uri.parse(activityEntity.getVideoSrcUrl()));
        } else {
            sendMessage(new VideoAdMessage("back_to_static", this));
        }
    }

    @Override
    protected void onPause() {
        // Saves the position before pausing so onResume can seek back to it.
        if (videoView != null && videoView.isPlaying()) {
            stopPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // No action on the first resume, because the player is not yet prepared. Later resumes
        // continue from stopPosition.
        if (videoView != null && isReadyToPlay && !isFinishedPlay) {
            videoView.seekTo(stopPosition);
            videoView.start();
        } else if (isFinishedPlay && videoDurationFromPlayer != 0) {
            // After the ad has ended, seeking to the full duration keeps the view at the end
            // instead of playing again.
            videoView.seekTo(videoDurationFromPlayer);
        }
        super.onResume();
    }

    private class VideoViewTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch, so the view's own onTouchEvent never runs and
            // only the gesture detector sees the events.
            gestureDetector.onTouchEvent(event);
            return true;
        }

    }

    /**
     * Held in a field so the instance posted by updateCurrentPosition is the same one onDestroy
     * removes.
     */
    private Runnable               updateCurrentPosition = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                updateCurrentPosition();
                                                            }
                                                        };

    private GestureDetector        gestureDetector;

    /**
     * Only a single tap is acted on, and it is routed to onSingleTap.
     */
    private GestureDetector.OnGestureListener mGestureListener = new DefaultOnGestureListener() {
                                                            @Override
                                                            public boolean onSingleTapUp(MotionEvent e) {
                                                                onSingleTap();
                                                                return true;
                                                            }
                                                        };

}
