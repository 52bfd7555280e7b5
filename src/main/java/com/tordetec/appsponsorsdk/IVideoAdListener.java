package com.tordetec.appsponsorsdk;

/**
 * Optional public callbacks for video ads, told when playback starts and when it finishes.
 */
public interface IVideoAdListener {

    void onAdStartPlay();

    void onVideoAdsFinishPlaying();
}
