/*
 * Builds an overlay from a campaign's postroll settings on top of AppOverlayView. It recomputes
 * the vertical margins per device class and orientation, then adds a heading with the postroll
 * title above the app view and the OK button, over a translucent black background. The constructor
 * runs createSubviews after the base constructor, and createSubviews reads mViewSize, so the
 * overridden margins must already be computed by then. Clicks on the button, and on the whole
 * overlay for tappable postrolls, go to one listener set through setOnButtonClickedListener.
 */
package com.belriza.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppOverlayView;
import com.belriza.util.UIHelper;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("ViewConstructor")
public class PostrollOverlayView extends AppOverlayView {
    protected static final String TAG = PostrollOverlayView.class.getSimpleName();

    private TextView mHeading;

    public PostrollOverlayView(Context context, CampaignInfo campaignInfo, AppInfo appInfo, boolean landscape, int rotation) {
        super(context, campaignInfo, appInfo, landscape, rotation);
        createSubviews();
    }

    /** {@inheritDoc} */
    @Override
    protected void computeViewSizes() {
        // The base sizes are computed first and only the three vertical margins are overridden
        // afterwards, so every other mViewSize field keeps its base value. Tablet portrait gets
        // the largest offsets and phone landscape the smallest, which spreads the heading, app
        // view and button over the extra height.
        super.computeViewSizes();
        // Adjust where items are vertically to take up extra space
        if (mIsTablet) {
            if (mLandscape) {
                mViewSize.appViewTopMargin = dpToPixels(25);
                mViewSize.buttonBottomMargin = dpToPixels(70);
                mViewSize.headingTopMargin = dpToPixels(100);
            }
            else {
                mViewSize.appViewTopMargin = dpToPixels(60);
                mViewSize.buttonBottomMargin = dpToPixels(200);
                mViewSize.headingTopMargin = dpToPixels(260);
            }
        }
        else {
            if (mLandscape) {
                mViewSize.appViewTopMargin = dpToPixels(20);
                mViewSize.buttonBottomMargin = dpToPixels(35);
                mViewSize.headingTopMargin = dpToPixels(55);
            }
            else {
                mViewSize.appViewTopMargin = dpToPixels(30);
                mViewSize.buttonBottomMargin = dpToPixels(120);
                mViewSize.headingTopMargin = dpToPixels(160);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void createSubviews() {
        super.createSubviews();

        // Any postroll type other than BUTTON keeps the fixed "Install Now" label; only BUTTON
        // uses the campaign's own text.
        String buttonText = "Install Now";
        if (mCampaignInfo.getPostrollType() == CampaignInfo.PostrollType.BUTTON) {
            buttonText = mCampaignInfo.getPostrollButtonText();
        }
        mButtonOk.setText(buttonText);

        mHeading = new TextView(getContext());
        mHeading.setText(mCampaignInfo.getPostrollTitle());
        mHeading.setTextSize(UIHelper.getFontSize(mIsTablet));
        mHeading.setTextColor(Color.WHITE);
        mHeading.setGravity(Gravity.CENTER_HORIZONTAL);
        // The id is the enum ordinal so the app view's RelativeLayout BELOW rule can point at the
        // heading; the cast there relies on super.createSubviews having given mAppView
        // RelativeLayout params.
        mHeading.setId(AppViewId.HEADING.ordinal());

        RelativeLayout.LayoutParams headingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headingParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headingParams.topMargin = mViewSize.headingTopMargin;
        headingParams.rightMargin = headingParams.leftMargin = mViewSize.sideMargin;
        mHeading.setLayoutParams(headingParams);

        UIHelper.applyShadow(mHeading);

        ((RelativeLayout.LayoutParams) mAppView.getLayoutParams()).addRule(RelativeLayout.BELOW, AppViewId.HEADING.ordinal());

        // Children are added heading, app view, button; where they overlap in the RelativeLayout,
        // later children draw over earlier ones.
        mContainer.addView(mHeading);
        mContainer.addView(mAppView);
        mContainer.addView(mButtonOk);
    }
    
    /** {@inheritDoc} */
    @Override
    protected String getBackgroundColor() {
        // ARGB with alpha 0x99 (153 of 255, about 60%) over black, so whatever is behind the
        // overlay stays visible but dimmed.
        return "#99000000";
    }

    /**
     * The OK button always gets the listener, but the whole overlay gets the same listener only
     * for tappable postroll campaigns, so there a tap anywhere acts like the button.
     */
    public void setOnButtonClickedListener(View.OnClickListener listener) {
        mButtonOk.setOnClickListener(listener);
        if (mCampaignInfo.isTappablePostroll()) {
            setOnClickListener(listener);
        }
    }
}
