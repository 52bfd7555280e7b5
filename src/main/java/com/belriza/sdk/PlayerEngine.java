/*
 * Runs a remote streaming session and draws it into a GLSurfaceView. A native player handle is
 * connected on a background engine thread that connectToVM creates, and later gets events, JSON
 * and the disconnect request through the same thread. Public callbacks feed it frames, PCM audio
 * for an AudioTrack, stream info and failures. Session State goes from STOPPED to STARTED and ends
 * in FINISHED or FAILED, and listeners are notified on the main thread. Layout fields are written
 * from callers and the GL thread, and the sizeChanged flag defers the native resize to the next
 * onDrawFrame. While a separate native video player is starting or started, it takes precedence
 * over the session when drawing.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.OrientationUtils;
import com.belriza.util.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PlayerEngine implements GLSurfaceView.Renderer {

    /**
     * Used as the log tag and as the name of the engine HandlerThread.
     */
    private static final String TAG = PlayerEngine.class.getSimpleName();
    
    /**
     * Output is 48 kHz, stereo, 16-bit PCM, matching the AudioTrack built in the constructor.
     */
    private static final int AUDIO_SAMPLE_RATE = 48000;
    /**
     * Default connect timeout in milliseconds, after which mTimeoutRunnable fails a session that
     * has not started.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Lower bound in bytes for the audio buffer when the platform minimum is smaller.
     */
    private static final int DEFAULT_AUDIO_BUFFER_SIZE = 16000;
    /**
     * Milliseconds after connectToVM beyond which a stop with no rendered frame counts as a
     * NO_FRAME failure.
     */
    private static final int FRAME_TIMEOUT = 4000;
    /**
     * The same stream type the AudioTrack is created with.
     */
    protected static final int VOLUME_CONTROL_STREAM = AudioManager.STREAM_SYSTEM;

    private AppInfo mAppInfo;

    private AudioTrack mAudioTrack;
    /**
     * Only its length is used, to size the AudioTrack buffer.
     */
    private byte[] mAudioOutBuffer;

    private CampaignInfo mCampaignInfo;

    private int mDeviceRotation;
    private Handler mEngineHandler;
    /**
     * Set when onRenderReady dispatches the session start; stop reads it to choose between failure
     * and finish.
     */
    private boolean mFrameRendered;
    /**
     * Handle returned by native_player_init and passed to every native player call; finalize
     * zeroes it after destroying it.
     */
    private long mNativePointer;
    private long mNativeVideoPointer;

    private OrientationUtils mOrientationUtils;
    private Runnable mOnCaptureComplete;
    private PlayerOptions mPlayerOptions;
    private boolean mAudioEnabled;
    private List<SessionListener> mSessionListeners;
    private String mSessionToken;
    private Handler mMainHandler;

    private GLSurfaceView mSurfaceView;
    /**
     * Degrees computed by configureRotation; sent to native_gl_resize and undone for touch points
     * in createNormalizedPoint.
     */
    private int mSurfaceRotation;
    private State mState;
    private VideoState mVideoState;

    /**
     * Size of the GL surface, taken from onSurfaceChanged.
     */
    private int containerHeight;
    private int containerWidth;
    /**
     * Size of the streamed content, set by setContentSize from stream info or from the video
     * player.
     */
    private int contentHeight;
    private int contentWidth;
    /**
     * Offsets and scale written by configureNativeSize to centre the scaled content in the
     * container.
     */
    private int marginLeft;
    private int marginTop;
    private float scale;
    /**
     * Tells onDrawFrame to recompute the native layout before drawing.
     */
    private boolean sizeChanged;

    /**
     * Wall-clock milliseconds of connectToVM and of the session start; used for the no-frame check
     * and the reported duration.
     */
    private long mTimeStarting = 0;
    private long mTimeStarted = 0;

    /**
     * Listeners receive the ordinal as the numeric error code, so reordering the constants changes
     * the codes they see.
     */
    public static enum ErrorCode {
        NONE, WEBSOCKET_CONNECT, UDP_HOLE_PUNCH, RTP_CONNECT, API_CONNECT, TIMEOUT, NO_FRAME
    }

    /**
     * FINISHED and FAILED are terminal: both dispatch methods return early once either is reached.
     */
    private enum State {
        STOPPED, STARTED, FINISHED, FAILED
    }

    private enum VideoState {
        STOPPED, STARTING, STARTED
    }

    /**
     * Creates both native handles first, then sizes the audio buffer. The track is not started
     * here; onAudioReady starts it on the first write.
     */
    public PlayerEngine(String sdkVersion) {
        mNativePointer = native_player_init(sdkVersion);
        mSessionListeners = Collections.synchronizedList(new ArrayList<SessionListener>());
        mState = State.STOPPED;
        mMainHandler = new Handler(Looper.getMainLooper());
        mFrameRendered = false;
        mAudioEnabled = true;
        mNativeVideoPointer = native_video_player_init();
        mVideoState = VideoState.STOPPED;

        int audioBufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // For example, a platform minimum of 8000 bytes is raised to 16000.
        if (audioBufferSize < DEFAULT_AUDIO_BUFFER_SIZE) {
            audioBufferSize = DEFAULT_AUDIO_BUFFER_SIZE;
        }
        mAudioOutBuffer = new byte[audioBufferSize];
        
        mAudioTrack = new AudioTrack(AudioManager.STREAM_SYSTEM,
                AUDIO_SAMPLE_RATE, 
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, 
                mAudioOutBuffer.length,
                AudioTrack.MODE_STREAM
                );
    }

    /**
     * Fits the content inside the container, keeping its aspect ratio. For a 1080x1920 container
     * and 1280x720 content in portrait, scale is min(0.84375, 2.67) = 0.84375. That gives 1080x607
     * with marginTop (1920-607)/2 = 656. It returns early while either width is zero, and
     * onDrawFrame clears sizeChanged anyway, so the resize waits until a later size change sets
     * the flag again.
     */
    private synchronized void configureNativeSize() {
        if (contentWidth == 0 || containerWidth == 0) {
            return;
        }

        int containerW = containerWidth;
        int containerH = containerHeight;

        int contentW;
        int contentH;
        // In landscape the content dimensions are swapped before fitting.
        if(mOrientationUtils != null && mOrientationUtils.isLandscape()) {
            contentW = contentHeight;
            contentH = contentWidth;
        } else {
            contentW = contentWidth;
            contentH = contentHeight;
        }

        // The smaller ratio wins so that both dimensions fit.
        scale = Math.min(containerW * 1f / contentW, containerH * 1f / contentH);
        int width = (int) (contentW * scale);
        int height = (int) (contentH * scale);
        marginLeft = (containerW - width) / 2;
        marginTop = (containerH - height) / 2;

        native_gl_resize(mNativePointer, width, height, marginLeft, marginTop, mSurfaceRotation);
    }

    private native void native_gl_render(long nativePointer);

    private native void native_gl_resize(long nativePointer, int width, int height, int marginLeft, int marginTop, int viewRotation);

    private native void native_gl_set_blur_enabled(long nativePointer, boolean enabled);

    private native void native_player_connect(long nativePointer, String host, int port, String sessionToken);

    private native void native_player_destroy(long nativePointer);

    private native void native_player_disconnect(long nativePointer);

    private native long native_player_init(String sdkVersion);

    private native void native_player_set_connection_message(long nativePointer, String connectionMessage);

    private native void native_send_event(long nativePointer, CVMEvent event, boolean reliable);

    private native void native_send_json(long nativePointer, String json);

    private static native void native_video_player_destroy(long nativeVideoPointer);

    private static native int native_video_player_get_height(long nativeVideoPointer);

    private static native int native_video_player_get_width(long nativeVideoPointer);

    private native long native_video_player_init();

    private static native void native_video_player_render(long nativeVideoPointer, long nativePointer);

    private static native boolean native_video_player_start(long nativeVideoPointer, String url);

    private static native void native_video_player_stop(long nativeVideoPointer);

    public void addSessionListener(SessionListener listener) {
        if(!mSessionListeners.contains(listener)) {
            mSessionListeners.add(listener);
        }
    }

    public void captureBitmap(Runnable postCapture) {
        mOnCaptureComplete = postCapture;
        if(mOnCaptureComplete != null) {
            mOnCaptureComplete.run();
            mOnCaptureComplete = null;
        }
    }

    /**
     * If orientation change handler is installed, it will determine whether device is in landscape
     */
    protected void configureRotation() {
        // Device landscape gives the negated app orientation when the app is landscape, or else
        // the negated display rotation. Device portrait gives the display rotation for a landscape
        // app, or else zero. For example, a device in landscape at rotation 90 with a portrait app
        // yields -90 before normalizeDegrees.
        boolean isDeviceLandscape = false;
        boolean isAppLandscape = false;
        if(mOrientationUtils != null) {
            isDeviceLandscape = mOrientationUtils.isLandscape();
            mDeviceRotation = mOrientationUtils.getDisplayRotation();
        }
        if(mAppInfo != null) {
            isAppLandscape = mAppInfo.isLandscape();
        }

        if(isDeviceLandscape) {
            if(mAppInfo != null && isAppLandscape) {
                mSurfaceRotation = -mAppInfo.getOrientation();
            } else {
                mSurfaceRotation = -mDeviceRotation;
            }
        } else {
            if(isAppLandscape) {
                mSurfaceRotation = mDeviceRotation;
            } else {
                mSurfaceRotation = 0;
            }
        }

        mSurfaceRotation = OrientationUtils.normalizeDegrees(mSurfaceRotation);

        // The next frame re-runs configureNativeSize with the new rotation.
        sizeChanged = true;
    }

    public void connectToVM(String serverHost, int serverPort, String sessionToken) {
        connectToVM(serverHost, serverPort, sessionToken, CONNECT_TIMEOUT);
    }
    
    /**
     * The token is stored first because setPlayerOptions puts it into the connection message.
     * Without preset options, defaults are built: rtp, bit rate 1536 and FEC w8n2. A preset
     * options object is changed in place.
     */
    public void connectToVM(final String serverHost, final int serverPort, String sessionToken, int timeout) {
        mSessionToken = sessionToken;
        
        PlayerOptions options = mPlayerOptions;
        if(options == null) {
            options = new PlayerOptions();
            options.setProtocol("rtp");
            options.setBitRate(1536);
            options.setFecType("w8n2");
        }
        // The smaller container side becomes width, so a 1920x1080 surface requests width 1080 and
        // height 1920.
        if(containerHeight > containerWidth) {
            options.setWidth(containerWidth);
            options.setHeight(containerHeight);
        } else {
            options.setWidth(containerHeight);
            options.setHeight(containerWidth);
        }
        setPlayerOptions(options);

        // At most one engine thread runs at a time. mEngineHandler is assigned here, before this
        // call returns, so a second call or a stop sees it.
        if (mState != State.FINISHED && mEngineHandler == null) {
            // The native connect runs on this thread, off the calling thread.
            HandlerThread engineThread = new HandlerThread(TAG);
            engineThread.start();
            mEngineHandler = new Handler(engineThread.getLooper());
            mEngineHandler.post(new Runnable() {
                public void run() {
                    native_player_connect(mNativePointer, serverHost, serverPort, mSessionToken);
                };
            });
            // The start time is recorded only when a thread is created.
            mTimeStarting = System.currentTimeMillis();
        }
        // The timeout is posted on every call, even when no thread was created; the dispatch
        // methods and stop remove it.
        mMainHandler.postDelayed(mTimeoutRunnable, timeout);
    }

    /**
     * Turns a raw touch on the surface into content coordinates. It removes the margins, undoes a
     * positive surface rotation about the centre of a square of side smallSide, and divides by
     * scale. It then clamps to the content size and divides by the content width and height. With
     * scale 0.84375 and marginTop 656, a touch at (540, 960) gives (640, 360) before the final
     * division.
     */
    protected Point createNormalizedPoint(float xRaw, float yRaw) {
        float xInSurface = xRaw - marginLeft;
        float yInSurface = yRaw - marginTop;

        if (mSurfaceRotation > 0) {
            // Inverse the rotation to convert to "native" coordinates
            float inRotation = OrientationUtils.normalizeDegrees(-mSurfaceRotation);
            int smallSide;

            // Translate to center and rotate back to zero-rotation
            if (inRotation < 180f) {
                // Inverse rotations under 180 degrees pivot on half the shorter container side,
                // and others on half the longer side.
                smallSide = Math.min(containerWidth, containerHeight);
            } else {
                smallSide = Math.max(containerWidth, containerHeight);
            }

            int centerX = smallSide / 2;
            int centerY = smallSide / 2;

            float rad = (float) (inRotation * Math.PI / 180);
            float sin = (float) Math.sin(rad);
            float cos = (float) Math.cos(rad);

            float xTranslate = xInSurface - centerX;
            float yTranslate = yInSurface - centerY;

            // Standard 2D rotation by inRotation about the chosen centre.
            float xRotate = xTranslate * cos - yTranslate * sin;
            float yRotate = xTranslate * sin + yTranslate * cos;

            xInSurface = xRotate + centerX;
            yInSurface = yRotate + centerY;
        }

        Point point = new Point();
        point.x = (int) (xInSurface / scale);
        point.y = (int) (yInSurface / scale);

        if (point.x < 0)
            point.x = 0;
        if (point.x > contentWidth)
            point.x = contentWidth;
        if (point.y < 0)
            point.y = 0;
        if (point.y > contentHeight)
            point.y = contentHeight;

        point.x /= contentWidth;
        point.y /= contentHeight;

        return point;
    }

    /**
     * State changes on the calling thread, and listeners run on the main thread. The list is
     * cleared afterwards, so no listener gets any later callback.
     */
    protected void dispatchSessionFailed(final int errorCode, final String message) {
        if (mState == State.FAILED || mState == State.FINISHED) {
            return;
        }

        mState = State.FAILED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : mSessionListeners) {
                    listener.onSessionFailed(errorCode, message);
                }
                mSessionListeners.clear();
            }
        });
    }

    protected void dispatchSessionFailed(ErrorCode errorCode, String message) {
        dispatchSessionFailed(errorCode.ordinal(), message);
    }

    /**
     * If the session never started, mTimeStarted is set to now, so the reported duration is about
     * 0 ms.
     */
    protected void dispatchSessionFinished() {
        if (mState == State.FAILED || mState == State.FINISHED) {
            return;
        }

        if(mTimeStarted == 0) {
            mTimeStarted = System.currentTimeMillis();
        }
        final long duration = System.currentTimeMillis() - mTimeStarted;
        mState = State.FINISHED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : mSessionListeners) {
                    listener.onSessionFinished(duration);
                }
                mSessionListeners.clear();
            }
        });
    }

    /**
     * Only the first call from STOPPED takes effect. Listeners are kept for the later finish or
     * failure callbacks.
     */
    protected void dispatchSessionStarted() {
        if (mState != State.STOPPED) {
            return;
        }

        mTimeStarted = System.currentTimeMillis();
        mState = State.STARTED;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : mSessionListeners) {
                    listener.onSessionStarted(mAppInfo, mCampaignInfo);
                }
            }
        });
    }

    /**
     * Runs only on the move from STARTING to STARTED, so listeners hear of each video start once.
     */
    protected void dispatchVideoStarted() {
        if(mVideoState != VideoState.STARTING) {
            return;
        }

        mVideoState = VideoState.STARTED;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionListener listener : mSessionListeners) {
                    listener.onVideoStarted();
                }
            }
        });
    }

    /**
     * The zero checks stop a handle from being destroyed twice.
     */
    @Override
    public void finalize() {
        if(mNativePointer != 0) {
            native_player_destroy(mNativePointer);
            mNativePointer = 0;
        }
        if(mNativeVideoPointer != 0) {
            native_video_player_destroy(mNativeVideoPointer);
            mNativeVideoPointer = 0;
        }
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public int getDeviceRotation() {
        return mDeviceRotation;
    }

    public int getSurfaceRotation() {
        return mSurfaceRotation;
    }

    public boolean isRunning() {
        return mState == State.STARTED;
    }

    public boolean isVideoPlaying() {
        return mVideoState == VideoState.STARTING || mVideoState == VideoState.STARTED;
    }

    /**
     * Audio data playback callback.
     * @param data Buffer of audio data to be written out to AudioTrack
     * @param size Size of data to be write out to AudioTrack
     */
    public synchronized void onAudioReady(byte[] data, int size) {
        if (mAudioEnabled && mAudioTrack != null && mState != State.FINISHED) {
            try {
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                    mAudioTrack.play();
                }

                mAudioTrack.write(data, 0, size);
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Runs on the GL thread. A playing video is drawn instead of the session, and its first drawn
     * frame reports video start.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (sizeChanged) {
            configureNativeSize();
            sizeChanged = false;
        }

        if(mSurfaceView != null) {
            if(isVideoPlaying()) {
                if(mVideoState == VideoState.STARTING) {
                    dispatchVideoStarted();
                }
                native_video_player_render(mNativeVideoPointer, mNativePointer);
            } else if(isRunning()) {
                native_gl_render(mNativePointer);
            }
        }
    }
    
    /**
     * Render callback.
     */
    public void onRenderReady() {
        if (mState == State.STOPPED && !isVideoPlaying()) {
            dispatchSessionStarted();
            mFrameRendered = true;
        }
        if(mSurfaceView != null) {
            if(isVideoPlaying() && (contentWidth == 0 || contentHeight == 0)) {
                setContentSize(native_video_player_get_width(mNativeVideoPointer), native_video_player_get_height(mNativeVideoPointer));
            }
            mSurfaceView.requestRender();
        }
    }
    
    public void onSessionFailed(int errorCode, String message) {
        dispatchSessionFailed(errorCode, message);
    }

    /**
     * A disconnect from the stream goes through the same teardown as an explicit stop.
     */
    public void onStreamDisconnected() {
        stop();
    }

    /**
     * Any parsable stream info stops local video, even without a size. The content size is set
     * only when both width and height are present. Malformed JSON is only logged and leaves video
     * playing.
     */
    public void onStreamInfoReceived(String json) {
        if(json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                stopVideo();
                if(obj.has("width") && obj.has("height")) {
                    setContentSize(obj.getInt("width"), obj.getInt("height"));
                }

            } catch (JSONException e) {
                Log.e(TAG, "Could not parse JSON: " + json);
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    /**
     * Only records the size; the native resize happens on the next onDrawFrame.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        containerWidth = width;
        containerHeight = height;

        sizeChanged = true;
    }

    public void removeSessionListener(SessionListener listener) {
        mSessionListeners.remove(listener);
    }

    /**
     * The event is queued to the engine thread only while the session is running.
     */
    protected void sendEvent(final CVMEvent event, final boolean reliable) {
        if (isRunning()) {
            mEngineHandler.post(new Runnable() {
                @Override
                public void run() {
                    native_send_event(mNativePointer, event, reliable);
                }
            });
        }
    }
    
    protected void sendJSON(final JSONObject jsonObj) {
        // Read once, as in stop(): a concurrent stop may clear the field.
        final Handler engineHandler = mEngineHandler;
        if (isRunning() && engineHandler != null) {
            engineHandler.post(new Runnable() {
                @Override
                public void run() {
                    native_send_json(mNativePointer, jsonObj.toString());
                }
            });
        }
    }

    /**
     * The app orientation affects the surface rotation, so the rotation is recomputed.
     */
    public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
        mAppInfo = appInfo;
        mCampaignInfo = campaignInfo;

        configureRotation();
    }

    public void setAudioEnabled(boolean enabled) {
        mAudioEnabled = enabled;
    }

    public void setBlurEnabled(boolean enabled) {
        // The call is forwarded only when VoxelSDK.blurEnabled is set.
        if(VoxelSDK.blurEnabled) {
            native_gl_set_blur_enabled(mNativePointer, enabled);
        }
    }

    /**
     * The size is also copied into the current AppInfo, if one is set.
     */
    protected void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;

        if (mAppInfo != null) {
            mAppInfo.setWidth(contentWidth);
            mAppInfo.setHeight(contentHeight);
        }
        sizeChanged = true;
    }
    
    /**
     * Builds the connection message: the options JSON plus action start and session_token. Null
     * options, or a serialization failure, leave a message with just those two keys. Android's
     * JSONObject drops a key put with a null value, so before a token is set no session_token is
     * sent.
     */
    public void setPlayerOptions(PlayerOptions playerOptions) {
        mPlayerOptions = playerOptions;
        
        JSONObject options = null;
        try {
            if(mPlayerOptions != null) {
                options = mPlayerOptions.toJSON();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not serialize playerOptions", e);
        }
        if(options == null) {
            options = new JSONObject();
        }
        
        try {
            options.put("action", "start");
            options.put("session_token", mSessionToken);
        } catch (JSONException e) {
        }
        
        native_player_set_connection_message(mNativePointer, options.toString());
    }

    /**
     * A null view keeps the previous OrientationUtils, and the rotation is recomputed either way.
     */
    public void setView(GLSurfaceView view) {
        mSurfaceView = view;
        if(mSurfaceView != null) {
            Context context = mSurfaceView.getContext();
            mOrientationUtils = new OrientationUtils((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        }

        configureRotation();
    }

    /**
     * Returns true if video was already playing, or if the native start succeeded and the state
     * moved to STARTING.
     */
    public synchronized boolean startVideo(String url) {
        if(isVideoPlaying()) {
            return true;
        }
        if(native_video_player_start(mNativeVideoPointer, url)) {
            mVideoState = VideoState.STARTING;
        }
        
        return isVideoPlaying();
    }

    /**
     * Audio teardown and video stop run later on the main thread. The close message, sent only
     * while running, is queued on the engine handler before the disconnect, so it goes out first.
     * That thread's looper then quits, ending the thread.
     */
    public void stop() {
        Log.i(TAG, "Stopping native player");

        mMainHandler.removeCallbacks(mTimeoutRunnable);

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isVideoPlaying()) {
                    stopVideo();
                }

                synchronized (PlayerEngine.this) {
                    if (mAudioTrack != null) {
                        try {
                            mAudioTrack.stop();
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Error stopping audiotrack", e);
                        }
                        mAudioTrack.release();
                    }
                    // Cleared so that later onAudioReady calls skip writing.
                    mAudioTrack = null;
                }
            }
        });

        // Read once: a stop from the disconnect callback may clear the field at the same moment.
        final Handler engineHandler = mEngineHandler;
        if (engineHandler != null) {
            try {
                sendJSON(new JSONObject().put("action", "close"));
            } catch (JSONException e) {
            }
            engineHandler.post(new Runnable() {
                @Override
                public void run() {
                    native_player_disconnect(mNativePointer);
                    Looper.myLooper().quit();
                }
            });
            mEngineHandler = null;
        }

        // Only suggest connection failed if:
        // 1. No frame was rendered
        // 2. Stop was called at least FRAME_TIMEOUT millis after start was called.
        long timeActive = System.currentTimeMillis() - mTimeStarting;
        // If connectToVM was never called, mTimeStarting is 0 and timeActive is huge. A stop with
        // no frame then always reports NO_FRAME. A stop 5000 ms after connecting without a frame
        // fails, while one at 3000 ms finishes.
        if (!mFrameRendered && timeActive >= FRAME_TIMEOUT) {
            dispatchSessionFailed(ErrorCode.NO_FRAME, "Session ended before receiving a frame");
        } else {
            dispatchSessionFinished();
        }
    }

    /**
     * Synchronized with startVideo; the native stop runs only if video was starting or playing.
     */
    public synchronized void stopVideo() {
        if(mVideoState != VideoState.STOPPED) {
            mVideoState = VideoState.STOPPED;
            native_video_player_stop(mNativeVideoPointer);
        }
    }

    /**
     * Runs on the main thread after the connect timeout, and fails the session unless it has
     * started.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Only initiate timeout if app never started.
            if(mState != State.STARTED) {
                dispatchSessionFailed(ErrorCode.TIMEOUT, "Could not connect after timeout");
            }
        }
    };
}
