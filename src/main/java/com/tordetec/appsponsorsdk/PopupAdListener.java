/*
 * Receives an ad's lifecycle events: PopupAd calls didCacheInterstitial,
 * popoverDidFailToLoadWithError and willAppear, and hands the listener to its message dispatchers.
 */
package com.tordetec.appsponsorsdk;

public interface PopupAdListener {

    enum DisappearReason {
        UserClicked,
        UserClosed,
        Error
    }

    void didCacheInterstitial();

    void popoverDidFailToLoadWithError(Exception error);

    void willAppear();

    void willDisappear(PopupAdListener.DisappearReason disappearReason);

    void onRewardedAdFinished();
}
