/*
 * Shows one image ad full screen and opens the offer's landing page when the image is tapped.
 * onCreate reads the extras into fields and builds the views without attaching them, then installs
 * a one-shot orientation listener. The first tilt reading, or Up on a device with no
 * accelerometer, sets mDegrees and the close-button corner, attaches the views and starts the
 * image request. The image callback reads mDegrees, starts the optional close timer, reports the
 * impression and fades the image in, and then shows the close button. The static listener is
 * shared by every instance and hears about load failures and every destroy.
 */
package com.lanrania.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.lanrania.sdk.android.precache.SSAImageLoader;
import com.lanrania.sdk.data.Config;
import com.lanrania.sdk.data.Interstitial;
import com.lanrania.sdk.data.Offer;
import com.lanrania.sdk.volley.Request;
import com.lanrania.sdk.volley.RequestQueue;
import com.lanrania.sdk.volley.Response;
import com.lanrania.sdk.volley.VolleyError;
import com.lanrania.sdk.volley.VolleyErrorHelper;
import com.lanrania.sdk.volley.toolbox.ImageLoader;
import com.lanrania.sdk.volley.toolbox.ImageLoader.ImageContainer;
import com.lanrania.sdk.volley.toolbox.ImageLoader.ImageListener;
import com.lanrania.sdk.volley.toolbox.JsonObjectRequest;
import com.lanrania.sdk.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * Full-screen interstitial. It reads the offer and config from intent extras and waits for the
 * first accelerometer reading that shows a tilt (without an accelerometer it takes the upright
 * tilt) to choose the image rotation and close-button corner. It then loads
 * the ad image and fades it in. The activity closes on an image click, when the timer expires,
 * from the close button, when the image fails to load, or in onStop.
 */
public class FullScreenAdActivity extends Activity implements SensorEventListener {

    // Ad land page URL
    public final static String LANDING_PAGE_URL         = "landing_page_url";
    /**
     * Keys for intent extras; getBundleParameters reads SERIALIZABLE_LISTENER, PARCEL_OFFER,
     * PARCEL_CONFIG and ORIENTATION.
     */
    public final static String AD_IMAGE_URL             = "ad_image_url";
    public final static String CLOSE_BUTTON_URL         = "close_button_url";
    public final static String SERIALIZABLE_LISTENER    = "serializable_listener";
    public final static String PARCEL_OFFER              = "parcel_offer";
    public final static String PARCEL_CONFIG             = "parcel_config";
    public final static String CLOSING_TIME              = "closing_time";
    public final static String ORIENTATION = "orientation";

    private static final String LANDSCAPE = "landscape";

    private final String TAG = "FullScreenAdActivity";
    private String mAdImageUrl = "";
    private String mCloseButtonUrl = "";
    private String mLandingPageUrl = "";
    private String mImpressionUrl = "";
    /**
     * Set from the config's isShowX. It decides whether the close button becomes clickable and
     * gets its image after the fade-in.
     */
    private boolean mShowClosingButton = false;
    /**
     * True when the config orientation equals "landscape" in any letter case. It is combined with
     * the requested screen orientation to swap the ad size and to choose the rotation.
     */
    private boolean isLandscape = false;
    private boolean isPreCache = false;
    private boolean isImageClicked = false;

    /**
     * Interstitial size in dp from the offer; initViews multiplies it by mDensity to get pixels.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Close button size in dp from the config; half the width is also used as the ad image's
     * padding.
     */
    private int mCloseButtonWidth;
    private int mCloseButtonHeight;

    /**
     * The decoded response, its same-size scaled copy and the rotated copy made when mDegrees is
     * nonzero; onDestroy recycles whichever are still held.
     */
    private Bitmap responseBM;
    private Bitmap rotatedBitmap;
    private Bitmap scaledBitmap;


    private RelativeLayout  mRelativeLayout;
    private RelativeLayout  mImageRelativeLayout;
    private ImageView       mCloseButton;
    private ImageView       mAdImageView;

    private Activity        mActivity;
    private long            mClosingTime;
    private float           mDensity;
    private int             mDeviceWidth;
    private int             mDeviceHeight;
    /**
     * Static, so the value set last, from the extras or from the setter, is what every instance
     * calls.
     */
    private static OnInterstitialActionListener sListener;
    private Config          mConfig;
    private Offer           mOffer;
    private int buttonWidthPx;
    private int buttonHeightPx;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private OnOrientationSetListener mOrientationListener;
    /**
     * Marker of the last reported tilt, stored as ExifInterface constants. It starts at 0
     * (ORIENTATION_UNDEFINED) and keeps the listener installed until the first tilt is seen.
     */
    private int mOrientation;
    /**
     * Rotation applied to the ad bitmap. AdOrientation writes it before it starts the image
     * request, so the image callback always reads the chosen value.
     */
    private int mDegrees = 0;



