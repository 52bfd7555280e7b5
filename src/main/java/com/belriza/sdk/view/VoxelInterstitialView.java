/*
 * Lays out a content view (VoxelAppView) and a control bar with a progress label, a download
 * button and a close button inside a window, and moves them between a centered dialog state and a
 * full-screen state. The constructor sizes the window to its visible frame. computeViewSizes then
 * fills a shared ViewSize record in pixels, and adjustViewSizes copies it into layout params;
 * setContentInfo, setClosePosition and setUIRotation each change one input and rerun both.
 * setInterstitialMode and setFullScreenMode place the content view with absolute x/y and slide the
 * bar. A mode call made before the first layout pass is stored and replayed by a one-shot layout
 * listener.
 */
package com.belriza.sdk.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.AssetManager;
import com.belriza.sdk.StaticAsset;
import com.belriza.sdk.VoxelAppView;
import com.belriza.sdk.VoxelSDK;
import com.belriza.util.SimpleAnimatorListener;
import com.belriza.util.UIHelper;

/**
 * Relies on ViewPropertyAnimator, setX/setY and layout-change listeners, which the platform
 * provides from API 12. The view is built for one specific Window, so it takes that window in its
 * constructor rather than the usual view constructors.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
@SuppressLint("ViewConstructor")
public class VoxelInterstitialView extends RelativeLayout {
    protected static final String TAG = VoxelInterstitialView.class.getSimpleName();
    /**
     * True when the visible window frame is wider than tall; set once in configureWindow and used
     * to orient the fitted dialog.
     */
    protected boolean mDeviceLandscape;
    /**
     * Orientation of the content, set by setContentInfo; it starts false, so a new view assumes
     * portrait content until told otherwise.
     */
    protected boolean mAppLandscape;

    /**
     * When false on a phone, the status bar height is taken off the window height in
     * configureWindow.
     */
    private boolean mIsParentFullScreen;
    /**
     * Null means no controls: computeViewSizes zeroes the button height and margin, and
     * adjustViewSizes hides the bar.
     */
    private CampaignInfo.ClosePosition mClosePosition;
    /**
     * Ratio of the content's short side to its long side, e.g. 0.5625 for 9:16; zero or less skips
     * aspect fitting in computeViewSizes.
     */
    private double mContentAspect;
    /**
     * Set by setFullScreenMode and cleared by setInterstitialMode; a second full-screen call
     * returns early while it is true.
     */
    private boolean mIsFullScreenMode;
    /**
     * Rotation in degrees given to setUIRotation; setFullScreenMode handles 0, 90, 180 and 270,
     * and any other value leaves the content view's current x/y in place.
     */
    private int mUIRotation;
    /**
     * Milliseconds for mode transitions; slideOut uses its own 350 ms.
     */
    public static final int ANIMATION_DURATION = 500;

    /**
     * All measurements are pixels. configureWindow fills the window fields, and computeViewSizes
     * derives the rest from them.
     */
    private class ViewSize {
        int windowWidth;
        int windowHeight;
        int containerLeft;
        int containerTop;
        int containerWidth;
        int containerHeight;
        int dialogWidth;
        int dialogHeight;
        /**
         * Gap between the container edge and the controls; once a content aspect is set, it is
         * recomputed to center the dialog plus controls.
         */
        int topMargin;

        /**
         * Always controlMargin plus buttonHeight, so it is zero when no close position is set.
         */
        int controlHeight;
        int buttonHeight;
        int controlMargin;
        int finishIconSize;
        int buttonMinWidth;
    }

    private ViewSize mViewSize;

    private boolean mIsTablet;
    private VoxelAppView mVoxelView;
    private RelativeLayout mContainer;
    private RelativeLayout mBottomBar;
    private TextView mProgressText;
    private Button mButtonDownload;
    private Button mButtonFinish;

    private FrameLayout mButtonFinishGroup;
    private ImageView mFinishIcon;

    private Window mWindow;
    /**
     * Its density drives dpToPixels, so it must be filled (in configureWindow) before any size is
     * computed.
     */
    private DisplayMetrics mMetrics;
    private OverlayView mOverlayView;

    /**
     * The order matters: configureWindow gives the window size, density and tablet flag;
     * computeViewSizes needs them; createSubviews needs the sizes. Field initializers run before
     * this body, so the listener being registered already exists. At this point mClosePosition is
     * null and mAppLandscape is false, so the first sizes have no control height.
     */
    public VoxelInterstitialView(Context context, Window window, boolean isParentFullScreen) {
        super(context);

        mWindow = window;
        mViewSize = new ViewSize();
        mIsParentFullScreen = isParentFullScreen;

        addOnLayoutChangeListener(mFirstLayoutListener);
        configureWindow();
        computeViewSizes();
        createSubviews();
    }

    /**
     * One-shot: it unregisters itself and nulls its own field, which is how the mode methods learn
     * that layout has happened. It then replays whichever mode call was deferred before layout.
     */
    private View.OnLayoutChangeListener mFirstLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            VoxelInterstitialView.this.removeOnLayoutChangeListener(mFirstLayoutListener);
            synchronized (this) {
                mFirstLayoutListener = null;
                if (mFirstLayoutRunnable != null) {
                    mFirstLayoutRunnable.run();
                }
            }
        }
    };

    /**
     * Holds only the latest deferred mode call; an earlier one made before layout is replaced and
     * never runs.
     */
    private Runnable mFirstLayoutRunnable;

    /**
     * Sizes the window to the visible display frame and centers it with a transparent background.
     * For example, a 1080x1920 frame on a phone, with a non-full-screen parent and a 63 px status
     * bar, gives a 1080x1857 window, which is portrait.
     */
    protected void configureWindow() {
    	Rect r = new Rect();
    	mWindow.getDecorView().getWindowVisibleDisplayFrame(r);

        mWindow.setWindowAnimations(android.R.style.Animation);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Display disp = mWindow.getWindowManager().getDefaultDisplay();
        mMetrics = new DisplayMetrics();
        disp.getMetrics(mMetrics);

        mIsTablet = DeviceInfo.getCurrentDevice(getContext()).getFormFactor() == DeviceInfo.FormFactor.TABLET;

        mViewSize.windowWidth = r.width();
        mViewSize.windowHeight = r.height();   	
        // Tablets and full-screen parents keep the frame height as is.
        if (!mIsParentFullScreen && !mIsTablet) {
        	mViewSize.windowHeight -= getStatusBarHeight();
        }

        mDeviceLandscape = mViewSize.windowWidth > mViewSize.windowHeight;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // Copying the current attributes first keeps every other window setting and overrides only
        // the size.
        lp.copyFrom(mWindow.getAttributes());
        lp.width = mViewSize.windowWidth;
        lp.height = mViewSize.windowHeight;
        mWindow.setAttributes(lp);

        mWindow.setGravity(Gravity.CENTER);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Lets children draw outside this view's bounds, which matters while the content view sits
        // above the top edge and while the rotated container overhangs the window.
        setClipChildren(false);
    }

    /**
     * Builds the view tree at the sizes already computed. The content view stays invisible until a
     * mode call positions it, and the bar stays invisible until full-screen mode shows it. The
     * container is added after the content view, so the bar draws on top of it.
     */
    protected void createSubviews() {
        mVoxelView = new VoxelAppView(getContext());
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(mViewSize.dialogWidth, mViewSize.dialogHeight);
        vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mVoxelView.setLayoutParams(vlp);
        mVoxelView.setKeepScreenOn(true);
        mVoxelView.setClipChildren(true);
        mVoxelView.setVisibility(View.INVISIBLE);        
        addView(mVoxelView);

        mContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(mViewSize.containerWidth, mViewSize.containerHeight);
        containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mContainer.setLayoutParams(containerLayoutParams);
        mContainer.setClipChildren(false);
        addView(mContainer);

        // containers for controls
        mBottomBar = new RelativeLayout(getContext());
        mBottomBar.setGravity(Gravity.CENTER_VERTICAL);
        mBottomBar.setVisibility(View.INVISIBLE);
        mContainer.addView(mBottomBar);

        mProgressText = UIHelper.createButton(getContext());
        mBottomBar.addView(mProgressText);

        mButtonDownload = UIHelper.createButton(getContext());
        // UIHelper gives the height in dp, and it is converted here to pixels.
        RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPixels(UIHelper.getButtonHeight(mIsTablet)));
        dlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mButtonDownload.setLayoutParams(dlp);
        mButtonDownload.setMinimumWidth(mViewSize.buttonMinWidth);
        mButtonDownload.setText("Download");
        mBottomBar.addView(mButtonDownload);

        // The icon is centered over the close button inside this frame, so the button supplies the
        // background and the icon supplies the glyph.
        mButtonFinishGroup = new FrameLayout(getContext());
        mBottomBar.addView(mButtonFinishGroup);

        mButtonFinish = UIHelper.createButton(getContext(), UIHelper.CLOSE_COLOR);
        mButtonFinish.setPadding(0, 0, 0, 0);
        mButtonFinishGroup.addView(mButtonFinish);

        mFinishIcon = new ImageView(getContext());
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(mViewSize.finishIconSize, mViewSize.finishIconSize);
        flp.gravity = Gravity.CENTER;
        mFinishIcon.setLayoutParams(flp);
        mFinishIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mButtonFinishGroup.addView(mFinishIcon);

        // The fetch may complete later; on failure the close button stays without an icon.
        VoxelSDK.getAssetManager().fetchStaticAsset(StaticAsset.SESSION_CLOSE_BUTTON, new AssetManager.SimpleFetchListener() {

			@Override
			public void onFetchComplete(boolean didSucceed, AssetManager.FetchItem fetchItem) {
                if (didSucceed) {
                    mFinishIcon.setImageDrawable(new BitmapDrawable(getContext().getResources(), fetchItem.getPath().getAbsolutePath()));
                }

			}
        });

        // Applies the computed sizes and lays out the bar's children, which were added without
        // final layout params.
        adjustViewSizes();
    }

    /**
     * Reads the platform's status_bar_height dimension; if that lookup finds nothing, it falls
     * back to 25, used directly as pixels rather than dp.
     */
    public int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 25;
    }

    /**
     * True when the content orientation differs from the device's, so the container is turned and
     * the control axis swaps.
     */
    protected boolean isRotated() {
        return mDeviceLandscape != mAppLandscape;
    }

    /**
     * Rounds to the nearest pixel: 15 dp at density 2.625 gives 39.375 + 0.5, which truncates to
     * 39.
     */
    protected int dpToPixels(float sizeDp) {
        float density = mMetrics.density;
        return (int) (sizeDp * density + 0.5f);
    }

    /**
     * Tablet settings are applied after the landscape-content margin, so a tablet always uses a 20
     * dp margin.
     */
    protected void computeViewSizes() {
        // Inset applied on each side of the axis that carries no controls, on phones and tablets.
        int sideInset = dpToPixels(25);

        int controlMargin = dpToPixels(15);
        int buttonHeight = dpToPixels(UIHelper.getButtonHeight(mIsTablet));
        int buttonMinWidth = dpToPixels(180);
        int finishIconSize = dpToPixels(11);
        int topMargin = dpToPixels(12);

        if (mAppLandscape) {
            controlMargin = dpToPixels(10);
        }

        if (mIsTablet) {
            finishIconSize = dpToPixels(14);
            controlMargin = dpToPixels(20);
            buttonMinWidth = dpToPixels(200);
            topMargin = getStatusBarHeight();
        }

        // With no controls, only the bar's space is dropped; topMargin still pads the dialog.
        if (mClosePosition == null) {
            buttonHeight = 0;
            controlMargin = 0;
        }

        int controlHeight = controlMargin + buttonHeight;

        mViewSize.buttonHeight = buttonHeight;
        mViewSize.controlMargin = controlMargin;
        mViewSize.finishIconSize = finishIconSize;
        mViewSize.buttonMinWidth = buttonMinWidth;
        mViewSize.topMargin = topMargin; // distance from fixed status bar at top and video on tablets
        mViewSize.controlHeight = controlHeight; // vertical space for the controls

        mViewSize.containerWidth = mViewSize.windowWidth;
        mViewSize.containerHeight = mViewSize.windowHeight;

        // Caps the tablet container at 1000 dp by 625 dp, or 625 by 1000 in portrait. At density
        // 2, a 2560x1600 window gives a 2000x1250 container with left 280 and top 175.
        if (mIsTablet) {
            int maxWidth = dpToPixels(1000);
            int maxHeight = maxWidth * 10 / 16; // 16:10 container limit
            if (mViewSize.containerWidth < mViewSize.containerHeight) {
                maxHeight = maxWidth;
                maxWidth = maxHeight * 10 / 16;
            }

            if (mViewSize.containerWidth > maxWidth) {
                mViewSize.containerWidth = maxWidth;
            }
            if (mViewSize.containerHeight > maxHeight) {
                mViewSize.containerHeight = maxHeight;
            }
        }

        mViewSize.containerLeft = (mViewSize.windowWidth - mViewSize.containerWidth) / 2;
        mViewSize.containerTop = (mViewSize.windowHeight - mViewSize.containerHeight) / 2;

        // When rotated, the controls run along the window's width, because setUIRotation turns the
        // container, so they take space from the width instead of the height.
        if (isRotated()) {
            mViewSize.dialogWidth = mViewSize.containerWidth - controlHeight - topMargin * 2;
            mViewSize.dialogHeight = mViewSize.containerHeight - sideInset * 2;
        } else {
            mViewSize.dialogWidth = mViewSize.containerWidth - sideInset * 2;
            mViewSize.dialogHeight = mViewSize.containerHeight - controlHeight - topMargin * 2;
        }

        // compute correct dialog size using content aspect ratio
        if (mContentAspect > 0) {
            int w = mViewSize.dialogWidth;
            int h = mViewSize.dialogHeight;

            int shortDim = Math.min(w, h);
            int longDim = Math.max(w, h);

            double boxAspect = shortDim * 1.0 / longDim;

            if (mContentAspect < boxAspect) {
                shortDim = (int) (longDim * mContentAspect);
            } else {
                longDim = (int) (shortDim / mContentAspect);
            }

            // The fitted shape follows the device's orientation, not the content's.
            if (mDeviceLandscape) {
                w = longDim;
                h = shortDim;
            } else {
                h = longDim;
                w = shortDim;
            }

            mViewSize.dialogWidth = w;
            mViewSize.dialogHeight = h;

            // Splits the space left over from the dialog and controls evenly: a 1860 container
            // height with 150 for controls and a 1500 dialog gives a topMargin of 105.
            if (isRotated()) {
                topMargin = (mViewSize.containerWidth - controlHeight - w) / 2;
            } else {
                topMargin = (mViewSize.containerHeight - controlHeight - h) / 2;
            }

            mViewSize.topMargin = topMargin;
        }
    }

    /**
     * Copies the computed sizes into layout params. It does not move the content view, whose x/y
     * are set only by the mode methods.
     */
    protected void adjustViewSizes() {
        RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams) mVoxelView.getLayoutParams();
        vlp.width = mViewSize.dialogWidth;
        vlp.height = mViewSize.dialogHeight;
        mVoxelView.setLayoutParams(vlp);

        if (mClosePosition == null) {
            mBottomBar.setVisibility(View.INVISIBLE);
        } else {
            // container buttons
            FrameLayout.LayoutParams cblp = new FrameLayout.LayoutParams(mViewSize.buttonHeight, mViewSize.buttonHeight);
            mButtonFinish.setLayoutParams(cblp);

            // control container relative to the dialog
            int w = mViewSize.dialogWidth;
            // The bar lives in the container, which is turned when rotated, so its width follows
            // the dialog side that lies along the container's width.
            if (isRotated()) {
                w = mViewSize.dialogHeight;
            }

            RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(w, mViewSize.buttonHeight);
            // topMargin is used as the gap at whichever end holds the bar.
            if (mClosePosition.isTop()) {
                clp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                clp.topMargin = mViewSize.topMargin;
            } else {
                clp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                clp.bottomMargin = mViewSize.topMargin;
            }

            clp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mBottomBar.setLayoutParams(clp);

            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(mViewSize.buttonHeight, mViewSize.buttonHeight);
            RelativeLayout.LayoutParams finishParams = new RelativeLayout.LayoutParams(mViewSize.buttonHeight, mViewSize.buttonHeight);

            // The progress square and the close button sit at opposite ends of the bar, with the
            // download button centered between them.
            if (mClosePosition.isLeft()) {
                progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                finishParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                progressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                finishParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            mProgressText.setLayoutParams(progressParams);
            mButtonFinishGroup.setLayoutParams(finishParams);
        }
    }

    /**
     * Parsed as ARGB, so the first pair is the alpha: B2 over black when dimmed, and fully
     * transparent otherwise.
     */
    protected void setBackgroundDimming(boolean dimmed) {
        String opacity = "#" + (dimmed ? "B2" : "00");
        int color = Color.parseColor(opacity + "000000");
        setBackgroundColor(color);
    }

    public boolean isFullScreenMode() {
        return mIsFullScreenMode;
    }

    public VoxelAppView getVoxelView() {
        return mVoxelView;
    }

    /**
     * Swaps the overlay inside the content view's container, and null just removes the current
     * one. The mode methods notify the overlay once the content view is in place.
     */
    public synchronized void setOverlay(OverlayView overlay) {
        if (mOverlayView != null) {
            mVoxelView.getContainer().removeView(mOverlayView);
            mOverlayView = null;
        }
        if (overlay != null) {
            mOverlayView = overlay;
            mVoxelView.getContainer().addView(mOverlayView);
        }
    }

    /**
     * Sizes and bar layout update right away, but the content view keeps its current x/y until the
     * next mode call.
     */
    public void setContentInfo(boolean isLandscape, double aspect) {
        mAppLandscape = isLandscape;
        mContentAspect = aspect;

        computeViewSizes();
        adjustViewSizes();
    }

    public void setClosePosition(CampaignInfo.ClosePosition closePosition) {
        mClosePosition = closePosition;

        computeViewSizes();
        adjustViewSizes();
    }

    public TextView getProgressText() {
        return mProgressText;
    }

    public ViewGroup getBottomBar() {
        return mBottomBar;
    }

    public Button getButtonDownload() {
        return mButtonDownload;
    }

    public Button getButtonFinish() {
        return mButtonFinish;
    }

    public void setProgress(float progress, String text) {
        mProgressText.setText(text);
    }

    /**
     * The container swap uses isRotated(), which comes from the content and device orientations,
     * not from the rotation argument. The argument only sets the drawn angle.
     */
    public void setUIRotation(int rotation) {
        mUIRotation = rotation;
        RelativeLayout.LayoutParams lp = (LayoutParams) mContainer.getLayoutParams();

        if (isRotated()) {
            // when rotated layout size is swapped
            lp.width = mViewSize.containerHeight;
            lp.height = mViewSize.containerWidth;
        } else {
            lp.width = mViewSize.containerWidth;
            lp.height = mViewSize.containerHeight;
        }

        // center layout with size different from superview
        if (lp.width > mViewSize.windowWidth) {
            lp.rightMargin = lp.leftMargin = -(lp.width - mViewSize.windowWidth) / 2;
        } else {
            lp.leftMargin = lp.rightMargin = 0;
        }
        if (lp.height > mViewSize.windowHeight) {
            lp.bottomMargin = lp.topMargin = -(lp.height - mViewSize.windowHeight) / 2;
        } else {
            lp.topMargin = lp.bottomMargin = 0;
        }

        mContainer.setLayoutParams(lp);
        // setRotation turns the container around its center, so the swapped size then covers the
        // window.
        mContainer.setRotation(rotation);

        computeViewSizes();
        adjustViewSizes();
    }

    /**
     * Called before the first layout, it only records itself for replay. Afterwards it centers the
     * dialog in the window. For example, a 1800x1000 dialog in a 2000x1250 container at left 280
     * and top 175 lands at x 380, y 300.
     */
    public void setInterstitialMode(boolean animated, boolean backgroundDimming) {
        synchronized (this) {
            if (mFirstLayoutListener != null) {
                mFirstLayoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setInterstitialMode(animated, backgroundDimming);
                    }
                };
                return;
            }
        }

        mIsFullScreenMode = false;

        setBackgroundDimming(backgroundDimming);

        int w = mViewSize.dialogWidth;
        int h = mViewSize.dialogHeight;

        int leftDisplacement = (mViewSize.containerWidth - w) / 2;
        int topDisplacement = (mViewSize.containerHeight - h) / 2;

        float x = leftDisplacement + mViewSize.containerLeft;
        float y = topDisplacement + mViewSize.containerTop;

        // A hidden content view is first placed fully above the top edge, so it slides down into
        // place.
        if (mVoxelView.getVisibility() != View.VISIBLE) {
            mVoxelView.setVisibility(View.VISIBLE);
            mVoxelView.setY(0 - mViewSize.dialogHeight - mViewSize.containerTop);
            mVoxelView.setX(x);
        }

        if (animated) {
            try {
                ViewPropertyAnimator animator = mVoxelView.animate();
                animator.setInterpolator(UIHelper.getInterpolator());
                animator.x(x)
                        .y(y)
                        .setDuration(ANIMATION_DURATION)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (mOverlayView != null) {
                                    mOverlayView.onOverlayPresented();
                                }
                            }
                        });
                if (mBottomBar.getVisibility() == View.VISIBLE) {
                    animator = mBottomBar.animate();
                    animator.setInterpolator(UIHelper.getInterpolator());
                    // The bar moves in the container's turned frame, whose width is the window
                    // height when rotated, so this pushes it past the right edge before hiding it.
                    animator.x(isRotated() ? mViewSize.windowHeight : mViewSize.windowWidth)
                            .setDuration(ANIMATION_DURATION)
                            .setListener(new SimpleAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mBottomBar.setVisibility(INVISIBLE);
                                }
                            });
                }

            } catch(Exception e) {
                Log.w(TAG, "error during animation", e);
            }
        } else {
            mVoxelView.setVisibility(View.VISIBLE);
            mVoxelView.setX(x);
            mVoxelView.setY(y);

            // Without animation, the bar stays put and is only hidden.
            if (mClosePosition != null) {
                mBottomBar.setVisibility(View.INVISIBLE);
            }
            if (mOverlayView != null) {
                mOverlayView.onOverlayPresented();
            }

        }

    }

    /**
     * Places the dialog next to the bar. With a 1860 container, 150 of controls, a 1500 dialog and
     * a topMargin of 105: a top bar gives y = 255, just under the bar, and a bottom bar adds 150
     * to the offset, giving y = 105.
     */
    public void setFullScreenMode(final boolean animated) {
        synchronized (this) {
            if (mFirstLayoutListener != null) {
                mFirstLayoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setFullScreenMode(animated);
                    }
                };
                return;
            }
        }

        if (isFullScreenMode()) {
            return;
        }

        mIsFullScreenMode = true;

        setBackgroundDimming(true);

        float x = mVoxelView.getX(); // preserve left offset
        float y = mVoxelView.getY(); // preserve top offset

        int statusBarOffset = mViewSize.topMargin;

        // A bottom bar sits between the dialog and the container's bottom edge, so its height is
        // added to the gap.
        if ((mClosePosition != null) && (!mClosePosition.isTop())) {
            statusBarOffset += mViewSize.controlHeight;
        }

        switch (mUIRotation) {
            case 0:
            case 180:
                x = (mViewSize.containerWidth - mViewSize.dialogWidth) / 2;
                y = mViewSize.containerHeight - mViewSize.dialogHeight - statusBarOffset;
                break;
            // At 90 and 270 degrees, the offset runs along x from the left or right edge instead
            // of from the bottom.
            case 90:
                x = statusBarOffset;
                y = (mViewSize.containerHeight - mViewSize.dialogHeight) / 2;
                break;
            case 270:
                x = mViewSize.containerWidth - statusBarOffset - mViewSize.dialogWidth;
                y = (mViewSize.containerHeight - mViewSize.dialogHeight) / 2;
                break;

        }

        // The cases work in container coordinates; this converts them to this view's coordinates.
        x += mViewSize.containerLeft;
        y += mViewSize.containerTop;

        // Only y is reset here, so the slide-in starts above the top edge at whatever x the view
        // already had.
        if (mVoxelView.getVisibility() != View.VISIBLE) {
            mVoxelView.setVisibility(View.VISIBLE);
            mVoxelView.setY(0 - mViewSize.dialogHeight - mViewSize.containerTop);
        }

        if (mClosePosition != null) {
            mBottomBar.setVisibility(View.VISIBLE);
        }

        if (animated) {
            try {
                ViewPropertyAnimator animator;

                animator = mVoxelView.animate();
                animator.setInterpolator(UIHelper.getInterpolator());
                animator.x(x)
                        .y(y)
                        .setDuration(ANIMATION_DURATION)
                        .setListener(new SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (mOverlayView != null) {
                                    mOverlayView.onOverlayPresented();
                                }
                            }
                        });

                if (mClosePosition != null) {
                    // Starts the bar off-screen to the right, then animates its translation back
                    // to zero, which is its laid-out position. The listener of an earlier slide
                    // off, which hides the bar, is dropped.
                    mBottomBar.setX(isRotated() ? mViewSize.windowHeight : mViewSize.windowWidth);
                    animator = mBottomBar.animate();
                    animator.setInterpolator(UIHelper.getInterpolator());
                    animator.translationX(0)
                            .setDuration(ANIMATION_DURATION)
                            .setListener(null);
                }
            } catch (Exception e) {
                Log.w(TAG, "error during animation", e);
            }
        } else {
            mVoxelView.setX(x);
            mVoxelView.setY(y);
            if (mClosePosition != null) {
                // Clears any offset left by an earlier slide-off, returning the bar to its
                // laid-out spot.
                mBottomBar.setTranslationX(0);
            }
            if (mOverlayView != null) {
                mOverlayView.onOverlayPresented();
            }
        }

    }

    /**
     * If the content view is not visible, the callback runs at once. Otherwise it runs when the
     * 350 ms slide above the top edge ends.
     */
    public void slideOut(final Runnable onComplete) {
        if (mVoxelView.getVisibility() != View.VISIBLE) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        try {
            mVoxelView.animate()
                    .y(0 - mViewSize.dialogHeight - mViewSize.containerTop)
                    .setDuration(350)
                    .setInterpolator(UIHelper.getInterpolator())
                    .setListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (onComplete != null) {
                                onComplete.run();
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

}
