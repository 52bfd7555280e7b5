/*
 * The base constructor prepares sizes and colours, then this constructor calls createSubviews.
 * That runs the base version first, so the card, the OK button and the container exist, then
 * styles the button as a play button and adds a description below the card. Rotation is always 0
 * here.
 */
package com.belriza.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppOverlayView;
import com.belriza.util.UIHelper;

/**
 * Sits over the blurred app or the preroll video: the app card, the campaign's description and a
 * play button. With a tappable creative the whole overlay acts as the play button.
 */
@SuppressLint("ViewConstructor")
public class PrerollOverlayView extends AppOverlayView {

    private TextView mDescription;

    public PrerollOverlayView(Context context, CampaignInfo campaignInfo, boolean landscape) {
        super(context, campaignInfo, campaignInfo.getAppInfo(), landscape, 0);
        // Called here instead of from the base constructor, so every base field, mViewSize
        // included, is ready.
        createSubviews();
    }

    @Override
    protected void createSubviews() {
        super.createSubviews();

        String playText = mCampaignInfo.getPrerollButtonText();
        mButtonOk.setText(playText == null ? "Play Now" : playText);
        String color = mCampaignInfo.getPlayButtonColor();
        if (color != null) {
            try {
                ((GradientDrawable) mButtonOk.getBackground()).setColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                // an unreadable colour keeps the default
            }
        }

        mDescription = new TextView(getContext());
        mDescription.setText(mCampaignInfo.getPrerollDescription());
        mDescription.setTextSize(UIHelper.getFontSize(mIsTablet));
        mDescription.setTextColor(Color.WHITE);
        mDescription.setGravity(Gravity.CENTER_HORIZONTAL);
        // Takes the HEADING id so rules anchored to the heading find this view.
        mDescription.setId(AppViewId.HEADING.ordinal());
        UIHelper.applyShadow(mDescription);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Works because the base already gave the card the APP_VIEW id.
        lp.addRule(BELOW, AppViewId.APP_VIEW.ordinal());
        lp.topMargin = mViewSize.headingTopMargin;
        lp.leftMargin = lp.rightMargin = mViewSize.sideMargin;
        mDescription.setLayoutParams(lp);

        // The base does not add these three views, so without these calls only the dismiss button
        // would show.
        mContainer.addView(mAppView);
        mContainer.addView(mDescription);
        mContainer.addView(mButtonOk);
    }

    @Override
    protected String getBackgroundColor() {
        // ARGB with alpha 0x66, that is 102 of 255, about 40% black.
        return "#66000000";
    }

    public void hideButtons() {
        mButtonOk.setVisibility(View.INVISIBLE);
        // Reached through the getter because the base keeps that field private.
        getButtonDismiss().setVisibility(View.INVISIBLE);
    }

    public void setOnButtonClickedListener(View.OnClickListener listener) {
        mButtonOk.setOnClickListener(listener);
        if (mCampaignInfo.isTappableCreative()) {
            // The whole overlay then starts the same action as the button.
            setOnClickListener(listener);
        }
    }
}
