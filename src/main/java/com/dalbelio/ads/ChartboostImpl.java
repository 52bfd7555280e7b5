/*
 * Wraps the Chartboost SDK for interstitials only: showAd does nothing, hasOffer is false and
 * getPoints returns 0. The constructor gets the shared SDK object, registers a
 * MyChartboostDelegate, starts a session and caches the first interstitial. The lifecycle
 * overrides pass the stored activity to the SDK.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.dalbelio.iad.IAdsManager;

public class ChartboostImpl extends AdBase
{
	private static final String TAG = ChartboostImpl.class.getSimpleName();
	public Chartboost m_cb;
	MyChartboostDelegate m_chartBoostDelegate;
	Activity m_activity;
	IAdsManager mListener;

	public ChartboostImpl(Activity ctx,IAdsManager listener, String chartboostApiId, String chartboostApiKey)
	{
		super(ctx,listener, TAG);
		log("ChartboostImpl : "+chartboostApiId+ "  "+chartboostApiKey); 

		m_activity = ctx;
		
		/** Create the Chartboost interface object. */
		m_cb = Chartboost.sharedChartboost();
		
		mListener = listener;

		if (m_cb != null)
		{
			m_chartBoostDelegate = new MyChartboostDelegate(this);
			// With a null activity the SDK's onCreate is skipped, but the session start and cache
			// request still run.
			if (ctx!= null)
				m_cb.onCreate(ctx, chartboostApiId, chartboostApiKey, m_chartBoostDelegate);
			m_cb.startSession();
			m_cb.cacheInterstitial();
		}	
	}

	public void cacheInterstitial()
	{
		log("cacheInterstitial");
		m_cb.cacheInterstitial();
	}

	@Override
	public int getPoints(String offerId)
	{
		return 0;
	}

	@Override
	public boolean hasInterstitial()
	{
		// Each availability check also requests a cache, so a false result here starts a load that
		// a later call can see.
		cacheInterstitial();
		boolean r = m_cb.hasCachedInterstitial();
		log("cacheInterstitial : "+r);
		return r;
	}

	@Override
	public boolean hasOffer()
	{
		return false;
	}

	@Override
	public void onDestroy()
	{
		m_cb.onDestroy(m_activity);
	}

	@Override
	public void onStart()
	{
		m_cb.onStart(m_activity);
	}

	@Override
	public void onStop()
	{
		m_cb.onStop(m_activity);
	}
	
	@Override
	public void showAd(String offerId)
	{
	}

	@Override
	public void showInterstitial(String offerId)
	{
		log("showInterstitial");

		// With nothing cached, this call only requests a cache and returns without showing or
		// notifying, so the caller must try again later.
		if (m_cb.hasCachedInterstitial() == false)
		{
			log("no Interstitial");
			m_cb.cacheInterstitial();
		}
		else
		{
			m_cb.showInterstitial();
			String info = makeJSON("chartboost", "fullscreen", 0);
			// Code 3 is sent right after the show call, without waiting for a delegate callback.
			mListener.notify(3, info);	
		}

	}

}
