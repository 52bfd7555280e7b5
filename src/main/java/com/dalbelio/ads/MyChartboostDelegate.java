/*
 * Receives Chartboost callbacks for ChartboostImpl and keeps its interstitial cache filled:
 * closing an interstitial caches a new one through the wrapper, and dismissing one caches again
 * for the same location. The should methods allow every request and display, including in the
 * first session, and turn off the loading view for more apps. The remaining callbacks do nothing.
 */
package com.dalbelio.ads;

import com.chartboost.sdk.ChartboostDelegate;

public class MyChartboostDelegate implements ChartboostDelegate
{
	ChartboostImpl m_cbImpl;
	MyChartboostDelegate(ChartboostImpl	cbImpl)
	{
		m_cbImpl = cbImpl;
	}
	
	@Override
	public void didCacheInterstitial(String location)
	{
	}

	@Override
	public void didCacheMoreApps()
	{
	}

	@Override
	public void didClickInterstitial(String location)
	{
	}

	@Override
	public void didClickMoreApps()
	{
	}

	@Override
	public void didCloseInterstitial(String location)
	{
		m_cbImpl.cacheInterstitial();
	}

	@Override
	public void didCloseMoreApps()
	{
	}

	@Override
	public void didDismissInterstitial(String location)
	{
		// Calls the SDK object directly so that the new cache uses the dismissed ad's location.
		m_cbImpl.m_cb.cacheInterstitial(location);
	}

	@Override
	public void didDismissMoreApps()
	{
	}

	@Override
	public void didFailToLoadInterstitial(String location)
	{
	}

	@Override
	public void didFailToLoadMoreApps()
	{
	}

	@Override
	public void didShowInterstitial(String location)
	{
	}

	@Override
	public void didShowMoreApps()
	{
	}

	@Override
	public boolean shouldDisplayInterstitial(String location)
	{
		return true;
	}

	@Override
	public boolean shouldDisplayLoadingViewForMoreApps()
	{
		return false;
	}

	@Override
	public boolean shouldDisplayMoreApps()
	{
		return true;
	}

	@Override
	public boolean shouldRequestInterstitial(String location)
	{
		return true;
	}

	@Override
	public boolean shouldRequestInterstitialsInFirstSession()
	{
		return true;
	}

	@Override
	public boolean shouldRequestMoreApps()
	{
		return true;
	}

}
