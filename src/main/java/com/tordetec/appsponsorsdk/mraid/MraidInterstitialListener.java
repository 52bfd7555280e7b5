package com.tordetec.appsponsorsdk.mraid;

/**
 * Life of an MRAID interstitial: its page has loaded, it is shown, it is closed.
 */
public interface MraidInterstitialListener {

    void mraidInterstitialLoaded(MraidInterstitial mraidInterstitial);

    void mraidInterstitialShow(MraidInterstitial mraidInterstitial);

    void mraidInterstitialHide(MraidInterstitial mraidInterstitial);
}
