// Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial (no registry serves the SDK): the members the project calls.
// No server: a preload receives one ad (on the main looper, as a download would); showing it plays the
// whole video and verifies the reward that setReward gives (by default 1 "coins"). Each shown ad is used up.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial {
	private static String rewardCurrency = "coins";
	private static String rewardAmount = "1";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AppLovinAd loadedAd;

	public static AppLovinIncentivizedInterstitial create(Context context) {
		return new AppLovinIncentivizedInterstitial();
	}

	/** What the network credits for one fully watched video. */
	public static void setReward(String currency, String amount) {
		rewardCurrency = currency;
		rewardAmount = amount;
	}

	public void preload(final AppLovinAdLoadListener listener) {
		handler.post(new Runnable() {
			public void run() {
				if (!AppLovinSdk.isInitialized()) {
					if (listener != null)
						listener.failedToReceiveAd(-1);
					return;
				}
				loadedAd = new AppLovinAd() {
				};
				if (listener != null)
					listener.adReceived(loadedAd);
			}
		});
	}

	public void show(Context context, final AppLovinAdRewardListener rewardListener,
			final AppLovinAdVideoPlaybackListener playbackListener) {
		final AppLovinAd ad = loadedAd;
		if (ad == null)
			return;
		loadedAd = null;
		handler.post(new Runnable() {
			public void run() {
				if (playbackListener != null)
					playbackListener.videoPlaybackBegan(ad);
				if (rewardListener != null) {
					Map<String, String> response = new HashMap<String, String>();
					response.put("currency", rewardCurrency);
					response.put("amount", rewardAmount);
					rewardListener.userRewardVerified(ad, response);
				}
				if (playbackListener != null)
					playbackListener.videoPlaybackEnded(ad, 100.0, true);
			}
		});
	}
}