    /**
     * Device tilts reported by onSensorChanged, or Up when there is no accelerometer.
     */
    public enum Orientation {
        Up,
        UpSideDown,
        Left,
        Right,
    }

    public FullScreenAdActivity() {
    }

    /**
     * Created only when the image response arrives and mClosingTime is positive; onDestroy cancels
     * it if present.
     */
    private AdCountDownTimer mAdCountDownTimer;

    /**
     * Ends the activity when the time runs out; ticks are ignored. With mClosingTime 5000 the ad
     * closes 5 s after the image response.
     */
    private class AdCountDownTimer extends CountDownTimer {
        public AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            Logger.i(TAG, "Time's Up -> closing Interstitial Ad");
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    private class AdImageClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The flag makes repeated taps, made before the activity is gone, open the landing
            // page only once.
            if(!isImageClicked) {
                isImageClicked = true;
                Logger.i(TAG, "onClick");

                Uri adURI = Uri.parse(mLandingPageUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, adURI);
                startActivity(intent);

                finish();
            }
        }
    }

    private class CloseButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // A disabled view gets no clicks, so this runs only after onAnimationEnd enables the
            // button, which needs mShowClosingButton.
            finish();
        }
    }

    /**
     * Assigned in AdOrientation before the ad request; onAnimationEnd reuses it for the
     * close-button image, and the fade only starts after that request has answered.
     */
    private ImageLoader imageLoader;

    /**
     * Puts the downloaded bitmap into the close button. On error the button keeps no image but
     * stays enabled.
     */
    private class CloseImageLoaderListener implements ImageListener {

        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
            mCloseButton.setImageBitmap(imageContainer.getBitmap());
        }

    }

    private class AdImageLoaderListener implements ImageListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // On failure the listener gets the message and the activity ends, so no timer,
            // impression or fade follows.
            if(sListener != null) {
                sListener.onInterstitialFailed(VolleyErrorHelper.getMessage(volleyError));
            }
            finish();
        }

        @Override
        public void onResponse(ImageContainer imageContainer, boolean isImmediate) {
            // The countdown starts from the image response, not from onCreate; zero or a negative
            // time means no automatic close.
            if(mClosingTime > 0){
                // Create timer that closes the ad when done
                mAdCountDownTimer = new AdCountDownTimer(mClosingTime, 1000);

                // start timer
                mAdCountDownTimer.start();
            }

            if(imageContainer.getBitmap() != null) {
                try {
                    responseBM = imageContainer.getBitmap();
                    // Same width and height as the response, with filtering; this copy is shown
                    // when no rotation is needed.
                    scaledBitmap = Bitmap.createScaledBitmap(responseBM, responseBM.getWidth(), responseBM.getHeight(), true);
                    // A 90 or -90 rotation swaps the bitmap's sides, so a 320x480 image becomes
                    // 480x320.
                    if(mDegrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(mDegrees);
                        rotatedBitmap = Bitmap.createBitmap(responseBM, 0, 0, responseBM.getWidth(), responseBM.getHeight(), matrix, true);

                        // Recycles the scaled copy only when it is a different object from the
                        // rotated one, so the bitmap being shown is never freed.
                        if(scaledBitmap != null && scaledBitmap != rotatedBitmap) {
                            scaledBitmap.recycle();
                            scaledBitmap = null;
                        }

                        mAdImageView.setImageBitmap(rotatedBitmap);
                    } else {
                        mAdImageView.setImageBitmap(scaledBitmap);
                    }

                    // Reached only when the bitmap was set without an exception; an exception
                    // skips both the display and the impression, but the fade below still runs.
                    reportImpression(mImpressionUrl);
                } catch (Exception e) {
                }
            }

            // Fades the image view from transparent to opaque over 1000 ms, even when no bitmap
            // was set.
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000);
            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAdImageView.setVisibility(View.VISIBLE);
                    // The close button becomes visible in every case, but it is enabled and gets
                    // its image only when mShowClosingButton is set.
                    mCloseButton.setVisibility(View.VISIBLE);
                    if(mShowClosingButton) {
                        mCloseButton.setEnabled(true);
                        imageLoader.get(mCloseButtonUrl, new CloseImageLoaderListener());
                    }
                }
            });
            mAdImageView.startAnimation(anim);
        }
    }

    /**
     * Every extra is optional. A missing key leaves the field defaults, for example empty URLs,
     * zero sizes and no timer.
     */
    private void getBundleParameters(Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras != null) {

            // Setting up callback listener
            if(extras.containsKey(FullScreenAdActivity.SERIALIZABLE_LISTENER)) {
                // Overwrites the static listener, so this also changes what any other instance
                // calls.
                sListener = (OnInterstitialActionListener) extras.getSerializable(FullScreenAdActivity.SERIALIZABLE_LISTENER);
            }

            if(extras.containsKey(FullScreenAdActivity.PARCEL_OFFER)) {
                mOffer = extras.getParcelable(FullScreenAdActivity.PARCEL_OFFER);

                mLandingPageUrl = mOffer.getClickUrl();

                // interstitial param
                Interstitial interstitial = mOffer.getInterstitial();
                mAdImageUrl = interstitial.getUrl();
                mImpressionUrl = interstitial.getCountImpression();
                mWidth = interstitial.getWidth();
                mHeight = interstitial.getHeight();
            }

            if(extras.containsKey(FullScreenAdActivity.PARCEL_CONFIG)) {
                mConfig = extras.getParcelable(FullScreenAdActivity.PARCEL_CONFIG);

                // mClosingTime of 0 or less turns off the automatic close (see the check in the
                // image callback).
                mClosingTime = mConfig.getTimerMilliseconds();
                mShowClosingButton = mConfig.isShowX();
                mCloseButtonUrl = mConfig.getCloseButtonUrl();
                // equalsIgnoreCase returns false for null, so a config with no orientation leaves
                // isLandscape false.
                if(LANDSCAPE.equalsIgnoreCase(mConfig.getOrientation())) {
                    isLandscape = true;
                }

                isPreCache = mConfig.isPreCache();

                mCloseButtonUrl = mConfig.getCloseButtonUrl();
                mCloseButtonWidth = mConfig.getCloseButtonWidth();
                mCloseButtonHeight = mConfig.getCloseButtonHeight();
            }

            if(extras.containsKey(FullScreenAdActivity.ORIENTATION)) {
                // Any value other than ORIENTATION_PORTRAIT, including ORIENTATION_UNDEFINED,
                // locks the screen to landscape.
                int screenOrientation = (Integer) extras.get(FullScreenAdActivity.ORIENTATION);
                if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }

        }
    }

    /**
     * Builds the layouts and views but attaches only the outer layout; AdOrientation adds the
     * image layout, image and close button later.
     */
    private void initViews() {
        // Integer division halves the width first: 31 dp gives 15 dp, which is 30 px of padding at
        // density 2.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCloseButtonWidth/2, getResources().getDisplayMetrics());

        mRelativeLayout = new RelativeLayout(this);
        mRelativeLayout.setBackgroundColor(Color.parseColor("#AA000000"));
        LayoutParams contentLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mRelativeLayout.setLayoutParams(contentLayout);

        mImageRelativeLayout = new RelativeLayout(this);
        LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageRelativeLayout.setLayoutParams(layout);
        mImageRelativeLayout.setVisibility(View.VISIBLE);

        mAdImageView = new ImageView(this);
        // A fixed id lets the close button's ALIGN_* rules refer to the image.
        mAdImageView.setId(1);
        mAdImageView.setOnClickListener(new AdImageClickListener());
        // FIT_XY stretches the bitmap to the exact pixel size computed below.
        mAdImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        float tempwidth = mWidth*mDensity;
        float tempheight = mHeight*mDensity;
        // Swaps the sides when the config orientation and the requested screen orientation
        // disagree. For 320x480 dp at density 2, a landscape config on a portrait-locked screen
        // gives 960x640 px instead of 640x960.
        if(isLandscape && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || !isLandscape && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            float temp = tempwidth;
            tempwidth = tempheight;
            tempheight = temp;
        }

        layout = new LayoutParams((int)tempwidth, (int)tempheight);
        // Equal padding on all sides keeps the stretched image inset from the view's edges.
        mAdImageView.setPadding(px, px, px, px);
        mAdImageView.setLayoutParams(layout);

        mCloseButton = new ImageView(this);
        mCloseButton.setVisibility(View.INVISIBLE);
        // Kept hidden and disabled until the fade-in ends.
        mCloseButton.setEnabled(false);
        mCloseButton.setOnClickListener(new CloseButtonClickListener());

        // Only the outer layout is shown here; its children are added once the orientation is
        // known.
        setContentView(mRelativeLayout, contentLayout);
    }

    /**
     * Picks mDegrees and the close-button corner from isLandscape, the tilt and the requested
     * orientation. For example, a landscape config, a Left tilt and a portrait lock give 90
     * degrees with the button at the image's bottom-right. It then attaches the views and starts
     * the image load.
     */
    private class AdOrientation implements OnOrientationSetListener {

        @Override
        public void onOrientationSet(Orientation orientation, SensorEvent event) {
            // Each branch adds two rules that pin the button to one corner of the image; ALIGN_TOP
            // with ALIGN_RIGHT is the top-right corner.
            LayoutParams layout = new LayoutParams(buttonWidthPx, buttonHeightPx);
            if(isLandscape) {
                if(orientation == Orientation.Left) {
                    if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = 90;
                        layout.addRule(RelativeLayout.ALIGN_BOTTOM, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_RIGHT, mAdImageView.getId());
                    } else {
                        mDegrees = 0;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_RIGHT, mAdImageView.getId());
                    }
                } else if(orientation == Orientation.Right) {
                    if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = -90;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_LEFT, mAdImageView.getId());
                    } else {
                        mDegrees = 180;
                        layout.addRule(RelativeLayout.ALIGN_BOTTOM, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_LEFT, mAdImageView.getId());
                    }
                } else if(orientation == Orientation.UpSideDown) {
                    if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = -90;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_LEFT, mAdImageView.getId());
                    } else {
                        mDegrees = 0;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_RIGHT, mAdImageView.getId());
                    }
                } else { // Up
                    if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = -90;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_LEFT, mAdImageView.getId());
                    } else {
                        mDegrees = 270;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_LEFT, mAdImageView.getId());
                    }
                }
            } else {
                if(orientation == Orientation.Left) {
                    if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = 0;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_RIGHT, mAdImageView.getId());
                    } else {
                        mDegrees = -90;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_LEFT, mAdImageView.getId());
                    }
                } else if(orientation == Orientation.Right) {
                    if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = 0;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_RIGHT, mAdImageView.getId());
                    } else {
                        mDegrees = -90;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_LEFT, mAdImageView.getId());
                    }
                } else if(orientation == Orientation.UpSideDown) {
                    if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = 0;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_RIGHT, mAdImageView.getId());
                    } else {
                        mDegrees = -90;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_LEFT, mAdImageView.getId());
                    }
                } else { // Up
                    if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        mDegrees = -90;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_LEFT, mAdImageView.getId());
                    } else {
                        mDegrees = 270;
                        layout.addRule(RelativeLayout.ALIGN_TOP, mAdImageView.getId());
                        layout.addRule(RelativeLayout.ALIGN_LEFT, mAdImageView.getId());
                    }
                }
            }
            mCloseButton.setLayoutParams(layout);

            // This must run only once, because adding a view that already has a parent throws; the
            // callers clear the listener after the first call.
            mRelativeLayout.addView(mImageRelativeLayout);
            mImageRelativeLayout.addView(mAdImageView);
            mImageRelativeLayout.addView(mCloseButton);

            imageLoader = SSAImageLoader.getImageLoader(mActivity);
            // The request starts only after mDegrees is set, so the response callback rotates by
            // the chosen angle.
            imageLoader.get(mAdImageUrl, new AdImageLoaderListener());
        }

    }

    /**
     * Sends a GET to the impression URL and ignores both success and error. A null or empty URL
     * sends nothing, and each call makes its own request queue.
     */
    private void reportImpression(String impressionUrl) {
        // counting impression
        if(!TextUtils.isEmpty(impressionUrl)){

            // Instantiate the RequestQueue.
            RequestQueue queue = Volley.newRequestQueue(this, null, false);

            JsonObjectRequest impressionRequest = new JsonObjectRequest(Request.Method.GET, impressionUrl, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

            queue.add(impressionRequest);
        }
    }

    /**
     * Sets the static listener that every instance calls.
     */
    public static void setOnInterstitialActionListener(OnInterstitialActionListener listener) {
        sListener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which initViews calls, or the window feature cannot be
        // applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mActivity = this;
        // Get density of screen
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The density converts the interstitial's dp size to pixels in initViews.
        mDensity = metrics.density;
        mDeviceWidth =  metrics.widthPixels;
        mDeviceHeight = metrics.heightPixels;

        // Get intent parameters
        getBundleParameters(getIntent());

        // Runs after getBundleParameters, which sets the dp sizes; 30 dp at density 2 gives 60 px,
        // and the cast drops any fraction.
        buttonWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCloseButtonWidth, getResources().getDisplayMetrics());
        buttonHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCloseButtonHeight, getResources().getDisplayMetrics());

        // Init views for UI
        initViews();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without an accelerometer, which the fallback below handles.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Must be set before the fallback call, which goes through this field.
        setOnOrientationSetListener(new AdOrientation());
        // Without an accelerometer no reading arrives, so the ad is laid out for an upright device.
        if (mSensor == null) {
            mOrientationListener.onOrientationSet(Orientation.Up, null);
            // Cleared so that no later call can lay the views out again.
            mOrientationListener = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the two image URLs from the loader cache and cancels pending loads, so no
        // callback touches the views after this point.
        SSAImageLoader.removeCacheKey(mAdImageUrl);
        SSAImageLoader.removeCacheKey(mCloseButtonUrl);
        // Cancel any pending requests
        SSAImageLoader.cancelAll();
        Volley.newRequestQueue(this,false).cancelAll(this);

        if (mAdCountDownTimer != null){
            // Cancelling keeps onFinish from calling finish on an activity that is already
            // destroyed.
            mAdCountDownTimer.cancel();
        }
        if(sListener != null) {
            // Runs on every destroy, so a failed load reports onInterstitialFailed first and
            // onInterstitialEnd afterward.
            sListener.onInterstitialEnd();
        }
        if(rotatedBitmap != null) {
            rotatedBitmap.recycle();
            rotatedBitmap = null;
        }
        if(scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
        if(responseBM != null) {
            responseBM.recycle();
            responseBM = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensor readings are taken only while the activity is resumed; onResume registers them
        // again.
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Readings are in m/s². With x inside ±4, the sign of y gives Up or UpSideDown.
            // Otherwise, with y inside ±4, the sign of x gives Left or Right. For
            // (0.3, 9.8, 0.5) y is positive, so Up is reported. If both axes are outside
            // ±4, for example (6, 6), nothing is reported.
            if (event.values[0] < 4 && event.values[0] > -4) {
                // The mOrientation check keeps the same tilt from being reported twice in a row.
                if (event.values[1] > 0 && mOrientation != ExifInterface.ORIENTATION_ROTATE_90) {
                    mOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                    Logger.i(TAG, "UP");
                    if(mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.Up, event);
                    }
                } else if (event.values[1] < 0 && mOrientation != ExifInterface.ORIENTATION_ROTATE_180) {
                    mOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                    Logger.i(TAG, "UP SIDE DOWN - UN-CLOCKWISE");
                    if(mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.UpSideDown, event);
                    }
                }
            } else if (event.values[1] < 4 && event.values[1] > -4) {
                if (event.values[0] > 0 && mOrientation != ExifInterface.ORIENTATION_NORMAL) {
                    mOrientation = ExifInterface.ORIENTATION_NORMAL;
                    Logger.i(TAG, "LEFT");
                    if(mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.Left, event);
                    }
                } else if (event.values[0] < 0 && mOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
                    mOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                    Logger.i(TAG, "RIGHT");
                    if(mOrientationListener != null) {
                        mOrientationListener.onOrientationSet(Orientation.Right, event);
                    }
                }
            }

        }
        // The orientation listener is only used once, after a reading reported a tilt
        if (mOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
            mOrientationListener = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen, for example to the landing page, ends the ad instead of keeping it
        // for a later return.
        finish();
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Only forwards; onCreate calls it with the platform fade-in and fade-out animations.
        super.overridePendingTransition(enterAnim, exitAnim);
    }

    public void setOnOrientationSetListener(OnOrientationSetListener listener) {
        // The listener is used for one layout pass; onSensorChanged clears it after the first
        // reported tilt.
        mOrientationListener = listener;
    }

    /**
     * Called with the chosen tilt and the sensor event that produced it, or with null from the
     * no-accelerometer fallback.
     */
    public interface OnOrientationSetListener {
        void onOrientationSet(Orientation orientation, SensorEvent event);
    }

    /**
     * Listener for the interstitial ad's lifecycle events.
     */
    public interface OnInterstitialActionListener {
        /**
         * Called when the interstitial ad activity is destroyed.
         */
        void onInterstitialEnd();

        /**
         * Called when the interstitial ad image fails to load
         *
         * @param error an error string describing the failure reason
         */
        void onInterstitialFailed(String error);
    }
}
