/*
 * The constructor sets up only what needs no views: data, tablet flag, display metrics, the
 * subclass's background colour and margins in pixels. Since getBackgroundColor runs inside it,
 * before subclass fields are set, it must not depend on them. createSubviews is left for the
 * subclass to call; it builds a rotated RelativeLayout, the app card, whose icon loads
 * asynchronously through the SDK's AssetManager, the OK button and the dismiss button. Layout
 * rules refer to views by AppViewId ordinals, so subclasses anchor to the same ids.
 */
package com.belriza.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.sdk.AssetManager;
import com.belriza.sdk.VoxelSDK;
import com.belriza.util.UIHelper;

import java.util.Locale;

/**
 * An overlay that presents the advertised app: an app card (icon, name, category, rating), an OK
 * button and a dismiss button in the campaign's corner. The base builds the card and the OK button
 * but leaves placing them in mContainer to the subclass; it places the dismiss button itself.
 */
@SuppressLint("ViewConstructor")
public abstract class AppOverlayView extends OverlayView {

	/**
	 * View ids. NONE comes first so that no real id is 0, which RelativeLayout reads as no anchor.
	 */
	protected enum AppViewId {
		NONE, APP_VIEW, HEADING, BUTTON_OK, BUTTON_DISMISS
	}

	/**
	 * Pixel values, filled by computeViewSizes from dp.
	 */
	protected static class ViewSize {
		public int appViewTopMargin;
		public int buttonBottomMargin;
		public int headingTopMargin;
		public int sideMargin;
	}

	protected CampaignInfo mCampaignInfo;
	protected AppInfo mAppInfo;
	protected boolean mIsTablet;
	protected boolean mLandscape;
	protected ViewSize mViewSize;
	protected Button mButtonOk;
	protected View mAppView;
	protected RelativeLayout mContainer;

	private Button mButtonDismiss;
	private int mRotation;
	private DisplayMetrics mMetrics;

	/**
	 * @param rotation the control rotation in degrees (0, 90, 180 or 270) the content is turned by
	 */
	protected AppOverlayView(Context context, CampaignInfo campaignInfo, AppInfo appInfo, boolean landscape, int rotation) {
		super(context);
		mCampaignInfo = campaignInfo;
		mAppInfo = appInfo;
		mLandscape = landscape;
		mRotation = rotation;
		// Needed before computeViewSizes, which converts through dpToPixels.
		mMetrics = context.getResources().getDisplayMetrics();
		mIsTablet = DeviceInfo.getCurrentDevice(context).getFormFactor() == DeviceInfo.FormFactor.TABLET;
		mViewSize = new ViewSize();
		setBackgroundColor(Color.parseColor(getBackgroundColor()));
		computeViewSizes();
	}

	protected void computeViewSizes() {
		// At density 2.0 a phone gets 20 dp, that is 40 px, and a tablet 80 px.
		mViewSize.sideMargin = dpToPixels(mIsTablet ? 40 : 20);
		mViewSize.appViewTopMargin = dpToPixels(30);
		mViewSize.headingTopMargin = dpToPixels(20);
		mViewSize.buttonBottomMargin = dpToPixels(40);
	}

	protected void createSubviews() {
		mContainer = new RelativeLayout(getContext());
		mContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Turns the container about its centre; the controls rotate with it, the background does
		// not.
		mContainer.setRotation(mRotation);
		addView(mContainer);

		mAppView = createAppView();
		mAppView.setId(AppViewId.APP_VIEW.ordinal());
		RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		alp.addRule(CENTER_HORIZONTAL);
		alp.topMargin = mViewSize.appViewTopMargin;
		alp.leftMargin = alp.rightMargin = mViewSize.sideMargin;
		mAppView.setLayoutParams(alp);

		mButtonOk = UIHelper.createButton(getContext());
		mButtonOk.setId(AppViewId.BUTTON_OK.ordinal());
		RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				dpToPixels(UIHelper.getButtonHeight(mIsTablet)));
		blp.addRule(ALIGN_PARENT_BOTTOM);
		blp.addRule(CENTER_HORIZONTAL);
		blp.bottomMargin = mViewSize.buttonBottomMargin;
		blp.leftMargin = blp.rightMargin = mViewSize.sideMargin;
		mButtonOk.setLayoutParams(blp);
		mButtonOk.setMinimumWidth(dpToPixels(180));

