package com.tordetec.appsponsorsdk.activity;

import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

/**
 * Follows a Voxel interstitial started from a click in a popup ad; only install and the end of
 * the ad (closed, or failed to display) matter to the popup, which has already reported the click.
 */
public class VoxelAdListener implements VoxelAppDialog.AdListener {

    public interface VoxelAdStateListener {
        void onInstallRequested();

        void onAdClosed();
    }

    private final VoxelAdStateListener stateListener;

    public VoxelAdListener(VoxelAdStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void onAdDisplayed(CampaignBasicInfo campaign) {
    }

    @Override
    public void onAdClosed(CampaignBasicInfo campaign) {
        stateListener.onAdClosed();
    }

    /**
     * The popup has already cleared its views for the Voxel ad, so a failed display ends it too.
     */
    @Override
    public void onDisplayFailed(CampaignBasicInfo campaign) {
        stateListener.onAdClosed();
    }

    @Override
    public boolean onInstallRequested(CampaignBasicInfo campaign) {
        stateListener.onInstallRequested();
        return true;
    }

    @Override
    public void onSessionStarted(CampaignBasicInfo campaign) {
    }

    @Override
    public void onSessionFinished(CampaignBasicInfo campaign, VoxelAppDialog.FinishReason reason, long sessionMillis) {
    }

    @Override
    public void onPostrollDisplayed(CampaignBasicInfo campaign, VoxelAppDialog.FinishReason reason, long sessionMillis) {
    }

    @Override
    public void onTimerElapsed(CampaignBasicInfo campaign, long elapsedMillis, long durationMillis) {
    }
}
