package com.tordetec.appsponsorsdk.activity;

import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.tordetec.appsponsorsdk.messaging.MessageCenter;
import com.tordetec.appsponsorsdk.model.PopupAdActivityEntity;
import com.tordetec.appsponsorsdk.model.message.VoxelAdMessage;

/**
 * Follows a Voxel interstitial shown for a popup ad: it reports start, end and reward to the
 * ad's PopupAd through MessageCenter, and hands display, install and close to the popup screen.
 */
public class InterstitialAdListener implements VoxelAppDialog.AdListener {

    public interface InterstitialAdStateListener {
        void onInstallRequested();

        void onAdClosed();

        void onAdDisplayed();

        void onDisplayFailed();
    }

    private final PopupAdActivityEntity entity;
    private final InterstitialAdStateListener stateListener;

    public InterstitialAdListener(PopupAdActivityEntity entity, InterstitialAdStateListener stateListener) {
        this.entity = entity;
        this.stateListener = stateListener;
    }

    @Override
    public void onAdDisplayed(CampaignBasicInfo campaign) {
        sendMessage("voxel_start");
        stateListener.onAdDisplayed();
    }

    @Override
    public void onAdClosed(CampaignBasicInfo campaign) {
        sendMessage("voxel_end");
        stateListener.onAdClosed();
    }

    @Override
    public void onDisplayFailed(CampaignBasicInfo campaign) {
        stateListener.onDisplayFailed();
    }

    /**
     * The popup reports the click itself, and its click URL leads to the store, so the install
     * is consumed here.
     */
    @Override
    public boolean onInstallRequested(CampaignBasicInfo campaign) {
        stateListener.onInstallRequested();
        return true;
    }

    @Override
    public void onSessionStarted(CampaignBasicInfo campaign) {
    }

    /**
     * A rewarded ad earns its reward when the trial ran to its end or led to an install.
     */
    @Override
    public void onSessionFinished(CampaignBasicInfo campaign, VoxelAppDialog.FinishReason reason, long sessionMillis) {
        if (entity.isRewardedAd()
                && (reason == VoxelAppDialog.FinishReason.TIMER_FINISHED
                        || reason == VoxelAppDialog.FinishReason.INSTALL_REQUESTED)) {
            sendMessage("voxel_end_reward");
        }
    }

    @Override
    public void onPostrollDisplayed(CampaignBasicInfo campaign, VoxelAppDialog.FinishReason reason, long sessionMillis) {
    }

    @Override
    public void onTimerElapsed(CampaignBasicInfo campaign, long elapsedMillis, long durationMillis) {
    }

    private void sendMessage(String message) {
        MessageCenter.getInstance(entity.getControllerId()).sendMessage(new VoxelAdMessage(message));
    }
}
