package com.tordetec.appsponsorsdk.model;

import java.io.Serializable;

/**
 * What every ad screen gets from PopupAd through its intent: the click and win URLs, the
 * controller id that keys its MessageCenter, and whether the ad is rewarded.
 */
public abstract class AdActivityEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clickUrl;
    private String winUrl;
    private int controllerId;
    private boolean rewardedAd;

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getWinUrl() {
        return winUrl;
    }

    public void setWinUrl(String winUrl) {
        this.winUrl = winUrl;
    }

    public int getControllerId() {
        return controllerId;
    }

    public void setControllerId(int controllerId) {
        this.controllerId = controllerId;
    }

    public boolean isRewardedAd() {
        return rewardedAd;
    }

    public void setRewardedAd(boolean rewardedAd) {
        this.rewardedAd = rewardedAd;
    }
}
