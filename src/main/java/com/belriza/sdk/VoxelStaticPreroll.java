/*
 * Shows a campaign's static image creative as a dialog and hands off to a session dialog when the
 * image is tapped. The constructor builds everything: it picks the creative for the current
 * orientation, places the image in a container inset by half the close button, and starts fetches
 * for the image and the close-button art. Once the bitmap exists, adjustViewSize fits the window
 * to its aspect ratio within a share of the visible frame. show reveals the close button after the
 * campaign's delay and notifies the listener, and click, close and back each report an
 * interstitial event through VoxelSDK.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class VoxelStaticPreroll extends Dialog {
    static final String TAG = VoxelStaticPreroll.class.getSimpleName();

    /**
     * Side of the square close button; the media is inset by half of this on every side.
     */
    private static final int BUTTON_SIZE_DP = 30;

    private CampaignInfo mCampaignInfo;

    private DisplayMetrics mMetrics;
    private BitmapDrawable mDrawable;
    private RelativeLayout mDialogView;
    private Button mCloseButton;
    private Button mButton;
    private boolean mLandscape;
    private VoxelAppDialog.AdListener mAdListener;
    /**
     * Set in show and used as the start of time_to_action in reported events.
     */
    private long mDisplayTime;

    /**
     * Posted from show after the campaign's close delay; dismiss removes it so a pending post does
     * nothing once the dialog is gone.
     */
    private Runnable mEnableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            mCloseButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The whole view tree is built here. A FileNotFoundException from setupViews propagates so
     * VoxelSDK can report the display as failed.
     */
    public VoxelStaticPreroll(Context context, CampaignInfo campaignInfo) throws FileNotFoundException {
        super(context);
        mCampaignInfo = campaignInfo;
        setupViews();
    }

    /**
     * Example: a landscape frame of 1280x720 at density 2 gives buttonSize 60, containerWidth
     * (int)(1216.0) - 60 = 1156 and containerHeight (int)(590.4) - 60 = 530. A 1024x768 image has
     * ratio 1.333, which is below 2.18, so the height binds: 530 x 706. The window becomes 766 x
     * 590.
     */
    private void adjustViewSize() {
        if (mDrawable == null || mDrawable.getBitmap() == null) return;

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        float widthMult = mLandscape ? 0.95f : 0.82f;
        float heightMult = mLandscape ? 0.82f : 0.95f;

        // The media sits inset by half a button on each side (see setupViews), so the image is
        // fitted into the container less that inset and the window adds it back.
        int buttonSize = dpToPixels(BUTTON_SIZE_DP);
        int containerWidth = (int) (frame.width() * widthMult) - buttonSize;
        int containerHeight = (int) (frame.height() * heightMult) - buttonSize;

        int mediaWidth = mDrawable.getBitmap().getWidth();
        int mediaHeight = mDrawable.getBitmap().getHeight();

        // Comparing aspect ratios picks the binding side: an image narrower than the container
        // fills its height, and a wider or equal one fills its width.
        float mediaRatio = mediaWidth * 1.0f / mediaHeight;
        float containerRatio = containerWidth * 1.0f / containerHeight;

        int finalWidth, finalHeight;
        if (mediaRatio < containerRatio) {
            // Constrain by height
            finalHeight = containerHeight;
            finalWidth = (int) (finalHeight * mediaRatio);
        } else {
            // Constrain by width
            finalWidth = containerWidth;
            finalHeight = (int) (finalWidth / mediaRatio);
        }
        ViewGroup.LayoutParams layout;

        layout = mDialogView.getLayoutParams();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window and the dialog view get the same size, so the inset media wraps the scaled
        // image exactly.
        params.width = finalWidth + buttonSize;
        layout.width = finalWidth + buttonSize;

        params.height = finalHeight + buttonSize;
        layout.height = finalHeight + buttonSize;
        getWindow().setAttributes(params);
        mDialogView.setLayoutParams(layout);
    }

    /**
     * The preroll is dismissed on every path. When no session dialog can be made, the failure is
     * reported. With a zero duration the session is finished at once without ever being shown, so
     * the listener is set first to receive that result.
     */
    private void onInterstitialClicked() {
        reportInterstitialEvent("click");
        VoxelAppDialog dialog = VoxelSDK.createSessionDialog(getActivity(), mCampaignInfo.getCampaignId());
        if (dialog == null) {
            // No session can be started right now, e.g. when offline
            dismiss();
            if (mAdListener != null) {
                mAdListener.onDisplayFailed(mCampaignInfo);
            }
            return;
        }
        dismiss();
        if (mCampaignInfo.getDuration() == 0) {
            dialog.setAdListener(mAdListener);
            ((VoxelAppDialogImpl) dialog).onSessionFinished(0);
        } else {
            // The preroll has reported the ad displayed already: the session dialog takes the
            // listener once shown, so the display is not reported twice.
            dialog.show();
            dialog.setAdListener(mAdListener);
        }
    }

    /**
     * requestFeature must run before setContentView at the end of this method, because Android
     * rejects feature requests once content has been added.
     */
    private void setupViews() throws FileNotFoundException {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Orientation comes from the shape of the visible frame, and a campaign without a creative
        // for that orientation falls back to its first creative.
        mLandscape = frame.width() > frame.height();
        Config.Orientation orientation = mLandscape ? Config.Orientation.LANDSCAPE : Config.Orientation.PORTRAIT;
        CampaignInfo.Creative creative = mCampaignInfo.getCreativeByOrientation(orientation);
        if (creative == null) {
            creative = mCampaignInfo.getCreatives().get(0);
        }

        int buttonSize = dpToPixels(BUTTON_SIZE_DP);
        mDialogView = new RelativeLayout(getContext());

        FrameLayout mediaContainer = new FrameLayout(getContext());
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The half-button margins let the full-size close button, anchored at the top right, sit
        // half over the image's corner.
        layout.topMargin = buttonSize / 2;
        layout.rightMargin = buttonSize / 2;
        layout.leftMargin = buttonSize / 2;
        layout.bottomMargin = buttonSize / 2;
        mediaContainer.setLayoutParams(layout);
        mediaContainer.setBackgroundColor(Color.TRANSPARENT);
        mDialogView.addView(mediaContainer);

        // The button fills the media container and carries the image as its background, so a tap
        // anywhere on the image counts as a click.
        mButton = new Button(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mButton.setLayoutParams(params);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInterstitialClicked();
            }
        });
        mediaContainer.addView(mButton);

        // adjustViewSize does nothing until mDrawable exists, so it is called both here and at the
        // end of setupViews; whichever call runs after the bitmap is loaded does the sizing.
        VoxelSDK.getAssetManager().fetchCampaignCreative(creative, new AssetManager.SimpleFetchListener() {
            @Override
            public void onFetchComplete(boolean success, AssetManager.FetchItem fetchItem) {
                if (success) {
                    mDrawable = new BitmapDrawable(getContext().getResources(), fetchItem.getPath().getAbsolutePath());
                    mButton.setBackgroundDrawable(mDrawable);
                    adjustViewSize();
                }
            }
        });

        mCloseButton = new Button(getContext());
        layout = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mCloseButton.setLayoutParams(layout);
        // Stays hidden until show runs mEnableCloseRunnable.
        mCloseButton.setVisibility(View.INVISIBLE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportInterstitialEvent("close");
                dismiss();
                if (mAdListener != null) {
                    mAdListener.onAdClosed(mCampaignInfo);
                }
            }
        });

        // If this fetch fails, the close button keeps the default Button background.
        VoxelSDK.getAssetManager().fetchStaticAsset(StaticAsset.INTERSTITIAL_CLOSE_BUTTON, new AssetManager.SimpleFetchListener() {
            @Override
            public void onFetchComplete(boolean success, AssetManager.FetchItem fetchItem) {
                if (success) {
                    BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), fetchItem.getPath().getAbsolutePath());
                    mCloseButton.setBackgroundDrawable(drawable);
                }
            }
        });

        mDialogView.addView(mCloseButton);

        setContentView(mDialogView);
        adjustViewSize();
    }

    @Override
    public void dismiss() {
        // Dialog.cancel from a back press also ends up here, so a pending close-button reveal is
        // dropped on every exit.
        super.dismiss();
        mCloseButton.removeCallbacks(mEnableCloseRunnable);
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 30 dp gives 45 + 0.5 = 45.5, which truncates to
     * 45. The metrics are cached on first use.
     */
    protected int dpToPixels(float dp) {
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }
        return (int)(mMetrics.density * dp + 0.5f);
    }

    /**
     * Unwraps only one ContextWrapper level; deeper wrapping or a non-activity context gives null.
     */
    protected Activity getActivity() {
        Context context = getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            if (wrapper.getBaseContext() instanceof Activity) {
                return (Activity) wrapper.getBaseContext();
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // The base call cancels and dismisses the dialog; the close event and onAdClosed then
        // follow, as they do for the close button.
        super.onBackPressed();
        reportInterstitialEvent("close");
        if (mAdListener != null) {
            mAdListener.onAdClosed(mCampaignInfo);
        }
    }

    /**
     * time_to_action is in milliseconds since show. Orientation is read at report time, so it can
     * differ from the orientation the creative was chosen for.
     */
    protected void reportInterstitialEvent(String userAction) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user_action", userAction);
        params.put("orientation", DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext()).toString().toLowerCase(Locale.ENGLISH));
        params.put("type", "static");
        params.put("time_to_action", System.currentTimeMillis() - mDisplayTime);
        VoxelSDK.reportEvent("interstitial", mCampaignInfo, params);
    }

    public void setAdListener(VoxelAppDialog.AdListener listener) {
        mAdListener = listener;
    }

    /**
     * The listener must be set before show to receive onAdDisplayed. A delay of 0 shows the close
     * button immediately, and a positive delay in seconds is posted in milliseconds (3 gives
     * 3000). A negative delay leaves the button hidden, so the user can only tap the image or
     * press back.
     */
    @Override
    public void show() {
        super.show();
        int delaySeconds = mCampaignInfo.getPrerollCloseDelay();
        if (delaySeconds == 0) {
            mEnableCloseRunnable.run();
        }
        else if (delaySeconds > 0) {
            mCloseButton.postDelayed(mEnableCloseRunnable, delaySeconds * 1000);
        }
        mDisplayTime = System.currentTimeMillis();
        if (mAdListener != null) {
            mAdListener.onAdDisplayed(mCampaignInfo);
        }
    }
}
