package com.lanrania.sdk.android.listeners;

import com.lanrania.sdk.android.BrandConnectParameters;

/**
 * What the publisher hears from BrandConnect, always on the main thread.
 */
public interface OnBrandConnectStateChangedListener {

    void onInitSuccess(BrandConnectParameters params);

    void onInitFail(String error);

    /** An ad was watched to its end; amount is the reward to credit. */
    void onAdFinished(String videoName, int amount);

    /** showBrandConnect found no ad left. */
    void noMoreOffers();
}
