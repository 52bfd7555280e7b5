// Stand-in for the Chartboost SDK's ChartboostDelegate (no registry serves the SDK): the members the project calls.
package com.chartboost.sdk;

public interface ChartboostDelegate {
	void didCacheInterstitial(String location);
	void didClickInterstitial(String location);
	void didCloseInterstitial(String location);
	void didDismissInterstitial(String location);
	void didFailToLoadInterstitial(String location);
	void didShowInterstitial(String location);

	void didCacheMoreApps();
	void didClickMoreApps();
	void didCloseMoreApps();
	void didDismissMoreApps();
	void didFailToLoadMoreApps();
	void didShowMoreApps();

	boolean shouldDisplayInterstitial(String location);
	boolean shouldDisplayLoadingViewForMoreApps();
	boolean shouldDisplayMoreApps();
	boolean shouldRequestInterstitial(String location);
	boolean shouldRequestInterstitialsInFirstSession();
	boolean shouldRequestMoreApps();
}
