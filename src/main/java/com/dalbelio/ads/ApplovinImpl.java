/*
 * Wraps the AppLovin incentivized interstitial SDK. The constructor initializes the SDK and
 * preloads one ad, and each show call preloads the next. adReceived and the two show methods keep
 * m_offerCount, which hasOffer reads. The reward callback adds the verified amount to points
 * through addPoints_. The showInterstitial flag records which show method started the current
 * video, so videoPlaybackEnded can pick the notify code to send.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.dalbelio.iad.IAdsManager;

import java.util.Map;

public class ApplovinImpl extends AdBase implements
				 AppLovinAdLoadListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener
{
	private static final String TAG = "ApplovinImpl";

    AppLovinIncentivizedInterstitial myIncentInter;
    
    /**
     * Counts the adReceived callbacks minus the showAd and showInterstitial calls, and is kept at
     * zero or above.
     */
    int m_offerCount=0;

	/**
	 * True only between a showInterstitial call and the fully watched end of its video; showAd
	 * clears it.
	 */
	boolean showInterstitial =false;

    public ApplovinImpl(Activity ctx, IAdsManager listener)
    {
    	super(ctx, listener, TAG);
		log("ApplovinImpl ");
    	
        AppLovinSdk.initializeSdk(ctx);
    	
        myIncentInter = AppLovinIncentivizedInterstitial.create(ctx);

        // Preload the next ad
        myIncentInter.preload(this);

    }
	// Called when an ad was received successfully
	@Override
	public void adReceived(AppLovinAd appLovinAd)
	{
		log("Pre-load complete, you're now free to show.");
		// Each successful preload adds one. For example, the constructor's preload arrives and the
		// count is 1, showAd makes it 0, and its follow-up preload brings it back to 1.
		m_offerCount++;
	}

	@Override
	public void failedToReceiveAd(int errorCode)
	{
		log("Ad load failed." + errorCode);
	}

	@Override
	public int getPoints(String offerId)
	{
		return getPoints_();
	}

	@Override
	public boolean hasInterstitial()
	{
		log("hasInterstitial : true");
		// Always true, whether or not a preload has arrived.
		return true;
	}

	@Override
	public boolean hasOffer()
	{
		log("hasOffer: "+(m_offerCount>0));
		return m_offerCount>0;
	}

	@Override
	public void userDeclinedToViewAd(final AppLovinAd appLovinAd)
	{
		log("userDeclinedToViewAd");
	}
	
    @Override
	public void showAd(String name)
	{
		log("showOffer");
        // Clamped, so a show before any ad was received leaves the count at 0 rather than -1.
        m_offerCount--;
        if (m_offerCount<0)
        	m_offerCount =0;
        	
		log("showOffer1");
		// Clearing the flag makes the end of this video send code 1 instead of code 3.
		showInterstitial = false;
		m_listener.notify(4, "applovin");
	    // This object is passed as both reward and playback listener, so the callbacks below fire
	    // for this video.
	    myIncentInter.show(m_context, this, this);
	        
        // Preload the next ad
        myIncentInter.preload(this);
	}

	@Override
	public void showInterstitial(String offerId)
	{
		log("showInterstitial");
		// Show incentivized ad
		m_offerCount--;
		if (m_offerCount<0)
			m_offerCount =0;
		showInterstitial =true;
		m_listener.notify(4, "applovin");
        myIncentInter.show(m_context, this, this);
        // Preload the next ad
        myIncentInter.preload(this);
	}

	@Override
	public void spendPoints(String offerId)
	{
		log("spendPoints");
		spendPoints_();
	}

	@Override public void userOverQuota(final AppLovinAd appLovinAd,final Map appLovinMap)
	{
		log("userOverQuota");
	}

	@Override public void userRewardRejected(final AppLovinAd appLovinAd,final Map appLovinMap)
	{
		log("userRewardRejected");
	}

	@Override
	public void userRewardVerified(final AppLovinAd appLovinAd,final Map appLovinMap)
	{
		// AppLovin servers validated the reward. Parse values in the Map parameter
		log("userRewardVerified :");
		String currencyName = (String)appLovinMap.get("currency");
		// Both values are cast to String; a missing amount gives null, which Float.parseFloat
		// rejects.
		String rewardAmountString = (String)appLovinMap.get("amount");

		log("userRewardVerified :"+rewardAmountString+"cur: "+currencyName);
		int rewardAmount = 0;
		try
		{
			// The amount is parsed as a float and truncated, so "12.7" becomes 12. A null or
			// non-numeric amount throws, the exception is swallowed, and 0 is still passed to
			// addPoints_.
			rewardAmount = (int)Float.parseFloat(rewardAmountString);

		} catch (Exception e)
		{
		}

		log("userRewardVerified :"+rewardAmount+"cur: "+currencyName);
		addPoints_(rewardAmount);
	}

	@Override
	public void validationRequestFailed(final AppLovinAd appLovinAd, final int errorCode)
	{
		log("validationRequestFailed");
	}

	@Override
	public void videoPlaybackBegan(AppLovinAd ad)
	{
		log("videoPlaybackBegan");
	}

	@Override
	public void videoPlaybackEnded(AppLovinAd ad, double pct, boolean fullyWatched)
	{
		log("videoPlaybackEnded fullyWatched="+fullyWatched);
		// Code 3 with the JSON is sent only for a fully watched video started by showInterstitial.
		// Every other end, including a partial view or any showAd video, sends code 1.
		if (fullyWatched && showInterstitial)
		{
			showInterstitial = false;
			String info = makeJSON("applovin", "video", 0);
			log(info);
			m_listener.notify(3, info);	
		}
		else
		{
			m_listener.notify(1, "bonus_applovin");	
		}
	}
}
