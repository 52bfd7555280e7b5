/*
 * Wraps the Applifier Impact SDK for interstitial videos only: there is no offer wall, and
 * getPoints always returns 0. The constructor creates the SDK object when a game id is given. The
 * availability, resume and show calls then go through the SDK's static instance, not the stored
 * field. A finished video is reported to the listener through notify codes, with the JSON from
 * makeJSON sent only for an unskipped video.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.applifier.impact.android.ApplifierImpact;
import com.applifier.impact.android.IApplifierImpactListener;
import com.dalbelio.iad.IAdsManager;

public class ApplifierImpl extends AdBase implements IApplifierImpactListener
{
	private static final String TAG = "ApplifierImpl";
	ApplifierImpact m_impact;

	ApplifierImpl(Activity ctx, IAdsManager listener, String gameId)
	{
		super(ctx, listener, "ApplifierImpl");
		
		log("ApplifierImpl : gameid : "+gameId);
		
		if (DEBUG)
			ApplifierImpact.setDebugMode(true);
		
		// With a null game id no SDK object is created here. While ApplifierImpact.instance stays
		// null, hasInterstitial returns false outside DEBUG and showInterstitial does nothing.
		if (gameId!=null)
			m_impact = new ApplifierImpact(ctx, gameId, this);
	}

	@Override
	public int getPoints(String offerId)
	{
		return 0;
	}

	@Override
	public boolean hasInterstitial()
	{
		log("hasInterstitial");
		// In DEBUG builds availability is reported as true without asking the SDK.
		if (DEBUG)
			return true;

		if (ApplifierImpact.instance != null)
			return 	ApplifierImpact.instance.canShowCampaigns();	
		else
			return false;
	}

	@Override
	public boolean hasOffer()
	{
		return false;
	}

	@Override
	public void onCampaignsAvailable()
	{
		log("onCampaignsAvailable");
	}

	@Override
	public void onCampaignsFetchFailed()
	{
		log("onCampaignsFetchFailed");
	}

	@Override
	public void onImpactClose()
	{
		log("onImpactClose ");
	}

	@Override
	public void onImpactOpen()
	{
		log("onImpactOpen ");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		log("onResume");
		// Passes m_context to the SDK on every resume, once the static instance exists.
		if (ApplifierImpact.instance != null)
			ApplifierImpact.instance.changeActivity(m_context);
	}

	@Override
	public void onVideoCompleted(String rewardItemPictureURL, boolean skipped)
	{
		log("onVideoCompleted: " + rewardItemPictureURL + "     skipped: "+skipped);
		// A skipped video sends only code 1; a full view first sends code 3 with the JSON, then
		// code 1.
		if (!skipped)
		{
			String info = makeJSON("applifier", "video", 0);
			log(info);
			m_listener.notify(3, info);	
		}
		m_listener.notify(1, "bonus_applifier");	
	}

	@Override
	public void onVideoStarted()
	{
		log("onVideoStarted");
	}

	@Override
	public void showAd(String name)
	{
		log("showAd is Not Supposted "+name);
		showInterstitial(name);
	}

	@Override
	public void showInterstitial(String offerId)
	{
		log("showInterstitial "+offerId);
		// Code 4 is sent before the SDK's show call, and only when an SDK instance exists.
		if (ApplifierImpact.instance != null)
		{
			m_listener.notify(4, "applifier");
			ApplifierImpact.instance.showImpact();
		}
	}

}