		mButtonDismiss = UIHelper.createButton(getContext(), UIHelper.CLOSE_COLOR);
		mButtonDismiss.setId(AppViewId.BUTTON_DISMISS.ordinal());
		mButtonDismiss.setText(mCampaignInfo.getDismissButtonText());
		RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				dpToPixels(UIHelper.getButtonHeight(false)));
		// The two flags pick one of four corners, for example top and left gives ALIGN_PARENT_TOP
		// with ALIGN_PARENT_LEFT.
		CampaignInfo.ClosePosition corner = mCampaignInfo.getPrerollClosePosition();
		dlp.addRule(corner.isTop() ? ALIGN_PARENT_TOP : ALIGN_PARENT_BOTTOM);
		dlp.addRule(corner.isLeft() ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
		int margin = dpToPixels(10);
		dlp.setMargins(margin, margin, margin, margin);
		mButtonDismiss.setLayoutParams(dlp);
		// Only the dismiss button is added here, so it is the first child and draws beneath views
		// the subclass adds later.
		mContainer.addView(mButtonDismiss);
	}

	protected int dpToPixels(float dp) {
		// Adding 0.5 before truncating rounds to nearest: 20 dp at density 1.5 is 30.5, stored as
		// 30.
		return (int) (mMetrics.density * dp + 0.5f);
	}

	/**
	 * The overlay's background as a colour string for Color.parseColor.
	 */
	protected abstract String getBackgroundColor();

	public Button getButtonDismiss() {
		return mButtonDismiss;
	}

	public void setDismissVisible(boolean visible, boolean animated) {
		// Stops a running fade so it cannot later override the alpha set below.
		mButtonDismiss.animate().cancel();
		if (visible && animated) {
			mButtonDismiss.setAlpha(0f);
			mButtonDismiss.setVisibility(VISIBLE);
			mButtonDismiss.animate().alpha(1f).setDuration(300);
		} else {
			mButtonDismiss.setAlpha(1f);
			// INVISIBLE keeps the button's space, so anchored views do not shift.
			mButtonDismiss.setVisibility(visible ? VISIBLE : INVISIBLE);
		}
	}

	private View createAppView() {
		LinearLayout card = new LinearLayout(getContext());
		card.setOrientation(LinearLayout.HORIZONTAL);
		card.setGravity(Gravity.CENTER_VERTICAL);

		final ImageView icon = new ImageView(getContext());
		int iconSize = dpToPixels(mIsTablet ? 96 : 64);
		icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
		icon.setBackgroundColor(Color.DKGRAY);
		card.addView(icon);

		LinearLayout texts = new LinearLayout(getContext());
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(dpToPixels(12), 0, 0, 0);
		card.addView(texts);

		// Without app info the card shows only a grey square and no text.
		if (mAppInfo != null) {
			addText(texts, mAppInfo.getName(), UIHelper.getFontSize(mIsTablet));
			addText(texts, mAppInfo.getCategory(), UIHelper.getFontSize(mIsTablet) * 0.75f);
			// One decimal in an English locale, so a rating of 3.96 shows as "★ 4.0" with a dot on
			// every device.
			addText(texts, String.format(Locale.ENGLISH, "\u2605 %.1f", mAppInfo.getRating()), UIHelper.getFontSize(mIsTablet) * 0.75f);

			AppIcon appIcon = mAppInfo.getIcon();
			AssetManager assets = VoxelSDK.getAssetManager();
			// With no icon URL or no asset manager the grey square stays.
			if (appIcon != null && appIcon.getURL() != null && assets != null) {
				assets.fetchItem(appIcon.getAssetKey(), appIcon.getURL(), new AssetManager.SimpleFetchListener() {
					@Override
					public void onFetchComplete(boolean success, AssetManager.FetchItem item) {
						if (success) {
							// The listener runs on the main looper, so the view can be changed
							// here; the bitmap is read from the cached file.
							icon.setImageDrawable(new BitmapDrawable(getResources(), item.getPath().getAbsolutePath()));
						}
					}
				});
			}
		}
		return card;
	}

	private void addText(LinearLayout parent, String text, float size) {
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setTextSize(size);
		UIHelper.applyShadow(view);
		parent.addView(view);
	}
}
